/*
 * Draws a full-screen ImGui home page that lists the saved world plans beside the details of the
 * selected one, with actions to create, edit, generate, refresh and delete plans. Each frame,
 * drawUi lays out the list pane, the detail pane and the footer, then the two modal popups and the
 * generate dialog. The plans list and the selected plan are shared state that reload rebuilds, and
 * reload also saves any plan whose visual overrides it adopted. Buttons only set the openNewPlan
 * and openDelete flags, and the popup methods call openPopup later, at the same window level as
 * beginPopupModal, which ImGui needs in order to match the two calls.
 */
package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.VisualOverrides;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImGui;
import imgui.flag.ImGuiMouseButton;
import imgui.flag.ImGuiSelectableFlags;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImInt;
import imgui.type.ImString;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The landing surface: the list of planned worlds on the left and the selected plan's details on the
 * right.
 */
public class PlannerHomeScreen extends ImGuiScreen {
	/**
	 * Text after ### is the ImGui ID, so the visible title can change and openPopup and
	 * beginPopupModal still find the same popup.
	 */
	private static final String NEW_PLAN_POPUP = "New plan###wp-new-plan";
	private static final String DELETE_POPUP = "Delete plan###wp-delete-plan";
	/**
	 * The X position passed to sameLine, so every detail value starts in the same column whatever
	 * the label length.
	 */
	private static final float DETAIL_LABEL_WIDTH = 215f;

	private final GenerateWorldDialog generateDialog = new GenerateWorldDialog();

	/**
	 * Replaced as a whole by reload, so selected must be looked up again by name after each
	 * reload.
	 */
	private List<WorldPlan> plans = List.of();
	private @Nullable WorldPlan selected;

	private final ImString newName = new ImString(64);
	private final ImInt newSize = new ImInt(128);
	private boolean openNewPlan;
	private boolean openDelete;

	public PlannerHomeScreen(@Nullable Screen parent) {
		super(Component.translatable("worldplanner.planned_worlds.title"), parent);
	}

	@Override
	protected void init() {
		WorldgenRegistries.load();
		// Selection is carried over by name because reload builds new plan objects, so a reference
		// from before would no longer match.
		reload(selected == null ? null : selected.name());
	}

	/**
	 * Keeps the plan named keepSelected if it still exists, otherwise falls back to the first
	 * plan, and leaves selected null only when no plans exist.
	 */
	private void reload(@Nullable String keepSelected) {
		plans = PlanStorage.loadAll();
		selected = null;
		for (WorldPlan plan : plans) {
			if (VisualOverrides.adopt(plan)) PlanStorage.save(plan); // persist adopted overrides
			if (plan.name().equals(keepSelected)) selected = plan;
		}
		if (selected == null && !plans.isEmpty()) selected = plans.get(0);
	}

	@Override
	protected void drawUi() {
		Ui.fillViewport();
		if (ImGui.begin("###wp-home", Ui.FULLSCREEN_FLAGS)) {
			header();
			ImGui.separator();

			// For example, 800 px of free width gives 336 px for the list, while 500 px would give
			// 210 px and is raised to the 260 px floor.
			float listWidth = Math.max(260f, ImGui.getContentRegionAvailX() * 0.42f);
			// Leaves 44 px below the panes for the separator and the footer buttons.
			float bodyHeight = ImGui.getContentRegionAvailY() - 44f;
			drawPlanList(listWidth, bodyHeight);
			ImGui.sameLine();
			drawDetails(bodyHeight);

			ImGui.separator();
			drawFooter();

			drawNewPlanPopup();
			drawDeletePopup();
			// Called every frame, so the dialog itself decides whether it shows anything.
			if (selected != null) generateDialog.draw(selected, this);
		}
		ImGui.end();
	}

	private void header() {
		ImGui.pushFont(ImGui.getFont());
		ImGui.text("World Planner");
		ImGui.popFont();
		ImGui.sameLine();
		Ui.mutedText("   sculpt a world, then generate it");
	}

	private void drawPlanList(float width, float height) {
		if (ImGui.beginChild("###wp-plan-list", width, height, true)) {
			if (plans.isEmpty()) {
				Ui.mutedText("No plans yet.");
				Ui.mutedText("Create one to get started.");
			}
			for (WorldPlan plan : plans) {
				// Pushing the plan name makes the shared "##row" label unique per row.
				ImGui.pushID(plan.name());
				// Taken before the selectable so the swatch and text overlay land inside that 40
				// px row.
				float rowTop = ImGui.getCursorScreenPosY();
				boolean isSelected = plan == selected;
				if (ImGui.selectable("##row", isSelected, ImGuiSelectableFlags.None, 0, 40f)) {
					selected = plan;
				}
				// The first click of a double-click has already selected the plan through the
				// selectable.
				if (ImGui.isItemHovered() && ImGui.isMouseDoubleClicked(ImGuiMouseButton.Left)) openEditor(plan);

				// Left edge of the child window's content, used as the origin for the hand-drawn
				// swatch and two text lines.
				float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
				Ui.biomeSwatch(ImGui.getWindowDrawList(), plan.defaultBiome(), x, rowTop + 6f, 26f, 4f);
				ImGui.getWindowDrawList().addText(x + 36f, rowTop + 4f, ImGuiTheme.TEXT, plan.name());
				ImGui.getWindowDrawList().addText(x + 36f, rowTop + 21f, ImGuiTheme.TEXT_MUTED,
						plan.size() + " x " + plan.size() + " chunks");
				ImGui.popID();
			}
		}
		ImGui.endChild();
	}

	private void drawDetails(float height) {
		if (ImGui.beginChild("###wp-plan-details", 0f, height, true)) {
			WorldPlan plan = selected;
			if (plan == null) {
				Ui.mutedText("Select a plan to see its details.");
			} else {
				ImGui.textUnformatted(plan.name());
				ImGui.spacing();
				detailRow("Size", plan.size() + " x " + plan.size() + " chunks (" + plan.sizeInBlocks() + " blocks)");
				detailRow("Default biome", PlanVisuals.biomeName(plan.defaultBiome().location()).getString());
				detailRow("Painted chunks", Integer.toString(plan.paintedCellCount()));
				detailRow("Structures", Integer.toString(plan.structureCount()));
				detailRow("Terrain brush", plan.hasTargetHeights() ? "used" : "not used");
				detailRow("Vanilla structures", plan.vanillaStructures() ? "on" : "off");

				ImGui.spacing();
				ImGui.separator();
				ImGui.spacing();

				if (Ui.primaryButton("Edit plan", 160f)) openEditor(plan);
				ImGui.sameLine();
				if (ImGui.button("Generate world...", 160f, 0)) {
					PlanStorage.save(plan);
					generateDialog.open(plan);
				}
				ImGui.spacing();
				// Only raises the flag, because this runs inside the child window and openPopup is
				// called from drawDeletePopup at the main window level.
				if (Ui.dangerButton("Delete plan", 160f)) openDelete = true;
			}
		}
		ImGui.endChild();
	}

	private void detailRow(String label, String value) {
		Ui.mutedText(label);
		ImGui.sameLine(DETAIL_LABEL_WIDTH);
		ImGui.text(value);
	}

	private void drawFooter() {
		if (ImGui.button("New plan", 140f, 0)) {
			// Resets the inputs every time, so text typed into a cancelled dialog does not come
			// back.
			newName.set("New Plan");
			newSize.set(128);
			openNewPlan = true;
		}
		ImGui.sameLine();
		if (ImGui.button("Refresh", 120f, 0)) reload(selected == null ? null : selected.name());
		ImGui.sameLine();
		if (ImGui.button("Settings", 120f, 0)) minecraft.setScreen(new PlannerSettingsScreen(this));
		// Right-aligns Back by subtracting its 120 px width and the padding on both sides from the
		// window width.
		ImGui.sameLine(ImGui.getWindowWidth() - 120f - ImGui.getStyle().getWindowPaddingX() * 2f);
		if (ImGui.button("Back", 120f, 0)) onClose();
	}

	private void openEditor(WorldPlan plan) {
		minecraft.setScreen(new PlannerEditorScreen(this, plan));
	}

	private void drawNewPlanPopup() {
		if (openNewPlan) {
			ImGui.openPopup(NEW_PLAN_POPUP);
			openNewPlan = false;
		}
		ImGui.setNextWindowSize(420f, 0f);
		if (ImGui.beginPopupModal(NEW_PLAN_POPUP, ImGuiWindowFlags.AlwaysAutoResize)) {
			ImGui.setNextItemWidth(260f);
			ImGui.inputText("Name", newName);
			ImGui.setNextItemWidth(260f);
			ImGui.inputInt("Size (chunks)", newSize);
			int size = newSize.get();
			// For example, a size of 4 fails the range check, while 128 passes and shows 2048 x
			// 2048 blocks.
			boolean valid = size >= 8 && size <= 1024 && !newName.get().isBlank();
			if (size >= 8 && size <= 1024) {
				Ui.mutedText(size + " x " + size + " chunks = " + (size * 16) + " x " + (size * 16) + " blocks");
			} else {
				ImGui.textColored(ImGuiTheme.DANGER, "Size must be between 8 and 1024.");
			}
			ImGui.spacing();
			ImGui.beginDisabled(!valid);
			if (Ui.primaryButton("Create", 150f)) {
				WorldPlan created = PlanStorage.create(newName.get(), size);
				ImGui.closeCurrentPopup();
				// When create returns null no editor opens, and the list is reloaded instead.
				if (created != null) openEditor(created);
				else reload(null);
			}
			ImGui.endDisabled();
			ImGui.sameLine();
			if (ImGui.button("Cancel", 150f, 0)) ImGui.closeCurrentPopup();
			ImGui.endPopup();
		}
	}

	private void drawDeletePopup() {
		if (openDelete) {
			ImGui.openPopup(DELETE_POPUP);
			openDelete = false;
		}
		if (ImGui.beginPopupModal(DELETE_POPUP, ImGuiWindowFlags.AlwaysAutoResize)) {
			// Read each frame, so the prompt always names the current selection.
			WorldPlan plan = selected;
			ImGui.textUnformatted("Delete \"" + (plan == null ? "" : plan.name()) + "\"?");
			Ui.mutedText("The plan file is removed. Worlds already generated from it are untouched.");
			ImGui.spacing();
			if (Ui.dangerButton("Delete", 150f) && plan != null) {
				PlanStorage.delete(plan);
				// Passing null moves the selection to the first remaining plan, or to none when
				// the list is now empty.
				reload(null);
				ImGui.closeCurrentPopup();
			}
			ImGui.sameLine();
			if (ImGui.button("Cancel", 150f, 0)) ImGui.closeCurrentPopup();
			ImGui.endPopup();
		}
	}
}

package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.client.PlanWorldGenerator;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImGui;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImBoolean;
import imgui.type.ImInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

/**
 * The confirmation before a plan becomes a world.
 *
 * <p>What it asks is <em>how much</em> of the plan to build in advance, whether
 * vanilla's own structures should also generate, and whether a world border
 * fences the plan in.
 */
public final class GenerateWorldDialog {
	private static final String POPUP = "Generate world###wp-generate";
	/** Above this many chunks the dialog warns that the world will be slow to open. */
	private static final int SLOW_CHUNKS = 2048;

	private final ImBoolean byPercent = new ImBoolean(true);
	/**
	 * This is an array because sliderInt writes its value through one.
	 */
	private final int[] percent = {25};
	private final ImInt chunks = new ImInt(1024);
	private final ImBoolean vanillaStructures = new ImBoolean(false);
	private final ImBoolean worldBorder = new ImBoolean(false);

	private boolean openRequested;

	/** Opens the dialog, showing the plan's current pre-generation choices. */
	public void open(WorldPlan plan) {
		byPercent.set(plan.pregenByPercent());
		// An amount of zero leaves both fields at the values from the last opening or their
		// defaults. Only the mode comes from the plan.
		if (plan.pregenAmount() > 0) {
			if (plan.pregenByPercent()) {
				percent[0] = plan.pregenAmount();
			} else {
				chunks.set(plan.pregenAmount());
			}
		}
		vanillaStructures.set(plan.vanillaStructures());
		worldBorder.set(plan.worldBorder());
		openRequested = true;
	}

	/** Draws the dialog; {@code returnTo} is handed on to the generator. */
	public void draw(WorldPlan plan, Screen returnTo) {
		// The popup is opened here, inside the frame, because open() may be called outside one.
		if (openRequested) {
			ImGui.openPopup(POPUP);
			openRequested = false;
		}
		if (!ImGui.beginPopupModal(POPUP, ImGuiWindowFlags.AlwaysAutoResize)) {
			return;
		}
		IconLayer.beginLayer();

		// plan.size() is the side in chunks. For example, a side of 64 gives 4096 chunks.
		int total = plan.size() * plan.size();
		Ui.mutedText("The plan covers " + total + " chunks.");
		ImGui.spacing();

		ImGui.text("Generate up front:");
		if (ImGui.radioButton("A share of the plan", byPercent.get())) {
			byPercent.set(true);
		}
		ImGui.sameLine();
		if (ImGui.radioButton("A number of chunks", !byPercent.get())) {
			byPercent.set(false);
		}
		ImGui.spacing();
		ImGui.setNextItemWidth(320);
		if (byPercent.get()) {
			ImGui.sliderInt("##wp-pregen-percent", percent, 0, 100, "%d%% of the plan");
		} else {
			ImGui.inputInt("Chunks", chunks);
			// Typed values outside 0 to the plan's total are pulled back into that range.
			chunks.set(Mth.clamp(chunks.get(), 0, total));
		}

		int requested = chunkCount(total);
		ImGui.spacing();
		if (requested == 0) {
			Ui.mutedText("Nothing is built in advance; the world generates as you explore.");
		} else {
			// Half the side of a square of that many chunks, rounded up, in blocks.
			int reach = (int) Math.ceil(Math.sqrt(requested) / 2.0) * 16;
			Ui.mutedText(requested + " chunks around the origin, out to about " + reach + " blocks.");
			if (requested > SLOW_CHUNKS) {
				ImGui.textColored(ImGuiTheme.WARNING, "That is a lot - the world will take a while to open.");
			}
		}

		ImGui.spacing();
		ImGui.separator();
		ImGui.spacing();
		ImGui.checkbox("Vanilla structures", vanillaStructures);
		Ui.tip(vanillaStructures.get()
				? "Villages, temples and the rest spawn as they would in any world, on top of what the plan places."
				: "Only the structures the plan places itself are generated.");
		ImGui.checkbox("World border around the plan", worldBorder);
		Ui.tip("Fences the world in with Minecraft's own world border, sized to the plan's extent, so players cannot wander past what was planned.");

		ImGui.spacing();
		if (Ui.primaryButton("Generate", 160)) {
			// Only the amount for the selected mode is stored. The other mode's value is lost.
			plan.setPregen(byPercent.get(), byPercent.get() ? percent[0] : chunks.get());
			plan.setVanillaStructures(vanillaStructures.get());
			plan.setWorldBorder(worldBorder.get());
			// Saved before generation is queued, so the plan file already holds these choices when
			// the world is built.
			PlanStorage.save(plan);
			ImGui.closeCurrentPopup();
			// Generation starts on the main thread, outside this frame.
			Minecraft.getInstance().tell(() -> PlanWorldGenerator.generate(plan, returnTo));
		}
		ImGui.sameLine();
		if (ImGui.button("Cancel", 140, 0)) {
			ImGui.closeCurrentPopup();
		}

		ImGui.endPopup();
	}

	/** The chunk count the dialog would generate, under the current choices. */
	private int chunkCount(int total) {
		if (!byPercent.get()) {
			return Mth.clamp(chunks.get(), 0, total);
		}
		// For example, a total of 4096 at 25% gives 1024 chunks. The percentage is clamped to 0 to
		// 100, and rounding is half up.
		return (int) Math.round((double) total * Mth.clamp(percent[0], 0, 100) / 100.0);
	}
}

package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.client.InWorldPlanning;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.VisualOverrides;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.SelectionTool;
import com.telrazo.worldplanner.plan.WorldPlan;
import imgui.ImGui;
import imgui.flag.ImGuiCond;
import imgui.type.ImString;
import it.unimi.dsi.fastutil.longs.LongIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {
	private enum Show { ALL("All"), TICKED("Ticked"), UNTICKED("Unticked"),
		LIMITED("With min/max"), IN_PLAN("In the plan"), NOT_IN_PLAN("Not in the plan");
		final String label;
		Show(String label) { this.label = label; }
	}

	/** Search text, dropdown filters and sort order of one pick list. */
	private static final class AllowFilter {
		final ImString search = new ImString(128);
		Show show = Show.ALL;
		@Nullable
		ResourceLocation tag;
		@Nullable
		String namespace;
		Sort sort = Sort.NAME;
		boolean descending;

		boolean active() {
			// A search of only whitespace does not count as active.
			return !search.get().isBlank() || dropdownsActive();
		}

		boolean dropdownsActive() {
			return show != Show.ALL || tag != null || namespace != null;
		}

		/** Clears the search and the dropdowns; the sort order stays. */
		void reset() {
			search.set("");
			show = Show.ALL;
			tag = null;
			namespace = null;
		}
	}

	private WorldPlan plan;

	/** Whether the planner was opened from a running world. */
	private final boolean inWorld;
	/** Re-generate-chunks dialog requests. */
	private boolean openRegenerate;
	/** A "select generated chunks" scan is in flight. */
	private boolean scanningGenerated;
	/** What the brushes may touch; empty means everything. Not undoable. */
	private CellMask selection;
	/** The active saved selection, or -1 for none. */
	private int activeSavedSelection = -1;

	private boolean openSelectBiomes;
	private boolean openSelectStructures;
	private boolean openSelectPaths;

	private final Set<ResourceKey<Biome>> selectBiomes = new LinkedHashSet<>();
	private final Set<ResourceKey<Structure>> selectStructures = new LinkedHashSet<>();
	private final Set<Integer> selectPaths = new LinkedHashSet<>();

	private final AllowFilter selectBiomeFilter = new AllowFilter();
	/** Filters already defaulted to show what the plan holds; each is defaulted only once. */
	private final Set<AllowFilter> selectFiltersDefaulted = Collections.newSetFromMap(new IdentityHashMap<>());
	private final AllowFilter selectStructureFilter = new AllowFilter();
	private final ImString selectPathSearch = new ImString(64);

	/**
	 * One-element arrays because the slider writes its value through an int array.
	 */
	private final int[] selectOutline = {0};
	private final int[] selectRadius = {0};
	private final int[] selectPathWidth = {0};
	private Combine selectCombine = Combine.REPLACE;
	/** Cached result of the open select dialog, keyed by selectPreviewKey. */
	@Nullable
	private Set<Long> selectPreview;
	@Nullable
	private String selectPreviewKey;

	/** How many chunks the plan spends on each biome, rebuilt when the revision changes. */
	private Map<ResourceKey<Biome>, Integer> biomeCountCache = Map.of();
	/** How many structures the plan places of each, rebuilt with the revision. */
	private Map<ResourceKey<Structure>, Integer> structureCountCache = Map.of();
	@Nullable
	private WorldPlan countedPlan;
	private int countedRevision;

	@Nullable
	private ResourceKey<Structure> selectedStructure;
	private boolean structureMoveTool;

	/** The structure the icon picker changes. */
	@Nullable
	private ResourceKey<Structure> contextStructure;

	private String status = "";

	private final StructurePreviewDialog structurePreviewDialog = new StructurePreviewDialog();

	private boolean openIconPicker;
	private final ImString iconSearch = new ImString(64);

	private void drawNoneStructureRow() {
		float top = ImGui.getCursorScreenPosY();
		// Highlighted while the move tool is active. Choosing it clears the chosen structure.
		if (ImGui.selectable("##s-none", structureMoveTool, 0, 0f, 24f)) {
			this.selectedStructure = null;
			this.structureMoveTool = true;
		}
		Ui.tip("Drag an existing structure to move it.");
		float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
		// 28 pixels leaves the space the icon takes on other rows. The 4-pixel drop sits the text
		// inside the 24-pixel row.
		ImGui.getWindowDrawList().addText(x + 28f, top + 4f, ImGuiTheme.TEXT, "None");
	}

	/** Right-aligns a count at the row's right edge; draws nothing for zero. */
	private static void drawRowCount(float y, int count) {
		// Zero counts leave the column blank instead of showing "0".
		if (count == 0)
			return;
		String text = formatCount(count);
		float right = ImGui.getWindowPosX() + ImGui.getWindowContentRegionMaxX();
		// The text ends at the content region's right edge. For example, with content max 300 and
		// a text width of 40, it starts at window x + 260.
		ImGui.getWindowDrawList().addText(right - ImGui.calcTextSizeX(text), y, ImGuiTheme.TEXT_MUTED, text);
	}

	private static String formatCount(int count) {
		// Locale.ROOT keeps the grouping fixed whatever the user's locale, e.g. 12345 becomes
		// "12,345".
		return String.format(java.util.Locale.ROOT, "%,d", count);
	}

	private Map<ResourceKey<Biome>, Integer> biomeCounts() {
		refreshCounts();
		return this.biomeCountCache;
	}

	private Map<ResourceKey<Structure>, Integer> structureCounts() {
		refreshCounts();
		return this.structureCountCache;
	}

	private void refreshCounts() {
		// Compares the plan by identity as well as by revision, so a swapped-in plan that happens
		// to share a revision number is still recounted.
		if (this.countedPlan != this.plan || this.countedRevision != this.plan.revision()) {
			this.biomeCountCache = this.plan.biomeCounts();
			this.structureCountCache = this.plan.structureCounts();
			this.countedPlan = this.plan;
			this.countedRevision = this.plan.revision();
		}
	}

	/** Right-click a structure to preview it, change its icon, or reset its icon. */
	private void drawStructureContextMenu(ResourceKey<Structure> key) {
		// Attaches to the last drawn item. endPopup is reached only when the menu is open.
		if (!ImGui.beginPopupContextItem())
			return;
		// Right-clicking a structure also makes it the chosen one.
		this.selectedStructure = key;
		drawStructureMenuItems(key);
		ImGui.endPopup();
	}

	private void drawStructureMenuItems(ResourceKey<Structure> key) {
		ImGui.textDisabled(PlanVisuals.structureName(key.location()).getString());
		ImGui.separator();
		if (ImGui.menuItem("Preview structure...")) {
			this.structurePreviewDialog.open(key);
		}
		if (ImGui.menuItem("Change icon...")) {
			this.iconSearch.set("");
			this.contextStructure = key;
			this.openIconPicker = true;
		}
		// Disabled when the structure has no icon override to reset.
		if (ImGui.menuItem("Reset icon", "", false, VisualOverrides.structureIcon(key) != null)) {
			VisualOverrides.setStructureIcon(key, null);
		}
	}

	private void drawTerrainHelp() {
		ImGui.text("Terrain");
		Ui.help("Terrain follows the painted biomes on its own. Use the brush only where you want to force the ground higher or lower. Ctrl+drag clears back to the biome default. Lakes and rivers are on the Water layer.");
	}

	private void drawSelectionPanel() {
		ImGui.text("Selection");
		Ui.help("Mark cells with any brush. While anything is selected the brushes only work inside it on every layer, and Randomize offers to do the same. Selection changes are not undoable.");
		ImGui.spacing();
		Ui.mutedText(selection.isEmpty() ? "Nothing selected." : selection.count() + " cells selected.");
		ImGui.spacing();
		if (ImGui.button("Select all", -1f, 0f))
			selectAll();
		if (ImGui.button("Invert", -1f, 0f))
			invertSelection();
		ImGui.beginDisabled(selection.isEmpty());
		if (ImGui.button("Clear selection", -1f, 0f))
			clearSelection();
		ImGui.endDisabled();
		ImGui.spacing();
		ImGui.separator();
		ImGui.spacing();
		drawSelectByButtons();
		ImGui.spacing();
		// Previewing needs the worldgen registries as well as a selection.
		ImGui.beginDisabled(selection.isEmpty() || WorldgenRegistries.getNow().registries() == null);
		if (Ui.primaryButton("Preview selection...", -1f))
			openSelectionPreview();
		ImGui.endDisabled();
		// 1024: hovered even while disabled
		if (ImGui.isItemHovered(1024))
			Ui.setTooltip("Generates the selected chunks as the planned world would and shows them in 3D.");
		if (inWorld) {
			ImGui.beginDisabled(selection.isEmpty());
			if (Ui.dangerButton("Re-generate selected chunks...", -1f))
				openRegenerate = true;
			ImGui.endDisabled();
			if (ImGui.isItemHovered(1024))
				Ui.setTooltip("Deletes the selected chunks from this world and generates them again from the plan.");
		}
		ImGui.spacing();
		ImGui.separator();
		ImGui.spacing();
		drawSavedSelections();
	}

	private void drawSelectByButtons() {
		ImGui.text("Select by");
		Ui.help("Picks the cells for you instead of painting them by hand.");
		// The biome and structure dialogs list registry entries, so they wait until the registries
		// are loaded.
		boolean loaded = !WorldgenRegistries.getNow().isEmpty();
		ImGui.beginDisabled(!loaded);
		if (ImGui.button("Select biomes...", -1f, 0f)) {
			this.openSelectBiomes = true;
			defaultSelectFilter(this.selectBiomeFilter);
			// Clearing the key forces the preview to be recomputed when the dialog opens, instead
			// of reusing a set left from an earlier opening.
			this.selectPreviewKey = null;
		}
		if (ImGui.button("Select structures...", -1f, 0f)) {
			this.openSelectStructures = true;
			defaultSelectFilter(this.selectStructureFilter);
			this.selectPreviewKey = null;
		}
		ImGui.endDisabled();

		// A plan with no paths has nothing to select along.
		boolean noPaths = this.plan.paths().isEmpty();
		ImGui.beginDisabled(noPaths);
		if (ImGui.button("Select path...", -1f, 0f)) {
			this.openSelectPaths = true;
			this.selectPreviewKey = null;
		}
		ImGui.endDisabled();
		// This tests the Select path button, the last item drawn.
		if (noPaths && ImGui.isItemHovered(1024))
			Ui.setTooltip("The plan has no paths to select along yet.");

		if (inWorld) {
			ImGui.beginDisabled(scanningGenerated);
			if (ImGui.button(scanningGenerated ? "Looking for generated chunks..." : "Select generated chunks", -1f, 0f))
				selectGeneratedChunks();
			ImGui.endDisabled();
			if (ImGui.isItemHovered(1024))
				Ui.setTooltip("Selects every chunk of the plan this world has already generated, in place of the current selection.");
		}
	}

	/** Asks the running world for the plan's generated chunks and selects them when the answer comes. */
	private void selectGeneratedChunks() {
		// The callback runs when the world answers. It replaces the selection outright and drops
		// chunks whose cell falls outside the plan.
		boolean asked = InWorldPlanning.generatedChunks(this.plan, chunks -> {
			this.scanningGenerated = false;
			this.selection.clear();
			for (LongIterator iterator = chunks.iterator(); iterator.hasNext();) {
				long key = iterator.next();
				int cellX = this.plan.chunkToCell(ChunkPos.getX(key));
				int cellZ = this.plan.chunkToCell(ChunkPos.getZ(key));
				if (this.plan.inBounds(cellX, cellZ))
					this.selection.add(cellX, cellZ);
			}
			// The selection no longer matches any saved one, so none stays active.
			this.activeSavedSelection = -1;
			this.status = this.selection.isEmpty()
					? "The world has not generated any of the plan yet."
					: this.selection.count() + " generated chunks selected.";
		});
		// A false return means no request went out, so the scanning flag stays off and the button
		// stays enabled.
		if (asked) {
			this.scanningGenerated = true;
			this.status = "Looking for generated chunks...";
		} else {
			this.status = "The world is no longer running.";
		}
	}

	/** The first time a select dialog opens, its filter shows only what the plan holds. */
	private void defaultSelectFilter(AllowFilter filter) {
		// Set.add is true only the first time this filter instance is seen, so a show choice the
		// user makes later survives reopening the dialog.
		if (this.selectFiltersDefaulted.add(filter))
			filter.show = Show.IN_PLAN;
	}

	private enum Combine {
		REPLACE("Replace selection"),
		ADD("Add to selection"),
		REMOVE("Remove from selection");

		final String label;
		Combine(String label) {
			this.label = label;
		}
	}

	private boolean drawSelectBiomesPopup() {
		if (this.openSelectBiomes) {
			// The popup is opened once from within the frame and the request flag is cleared. Text
			// before "###" is the title; the part after it is the stable id.
			ImGui.openPopup("Select biomes###wp-select-biomes");
			this.openSelectBiomes = false;
		}
		// Appearing applies the size only when the popup first shows, so a user resize is kept
		// while it stays open.
		ImGui.setNextWindowSize(760f, 600f, ImGuiCond.Appearing);
		boolean open = ImGui.beginPopupModal("Select biomes###wp-select-biomes");
		if (!open)
			return false;
		IconLayer.beginLayer();

		ImGui.setNextItemWidth(340f);
		ImGui.sliderInt("##wp-select-outline", this.selectOutline, 0, 32, "Outline size: %d cells");
		Ui.tip("Every cell that will generate as a ticked biome is selected. " +
				"This is how many cells beyond those biomes to take as well, for an edge to work on.");
		ImGui.spacing();

		drawPickList("biome", WorldgenRegistries.getNow().biomes(), this.selectBiomes, this.selectBiomeFilter,
				tagsOf(Registries.BIOME), biomeCounts(), "Chunks",
				key -> PlanVisuals.biomeName(key.location()).getString(),
				(key, row) -> {
					Ui.biomeSwatchWidget(key, 16f);
					ImGui.sameLine();
				}, 84f);

		ImGui.separator();
		// The dialog name keeps this cached preview from being mistaken for another dialog's
		// result.
		Set<Long> cells = selectPreview("biomes", this.selectBiomes, this.selectOutline[0],
				() -> SelectionTool.byBiomes(this.plan, this.selectBiomes, this.selectOutline[0]));
		drawSelectFooter(cells, this.selectBiomes.isEmpty() ? "Tick at least one biome." : null, "by biome");
		drawContextDialogs();
		ImGui.endPopup();
		return true;
	}

	private boolean drawSelectStructuresPopup() {
		if (this.openSelectStructures) {
			ImGui.openPopup("Select structures###wp-select-structures");
			this.openSelectStructures = false;
		}
		ImGui.setNextWindowSize(760f, 600f, ImGuiCond.Appearing);
		boolean open = ImGui.beginPopupModal("Select structures###wp-select-structures");
		if (!open)
			return false;
		IconLayer.beginLayer();

		ImGui.setNextItemWidth(340f);
		ImGui.sliderInt("##wp-select-radius", this.selectRadius, 0, 32, "Selection radius: %d cells");
		Ui.tip("Every cell holding a ticked structure is selected. " +
				"This is how far around each one to take as well, as a circle.");
		ImGui.spacing();

		drawPickList("structure", WorldgenRegistries.getNow().structures(), this.selectStructures, this.selectStructureFilter,
				tagsOf(Registries.STRUCTURE), structureCounts(), "Placed",
				key -> PlanVisuals.structureName(key.location()).getString(),
				(key, row) -> {
					Ui.itemWidget(PlanVisuals.structureIcon(key), 18f);
					ImGui.sameLine();
				}, 84f);

		ImGui.separator();
		Set<Long> cells = selectPreview("structures", this.selectStructures, this.selectRadius[0],
				() -> SelectionTool.byStructures(this.plan, this.selectStructures, this.selectRadius[0]));
		drawSelectFooter(cells, this.selectStructures.isEmpty() ? "Tick at least one structure." : null, "by structure");
		drawContextDialogs();
		ImGui.endPopup();
		return true;
	}

	private boolean drawSelectPathsPopup() {
		if (this.openSelectPaths) {
			ImGui.openPopup("Select path###wp-select-paths");
			this.openSelectPaths = false;
		}
		ImGui.setNextWindowSize(520f, 500f, ImGuiCond.Appearing);
		boolean open = ImGui.beginPopupModal("Select path###wp-select-paths");
		if (!open)
			return false;
		IconLayer.beginLayer();

		ImGui.setNextItemWidth(340f);
		ImGui.sliderInt("##wp-select-path-width", this.selectPathWidth, 0, 32, "Selection width: %d cells");
		Ui.tip("Every cell a ticked road runs through is selected, paving included. " +
				"This is how many cells either side of the road to take as well.");
		ImGui.spacing();

		List<PlannedPath> paths = this.plan.paths();
		ImGui.setNextItemWidth(-1f);
		ImGui.inputTextWithHint("##wp-select-path-search", "Search paths", this.selectPathSearch);
		// Lowercased and trimmed, so the match ignores case and stray spaces. An empty search
		// shows every path.
		String search = this.selectPathSearch.get().toLowerCase(java.util.Locale.ROOT).trim();

		// Build the shown indices, not the row labels: two paths may share a name.
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			if (search.isEmpty() || paths.get(i).name().toLowerCase(java.util.Locale.ROOT).contains(search))
				shown.add(i);
		}
		Ui.mutedText(this.selectPaths.size() + " of " + paths.size() + " paths chosen." +
				(shown.size() < paths.size() ? " Showing " + shown.size() + "." : ""));
		// All and None touch only the rows the search shows. Ticks on hidden rows stay as they
		// are.
		if (ImGui.button("All", 90f, 0f))
			this.selectPaths.addAll(shown);
		ImGui.sameLine();
		if (ImGui.button("None", 90f, 0f))
			this.selectPaths.removeAll(shown);
		ImGui.spacing();

		// Leaves 84 pixels under the list for the footer. endChild is called whether or not
		// beginChild returned true.
		if (ImGui.beginChild("###wp-select-path-list", 0f, ImGui.getContentRegionAvailY() - 84f, true)) {
			if (shown.isEmpty())
				Ui.mutedText("No path matches.");
			for (int index : shown) {
				PlannedPath path = paths.get(index);
				// Pushing the index keeps widget ids unique even when two paths share a name.
				ImGui.pushID(index);
				// Toggles the tick. When the checkbox was clicked and remove finds nothing to take
				// out, the index is added instead.
				if (ImGui.checkbox(path.name() + "##wp-path", this.selectPaths.contains(index)) && !this.selectPaths.remove(index))
					this.selectPaths.add(index);
				ImGui.sameLine();
				Ui.mutedText("(" + (path.isRiver() ? "river, " : "") + path.nodes().size() + " nodes, "
						+ path.width() + " wide)");
				ImGui.popID();
			}
		}
		ImGui.endChild();

		ImGui.separator();
		Set<Long> cells = selectPreview("paths", this.selectPaths, this.selectPathWidth[0], () -> {
			List<PlannedPath> chosen = new ArrayList<>();
			// Sorting hands the paths to the tool in plan order, not tick order. The bounds check
			// drops indices left over after the plan lost paths.
			this.selectPaths.stream().sorted().forEach(index -> {
				if (index >= 0 && index < this.plan.paths().size())
					chosen.add(this.plan.paths().get(index));
			});
			return SelectionTool.byPaths(this.plan, chosen, this.selectPathWidth[0]);
		});
		drawSelectFooter(cells, this.selectPaths.isEmpty() ? "Tick at least one path." : null, "along a path");
		drawContextDialogs();
		ImGui.endPopup();
		return true;
	}

	/** The shared bottom bar of every "select by" popup: combine mode, the count, and the
	 *  Select / Cancel buttons. */
	private void drawSelectFooter(Set<Long> cells, @Nullable String warning, String what) {
		ImGui.setNextItemWidth(220f);
		if (ImGui.beginCombo("##wp-select-combine", this.selectCombine.label)) {
			for (Combine option : Combine.values()) {
				if (ImGui.selectable(option.label, this.selectCombine == option))
					this.selectCombine = option;
			}
			ImGui.endCombo();
		}
		ImGui.sameLine();
		if (warning != null)
			ImGui.textColored(ImGuiTheme.WARNING, warning);
		else if (cells.isEmpty())
			ImGui.textColored(ImGuiTheme.WARNING, "Nothing in the plan matches.");
		else
			Ui.mutedText(cells.size() + " cells.");

		ImGui.spacing();
		// Select stays disabled while there is a warning or nothing matches, so an empty result is
		// never applied.
		ImGui.beginDisabled(warning != null || cells.isEmpty());
		if (Ui.primaryButton("Select", 160f)) {
			applySelection(cells, what);
			ImGui.closeCurrentPopup();
		}
		ImGui.endDisabled();
		ImGui.sameLine();
		if (ImGui.button("Cancel", 160f, 0f))
			ImGui.closeCurrentPopup();
	}

	/** Running the tool every frame is costly, so the result is cached per set of inputs. */
	private Set<Long> selectPreview(String dialog, Set<?> chosen, int option,
			Supplier<Set<Long>> compute) {
		// The key folds in the dialog name, the plan revision, the size and hash of the ticked
		// set, and the slider value, e.g. "biomes:12:3:<hash>:4". Any change to these recomputes
		// the result. Only one result is held, so switching dialogs recomputes too.
		String key = dialog + ":" + this.plan.revision() + ":" + chosen.size() + ":" + chosen.hashCode() + ":" + option;
		if (this.selectPreview == null || !key.equals(this.selectPreviewKey)) {
			this.selectPreview = compute.get();
			this.selectPreviewKey = key;
		}
		return this.selectPreview;
	}

	private void applySelection(Set<Long> cells, String what) {
		switch (this.selectCombine) {
			// Replace clears first, so cells outside the new result do not linger.
			case REPLACE -> {
				this.selection.clear();
				this.selection.addAll(cells);
			}
			case ADD -> this.selection.addAll(cells);
			case REMOVE -> this.selection.removeAll(cells);
		}
		// After any combine the selection may differ from every saved one, so the active saved
		// selection is dropped.
		this.activeSavedSelection = -1;
		this.status = this.selection.isEmpty() ? "Nothing selected."
				: this.selection.count() + " cells selected (" + what + ").";
	}

	@FunctionalInterface
	private interface RowDecoration<T> {
		/** Draws whatever precedes the row's text; ends able to sameLine. */
		void draw(T entry, String rowLabel);
	}

	private <K> void drawPickList(String kind, List<ResourceKey<K>> all, Set<ResourceKey<K>> chosen,
			AllowFilter filter, Map<ResourceKey<K>, Set<ResourceLocation>> tags,
			Map<ResourceKey<K>, Integer> counts, String countLabel, Function<ResourceKey<K>, String> naming,
			RowDecoration<ResourceKey<K>> decorate, float footer) {
		// Delegates with the arguments this screen always uses for the "select by" dialogs.
		drawPickList(kind, all, chosen, false, "select " + kind, "chosen", filter, tags, counts, countLabel, naming,
				decorate, footer);
	}
}

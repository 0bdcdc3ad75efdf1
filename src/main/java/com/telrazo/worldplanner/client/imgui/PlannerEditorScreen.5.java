package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.SavedSelection;
import com.telrazo.worldplanner.plan.WorldPlan;
import imgui.ImGui;
import imgui.type.ImBoolean;
import imgui.type.ImString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {

	/**
	 * A null layer means the mode has no BrushStroke layer of its own to paint.
	 */
	private enum Mode {
		BIOME("Biomes", BrushStroke.Layer.BIOME),
		STRUCTURE("Structures", BrushStroke.Layer.STRUCTURE),
		TERRAIN("Terrain", BrushStroke.Layer.TERRAIN),
		WATER("Water", null),
		PATHS("Paths", null),
		RULES("Rules", null),
		CHANCE("Chance", null),
		SELECT("Selection", null);

		private final String label;
		@Nullable
		private final BrushStroke.Layer layer;

		Mode(String label, @Nullable BrushStroke.Layer layer) {
			this.label = label;
			this.layer = layer;
		}
	}

	/** The shape the editor paints cells with. */
	private enum Brush {
		ROUND("Round", "Paints a circle of cells."),
		SQUARE("Square", "Paints a square of cells."),
		BUCKET("Bucket", "Floods the whole connected area matching the cell you click."),
		SPRAY("Spray", "Scatters into the brush area while you hold the button down."),
		SMOOTH("Smooth", "Raises the ground where you drag and lowers it with Ctrl held, fading out towards"
				+ " the edge of the brush. With a target height it flattens to it instead.");

		private final String label;
		private final String help;

		Brush(String label, String help) {
			this.label = label;
			this.help = help;
		}

		/**
		 * Bucket floods a connected area, so the radius setting does not apply to it.
		 */
		boolean hasRadius() {
			return this != BUCKET;
		}

		/** Only the height values are changed, so it can only act on terrain. */
		boolean isTerrainOnly() {
			return this == SMOOTH;
		}
	}

	private WorldPlan plan;

	/** The working selection; painting is masked to it while it is not empty. */
	private CellMask selection;

	/** Index of the saved selection last loaded or saved, or -1 for none. */
	private int activeSavedSelection = -1;

	private final ImString savedSelectionName = new ImString(64);
	private final ImString renameSelection = new ImString(64);

	private Mode mode = Mode.BIOME;
	private Brush brush = Brush.SQUARE;
	/**
	 * Terrain mode's target height in blocks above sea level; the slider keeps it within -128 to
	 * 256.
	 */
	private final int[] elevation = {32};

	private final int[] sculptStrength = {40};
	private final int[] sculptSmoothness = {60};
	/** Target Height mode: flattens the ground towards {@link #sculptTarget} instead of
	 * raising or lowering it. */
	private boolean sculptToTarget;

	private final int[] sculptTarget = {0};
	private String status = "";

	private final ChunkPreviewDialog chunkPreviewDialog = new ChunkPreviewDialog();

	private final ImBoolean randomBiomes = new ImBoolean(true);
	private final ImBoolean randomStructures = new ImBoolean(true);
	private final ImBoolean randomTerrain = new ImBoolean(false);
	private final ImBoolean randomUseTemperature = new ImBoolean(true);
	private final ImBoolean randomUseDepth = new ImBoolean(true);
	private final ImBoolean randomFollowBiomes = new ImBoolean(true);
	private final int[] randomDensity = {50};

	private final int[] randomHeightOffset = {0};

	private final int[] randomHeightAmplitude = {48};

	private final int[] randomHeightMax = {128};

	private final ImBoolean randomHeightFollowsBiome = new ImBoolean(true);

	private final ImBoolean randomAllBiomes = new ImBoolean(false);
	private final ImBoolean randomAllStructures = new ImBoolean(false);

	/** Biomes and structures Randomize leaves out. */
	private final Set<ResourceKey<Biome>> excludedBiomes = new HashSet<>();

	private final Set<ResourceKey<Structure>> excludedStructures = new HashSet<>();
	/** The last entry each list clicked on, the shift-click range is taken between it and
	 * the current one. */
	private final Map<String, Object> allowListAnchors = new HashMap<>();

	private final Map<String, Set<Object>> allowListGroups = new HashMap<>();

	private final Map<ResourceKey<Structure>, ImString[]> structureLimits = new HashMap<>();

	private final Map<ResourceKey<Biome>, ImString[]> biomeShares = new HashMap<>();

	/** The search text and dropdown filters of a pick list, plus its sort order. */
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
			return !search.get().isBlank() || dropdownsActive();
		}

		boolean dropdownsActive() {
			return show != Show.ALL || tag != null || namespace != null;
		}

		/**
		 * Clears only the filters; the sort order and its direction stay as they were.
		 */
		void reset() {
			search.set("");
			show = Show.ALL;
			tag = null;
			namespace = null;
		}
	}

	/** Draws extra content in front of a pick list row. */
	@FunctionalInterface
	private interface RowDecoration<T> {
		void draw(T key, String name);
	}

	/**
	 * Draws a tickable list of registry keys with filters, bulk buttons, shift-click ranges and a
	 * right-aligned count column. With excludes set, the stored set holds the unticked keys, so a
	 * new key that is not in the set shows as ticked.
	 */
	private <K> void drawPickList(String kind, List<ResourceKey<K>> all,
								  Set<ResourceKey<K>> set, boolean excludes, String anchorKind, String tickedWord,
								  AllowFilter filter, Map<ResourceKey<K>, Set<ResourceLocation>> tags,
								  Map<ResourceKey<K>, Integer> counts, String countLabel,
								  Function<ResourceKey<K>, String> naming,
								  RowDecoration<ResourceKey<K>> decorate,
								  float footer) {
		// Excludes invert the stored set, storing the non-allowed keys instead of the
		// allowed ones.
		Predicate<ResourceKey<K>> ticked = key -> set.contains(key) != excludes;
		// On an exclude list, tick(key, true) removes the key, and ticked(key) then reads false !=
		// true, which is true.
		BiConsumer<ResourceKey<K>, Boolean> tick = (key, on) -> {
			if (on != excludes) {
				set.add(key);
			} else {
				set.remove(key);
			}
		};
		drawAllowFilters(kind, all, filter, tags);
		List<ResourceKey<K>> shown = filterRows(all, filter, tags, counts, naming, ticked, key -> false);
		// Counts over the whole list rather than the filtered rows, so the summary does not change
		// while filtering.
		long tickedCount = all.stream().filter(ticked).count();
		Ui.mutedText(tickedCount + " of " + all.size() + " " + kind + "s " + tickedWord + "."
				+ (filter.active() ? " Showing " + shown.size() + "." : ""));
		// All and None only touch the rows that pass the filters.
		if (ImGui.button("All", 90, 0)) {
			shown.forEach(key -> tick.accept(key, true));
		}
		ImGui.sameLine();
		if (ImGui.button("None", 90, 0)) {
			shown.forEach(key -> tick.accept(key, false));
		}
		ImGui.sameLine();
		if (ImGui.button("Invert", 90, 0)) {
			// Inverts what is shown, not the whole list.
			for (ResourceKey<K> key : shown) tick.accept(key, !ticked.test(key));
		}
		ImGui.sameLine();
		drawSortControls(filter);
		// Leaves the footer's space free below the list.
		float height = Math.max(160, ImGui.getContentRegionAvailY() - footer);
		// The list never shrinks below 160 pixels, even if that pushes the footer out of view.
		if (ImGui.beginChild("##wp-pick-list", 0, height, true)) {
			if (shown.isEmpty()) {
				Ui.mutedText("Nothing matches the filters.");
			} else {
				Ui.mutedText(excludes
						? "Shift-click ticks a range; right-click a row for more."
						: "Shift-click ticks a range.");
				ImGui.separator();
				// Mirrors the row layout below: the count lines up under its own label.
				Ui.mutedText(Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
				ImGui.sameLine(countColumnX(countLabel, false));
				Ui.mutedText(countLabel);
			}
			for (int i = 0; i < shown.size(); i++) {
				ResourceKey<K> key = shown.get(i);
				String name = naming.apply(key);
				// Scoped by the key's id so rows with the same display name keep separate widget
				// state.
				ImGui.pushID(key.toString());
				decorate.draw(key, name);
				// The checkbox gets the state by value and only reports a click, so the new state
				// is the inverse of the current one and is applied by hand.
				if (ImGui.checkbox(name, ticked.test(key))) {
					// indexOf gives -1 when there is no anchor yet or the anchor row is filtered
					// out; then only the clicked row changes.
					int anchor = shown.indexOf(allowListAnchors.get(anchorKind));
					List<ResourceKey<K>> range = ImGui.getIO().getKeyShift() && anchor >= 0
							? shown.subList(Math.min(anchor, i), Math.max(anchor, i) + 1)
							: List.of(key);
					// The whole range takes the clicked row's new state, e.g. anchor 2 and click 5
					// set rows 2 to 5 alike, whatever they held before.
					boolean on = !ticked.test(key);
					range.forEach(ranged -> tick.accept(ranged, on));
					// The clicked row becomes the next anchor, even after a range click.
					allowListAnchors.put(anchorKind, key);
				}
				if (excludes && ImGui.beginPopupContextItem("##wp-pick-menu")) {
					IconLayer.occludeCurrentWindow(); // keeps the icon layer from drawing over this menu
					if (ImGui.menuItem("Show only this")) {
						// These act on the whole list, including rows hidden by the filters.
						all.forEach(other -> tick.accept(other, other.equals(key)));
					}
					if (ImGui.menuItem("Show only the listed")) {
						Set<ResourceKey<K>> listed = new HashSet<>(shown);
						all.forEach(other -> tick.accept(other, listed.contains(other)));
					}
					if (ImGui.menuItem("Show everything")) {
						all.forEach(other -> tick.accept(other, true));
					}
					ImGui.endPopup();
				}
				// Right-aligned under the count label; zero counts are muted.
				int count = counts.getOrDefault(key, 0);
				String countText = formatCount(count);
				// Right-aligns the number with the end of the label: column start plus label width
				// minus number width.
				ImGui.sameLine(countColumnX(countLabel, false)
						+ ImGui.calcTextSizeX(countLabel) - ImGui.calcTextSizeX(countText));
				if (count == 0) Ui.mutedText(countText);
				else ImGui.text(countText);
				ImGui.popID();
			}
		}
		ImGui.endChild();
	}

	private void saveCurrentSelection() {
		// An empty selection is never saved; the button is disabled then as well.
		if (selection.isEmpty()) {
			return;
		}
		String name = savedSelectionName.get().trim();
		if (name.isEmpty()) {
			// Default names count the existing entries, e.g. with 2 saved the new one is
			// "Selection 3"; names are not checked for duplicates.
			name = "Selection " + (plan.savedSelections().size() + 1);
		}
		plan.addSavedSelection(new SavedSelection(name, selectionChunks().toArray(), captureRandomizeState()));
		activeSavedSelection = plan.savedSelections().size() - 1;
		savedSelectionName.set("");
		persist();
		status = "Saved \"" + name + "\".";
	}

	private void drawSavedSelections() {
		ImGui.text("Saved selections");
		Ui.help("Saving keeps the cells and the Randomize settings. Click one to bring both back;"
				+ " randomizing afterwards updates its settings. Shift-click a second one to add its"
				+ " cells to the selection too; the first one stays the one whose settings get updated.");
		ImGui.setNextItemWidth(-1);
		ImGui.inputTextWithHint("##wp-save-sel-name", "Name (optional)", savedSelectionName);
		ImGui.beginDisabled(selection.isEmpty());
		if (ImGui.button("Save selection", -1, 0)) {
			saveCurrentSelection();
		}
		ImGui.endDisabled();

		List<SavedSelection> saved = plan.savedSelections();
		if (saved.isEmpty()) {
			Ui.mutedText("None saved yet.");
			return;
		}
		Ui.mutedText("Right-click one for options.");
		if (ImGui.beginChild("###wp-saved-selections", 0, ImGui.getContentRegionAvailY(), true)) {
			for (int i = 0; i < saved.size(); i++) {
				SavedSelection entry = saved.get(i);
				// Scoped by index, since names can repeat.
				ImGui.pushID(i);
				String label = entry.name() + "  (" + entry.chunks().length + " cells)";
				if (ImGui.selectable(label, i == activeSavedSelection)) {
					// Shift-click merges only when a different entry is already active; otherwise
					// it loads. Merging keeps the active index, so later randomizing updates the
					// first entry's settings.
					if (ImGui.getIO().getKeyShift() && activeSavedSelection >= 0
							&& activeSavedSelection != i) {
						addSavedSelectionToWorking(i);
					} else {
						loadSavedSelection(i);
					}
				}
				if (ImGui.beginPopupContextItem()) {
					// Fills the rename box only when the menu opens, so typing is not overwritten
					// every frame.
					if (ImGui.isWindowAppearing()) {
						renameSelection.set(entry.name());
					}
					ImGui.setNextItemWidth(220);
					// Blank names are ignored and the menu stays open.
					if (ImGui.inputText("##rename", renameSelection, 64)
							&& !renameSelection.get().isBlank()) {
						plan.setSavedSelection(i, entry.withName(renameSelection.get().trim()));
						persist();
						ImGui.closeCurrentPopup();
					}
					Ui.mutedText("Enter to rename.");
					if (ImGui.menuItem("Replace cells with current selection", "", false, !selection.isEmpty())) {
						plan.setSavedSelection(i, entry.withChunks(selectionChunks()));
						activeSavedSelection = i;
						persist();
						status = "Updated the cells of \"" + entry.name() + "\".";
					}
					if (ImGui.menuItem("Replace settings with current Randomize settings")) {
						plan.setSavedSelection(i, entry.withRandomizeState(captureRandomizeState()));
						persist();
						status = "Updated the settings of \"" + entry.name() + "\".";
					}
					ImGui.separator();
					if (ImGui.menuItem("Delete")) {
						plan.removeSavedSelection(i);
						// Entries after the removed one move down by one, so the active index
						// moves with them.
						if (activeSavedSelection == i) activeSavedSelection = -1;
						else if (activeSavedSelection > i) activeSavedSelection--;
						persist();
						status = "Deleted \"" + entry.name() + "\".";
					}
					ImGui.endPopup();
				}
				ImGui.popID();
			}
		}
		ImGui.endChild();
	}

	/** Opens {@link ChunkPreviewDialog} for the chunks under the working {@link #selection}. */
	private void openSelectionPreview() {
		List<Long> chunks = new ArrayList<>(selection.count());
		selection.forEach(key -> chunks.add(ChunkPos.asLong(
				plan.cellToChunk(WorldPlan.keyToCellX(key)), plan.cellToChunk(WorldPlan.keyToCellZ(key)))));
		chunkPreviewDialog.openSelection(plan, chunks);
	}

	/** The working selection mapped to the chunk keys a saved selection stores. */
	private LongStream selectionChunks() {
		return selection.stream().map(key -> SavedSelection.packChunk(
				plan.cellToChunk(WorldPlan.keyToCellX(key)), plan.cellToChunk(WorldPlan.keyToCellZ(key))));
	}

	/** Replaces the working selection and the Randomize settings with those of a saved selection. */
	private void loadSavedSelection(int index) {
		SavedSelection entry = plan.savedSelections().get(index);
		// Loading replaces the selection instead of merging; the stored chunk keys are mapped back
		// to cells.
		selection.clear();
		for (long chunk : entry.chunks()) {
			int cellX = plan.chunkToCell(WorldPlan.keyToCellX(chunk));
			int cellZ = plan.chunkToCell(WorldPlan.keyToCellZ(chunk));
			selection.add(cellX, cellZ);
		}
		applyRandomizeState(entry.randomizeState());
		activeSavedSelection = index;
		status = "Loaded \"" + entry.name() + "\": " + selection.count() + " cells selected.";
	}

	/** Merges a stored selection's cells into the working one without touching the settings. */
	private void addSavedSelectionToWorking(int index) {
		SavedSelection entry = plan.savedSelections().get(index);
		for (long chunk : entry.chunks()) {
			int cellX = plan.chunkToCell(WorldPlan.keyToCellX(chunk));
			int cellZ = plan.chunkToCell(WorldPlan.keyToCellZ(chunk));
			selection.add(cellX, cellZ);
		}
		status = "Added \"" + entry.name() + "\": " + selection.count() + " cells selected.";
	}

	/** Snapshots the current Randomize settings into a tag. */
	private CompoundTag captureRandomizeState() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("biomes", randomBiomes.get());
		tag.putBoolean("structures", randomStructures.get());
		tag.putBoolean("terrain", randomTerrain.get());
		tag.putBoolean("use_temperature", randomUseTemperature.get());
		tag.putBoolean("use_depth", randomUseDepth.get());
		tag.putBoolean("follow_biomes", randomFollowBiomes.get());
		tag.putBoolean("all_biomes_appear", randomAllBiomes.get());
		tag.putBoolean("all_structures_appear", randomAllStructures.get());
		tag.putInt("density", randomDensity[0]);
		tag.putInt("height_offset", randomHeightOffset[0]);
		tag.putInt("height_amplitude", randomHeightAmplitude[0]);
		tag.putInt("height_max", randomHeightMax[0]);
		tag.putBoolean("height_follows_biome", randomHeightFollowsBiome.get());
		// Keys are stored by location only; readKeys restores them against the registry it is
		// given.
		tag.put("excluded_biomes", keyList(excludedBiomes));
		tag.put("excluded_structures", keyList(excludedStructures));
		tag.put("biome_shares", limitBoxes(biomeShares));
		tag.put("structure_limits", limitBoxes(structureLimits));
		return tag;
	}

	private void applyRandomizeState(CompoundTag tag) {
		// An empty tag keeps the current settings untouched.
		if (tag.isEmpty()) {
			return;
		}
		randomBiomes.set(tag.getBoolean("biomes"));
		randomStructures.set(tag.getBoolean("structures"));
		randomTerrain.set(tag.getBoolean("terrain"));
		randomUseTemperature.set(tag.getBoolean("use_temperature"));
		randomUseDepth.set(tag.getBoolean("use_depth"));
		randomFollowBiomes.set(tag.getBoolean("follow_biomes"));
		randomAllBiomes.set(tag.getBoolean("all_biomes_appear"));
		randomAllStructures.set(tag.getBoolean("all_structures_appear"));
		randomDensity[0] = tag.getInt("density");
		randomHeightOffset[0] = tag.getInt("height_offset");
		randomHeightAmplitude[0] = tag.getInt("height_amplitude");
		randomHeightMax[0] = tag.getInt("height_max");
		randomHeightFollowsBiome.set(tag.getBoolean("height_follows_biome"));
		readKeys(tag.getList("excluded_biomes", 8), Registries.BIOME, excludedBiomes);
		readKeys(tag.getList("excluded_structures", 8), Registries.STRUCTURE, excludedStructures);
		readLimitBoxes(tag.getCompound("biome_shares"), Registries.BIOME, biomeShares);
		readLimitBoxes(tag.getCompound("structure_limits"), Registries.STRUCTURE, structureLimits);
		// Groups and anchors belong to the previous state's lists. Dropping them keeps a
		// shift-click range from starting at an old entry.
		allowListGroups.clear();
		allowListAnchors.clear();
	}

	private static ListTag keyList(Set<? extends ResourceKey<?>> keys) {
		ListTag list = new ListTag();
		keys.forEach(key -> list.add(StringTag.valueOf(key.location().toString())));
		return list;
	}

	private static <T> void readKeys(ListTag list, ResourceKey<? extends Registry<T>> registry,
									 Set<ResourceKey<T>> into) {
		// Loading replaces the set; ids that fail to parse are skipped.
		into.clear();
		for (int i = 0; i < list.size(); i++) {
			ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
			if (id != null) into.add(ResourceKey.create(registry, id));
		}
	}

	private static CompoundTag limitBoxes(Map<? extends ResourceKey<?>, ImString[]> boxes) {
		CompoundTag tag = new CompoundTag();
		boxes.forEach((key, pair) -> {
			CompoundTag entry = new CompoundTag();
			entry.putString("min", pair[0].get());
			entry.putString("max", pair[1].get());
			tag.put(key.location().toString(), entry);
		});
		return tag;
	}

	private static <T> void readLimitBoxes(CompoundTag tag, ResourceKey<? extends Registry<T>> registry,
										   Map<ResourceKey<T>, ImString[]> into) {
		// Loading replaces the map; min and max stay as the typed text and are not parsed here.
		into.clear();
		for (String name : tag.getAllKeys()) {
			ResourceLocation id = ResourceLocation.tryParse(name);
			if (id == null) continue;
			CompoundTag entry = tag.getCompound(name);
			into.put(ResourceKey.create(registry, id), new ImString[]{
					new ImString(entry.getString("min"), 6),
					new ImString(entry.getString("max"), 6)});
		}
	}

	private void selectAll() {
		selection.fill();
		status = "Selected the whole plan.";
	}

	private void invertSelection() {
		selection.invert();
		status = selection.count() + " cells selected.";
	}

	/** An empty query matches everything. */
	private static boolean matches(String query, ResourceLocation id, String name) {
		return query.isEmpty() || PlanVisuals.searchKey(id, Component.literal(name)).contains(query);
	}

	/** Draws the side panel with the controls of the current mode and brush. */
	private void drawBrushPanel(float height) {
		// endChild has to run whether or not beginChild returned true, so each early return below
		// calls it itself.
		if (ImGui.beginChild("###wp-brush", brushPanelWidth(), height, true)) {
			if (mode == Mode.PATHS) {
				drawPathControls();
				ImGui.endChild();
				return;
			}
			if (mode == Mode.WATER) {
				drawWaterControls();
				ImGui.endChild();
				return;
			}
			if (mode == Mode.RULES) {
				// Rules are painted with the same brushes as the layers.
				drawBrushChooser();
				Ui.mutedText("Drag paints the rule's area, Ctrl+drag erases it.");
				ImGui.spacing();
				ImGui.separator();
				rulesPanel.drawContent();
				ImGui.endChild();
				return;
			}
			if (mode == Mode.CHANCE) {
				// Chance groups are painted with the same brushes as the layers.
				drawBrushChooser();
				Ui.mutedText("Drag paints the group's spots, Ctrl+drag erases them.");
				ImGui.spacing();
				ImGui.separator();
				chancePanel.drawContent();
				ImGui.endChild();
				return;
			}
			drawBrushChooser();
			if (brush == Brush.SMOOTH) {
				ImGui.setNextItemWidth(-1);
				ImGui.sliderInt("##strength", sculptStrength, 1, 200, "Strength: %d blocks/s");
				ImGui.setNextItemWidth(-1);
				ImGui.sliderInt("##smoothness", sculptSmoothness, 0, 100, "Smoothness: %d%%");
				Ui.tip(sculptSmoothness[0] == 0
						? "Hard edged - a flat disc."
						: "Falls off over the outer " + sculptSmoothness[0] + "%.");
				// The checkbox returns true on a click without changing the field, so the field is
				// flipped here.
				if (ImGui.checkbox("Target height", sculptToTarget)) {
					sculptToTarget = !sculptToTarget;
				}
				Ui.tip("Flattens the ground towards a set height instead of raising or lowering it."
						+ " Ctrl+drag eases it back to the biome's own height, Alt+click copies a cell's height.");
				if (sculptToTarget) {
					ImGui.setNextItemWidth(-1);
					// Same range as the Terrain target, in blocks above sea level.
					ImGui.sliderInt("##target", sculptTarget, -128, 256, "Target Height: %d");
					Ui.tip("Blocks above sea level.");
				}
			} else if (mode == Mode.TERRAIN) {
				ImGui.setNextItemWidth(-1);
				ImGui.sliderInt("##elevation", elevation, -128, 256, "Target Height: %d");
				Ui.tip("Blocks above sea level. Ctrl+drag hands cells back to their biome's own height.");
			}
			if (mode == Mode.SELECT) {
				Ui.mutedText("Left drag selects, Ctrl+drag deselects.");
			} else if (!selection.isEmpty()) {
				Ui.mutedText("Masked to " + selection.count() + " selected cells.");
			}
			ImGui.spacing();
			Ui.mutedText("Left drag paints");
			Ui.mutedText("Ctrl+drag erases");
			Ui.mutedText("Right click for options");
			Ui.mutedText("Middle drag pans");
			Ui.mutedText("Wheel zooms");
			Ui.mutedText("Ctrl+Z undoes");
		}
		ImGui.endChild();
	}

	// Rules and Chance get a wider panel for their lists.
	private float brushPanelWidth() {
		return mode == Mode.RULES || mode == Mode.CHANCE ? 480f : 400f;
	}
}

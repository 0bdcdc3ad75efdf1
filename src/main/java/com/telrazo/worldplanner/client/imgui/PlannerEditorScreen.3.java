package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.VisualOverrides;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;
import imgui.ImGui;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiMouseCursor;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImBoolean;
import imgui.type.ImString;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {
	/**
	 * Sidebar panels. The layer panels (biome/structure/terrain) carry their BrushStroke
	 * layer; the other panels have none.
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
		private final @Nullable BrushStroke.Layer layer;

		Mode(String label, @Nullable BrushStroke.Layer layer) {
			this.label = label;
			this.layer = layer;
		}
	}

	private WorldPlan plan;
	private Mode mode = Mode.BIOME;

	private float sidebarWidth = 400f;

	/** Per-palette filtering. */
	private final AllowFilter biomePaletteFilter = new AllowFilter();

	private final AllowFilter structurePaletteFilter = new AllowFilter();

	private boolean picking; // next map click copies the entry under the cursor

	private @Nullable Object revealKey;

	private @Nullable ResourceKey<Biome> selectedBiome;
	private @Nullable ResourceKey<Structure> selectedStructure;

	private boolean structureMoveTool; // the structure brush became the move tool

	/** The biome the display picker targets. */
	private @Nullable ResourceKey<Biome> contextBiome;

	/** The camera centre, in fractional chunks. */
	private double cameraX;
	private double cameraZ;

	/**
	 * Indices (into the plan's path list) currently HIDDEN on the map. The map skips
	 * hidden paths, except the edited one (see pathHidden).
	 */
	private final Set<Integer> hiddenPaths = new HashSet<>();

	/** The path list the hidden indices refer to. */
	private List<PlannedPath> hiddenPathsSnapshot = List.of();

	/**
	 * The "Paths on the map" panel: a filterable, sortable list with per-row checkboxes
	 * bound to the CURRENT hidden set.
	 */
	private final ImBoolean pathsPanelOpen = new ImBoolean(false);
	private final ImString viewPathSearch = new ImString(128);
	private @Nullable PlannedPath.Kind viewPathKind;
	private int viewPathShow; // 0 all, 1 shown only, 2 hidden only
	private boolean viewPathsByName; // false: plan order
	/** The last row a shift-range was anchored at (null: none yet). */
	private @Nullable Integer viewPathAnchor;

	private String status = "";

	/** "Preview chunk" dialog. */
	private final ChunkPreviewDialog chunkPreviewDialog = new ChunkPreviewDialog();

	/** "Change display" picker state. */
	private boolean openDisplayPicker;
	private final float[] colorEdit = new float[3];
	private final float[] tintEdit = {1f, 1f, 1f};
	private int displayTab;
	private final ImString textureSearch = new ImString(64);

	private static final Show[] PALETTE_SHOW = {Show.ALL, Show.IN_PLAN, Show.NOT_IN_PLAN};

	private void drawPathsViewPanel() {
		if (!pathsPanelOpen.get()) return;
		ImGui.setNextWindowSize(460, 500, ImGuiCond.FirstUseEver);
		if (!ImGui.begin("Paths on the map###wp-view-paths", pathsPanelOpen, ImGuiWindowFlags.NoCollapse)) {
			// ImGui requires end() even when begin() reports the window collapsed or clipped.
			ImGui.end();
			return;
		}
		IconLayer.occludeCurrentWindow();
		// Must run before anything reads hiddenPaths. The counts, filters and checkboxes below
		// assume every hidden index is valid for the current list.
		trackHiddenPaths();
		List<PlannedPath> paths = plan.paths();

		// -- filter bar: search, kind, show, sort --
		ImGui.setNextItemWidth(-1);
		ImGui.inputTextWithHint("##wp-view-path-search", "Search paths   (-exclude)", viewPathSearch);
		// Three combos share the row, separated by two item spacings.
		float third = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX() * 2f) / 3f;
		ImGui.setNextItemWidth(third);
		String kindLabel = viewPathKind == null ? "Kind: any"
				: viewPathKind == PlannedPath.Kind.RIVER ? "Kind: rivers" : "Kind: roads";
		if (ImGui.beginCombo("##wp-view-path-kind", kindLabel)) {
			if (ImGui.selectable("Any kind", viewPathKind == null)) viewPathKind = null;
			if (ImGui.selectable("Roads", viewPathKind == PlannedPath.Kind.PATH)) viewPathKind = PlannedPath.Kind.PATH;
			if (ImGui.selectable("Rivers", viewPathKind == PlannedPath.Kind.RIVER)) viewPathKind = PlannedPath.Kind.RIVER;
			ImGui.endCombo();
		}
		ImGui.sameLine();
		ImGui.setNextItemWidth(third);
		String[] showLabels = {"All", "Shown", "Hidden"};
		// viewPathShow indexes showLabels, so it must stay between 0 and 2.
		if (ImGui.beginCombo("##wp-view-path-show", "Show: " + showLabels[viewPathShow])) {
			for (int i = 0; i < showLabels.length; i++)
				if (ImGui.selectable(showLabels[i], viewPathShow == i)) viewPathShow = i;
			ImGui.endCombo();
		}
		ImGui.sameLine();
		ImGui.setNextItemWidth(third);
		if (ImGui.beginCombo("##wp-view-path-sort", viewPathsByName ? "Sort: Name" : "Sort: Plan order")) {
			if (ImGui.selectable("Plan order", !viewPathsByName)) viewPathsByName = false;
			if (ImGui.selectable("Name", viewPathsByName)) viewPathsByName = true;
			ImGui.endCombo();
		}
		boolean filtering = !viewPathSearch.get().isBlank() || viewPathKind != null || viewPathShow != 0;
		if (filtering && ImGui.button("Clear filters")) {
			viewPathSearch.set("");
			viewPathKind = null;
			viewPathShow = 0;
		}

		List<Integer> shown = viewPathRows(paths);

		// -- whole-list actions, scoped by the active filters --
		long visible = paths.size() - hiddenPaths.size();
		Ui.mutedText(visible + " of " + paths.size() + " paths shown."
				+ (filtering ? " Showing " + shown.size() + "." : ""));
		// These actions touch only the rows the filters list. Paths filtered out keep their state.
		if (ImGui.button("All", 90, 0))
			shown.forEach(hiddenPaths::remove);
		ImGui.sameLine();
		if (ImGui.button("None", 90, 0))
			hiddenPaths.addAll(shown);
		ImGui.sameLine();
		// remove() returns false when the index was not hidden. In that case it gets hidden
		// instead.
		if (ImGui.button("Invert", 90, 0))
			for (int index : shown)
				if (!hiddenPaths.remove(index))
					hiddenPaths.add(index);

		// -- the list --
		if (ImGui.beginChild("##wp-view-path-list", 0, Math.max(120, ImGui.getContentRegionAvailY()), true)) {
			if (paths.isEmpty())
				Ui.mutedText("The plan has no roads or rivers yet.");
			else if (shown.isEmpty())
				Ui.mutedText("Nothing matches the filters.");
			else {
				Ui.mutedText("Shift-click ticks a range; right-click a row for more.");
				ImGui.separator();
			}

			for (int row = 0; row < shown.size(); row++) {
				int index = shown.get(row);
				PlannedPath path = paths.get(index);
				// The ID is the path index, so checkbox and popup state stay with the path when
				// the sort order changes.
				ImGui.pushID(index);
				int rgb = path.hasColor() ? path.color()
						: path.isRiver() ? 0x3F76E4 : heaviestBlockColor(path);
				// Forces full alpha, because path colours are plain RGB.
				Ui.swatchWidget(0xFF000000 | rgb, 16);
				ImGui.sameLine();
				if (ImGui.checkbox(path.name() + "##wp-view-path", !hiddenPaths.contains(index))) {
					// The anchor is stored as a path index, not a row, so it survives re-sorting.
					// If the anchor row is filtered out, indexOf gives -1 and the click affects
					// only this row.
					int anchor = viewPathAnchor == null ? -1 : shown.indexOf(viewPathAnchor);
					List<Integer> range = ImGui.getIO().getKeyShift() && anchor >= 0
							? shown.subList(Math.min(anchor, row), Math.max(anchor, row) + 1)
							: List.of(index);
					// The clicked row's state before the toggle decides the range. A hidden row
					// shows the whole range, and a shown row hides it. The rest of the range does
					// not have to match.
					if (hiddenPaths.contains(index)) range.forEach(hiddenPaths::remove);
					else hiddenPaths.addAll(range);
					viewPathAnchor = index;
				}

				if (ImGui.beginPopupContextItem("##wp-view-path-menu")) {
					IconLayer.occludeCurrentWindow();
					if (ImGui.menuItem("Show only this")) {
						hiddenPaths.clear();
						for (int other = 0; other < paths.size(); other++)
							if (other != index) hiddenPaths.add(other);
					}
					if (ImGui.menuItem("Show only the listed")) {
						hiddenPaths.clear();
						for (int other = 0; other < paths.size(); other++)
							if (!shown.contains(other)) hiddenPaths.add(other);
					}
					if (ImGui.menuItem("Show everything"))
						hiddenPaths.clear();
					ImGui.separator();
					// Disabled for paths with no nodes. goToPath divides by the node count and
					// would put NaN into the camera.
					if (ImGui.menuItem("Go to", "", false, !path.nodes().isEmpty()))
						goToPath(path);
					ImGui.endPopup();
				}

				String detail = (path.isRiver() ? "river, " : "road, ") + path.nodes().size() + " nodes";
				ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - ImGui.calcTextSizeX(detail) - 4f);
				Ui.mutedText(detail);
				ImGui.popID();
			}
		}
		// endChild must be called whatever beginChild returned, which is why it sits outside the
		// if.
		ImGui.endChild();
		ImGui.end();
	}

	/** Indices of the paths the filters show, plan order (plus the optional name sort). */
	private List<Integer> viewPathRows(List<PlannedPath> paths) {
		// An empty or blank search splits into a single "" term, which line 254 skips, so every
		// name passes.
		String[] terms = viewPathSearch.get().toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<Integer> shown = new ArrayList<>();
		for (int index = 0; index < paths.size(); index++) {
			PlannedPath path = paths.get(index);
			boolean hidden = hiddenPaths.contains(index);
			if (viewPathKind != null && path.kind() != viewPathKind) continue;
			if (viewPathShow == 1 && hidden) continue;
			if (viewPathShow == 2 && !hidden) continue;
			String name = path.name().toLowerCase(Locale.ROOT);
			boolean passes = true;
			for (String raw : terms) {
				// A lone "-" is not a negation. It is matched literally as the text "-".
				boolean negate = raw.startsWith("-") && raw.length() > 1;
				String term = negate ? raw.substring(1) : raw;
				if (term.isEmpty()) continue;
				// Fails when a plain term is missing from the name, or when a negated term is
				// present in it.
				if (name.contains(term) == negate) {
					passes = false;
					break;
				}
			}
			if (passes) shown.add(index);
		}
		if (viewPathsByName)
			shown.sort(
					Comparator.<Integer, String>comparing(index -> paths.get(index).name().toLowerCase(Locale.ROOT))
							.thenComparing(i -> i));
		return shown;
	}

	/** "Go to" a path: center the camera on its node centroid. */
	private void goToPath(PlannedPath path) {
		double x = 0, z = 0;
		for (PlannedPath.Node node : path.nodes()) {
			x += node.x();
			z += node.z();
		}
		int count = path.nodes().size();
		// Averages node block coordinates, adds half a block to reach the block centre, and
		// divides by 16 to get chunks. Then it adds half the plan size, so the camera coordinates
		// are measured from the plan's corner. Example: centroid x = -8 and plan.size() 64 gives
		// (-7.5 / 16) + 32 = 31.53125.
		cameraX = (x / count + 0.5) / 16f + plan.size() / 2;
		cameraZ = (z / count + 0.5) / 16f + plan.size() / 2;
	}

	/**
	 * Keeps the hidden set meaningful across plan changes: when the path list changes
	 * size, hidden paths are remapped to their new indices by reference; indices past
	 * the end are pruned.
	 */
	private void trackHiddenPaths() {
		List<PlannedPath> paths = plan.paths();
		List<PlannedPath> before = hiddenPathsSnapshot;
		boolean same = paths.size() == before.size();
		// Paths are compared by reference, so swapping a path for an equal but new object still
		// counts as a change and refreshes the snapshot.
		for (int i = 0; same && i < paths.size(); i++) same = paths.get(i) == before.get(i);
		if (same) return;
		// Indices are remapped only when the list length changes. A same-length edit keeps the
		// hidden indices where they are, so hiding follows the position rather than the path.
		if (paths.size() != before.size() && !hiddenPaths.isEmpty()) {
			Set<Integer> moved = new HashSet<>();
			for (int old : hiddenPaths) {
				// Indices that were already past the old list end have no path to follow and are
				// dropped.
				if (old < 0 || old >= before.size()) continue;
				PlannedPath was = before.get(old);
				int now = -1;
				for (int i = 0; i < paths.size() && now < 0; i++) if (paths.get(i) == was) now = i;
				// Falls back to equals() when the path object was replaced by an equal one. Hidden
				// paths found neither way become visible.
				if (now < 0) now = paths.indexOf(was); // value-equal fallback
				if (now >= 0) moved.add(now);
			}
			hiddenPaths.clear();
			hiddenPaths.addAll(moved);
		}
		hiddenPaths.removeIf(index -> index >= paths.size());
		// Stored as a copy. If the plan hands out its live list, keeping that list itself would
		// make the next comparison always match, and later changes would go unnoticed.
		hiddenPathsSnapshot = new ArrayList<>(paths);
	}

	/** True for paths the map should skip. The edited path stays drawn even when hidden. */
	private boolean pathHidden(int index) {
		return hiddenPaths.contains(index) && index != editedPath();
	}

	private void drawSidebar(float height) {
		if (ImGui.beginChild("###wp-sidebar", sidebarWidth, height, true)) {
			Mode[] modes = Mode.values();
			String[] labels = new String[modes.length];
			for (int i = 0; i < modes.length; i++)
				labels[i] = modes[i].label;
			// The layer shortcut of each tab, shown as its tooltip.
			var layerKeys = new EditorKeybinds.Action[]{
					EditorKeybinds.Action.LAYER_BIOMES, EditorKeybinds.Action.LAYER_STRUCTURES,
					EditorKeybinds.Action.LAYER_TERRAIN, EditorKeybinds.Action.LAYER_WATER,
					EditorKeybinds.Action.LAYER_PATHS, EditorKeybinds.Action.LAYER_RULES,
					EditorKeybinds.Action.LAYER_CHANCE, EditorKeybinds.Action.LAYER_SELECTION};
			String[] tips = new String[modes.length];
			for (int i = 0; i < modes.length; i++) {
				// layerKeys is indexed by Mode ordinal, so it must follow the enum's declaration
				// order. A Mode added without a matching key throws here.
				String shortcut = shortcutSuffix(layerKeys[i]);
				// An empty shortcut becomes null, meaning the tab gets no tooltip.
				tips[i] = shortcut.isEmpty() ? null : shortcut;
			}
			// Wrapping tab grid: adapts to the (resizable) sidebar width.
			Mode picked = modes[Ui.wrappingTabs("wp-modes", labels, tips, mode.ordinal())];
			if (picked != mode) {
				picking = false; // pick armed in one layer must not silently change another's target
				mode = picked;
			}
			ImGui.spacing();

			switch (mode) {
				case BIOME -> drawBiomePalette();
				case STRUCTURE -> drawStructurePalette();
				case TERRAIN -> drawTerrainHelp();
				case WATER -> drawWaterPanel();
				case PATHS -> drawPathPanel();
				case RULES -> rulesPanel.drawSidebar();
				case CHANCE -> chancePanel.drawSidebar();
				case SELECT -> drawSelectionPanel();
			}
		}
		ImGui.endChild();
	}

	private void drawSplitter(float height) {
		ImGui.invisibleButton("###wp-splitter", 6, height);
		boolean active = ImGui.isItemActive();
		boolean highlighted = active || ImGui.isItemHovered();
		if (highlighted)
			ImGui.setMouseCursor(ImGuiMouseCursor.ResizeEW);
		if (active)
			sidebarWidth = Mth.clamp(sidebarWidth + ImGui.getIO().getMouseDeltaX(), 200f, 560f);
		float x = ImGui.getItemRectMinX();
		float y = ImGui.getItemRectMinY();
		// Draws a 2-pixel bar in the middle of the 6-pixel hit area. The grab target is wider than
		// the visible line.
		ImGui.getWindowDrawList().addRectFilled(x + 2, y, x + 6 - 2, y + height,
				highlighted ? ImGuiTheme.ACCENT : ImGuiTheme.rgba(48, 52, 60, 255));
	}

	private void drawBiomePalette() {
		Ui.mutedText("Default: " + PlanVisuals.biomeName(plan.defaultBiome().location()).getString());

		List<ResourceKey<Biome>> all = WorldgenRegistries.getNow().biomes();
		Map<ResourceKey<Biome>, Set<ResourceLocation>> tags = tagsOf(Registries.BIOME);
		Map<ResourceKey<Biome>, Integer> counts = biomeCounts();

		drawCompactFilters("biome", all, biomePaletteFilter, tags, PALETTE_SHOW);
		drawPickerToggle("biome");
		List<ResourceKey<Biome>> shown = filterRows(all, biomePaletteFilter, tags, counts,
				key -> PlanVisuals.biomeName(key.location()).getString(), key -> true, key -> false);
		Ui.mutedText(shown.size() == all.size() ? "Right-click for options. Numbers: chunks."
				: "Showing " + shown.size() + " of " + all.size() + ". Numbers: chunks.");
		if (ImGui.beginChild("###wp-biomes", 0, ImGui.getContentRegionAvailY(), true)) {
			boolean revealed = false;
			for (ResourceKey<Biome> key : shown) {
				String name = PlanVisuals.biomeName(key.location()).getString();

				// Every row uses the same "##b" label, so the key pushed here is what keeps their
				// IDs distinct.
				ImGui.pushID(key.location().toString());
				// Read before the selectable, so the swatch, name and count are drawn over that
				// row's area.
				float top = ImGui.getCursorScreenPosY();
				if (ImGui.selectable("##b", key.equals(selectedBiome), 0, 0, 22))
					selectedBiome = key;
				// Scrolls the revealed row to the middle of the list.
				if (key.equals(revealKey)) {
					ImGui.setScrollHereY(0.5f);
					revealed = true;
				}
				drawBiomeContextMenu(key);
				float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
				Ui.biomeSwatch(ImGui.getWindowDrawList(), key, x, top + 3, 16, 3);
				ImGui.getWindowDrawList().addText(x + 24, top + 3, ImGuiTheme.TEXT, name);
				drawRowCount(top + 3, counts.getOrDefault(key, 0));
				ImGui.popID();
			}
			consumeReveal(revealed);
		}
		ImGui.endChild();
	}

	/** Arms/disarms "click the map to pick this kind of thing". */
	private void drawPickerToggle(String what) {
		// The state is captured before the button, so push and pop stay balanced even when this
		// click flips picking.
		boolean wasPicking = picking;
		if (wasPicking)
			ImGui.pushStyleColor(ImGuiCol.Button, ImGui.getStyle().getColor(ImGuiCol.ButtonActive));
		if (ImGui.button(wasPicking ? "Picking - click the map" : "Pick from map", -1, 0)) {
			picking = !picking;
			status = picking ? "Click a cell to copy its " + what + "." : "";
		}
		if (wasPicking)
			ImGui.popStyleColor();
		if (ImGui.isItemHovered())
			Ui.setTooltip("Copies the " + what + " under the cursor into the palette.\nRight-click or Escape cancels.");
	}

	/**
	 * Post-pass after the palette rows were emitted: a row reveal that found no match
	 * means the configured filters hid the target - say so instead of scrolling nowhere.
	 */
	private void consumeReveal(boolean revealed) {
		if (revealKey == null) return;
		// revealKey is one-shot. It is cleared after a single pass of the palette rows, whether or
		// not a row matched.
		if (!revealed) status += " Hidden by the current filters.";
		revealKey = null;
	}

	private void drawBiomeContextMenu(ResourceKey<Biome> key) {
		if (!ImGui.beginPopupContextItem()) return;
		// Opening a row's context menu also selects that row.
		selectedBiome = key;
		drawBiomeMenuItems(key);
		ImGui.endPopup();
	}

	/**
	 * The biome actions: preview a chunk, use it as the plan default, or change or
	 * reset its map display.
	 */
	private void drawBiomeMenuItems(ResourceKey<Biome> key) {
		ImGui.textDisabled(PlanVisuals.biomeName(key.location()).getString());
		ImGui.separator();

		if (ImGui.menuItem("Preview chunk...", "", false, WorldgenRegistries.getNow().registries() != null))
			chunkPreviewDialog.openBiome(key);
		if (ImGui.menuItem("Use as default biome", "", false, !key.equals(plan.defaultBiome())))
			plan.setDefaultBiome(key);

		if (ImGui.menuItem("Change display...")) openDisplay(key);
		// Enabled only while the entry HAS an override (otherwise there is nothing to reset).
		boolean changed = VisualOverrides.biomeColor(key) != null
				|| VisualOverrides.biomeTexture(key) != null
				|| VisualOverrides.biomeTint(key) != null;
		// Clears the colour, texture and tint overrides together, so the biome falls back to its
		// default appearance.
		if (ImGui.menuItem("Reset display", "", false, changed)) {
			VisualOverrides.setBiomeColor(key, null);
			VisualOverrides.setBiomeTexture(key, null);
			VisualOverrides.setBiomeTint(key, null);
		}
	}

	/** Opens the display picker for KEY, seeded with its current appearance. */
	private void openDisplay(ResourceKey<Biome> key) {
		seedColorEdit(key);
		seedTintEdit(key);
		textureSearch.set("");
		// Opens on the texture tab when the biome currently shows a texture, otherwise on the
		// colour tab.
		displayTab = PlanVisuals.biomeTexture(key) != null ? 1 : 0;
		contextBiome = key;
		openDisplayPicker = true;
	}

	/** Seeds the picker from the biome's CURRENT background so it opens on what is shown. */
	private void seedColorEdit(ResourceKey<Biome> key) {
		// Only the red, green and blue bytes are used, and alpha is dropped. Example: 0xFF3F76E4
		// gives 63/255, 118/255 and 228/255.
		int argb = PlanVisuals.biomeBackground(key);
		colorEdit[0] = ((argb >> 16) & 0xFF) / 255f;
		colorEdit[1] = ((argb >> 8) & 0xFF) / 255f;
		colorEdit[2] = (argb & 0xFF) / 255f;
	}

	/** Seeds the tint editor from the biome's CURRENT tint (the override, else white). */
	private void seedTintEdit(ResourceKey<Biome> key) {
		Integer override = VisualOverrides.biomeTint(key);
		// With no tint override, the editor starts at white (1, 1, 1).
		int rgb = override != null ? override : 0xFFFFFF;
		tintEdit[0] = ((rgb >> 16) & 0xFF) / 255f;
		tintEdit[1] = ((rgb >> 8) & 0xFF) / 255f;
		tintEdit[2] = (rgb & 0xFF) / 255f;
	}

	private void drawStructurePalette() {
		List<ResourceKey<Structure>> all = WorldgenRegistries.getNow().structures();
		Map<ResourceKey<Structure>, Set<ResourceLocation>> tags = tagsOf(Registries.STRUCTURE);
		Map<ResourceKey<Structure>, Integer> counts = structureCounts();

		drawCompactFilters("structure", all, structurePaletteFilter, tags, PALETTE_SHOW);
		drawPickerToggle("structure");
		List<ResourceKey<Structure>> shown = filterRows(all, structurePaletteFilter, tags, counts,
				key -> PlanVisuals.structureName(key.location()).getString(), key -> true, key -> false);
		Ui.mutedText(shown.size() == all.size() ? "Right-click for options. Numbers: placed."
				: "Showing " + shown.size() + " of " + all.size() + ". Numbers: placed.");
		if (ImGui.beginChild("###wp-structures", 0, ImGui.getContentRegionAvailY(), true)) {
			boolean revealed = false;
			drawNoneStructureRow();
			ImGui.separator();
			for (ResourceKey<Structure> key : shown) {
				String name = PlanVisuals.structureName(key.location()).getString();

				ImGui.pushID(key.location().toString());
				float top = ImGui.getCursorScreenPosY();
				if (ImGui.selectable("##s", key.equals(selectedStructure), 0, 0, 24)) {
					selectedStructure = key;
					// Picking a structure from the palette leaves the move tool.
					structureMoveTool = false;
				}
				if (key.equals(revealKey)) {
					ImGui.setScrollHereY(0.5f);
					revealed = true;
				}
				drawStructureContextMenu(key);
				float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
				Ui.drawItem(ImGui.getWindowDrawList(), PlanVisuals.structureIcon(key), x, top + 2, 20);
				ImGui.getWindowDrawList().addText(x + 28, top + 4, ImGuiTheme.TEXT, name);
				drawRowCount(top + 4, counts.getOrDefault(key, 0));
				ImGui.popID();
			}
			consumeReveal(revealed);
		}
		ImGui.endChild();
	}

}

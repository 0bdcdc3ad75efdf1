package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlannerClientConfig;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.SelectionTool;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiKey;
import imgui.flag.ImGuiMouseButton;
import imgui.flag.ImGuiMouseCursor;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImString;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.lwjgl.glfw.GLFW;

public class PlannerEditorScreen extends ImGuiScreen {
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

	private enum Brush {
		ROUND("Round", "Paints a circle of cells."),
		SQUARE("Square", "Paints a square of cells."),
		BUCKET("Bucket", "Floods the whole connected area matching the cell you click."),
		SPRAY("Spray", "Scatters into the brush area while you hold the button down."),
		SMOOTH("Smooth", "Raises the ground where you drag and lowers it with Ctrl held, fading out towards the edge of the brush. With a target height it flattens to it instead.");

		private final String label;
		private final String help;

		Brush(String label, String help) {
			this.label = label;
			this.help = help;
		}

		boolean hasRadius() {
			return this != BUCKET;
		}

		/** Whether this brush belongs to the Terrain layer only. */
		boolean isTerrainOnly() {
			return this == SMOOTH;
		}
	}

	private enum WaterTool {
		LAKES("Lakes", "Click the map to place a lake, drag one to move it, Ctrl+click one to remove it."),
		RIVERS("Rivers", "Lay down nodes and a river is carved along a smooth curve through them, turning the ground it covers into a river biome.");

		private final String label;
		private final String help;

		WaterTool(String label, String help) {
			this.label = label;
			this.help = help;
		}
	}

	private WorldPlan plan;
	private boolean strokeErase;
	private boolean swallowLeft;
	private boolean mapContextWasOpen;
	private int contextCellX;
	private int contextCellZ;
	@Nullable
	private ResourceKey<Structure> contextMapStructure;
	private int contextPath = -1;
	@Nullable
	private NodeHit contextNode;
	/** When not null, the currently open "Replace biome..." modal re-rolls exactly these cells. */
	@Nullable
	private Set<Long> replaceRegion;
	/** Describes the cells the replacement modal works on. */
	@Nullable
	private String replaceRegionLabel;
	private final RandomSource random = RandomSource.create();
	/**
	 * These are the cells already edited by the current stroke, used to avoid repeat edits.
	 */
	private final Set<Long> strokeCells = new HashSet<>();
	private boolean strokeActive;
	private CellMask selection;
	private int activeSavedSelection = -1;
	/** Requests that the select-structures picker be opened outside the context menu. */
	private boolean openSelectStructures;
	private boolean openSelectPaths;

	private record CurveHit(int path, int insertAt) {
	}
	/** Types currently ticked in the select-structures picker. */
	private final Set<ResourceKey<Structure>> selectStructures = new LinkedHashSet<>();
	/** Paths currently ticked in the select-paths picker. */
	private final Set<Integer> selectPaths = new LinkedHashSet<>();
	private final AllowFilter selectStructureFilter = new AllowFilter();
	@Nullable
	private String selectPreviewKey;
	/**
	 * -1 means no node is being dragged. The lake and saved-selection indices use -1 for none in
	 * the same way.
	 */
	private int draggingNode = -1;
	private WaterTool waterTool = WaterTool.LAKES;
	@Nullable
	private PlannedPath hoverLine;
	private int selectedLake = -1;
	private int hoverLake = -1;
	private boolean draggingLake;
	private int contextLake = -1;
	private Mode mode = Mode.BIOME;
	private Brush brush = Brush.SQUARE;
	/**
	 * These are one-element arrays because ImGui sliders write through int[].
	 */
	private final int[] brushRadius = {0};
	private final int[] density = {40};
	private boolean sculptToTarget;
	private final int[] sculptTarget = {0};
	private boolean picking;
	/** Set when the palette should reveal this item's tab. */
	@Nullable
	private Object revealKey;
	@Nullable
	private ResourceKey<Biome> selectedBiome;
	@Nullable
	private ResourceKey<Structure> selectedStructure;
	private boolean structureMoveTool;
	private double cameraX;
	private double cameraZ;
	private float zoom = 1.0f;
	private boolean viewInitialised;
	private int hoverCellX = Integer.MIN_VALUE;
	private int hoverCellZ = Integer.MIN_VALUE;
	private String status = "";
	private boolean openReplaceBiomes;

	private final ImString randomSeed = new ImString(64);

	private void drawBrushChooser() {
		EditorKeybinds.Action[] brushKeys = {
			EditorKeybinds.Action.BRUSH_1,
			EditorKeybinds.Action.BRUSH_2,
			EditorKeybinds.Action.BRUSH_3,
			EditorKeybinds.Action.BRUSH_4,
			EditorKeybinds.Action.BRUSH_5
		};
		List<Brush> brushes = visibleBrushes();
		String[] labels = new String[brushes.size()];
		String[] tips = new String[brushes.size()];
		for (int i = 0; i < brushes.size(); i++) {
			Brush value = brushes.get(i);
			// Only the first five brushes have shortcut actions.
			String shortcut = i < brushKeys.length ? shortcutSuffix(brushKeys[i]) : "";
			labels[i] = value.label;
			tips[i] = shortcut.isEmpty() ? value.help : value.help + "\n" + shortcut;
		}
		// If the current brush is not among the visible ones, such as Smooth outside Terrain,
		// indexOf gives -1 and the first tab is chosen.
		brush = brushes.get(Ui.wrappingTabs("wp-brushes", labels, tips, Math.max(0, brushes.indexOf(brush))));

		ImGui.spacing();
		if (brush.hasRadius()) {
			int maxRadius = WorldPlannerClientConfig.maxBrushRadius();
			// The configured maximum can be lower than a radius set earlier, so it is clamped
			// again.
			brushRadius[0] = Math.min(brushRadius[0], maxRadius);
			ImGui.setNextItemWidth(-1);
			ImGui.sliderInt("##size", brushRadius, 0, maxRadius,
				"Size: " + (brushRadius[0] * 2 + 1) + " cells");
			String smaller = EditorKeybinds.describe(EditorKeybinds.Action.BRUSH_SMALLER);
			String bigger = EditorKeybinds.describe(EditorKeybinds.Action.BRUSH_BIGGER);
			if (!smaller.isEmpty() || !bigger.isEmpty()) {
				Ui.tip("Smaller: " + (smaller.isEmpty() ? "unbound" : smaller)
					+ "   Bigger: " + (bigger.isEmpty() ? "unbound" : bigger));
			}
		}

		if (brush == Brush.SPRAY) {
			ImGui.setNextItemWidth(-1);
			ImGui.sliderInt("##flow", density, 1, 100, "Flow: %d%%");
		}
	}

	private void drawCanvas(float height) {
		float width = Math.max(80, ImGui.getContentRegionAvailX() - brushPanelWidth() - ImGui.getStyle().getItemSpacingX());
		// ImGui needs endChild even when beginChild returns false.
		if (!ImGui.beginChild("###wp-canvas", width, height, true, ImGuiWindowFlags.NoScrollbar | ImGuiWindowFlags.NoScrollWithMouse)) {
			ImGui.endChild();
			return;
		}
		float canvasWidth = ImGui.getContentRegionAvailX();
		float canvasHeight = ImGui.getContentRegionAvailY();
		float originX = ImGui.getCursorScreenPosX();
		float originY = ImGui.getCursorScreenPosY();

		// The view is fitted on the first frame that the canvas size is known.
		if (!viewInitialised) {
			fitView(canvasWidth, canvasHeight);
			viewInitialised = true;
		}

		// This is an item that takes the canvas hover and clicks. Its size is kept at least 1
		// because a zero size is not accepted.
		ImGui.invisibleButton("##wp-canvas-input", Math.max(1, canvasWidth), Math.max(1, canvasHeight));
		boolean hovered = ImGui.isItemHovered();
		// Input is handled before painting, so the map drawn this frame already shows this frame's
		// camera and edits.
		handleCanvasInput(hovered, originX, originY, canvasWidth, canvasHeight);

		ImDrawList drawList = ImGui.getWindowDrawList();
		drawList.pushClipRect(originX, originY, originX + canvasWidth, originY + canvasHeight, true);
		paintMap(drawList, originX, originY, canvasWidth, canvasHeight, hovered);
		drawList.popClipRect();

		if (hovered && removing(originX, originY, canvasWidth, canvasHeight)) {
			drawRemoveBadge();
		}
		// This is read by the next frame's handleCanvasInput. Input runs before this menu is
		// drawn, so it sees the menu as it was last frame.
		mapContextWasOpen = drawMapContext();
		ImGui.endChild();
	}

	/** True when the active tool would delete what is under the cursor. */
	private boolean removing(float ox, float oy, float w, float h) {
		if (picking || ImGui.isPopupOpen("###wp-map-context")) {
			return false;
		}
		ImGuiIO io = ImGui.getIO();
		if (editingLines()) {
			return io.getKeyCtrl() && draggingNode < 0
				&& nodeAt(io.getMousePosX(), io.getMousePosY(), ox, oy, w, h) != null;
		}
		if (mode == Mode.STRUCTURE && structureMoveTool) {
			return false;
		}
		if (isLakeTool()) {
			return io.getKeyCtrl() && !draggingLake && hoverLake >= 0;
		}
		// During a stroke the badge follows the erase mode fixed at its start, not the live Ctrl
		// state.
		return strokeActive ? strokeErase : io.getKeyCtrl();
	}

	/** Draws a remove marker next to the cursor. */
	private static void drawRemoveBadge() {
		ImGuiIO io = ImGui.getIO();
		ImDrawList foreground = ImGui.getForegroundDrawList();
		float x = io.getMousePosX() + 16;
		float y = io.getMousePosY() + 16;
		foreground.addCircleFilled(x, y, 7.5f, ImGuiTheme.DANGER);
		foreground.addCircle(x, y, 7.5f, ImGuiTheme.CANVAS_VOID, 0, 1.5f);
		foreground.addLine(x - 4, y, x + 4, y, ImGuiTheme.TEXT, 2);
	}

	/**
	 * Records what lies under the cursor and opens the map's right-click menu.
	 */
	private void openMapContext(int cellX, int cellZ, float mouseX, float mouseY, float ox, float oy, float w, float h) {
		contextCellX = cellX;
		contextCellZ = cellZ;
		contextMapStructure = structureUnderCursor(cellX, cellZ);
		contextNode = nodeAt(mouseX, mouseY, ox, oy, w, h);
		CurveHit curve = curveAt(mouseX, mouseY, ox, oy, w, h);
		// A node takes priority over the curve segment it lies on.
		contextPath = contextNode != null ? contextNode.path : curve != null ? curve.path : -1;
		contextLake = lakeAt(mouseX, mouseY, ox, oy, w, h);
		ImGui.openPopup("###wp-map-context");
	}

	/**
	 * The map's right-click menu: biome and structure tools plus, over a path,
	 * options for that path or node. Returns whether the menu is open.
	 */
	private boolean drawMapContext() {
		if (!ImGui.beginPopup("###wp-map-context")) {
			return false;
		}
		if (ImGui.isKeyPressed(ImGuiKey.Escape, false)) {
			ImGui.closeCurrentPopup();
			ImGui.endPopup();
			return false;
		}

		int cellX = contextCellX;
		int cellZ = contextCellZ;
		// If the stored cell is outside the plan, the menu closes instead of reading its biome.
		if (!plan.inBounds(cellX, cellZ)) {
			ImGui.closeCurrentPopup();
			ImGui.endPopup();
			return false;
		}
		ResourceKey<Biome> biome = plan.biomeAt(cellX, cellZ);
		ResourceKey<Structure> structure = contextMapStructure;
		List<PlannedPath> paths = plan.paths();
		// contextPath is an index stored when the menu opened and is checked against the current
		// list every frame.
		PlannedPath path = contextPath >= 0 && contextPath < paths.size() ? paths.get(contextPath) : null;
		boolean inSelection = !selection.isEmpty() && selection.contains(cellX, cellZ);

		// Items that need worldgen registries are disabled until they are available.
		boolean loaded = !WorldgenRegistries.getNow().isEmpty();
		String biomeName = PlanVisuals.biomeName(biome.location()).getString();
		int blockX = plan.cellToBlock(cellX);
		int blockZ = plan.cellToBlock(cellZ);
		ImGui.textDisabled("Block " + blockX + ", " + blockZ);
		ImGui.separator();
		if (ImGui.menuItem("Set world spawn here")) {
			plan.setSpawn(blockX, blockZ);
			status = "World spawn set to " + blockX + ", " + blockZ + ".";
		}
		if (plan.spawnSet() && ImGui.menuItem("Clear world spawn")) {
			plan.clearSpawn();
			status = "World spawn cleared.";
		}

		ImGui.separator();
		if (ImGui.menuItem("Select biome", "", false, loaded)) {
			selectBiomeCells(biome);
		}
		Ui.tip("Selects every " + biomeName + " cell. Shift adds to the selection, Ctrl removes from it.");
		if (ImGui.menuItem("Replace biome...", "", false, loaded)) {
			openReplaceBiome(biome, inSelection);
		}
		Ui.tip(inSelection
			? "Re-rolls the " + biomeName + " cells inside the selection with other biomes."
			: "Re-rolls every " + biomeName + " cell with other biomes.");

		if (structure != null && ImGui.menuItem("Select all structures of this type...", "", false, loaded)) {
			selectStructures.clear();
			selectStructures.add(structure);
			defaultSelectFilter(selectStructureFilter);
			selectPreviewKey = null;
			openSelectStructures = true;
		}

		if (path != null) {
			if (ImGui.menuItem("Select path...")) {
				selectPaths.clear();
				selectPaths.add(contextPath);
				selectPreviewKey = null;
				openSelectPaths = true;
			}
			Ui.tip("Opens Select path with \"" + path.name() + "\" ticked.");
			if (contextNode != null && ImGui.menuItem("Delete node")) {
				removeNode(contextNode);
				commitPathEdit();
			}
		}

		// contextLake is a stored index, so it is bounds-checked before use.
		if (contextLake >= 0 && contextLake < plan.lakes().size()) {
			if (ImGui.menuItem("Edit lake")) {
				mode = Mode.WATER;
				waterTool = WaterTool.LAKES;
				selectedLake = contextLake;
			}
			Ui.tip("Switches to the Water layer's Lakes tool with this lake selected.");
			if (ImGui.menuItem("Delete lake")) {
				deleteLake(contextLake);
			}
		}

		if (inSelection) {
			ImGui.separator();
			if (ImGui.menuItem("Preview selection...", "", false, WorldgenRegistries.getNow().registries() != null)) {
				openSelectionPreview();
			}
			if (ImGui.menuItem("Save current selection")) {
				saveCurrentSelection();
			}
			if (ImGui.menuItem("Invert selection")) {
				invertSelection();
			}
			if (ImGui.menuItem("Clear selection")) {
				clearSelection();
			}
		}

		ImGui.separator();
		if (structure != null && ImGui.beginMenu("Structure: " + PlanVisuals.structureName(structure.location()).getString())) {
			drawStructureMenuItems(structure);
			IconLayer.occludeCurrentWindow();
			ImGui.endMenu();
		}
		if (ImGui.beginMenu("Biome: " + biomeName)) {
			drawBiomeMenuItems(biome);
			IconLayer.occludeCurrentWindow();
			ImGui.endMenu();
		}
		IconLayer.occludeCurrentWindow();
		ImGui.endPopup();
		return true;
	}

	/** Empties the cell selection. */
	private void clearSelection() {
		selection.clear();
		activeSavedSelection = -1;
		status = "Selection cleared.";
	}

	/** Selects every cell of this biome across the whole plan. */
	private void selectBiomeCells(ResourceKey<Biome> biome) {
		Set<Long> cells = SelectionTool.byBiomes(plan, Set.of(biome), 0);
		boolean shift = ImGui.getIO().getKeyShift();
		boolean ctrl = ImGui.getIO().getKeyCtrl();
		// Ctrl wins over Shift. Ctrl removes, Shift adds, and with neither the selection is
		// replaced.
		if (ctrl) {
			selection.removeAll(cells);
		} else {
			if (!shift) {
				selection.clear();
			}
			selection.addAll(cells);
		}
		// The selection no longer matches a saved one, so no saved entry stays active.
		activeSavedSelection = -1;
		status = selection.isEmpty() ? "Nothing selected." : selection.count() + " cells selected (by biome).";
	}

	/** Opens the replacement modal over every cell of this biome, or only those inside the selection. */
	private void openReplaceBiome(ResourceKey<Biome> biome, boolean withinSelection) {
		Set<Long> cells = SelectionTool.byBiomes(plan, Set.of(biome), 0);
		if (withinSelection) {
			// Only the biome's cells that are also selected are kept.
			cells.removeIf(key -> !selection.contains(key.longValue()));
		}
		replaceRegion = cells;
		replaceRegionLabel = PlanVisuals.biomeName(biome.location()).getString()
			+ (withinSelection ? " cells in the selection" : " cells");
		randomSeed.set("");
		openReplaceBiomes = true;
	}

	private void fitView(float width, float height) {
		// This leaves 8 px of margin on each side. A 528 px canvas on a 256-cell plan fits at zoom
		// 2.0.
		float fit = Math.min((width - 16) / plan.size(), (height - 16) / plan.size());
		zoom = Mth.clamp(fit, 0.15f, 48.0f);
		cameraX = plan.size() / 2.0;
		cameraZ = plan.size() / 2.0;
	}

	private void handleCanvasInput(boolean hovered, float originX, float originY, float width, float height) {
		ImGuiIO io = ImGui.getIO();
		float centreX = originX + width / 2.0f;
		float centreY = originY + height / 2.0f;

		// Alt+wheel resizes the brush instead of zooming, but only for brushes that have a size.
		if (hovered && io.getMouseWheel() != 0.0f && io.getKeyAlt() && brush.hasRadius() && usesBrushes()) {
			int resize = io.getMouseWheel() > 0.0f ? 1 : -1;
			brushRadius[0] = Mth.clamp(brushRadius[0] + resize, 0, WorldPlannerClientConfig.maxBrushRadius());
		} else if (hovered && io.getMouseWheel() != 0.0f) {
			// The world point under the cursor is taken before the zoom changes and the camera is
			// solved again afterwards, so that point stays under the cursor. Z is subtracted
			// because screen Y grows downwards while Z on the map grows upwards.
			double anchorX = cameraX + (io.getMousePosX() - centreX) / zoom;
			double anchorZ = cameraZ - (io.getMousePosY() - centreY) / zoom;
			// A sensitivity of 1 gives a step of 1.25, and each wheel notch multiplies or divides
			// the zoom by it.
			float step = 1.0f + 0.25f * WorldPlannerClientConfig.zoomSensitivity();
			zoom = Mth.clamp(zoom * (io.getMouseWheel() > 0.0f ? step : 1.0f / step), 0.15f, 48.0f);
			cameraX = anchorX - (io.getMousePosX() - centreX) / zoom;
			cameraZ = anchorZ + (io.getMousePosY() - centreY) / zoom;
		}

		if (ImGui.isMouseDragging(ImGuiMouseButton.Middle)) {
			cameraX -= io.getMouseDeltaX() / zoom;
			cameraZ += io.getMouseDeltaY() / zoom;
		}

		// This is skipped while a text field wants the keyboard, so typing arrows does not pan the
		// map.
		if (hovered && !io.getWantTextInput()) {
			// Arrow keys pan a fixed 20 screen pixels per second at any zoom. At zoom 4 and a 0.05
			// s frame that is 0.25 cells.
			float step = 20.0f * io.getDeltaTime() / zoom;
			long window = Minecraft.getInstance().getWindow().getWindow();
			if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT) == GLFW.GLFW_PRESS) {
				cameraX -= step;
			}
			if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT) == GLFW.GLFW_PRESS) {
				cameraX += step;
			}
			if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_UP) == GLFW.GLFW_PRESS) {
				cameraZ += step;
			}
			if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_DOWN) == GLFW.GLFW_PRESS) {
				cameraZ -= step;
			}
		}

		boolean paint = ImGui.isMouseDown(ImGuiMouseButton.Left);
		// A left click made while the map menu was open is ignored until the button is released.
		if (mapContextWasOpen && ImGui.isMouseClicked(ImGuiMouseButton.Left)) {
			swallowLeft = true;
		}
		// paint stays false until the button is released, so the press that dismissed the menu
		// never starts a stroke.
		if (swallowLeft) {
			if (!paint) {
				swallowLeft = false;
			}
			paint = false;
		}
		// Releasing the button ends the stroke and any lake drag before the tools below run, so
		// the next press starts a fresh stroke.
		if (!paint) {
			endStroke();
			draggingLake = false;
		}

		// Integer.MIN_VALUE in hoverCellX means nothing is hovered. hoverCellZ is not reset, so
		// only X should be checked.
		hoverCellX = Integer.MIN_VALUE;
		hoverLine = null;
		hoverLake = -1;
		int cellX = Mth.floor(cameraX + (io.getMousePosX() - centreX) / zoom);
		int cellZ = cellZAt(io.getMousePosY(), centreY);
		if (hovered) {
			hoverCellX = cellX;
			hoverCellZ = cellZ;
			hoverLine = lineAt(io.getMousePosX(), io.getMousePosY(), originX, originY, width, height);
			hoverLake = lakeAt(io.getMousePosX(), io.getMousePosY(), originX, originY, width, height);
		}

		// While picking, clicks go to the picker and no other tool sees them.
		if (picking) {
			handlePicking(hovered, cellX, cellZ);
			return;
		}

		// The menu only opens over an in-bounds cell and never in the middle of a node drag.
		if (hovered && ImGui.isMouseClicked(1) && draggingNode < 0 && plan.inBounds(cellX, cellZ)) {
			openMapContext(cellX, cellZ, io.getMousePosX(), io.getMousePosY(), originX, originY, width, height);
		}

		if (mode == Mode.STRUCTURE && structureMoveTool) {
			handleStructureMove(hovered, cellX, cellZ, paint);
		} else if (editingLines()) {
			// The click that closed the menu does not edit.
			if (swallowLeft && draggingNode < 0) {
				return;
			}
			handlePathInput(hovered, io.getMousePosX(), io.getMousePosY(), originX, originY, width, height);
		} else if (isLakeTool()) {
			handleLakeInput(hovered, paint, io.getMousePosX(), io.getMousePosY(), originX, originY, width, height);
		} else if (hovered && paint) {
			// With a target height set, Alt+click samples the height under the cursor instead of
			// sculpting. This only happens before a stroke has begun.
			if (isSculpting() && sculptToTarget && io.getKeyAlt() && !strokeActive) {
				if (ImGui.isMouseClicked(ImGuiMouseButton.Left) && plan.inBounds(cellX, cellZ)) {
					sculptTarget[0] = heightAt(cellX, cellZ);
					status = "Target height set to " + sculptTarget[0] + ".";
				}
			} else {
				boolean freshStroke = !strokeActive;
				// Erase is fixed from Ctrl when the stroke begins, so pressing or releasing Ctrl
				// mid-drag does not switch between painting and erasing.
				if (freshStroke) {
					strokeErase = io.getKeyCtrl();
					beginStroke();
				}
				boolean erase = strokeErase;
				if (brush == Brush.BUCKET) {
					// Only flood-fill once per click.
					if (freshStroke) {
						bucketFill(cellX, cellZ, erase);
					}
				} else if (isSculpting()) {
					applySculpt(cellX, cellZ, erase);
				} else {
					applyBrush(cellX, cellZ, erase);
				}
			}
		}
	}

	private void handlePicking(boolean hovered, int cellX, int cellZ) {
		// Escape does not cancel while a text field has focus.
		if (!ImGui.getIO().getWantTextInput() && ImGui.isKeyPressed(ImGuiKey.Escape, false)) {
			cancelPicking();
			return;
		}
		if (!hovered) {
			return;
		}
		ImGui.setMouseCursor(ImGuiMouseCursor.Hand);
		if (ImGui.isMouseClicked(ImGuiMouseButton.Right)) {
			cancelPicking();
		} else if (ImGui.isMouseClicked(ImGuiMouseButton.Left)) {
			pickAt(cellX, cellZ);
		}
	}

	private void cancelPicking() {
		picking = false;
		status = "Picker cancelled.";
	}

	private void pickAt(int cellX, int cellZ) {
		if (!plan.inBounds(cellX, cellZ)) {
			status = "That is outside the plan.";
			return;
		}
		// Structure mode picks a structure and turns off the move tool. Every other mode picks a
		// biome.
		if (mode == Mode.STRUCTURE) {
			ResourceKey<Structure> structure = structureUnderCursor(cellX, cellZ);
			if (structure == null) {
				status = "No structure there.";
				return;
			}
			selectedStructure = structure;
			structureMoveTool = false;
			revealKey = structure;
			picking = false;
			status = "Picked " + PlanVisuals.structureName(structure.location()).getString() + ".";
		} else {
			ResourceKey<Biome> biome = plan.biomeAt(cellX, cellZ);
			selectedBiome = biome;
			revealKey = biome;
			picking = false;
			status = "Picked " + PlanVisuals.biomeName(biome.location()).getString() + ".";
		}
	}

	private void applyBrush(int cellX, int cellZ, boolean erase) {
		int radius = brushRadius[0];
		// A cell is inside the circle when its squared offset is at most (radius + 0.5)². For
		// radius 2 the limit is 6.25, so offset (2, 1) at 5 is painted and (2, 2) at 8 is not.
		float circleLimit = (radius + 0.5f) * (radius + 0.5f);
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				// Every brush except Square, Spray included, is clipped to this circle.
				if (brush != Brush.SQUARE && dx * dx + dz * dz > circleLimit) {
					continue;
				}
				int x = cellX + dx;
				int z = cellZ + dz;
				if (!plan.inBounds(x, z)) {
					continue;
				}
				// Spray rolls again for every cell on every frame and skips strokeCells, so held
				// still it keeps re-editing the same cells. At flow 40 each cell has a 40 in 100
				// chance per frame, and at 100 it is always edited.
				if (brush == Brush.SPRAY) {
					if (random.nextInt(100) >= density[0]) {
						continue;
					}
				} else if (!strokeCells.add(WorldPlan.cellKey(x, z))) {
					continue;
				}
				editCell(x, z, erase);
			}
		}
	}

}

package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.PlannedLake;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImGuiIO;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {

	/** Every tool group in the editor. */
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

	/** The brush shapes. Some only make sense for some layers. */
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

		/** Only the fill bucket ignores brush size. */
		boolean hasRadius() {
			return this != BUCKET;
		}

		/** Some brushes only make sense painting a height. */
		boolean isTerrainOnly() {
			return this == SMOOTH;
		}
	}

	/** What a plain click places while the water layer is being edited. */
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

	/**
	 * A column of sculpted terrain. The height is kept as the {@code base} it started from plus a
	 * floating-point {@code delta} that accumulates a fraction of the brush strength every frame, so a
	 * low strength still makes progress. Only the rounded height is published to the plan.
	 */
	private static final class Sculpted {
		private final int base;
		private float delta;

		Sculpted(int base) {
			this.base = base;
		}
	}

	private WorldPlan plan;
	private final RandomSource random = RandomSource.create();

	@Nullable
	private BrushStroke currentStroke;
	private CellMask selection;

	/**
	 * The path selected for editing: its list index, or -1 for none. Shared by the Paths tool (which
	 * lays down roads) and the Water tool (which lays down rivers); {@link #editedKind()} says which kind
	 * of line the current tool edits.
	 */
	private int selectedPath = -1;
	/** Which node of the selected path is being dragged, or -1 for none. */
	private int draggingNode = -1;

	/** What the Water tool does when you click the map. */
	private WaterTool waterTool = WaterTool.LAKES;
	/** The lake the Lakes tool is working on, or -1 while it is placing a fresh one. */
	private int selectedLake = -1;
	/** The lake the cursor is over, or -1 for none. */
	private int hoverLake = -1;
	/** Whether the cursor has grabbed a lake and is dragging it about. */
	private boolean draggingLake;
	/** Where on the grabbed lake the drag started, so it is held at the same offset as it was picked up. */
	private double lakeGrabX;
	private double lakeGrabZ;
	/** The size and depth the Lakes tool gives the next lake it places. */
	private final int[] lakeRadius = {12};
	private final int[] lakeDepth = {5};

	private Mode mode = Mode.BIOME;
	private Brush brush = Brush.SQUARE;
	/**
	 * A radius of 0 paints a single cell.
	 */
	private final int[] brushRadius = {0};
	private final int[] elevation = {32};
	/**
	 * How quickly Smooth raises or lowers the ground, in blocks per second at the centre of the brush.
	 * Each frame the delta is advanced by {@code sculptStrength * deltaTime * falloff}.
	 */
	private final int[] sculptStrength = {40};
	/** How softly Smooth fades out towards the edge of the brush, as a percentage. */
	private final int[] sculptSmoothness = {60};
	/** With this set, Smooth moves the brushed cells towards {@link #sculptTarget} instead of raising or lowering them. */
	private boolean sculptToTarget;
	/** The height the flattening tool settles the ground on. */
	private final int[] sculptTarget = {0};
	/** The sculpt accumulator of each cell the brush has touched, keyed by cell. */
	private final Map<Long, Sculpted> sculpted = new HashMap<>();
	@Nullable
	private ResourceKey<Biome> selectedBiome;
	@Nullable
	private ResourceKey<Structure> selectedStructure;
	/** The structure currently being lifted by the Move tool, or null when nothing is held. */
	@Nullable
	private ResourceKey<Structure> movingStructure;
	/** Where the held structure currently sits. */
	private int movingStructureX = Integer.MIN_VALUE;
	private int movingStructureZ;

	private double cameraX;
	private double cameraZ;
	private float zoom = 1.0F;
	private String status = "";

	/**
	 * Flood-fill the contiguous area whose value matches the clicked cell, on whichever layer is active,
	 * staying inside the selection.
	 */
	private void bucketFill(int cellX, int cellZ, boolean erase) {
		if (!plan.inBounds(cellX, cellZ) || !editable(cellX, cellZ)) {
			// A click outside the plan is ignored silently; the message only appears when a
			// selection is what blocked the click.
			if (!selection.isEmpty()) {
				status = "That cell is outside the selection.";
			}
			return;
		}
		// Captured before any cell is edited, so painting the start cell does not change what the
		// rest of the fill matches against.
		Object target = fillKeyAt(cellX, cellZ);
		Deque<Long> queue = new ArrayDeque<>();
		Set<Long> seen = new HashSet<>();
		long start = WorldPlan.cellKey(cellX, cellZ);
		queue.add(start);
		seen.add(start);

		int filled = 0;
		// Caps the fill so a huge matching area cannot stall the frame. When the cap is hit the
		// fill stops part-way, and the status reports only the cells actually filled.
		int limit = 400000;
		while (!queue.isEmpty() && filled < limit) {
			long key = queue.poll();
			int x = WorldPlan.keyToCellX(key);
			int z = WorldPlan.keyToCellZ(key);
			// Queued neighbours were only checked for bounds and selection, so cells whose value
			// differs from the start cell are dropped here. This check is what bounds the fill to
			// the matching area.
			if (!Objects.equals(fillKeyAt(x, z), target)) {
				continue;
			}
			editCell(x, z, erase);
			filled++;
			for (int direction = 0; direction < 4; direction++) {
				// Directions 0 to 3 step +x, -x, +z and -z.
				int nx = x + (direction == 0 ? 1 : direction == 1 ? -1 : 0);
				int nz = z + (direction == 2 ? 1 : direction == 3 ? -1 : 0);
				// A neighbour is marked seen as it is queued, so each cell enters the queue at
				// most once. Without this, a fill that leaves a cell's value unchanged would
				// requeue it forever.
				if (plan.inBounds(nx, nz) && editable(nx, nz) && seen.add(WorldPlan.cellKey(nx, nz))) {
					queue.add(WorldPlan.cellKey(nx, nz));
				}
			}
		}
		status = "Filled " + filled + " cells.";
	}

	/**
	 * What the fill bucket matches on for the active layer: the stored target height on the terrain
	 * layer, the biome on every other layer.
	 */
	private Object fillKeyAt(int cellX, int cellZ) {
		// Only terrain compares heights. The rules and chance layers, like the biome layer, fill
		// by biome.
		return mode == Mode.TERRAIN
				? plan.targetHeightAt(cellX, cellZ)
				: plan.biomeAt(cellX, cellZ);
	}

	/** Whether clicking with Smooth should sculpt the terrain rather than paint a height. */
	private boolean isSculpting() {
		return brush == Brush.SMOOTH && mode == Mode.TERRAIN;
	}

	/** The area and layer tools share the brush row and the radius; Paths and Water draw lines instead. */
	private boolean usesBrushes() {
		return mode != Mode.PATHS && mode != Mode.WATER;
	}

	/** Whether the Water tool is placing lakes. Its river tool is the line editor under another name. */
	private boolean isLakeTool() {
		return mode == Mode.WATER && waterTool == WaterTool.LAKES;
	}

	/** Whether the current tool edits lines: the Paths tool, or the Water tool laying down rivers. */
	private boolean editingLines() {
		return mode == Mode.PATHS || (mode == Mode.WATER && waterTool == WaterTool.RIVERS);
	}

	/** What the line tool is laying down: rivers under the Water tool, paths otherwise. */
	private PlannedPath.Kind editedKind() {
		return mode == Mode.WATER ? PlannedPath.Kind.RIVER : PlannedPath.Kind.PATH;
	}

	/** Whether a line belongs to the kind the current line tool edits. */
	private boolean onEditedLayer(PlannedPath path) {
		// Outside the line tools every line counts as on the edited layer.
		return !editingLines() || path.kind() == editedKind();
	}

	/** The selected line, but only while it is on the layer the current tool edits. */
	private int editedPath() {
		List<PlannedPath> paths = plan.paths();
		return selectedPath >= 0 && selectedPath < paths.size() && paths.get(selectedPath).kind() == editedKind()
				? selectedPath : -1;
	}

	/** Sculpt the cells under the brush, weighted by their distance from its centre. */
	private void applySculpt(int cellX, int cellZ, boolean lower) {
		int radius = brushRadius[0];
		// Blocks per second at the brush's centre, scaled by the frame time so holding the button down
		// raises and lowers at the same rate whatever the frame rate.
		float perSecond = sculptStrength[0] * ImGui.getIO().getDeltaTime();
		// Lowering just flips the sign; flattening uses the unsigned speed and picks its own
		// direction.
		float rate = lower ? -perSecond : perSecond;
		boolean flatten = sculptToTarget;
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				// A radius of 1 includes the corners (1.41 is within 1.5). A radius of 2 drops
				// corner (2,2), which is 2.83 from the centre, but keeps (2,1), which is 2.24 from
				// the centre.
				float distance = (float) Math.sqrt(dx * dx + dz * dz);
				// Circular brush, with a half-cell so a small radius still feels round rather than like a plus sign.
				if (distance > radius + 0.5F) {
					continue;
				}
				int x = cellX + dx;
				int z = cellZ + dz;
				if (!plan.inBounds(x, z)) {
					continue;
				}
				float weight = falloff(distance, radius);
				if (weight <= 0.0F) {
					continue;
				}
				if (flatten) {
					// Flattening steps towards the target; lowering steps back towards the natural height.
					sculptCellTowards(x, z, lower ? naturalHeight(x, z) : sculptTarget[0], perSecond * weight, lower);
				} else {
					sculptCell(x, z, rate * weight);
				}
			}
		}
	}

	/**
	 * How much the brush acts at a given distance from its centre: full strength near the centre, fading
	 * to nothing at the edge. {@code sculptSmoothness} sets how much of the radius the fade covers.
	 */
	private float falloff(float distance, int radius) {
		// A zero radius touches one cell, which always gets full strength.
		if (radius <= 0) {
			return 1.0F;
		}
		float t = Mth.clamp(distance / (radius + 0.5F), 0.0F, 1.0F);
		// The floor keeps a smoothness of 0 from dividing by zero; it leaves a hard-edged brush.
		float softness = Math.max(0.001F, sculptSmoothness[0] / 100.0F);
		// Example with radius 4 and smoothness 60: distance 3 gives t = 0.667, eased = 0.556, and
		// the smoothstep gives about 0.58. The centre clamps to full strength.
		float eased = Mth.clamp((1.0F - t) / softness, 0.0F, 1.0F);
		// Smoothstep for a rounded top rather than a cone.
		return eased * eased * (3.0F - 2.0F * eased);
	}

	/** Changes one cell's height by the given number of blocks. */
	private void sculptCell(int cellX, int cellZ, float amount) {
		Sculpted cell = sculptedCell(cellX, cellZ);
		if (cell == null) {
			return;
		}
		// Keeps the height between -128 and 256.
		cell.delta = Mth.clamp(cell.delta + amount, -128 - cell.base, 256 - cell.base);
		// Only the rounded height is stored. At 40 blocks per second and 60 frames per second the
		// delta grows by about 0.667 per frame at full weight, so the published height changes
		// about every other frame.
		plan.setTargetHeight(cellX, cellZ, Math.round(cell.base + cell.delta));
	}

	/**
	 * Moves one cell part-way towards {@code target}, by at most {@code step} blocks, in whichever
	 * direction is needed.
	 */
	private void sculptCellTowards(int cellX, int cellZ, int target, float step, boolean release) {
		Sculpted cell = sculptedCell(cellX, cellZ);
		if (cell == null) {
			return;
		}
		float remaining = target - (cell.base + cell.delta);
		// Moves by the smaller of the step and the remaining gap, so it never overshoots. For
		// example base 10, target 12 and step 0.667 give delta 0.667, which publishes as 11.
		cell.delta += Math.copySign(Math.min(Math.abs(remaining), step), remaining);
		int height = Math.round(cell.base + cell.delta);
		// When releasing, a cell that has reached the target drops its stored height altogether.
		plan.setTargetHeight(cellX, cellZ, release && height == target ? Integer.MIN_VALUE : height);
	}

	/** The cell's height accumulator, seeded from its height when the brush first touches it. */
	@Nullable
	private Sculpted sculptedCell(int cellX, int cellZ) {
		if (!editable(cellX, cellZ)) {
			return null;
		}
		long key = WorldPlan.cellKey(cellX, cellZ);
		Sculpted cell = sculpted.get(key);
		if (cell == null) {
			if (currentStroke != null) {
				// The stroke records the cell only when its accumulator is first created, so it
				// keeps the value from before the brush changed it.
				currentStroke.remember(plan, cellX, cellZ);
			}
			cell = new Sculpted(heightAt(cellX, cellZ));
			sculpted.put(key, cell);
		}
		return cell;
	}

	/** Editing is confined to the area you selected, when there is one; the selection tool itself works everywhere. */
	private boolean editable(int cellX, int cellZ) {
		// The selection tool bypasses the selection, so it can grow the selection outside its
		// current area.
		return mode == Mode.SELECT || selection.isEmpty() || selection.contains(cellX, cellZ);
	}

	private void editCell(int cellX, int cellZ, boolean erase) {
		if (!editable(cellX, cellZ)) {
			return;
		}
		if (currentStroke != null) {
			currentStroke.remember(plan, cellX, cellZ);
		}
		switch (mode) {
			case BIOME -> {
				if (erase) {
					plan.clearBiome(cellX, cellZ);
				} else if (selectedBiome != null) {
					plan.paintBiome(cellX, cellZ, selectedBiome);
				}
			}
			case STRUCTURE -> {
				if (erase) {
					plan.removeStructure(cellX, cellZ);
				} else if (selectedStructure != null) {
					plan.placeStructure(cellX, cellZ, selectedStructure);
				}
			}
			case TERRAIN -> plan.setTargetHeight(cellX, cellZ, erase ? Integer.MIN_VALUE : elevation[0]);
			case RULES -> rulesPanel.paintCell(cellX, cellZ, erase);
			case CHANCE -> chancePanel.paintCell(cellX, cellZ, erase);
			case SELECT -> {
				if (erase) {
					selection.remove(cellX, cellZ);
				} else {
					selection.add(cellX, cellZ);
				}
			}
			// Water and Paths edit lakes and lines, not cells, so a cell edit does nothing there.
			default -> {
			}
		}
	}

	/**
	 * Picks a placed structure up and drops it on another cell. One stroke covers the whole drag, so it
	 * undoes as a single move rather than a lift and a place.
	 */
	private void handleStructureMove(boolean hovered, int cellX, int cellZ, boolean pressed) {
		// Releasing the button drops the held structure where it last landed; Integer.MIN_VALUE
		// marks that nothing is held.
		if (!pressed) {
			movingStructure = null;
			movingStructureX = Integer.MIN_VALUE;
			return;
		}
		if (!hovered) {
			return;
		}
		if (movingStructure == null) {
			Long grabbed = structureCellUnderCursor(cellX, cellZ);
			if (grabbed == null) {
				return;
			}
			int fromX = WorldPlan.keyToCellX(grabbed);
			int fromZ = WorldPlan.keyToCellZ(grabbed);
			ResourceKey<Structure> structure = plan.structureAt(fromX, fromZ);
			if (structure == null || !editable(fromX, fromZ)) {
				return;
			}
			// A stroke that is already open is reused, so the grab and every step of the drag undo
			// together.
			if (currentStroke == null) {
				beginStroke();
			}
			movingStructure = structure;
			movingStructureX = fromX;
			movingStructureZ = fromZ;
			return;
		}
		// Staying on the held structure's current cell is not a move.
		if (cellX == movingStructureX && cellZ == movingStructureZ) {
			return;
		}
		// The structure is not dropped outside the plan, outside the selection, or onto another
		// structure. It stays on its last cell until the cursor reaches a free one.
		if (!plan.inBounds(cellX, cellZ) || !editable(cellX, cellZ) || plan.structureAt(cellX, cellZ) != null) {
			return;
		}
		// Both cells are recorded before either changes, relying on the stroke begun when the
		// structure was grabbed.
		currentStroke.remember(plan, movingStructureX, movingStructureZ);
		plan.removeStructure(movingStructureX, movingStructureZ);
		currentStroke.remember(plan, cellX, cellZ);
		plan.placeStructure(cellX, cellZ, movingStructure);
		movingStructureX = cellX;
		movingStructureZ = cellZ;
	}

	// --- Water layer -----------------------------------------------------------------------------

	/** The Water tool's panel: the lake list, or the path panel while laying rivers. */
	private void drawWaterPanel() {
		ImGui.text("Water");
		Ui.help("Lakes are sunk into the ground and filled; rivers cut a channel down to sea level and fill it. "
				+ "Pick which one clicking the map makes with the tools on the right.");
		ImGui.spacing();
		if (waterTool == WaterTool.LAKES) {
			drawLakeList();
		} else {
			drawPathPanel();
		}
	}

	/** Lay out the Water tool's tool list. Lakes and Rivers are mutually exclusive. */
	private void drawWaterControls() {
		WaterTool[] tools = WaterTool.values();
		String[] labels = new String[tools.length];
		String[] tips = new String[tools.length];
		for (int i = 0; i < tools.length; i++) {
			labels[i] = tools[i].label;
			tips[i] = tools[i].help;
		}
		// The tabs return an index in enum order, mapped straight back to a tool.
		WaterTool picked = tools[Ui.wrappingTabs("wp-water-tools", labels, tips, waterTool.ordinal())];
		// Switching tools drops any drag in progress, so it does not carry over into the other
		// tool.
		if (picked != waterTool) {
			waterTool = picked;
			draggingLake = false;
			draggingNode = -1;
		}
		ImGui.spacing();
		if (waterTool == WaterTool.RIVERS) {
			drawPathControls();
			return;
		}

		Ui.mutedWrapped("The water settles just under the lowest ground around the shore, so a lake "
				+ "fills its hollow wherever it lands - in lowland or high in the hills - but never sits below "
				+ "sea level.");
		ImGui.spacing();
		ImGui.separator();
		ImGui.spacing();
		Ui.mutedText(selectedLake >= 0 ? "Esc deselects" : "Click the map to place a lake");
		Ui.mutedText("Drag a lake to move it");
		Ui.mutedText("Ctrl+click removes one");
		Ui.mutedText("Right click for options");
		Ui.mutedText("Middle drag pans");
		Ui.mutedText("Wheel zooms");
		Ui.mutedText("Ctrl+Z undoes");
	}

	/** The placed lakes and whichever one is being edited. Nothing is placed without a click on the map. */
	private void drawLakeList() {
		List<PlannedLake> lakes = plan.lakes();
		// Room for one row even with no lakes. Each row is 29 pixels, capped at 150, so three
		// lakes need 99 pixels and five or more scroll.
		float listHeight = Math.min(150.0F, 12.0F + Math.max(1, lakes.size()) * 29.0F);
		if (ImGui.beginChild("###wp-lakes", 0.0F, listHeight, true)) {
			if (lakes.isEmpty()) {
				Ui.mutedText("No lakes yet.");
			}
			for (int index = 0; index < lakes.size(); index++) {
				PlannedLake lake = lakes.get(index);
				ImGui.pushID(index);
				if (ImGui.selectable("Lake " + (index + 1) + "##l", index == selectedLake)) {
					if (index == selectedLake) {
						selectedLake = -1;
					} else {
						selectedLake = index;
						// The inverse of the block conversion: a lake at block x 160 sits 10 cells
						// right of the plan's centre.
						cameraX = lake.x() / 16.0 + plan.size() / 2;
						cameraZ = lake.z() / 16.0 + plan.size() / 2;
					}
				}
				String detail = (lake.radius() * 2) + " across, " + lake.depth() + " deep";
				ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - ImGui.calcTextSize(detail).x - 4.0F);
				Ui.mutedText(detail);
				ImGui.popID();
			}
		}
		ImGui.endChild();

		ImGui.spacing();
		// -1 means no lake is selected, and the sliders then set up the next lake to be placed.
		int index = selectedLake >= 0 && selectedLake < lakes.size() ? selectedLake : -1;
		PlannedLake lake = index >= 0 ? lakes.get(index) : null;
		if (lake != null) {
			// The sliders show the selected lake. This also overwrites the new-lake settings, so
			// after deselecting, new lakes take the last selected lake's size and depth.
			lakeRadius[0] = lake.radius();
			lakeDepth[0] = lake.depth();
		}

		// New lakes take this size and depth, so the same sliders edit what is selected and what is
		// about to be placed. Moving one of them on a lake that already exists changes it.
		ImGui.text(lake != null ? "Lake " + (index + 1) : "New lakes");
		ImGui.setNextItemWidth(-1.0F);
		if (ImGui.sliderInt("##lake-size", lakeRadius, 3, 96, "Size: " + (lakeRadius[0] * 2) + " blocks across") && lake != null) {
			markLakeEdit("resizing a lake");
			plan.setLake(index, lake.withRadius(lakeRadius[0]));
		}
		Ui.tip("How far across the water is, on average; the shore wanders in and out a little.");
		ImGui.setNextItemWidth(-1.0F);
		if (ImGui.sliderInt("##lake-depth", lakeDepth, 1, 32, "Depth: %d blocks") && lake != null) {
			markLakeEdit("changing a lake's depth");
			// Reads the lake back from the plan rather than using the local copy, because the size
			// slider may already have replaced it this frame and the stale copy would undo that
			// resize.
			plan.setLake(index, plan.lakes().get(index).withDepth(lakeDepth[0]));
		}
		Ui.tip("How far under the water line the bed sits in the middle. The edges are always shallow.");

		if (lake != null) {
			ImGui.spacing();
			if (ImGui.button("New shoreline", -1.0F, 0.0F)) {
				markLakeEdit("reshaping a lake");
				// Read fresh from the plan for the same reason as the depth slider, so a resize
				// made earlier in this frame is kept.
				plan.setLake(index, plan.lakes().get(index).withSeed(random.nextInt()));
			}
			Ui.tip("Keeps the size and depth, and rolls a different shape for the shore.");
			if (Ui.dangerButton("Delete lake", -1.0F)) {
				deleteLake(index);
			}
		} else {
			Ui.mutedText("Click the map to place a lake.");
		}
	}

	private void deleteLake(int index) {
		if (index < 0 || index >= plan.lakes().size()) {
			return;
		}
		markLakeEdit("removing a lake");
		plan.removeLake(index);
		commitLakeEdit();
		// Keeps the selection on the same lake after the indices above the removed one shift down
		// by one.
		if (selectedLake == index) {
			selectedLake = -1;
		} else if (selectedLake > index) {
			selectedLake--;
		}
		draggingLake = false;
		status = "Removed lake " + (index + 1) + ".";
	}

	/**
	 * Handles the mouse and keys for the Lakes tool on the map: placing and selecting a lake, dragging
	 * one about, and removing one with Ctrl.
	 */
	private void handleLakeInput(boolean hovered, boolean pressed, float mouseX, float mouseY, float ox, float oy, float w, float h) {
		// 526 is ImGui's Escape key.
		if (!ImGui.getIO().getWantTextInput() && ImGui.isKeyPressed(526, false)) {
			selectedLake = -1;
			draggingLake = false;
		}

		List<PlannedLake> lakes = plan.lakes();
		double[] block = blockAt(mouseX, mouseY, ox, oy, w, h);

		if (draggingLake) {
			// The drag ends when the button is let go or the dragged lake no longer exists.
			if (!pressed || selectedLake < 0 || selectedLake >= lakes.size()) {
				draggingLake = false;
				return;
			}
			PlannedLake lake = lakes.get(selectedLake);
			// Held at the grabbed offset rather than snapped so its centre is on the cursor.
			int x = Mth.floor(block[0] - lakeGrabX);
			int z = Mth.floor(block[1] - lakeGrabZ);
			// An edit is marked only when the rounded position changes, so a cursor held still
			// records nothing.
			if (x != lake.x() || z != lake.z()) {
				markLakeEdit("moving a lake");
				plan.setLake(selectedLake, lake.movedTo(x, z));
			}
			return;
		}

		// Only the frame the button goes down starts anything; holding it over the map does not
		// place lakes repeatedly.
		if (!hovered || !pressed || !ImGui.isMouseClicked(0)) {
			return;
		}

		int hit = hoverLake;
		boolean ctrl = ImGui.getIO().getKeyCtrl();

		if (hit >= 0 && ctrl) {
			deleteLake(hit);
			return;
		}
		// Ctrl over empty ground does nothing rather than placing a lake.
		if (hit < 0 && ctrl) {
			return;
		}
		if (hit < 0) {
			markLakeEdit("placing a lake");
			hit = plan.addLake(new PlannedLake(Mth.floor(block[0]), Mth.floor(block[1]), lakeRadius[0], lakeDepth[0], random.nextInt()));
			status = "Placed lake " + (hit + 1) + ". Drag to move it; the panel sets its size and depth.";
		}

		PlannedLake lake = plan.lakes().get(hit);
		selectedLake = hit;
		// The grab offset is the cursor's position relative to the lake's centre. On a freshly
		// placed lake it is just the fraction of a block, for example 10.7 against x 10 gives 0.7.
		lakeGrabX = block[0] - lake.x();
		lakeGrabZ = block[1] - lake.z();
		draggingLake = true;
	}

	/** The block coordinates under the cursor, measured from the centre of the plan. */
	private double[] blockAt(float mouseX, float mouseY, float ox, float oy, float w, float h) {
		// Screen to cells, then scaled out of cells: a cell is sixteen blocks wide.
		double cellX = cameraX + (mouseX - (ox + w / 2.0F)) / zoom;
		// Screen y grows downwards while z grows up the map, hence the subtraction.
		double cellZ = cameraZ - (mouseY - (oy + h / 2.0F)) / zoom;
		// Camera coordinates count cells from the plan's corner; block coordinates count from its
		// centre. With a plan 128 cells across, cell 64 is block 0 and cell 74 is block 160.
		return new double[] {(cellX - plan.size() / 2) * 16.0, (cellZ - plan.size() / 2) * 16.0};
	}

	/**
	 * The lake under the cursor, or -1. The selected lake wins; otherwise the one drawn last.
	 */
	private int lakeAt(float mouseX, float mouseY, float ox, float oy, float w, float h) {
		List<PlannedLake> lakes = plan.lakes();
		if (lakes.isEmpty()) {
			return -1;
		}
		double[] block = blockAt(mouseX, mouseY, ox, oy, w, h);
		// A little slack, a few pixels on screen at any zoom, so a small lake can still be grabbed.
		double slack = 64.0 / zoom;
		int found = -1;
		// Topmost first, so two lakes that share ground resolve to the one drawn over the other.
		for (int index = lakes.size() - 1; index >= 0; index--) {
			PlannedLake lake = lakes.get(index);
			// Distances are measured from the middle of the lake's centre block.
			double dx = block[0] - (lake.x() + 0.5);
			double dz = block[1] - (lake.z() + 0.5);
			// Outside its reach, so the shore does not need to be checked at all.
			double distance = Math.sqrt(dx * dx + dz * dz);
			// This cheap test assumes no shore reaches past twice the lake's radius.
			if (distance > lake.radius() * 2.0 + slack) {
				continue;
			}
			if (distance <= lake.shape().radiusAt(Math.atan2(dz, dx)) + slack) {
				// The selected lake wins over any other lake under the cursor.
				if (index == selectedLake) {
					return index;
				}
				if (found < 0) {
					found = index;
				}
			}
		}
		return found;
	}

	/**
	 * Draws the placed lakes, outlines the selected and hovered one while the Lakes tool is active, and
	 * previews the lake a click would place.
	 */
	private void drawLakes(ImDrawList drawList, float ox, float oy, float w, float h, boolean hovered) {
		List<PlannedLake> lakes = plan.lakes();
		boolean editing = isLakeTool();
		// zoom is pixels per cell and a cell is sixteen blocks wide.
		float blockPixels = zoom / 16.0F;

		for (int index = 0; index < lakes.size(); index++) {
			PlannedLake lake = lakes.get(index);
			PlannedLake.Shape shape = lake.shape();
			float cx = blockScreenX(lake.x(), ox, w);
			float cy = blockScreenY(lake.z(), oy, h);
			float extent = (float) shape.maxRadius() * blockPixels;

			// Draw only what reaches the viewport.
			if (cx + extent < ox || cx - extent > ox + w || cy + extent < oy || cy - extent > oy + h) {
				continue;
			}

			// About one point for every 3 pixels of radius, between 16 and 128. A lake reaching
			// 150 pixels gets 50 points.
			int points = Mth.clamp(Math.round(extent / 3.0F), 16, 128);
			float[] xs = new float[points];
			float[] ys = new float[points];
			for (int i = 0; i < points; i++) {
				double angle = i * Math.PI * 2.0 / points;
				double radius = shape.radiusAt(angle) * blockPixels;
				xs[i] = cx + (float) (Math.cos(angle) * radius);
				// Subtracted because screen y runs downwards, matching the angle used for hit
				// testing.
				ys[i] = cy - (float) (Math.sin(angle) * radius);
			}
			fillLake(drawList, lake, cx, cy, xs, ys, extent, ox, oy, w, h);

			boolean selected = editing && index == selectedLake;
			int edge = selected ? ImGuiTheme.ACCENT
					: editing && index == hoverLake ? ImGuiTheme.TEXT : 0;
			if (edge != 0) {
				for (int i = 0; i < points; i++) {
					// Wrapping to the first point closes the outline.
					int next = (i + 1) % points;
					drawList.addLine(xs[i], ys[i], xs[next], ys[next], edge, selected ? 2.5F : 1.5F);
				}
			}
			if (selected) {
				drawList.addCircleFilled(cx, cy, 6.5F, ImGuiTheme.rgba(0, 0, 0, 192));
				drawList.addCircleFilled(cx, cy, 5.0F, ImGuiTheme.ACCENT);
			}
		}

		// Preview of the lake a click would place, so its size can be judged before placing it.
		if (editing && hovered && !draggingLake && hoverLake < 0 && !ImGui.getIO().getKeyCtrl()) {
			ImGuiIO io = ImGui.getIO();
			// At least 5 pixels, so the preview stays visible when zoomed far out: a radius of 12
			// at zoom 4 would otherwise be only 3 pixels.
			float radius = Math.max(5.0F, lakeRadius[0] * blockPixels);
			drawList.addCircleFilled(io.getMousePosX(), io.getMousePosY(), radius, ImGuiTheme.BRUSH_PREVIEW, 48);
		}
	}

}

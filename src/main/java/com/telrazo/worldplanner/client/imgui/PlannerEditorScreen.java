package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.WorldPlannerClientConfig;
import com.telrazo.worldplanner.client.BiomeTextures;
import com.telrazo.worldplanner.client.InWorldPlanning;
import com.telrazo.worldplanner.client.PlanRandomizer;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.RandomizerSettings;
import com.telrazo.worldplanner.client.VisualOverrides;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.PathBlock;
import com.telrazo.worldplanner.plan.PathSpline;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.PlannedLake;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.SavedSelection;
import com.telrazo.worldplanner.plan.SelectionTool;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.BiomeTerrainParameters;
import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.ImVec2;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiColorEditFlags;
import imgui.flag.ImGuiComboFlags;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiHoveredFlags;
import imgui.flag.ImGuiInputTextFlags;
import imgui.flag.ImGuiKey;
import imgui.flag.ImGuiMouseButton;
import imgui.flag.ImGuiMouseCursor;
import imgui.flag.ImGuiPopupFlags;
import imgui.flag.ImGuiTabItemFlags;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImBoolean;
import imgui.type.ImInt;
import imgui.type.ImString;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.lwjgl.glfw.GLFW;

public class PlannerEditorScreen extends ImGuiScreen {
	/**
	 * Height band width in blocks for contour lines. With CONTOUR_INDEX_STEP at 32, every fourth
	 * band boundary (32, 64, -32 and so on) is drawn in the darker index colour.
	 */
	private static final int CONTOUR_STEP = 8;
	private static final int CONTOUR_INDEX_STEP = 32;
	/**
	 * Contours are skipped below 3 pixels per cell, where the lines would run into one another.
	 */
	private static final float CONTOUR_MIN_ZOOM = 3f;
	private static final int CONTOUR_LINE = 0x70000000;
	private static final int CONTOUR_INDEX_LINE = 0xC0000000;
	/**
	 * Zoom is measured in screen pixels per plan cell, as screenX multiplies cell distances by it.
	 * It stays between 0.15 and 48 pixels per cell.
	 */
	private static final float MIN_ZOOM = 0.15f;
	private static final float MAX_ZOOM = 48f;
	/**
	 * Arrow keys pan by ARROW_PAN_SPEED * deltaTime / zoom cells each frame, which comes to a
	 * steady 20 screen pixels per second at any zoom.
	 */
	private static final float ARROW_PAN_SPEED = 20f;
	/**
	 * At 5 pixels per cell and above, biome cells, lakes and rivers are drawn with block textures
	 * instead of flat colours.
	 */
	private static final float TEXTURE_MIN_ZOOM = 5f;
	/** Zoom at and above which the selection's border is traced on the map. */
	private static final float SELECTION_EDGE_MIN_ZOOM = 3f;

	/**
	 * The sidebar tabs, in the order of Mode.values(). drawSidebar pairs that order index by index
	 * with its layer shortcut array. beginStroke creates a BrushStroke only for a mode with a
	 * non-null layer, so painting in Selection mode never reaches the undo stack.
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
		@Nullable private final BrushStroke.Layer layer;

		Mode(String label, @Nullable BrushStroke.Layer layer) {
			this.label = label;
			this.layer = layer;
		}
	}

	/**
	 * The brushes in the order visibleBrushes keeps and the number-key shortcuts BRUSH_1 to
	 * BRUSH_5 follow. SMOOTH comes last and is terrain-only, so outside Terrain mode only four
	 * brushes are listed and the fifth key does nothing.
	 */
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

		/** Every brush but the bucket has a size; the bucket floods the whole connected area. */
		boolean hasRadius() {
			return this != BUCKET;
		}

		/** The brush only means something on the terrain layer. */
		boolean isTerrainOnly() {
			return this == SMOOTH;
		}
	}

	/** What the Water mode draws. */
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

	/** The screen rectangle one structure icon was drawn into, for hovering and clicking it. */
	private record StructureIconHit(long cell, float x, float y, float size) {
		/**
		 * The bounds are half-open, so two icons that touch edge to edge never both claim a pixel
		 * on their shared edge.
		 */
		boolean contains(float mouseX, float mouseY) {
			return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
		}
	}

	/** Terrain a stroke has already moved, and the height the ground started at. */
	private static final class Sculpted {
		/**
		 * The height the cell had when the current drag first touched it. The float delta beside
		 * it collects the changes of each frame, so steps smaller than a block still add up before
		 * being rounded into the plan.
		 */
		private final int base;
		private float delta;

		Sculpted(int base) {
			this.base = base;
		}
	}

	/**
	 * ImGuiTheme.rgba takes red, green, blue and alpha. The rule area uses one orange at three
	 * strengths: the painted chunk area strongest, the biome area weaker and the whole-plan wash
	 * faintest, matching the order in which drawRuleArea layers them.
	 */
	private static final int RULE_AREA_FILL = ImGuiTheme.rgba(255, 154, 46, 96);
	private static final int RULE_AREA_EDGE = ImGuiTheme.rgba(255, 184, 92, 240);
	private static final int RULE_AREA_BIOME_FILL = ImGuiTheme.rgba(255, 154, 46, 44);
	private static final int RULE_AREA_BIOME_EDGE = ImGuiTheme.rgba(255, 184, 92, 128);
	private static final int RULE_AREA_EVERYWHERE = ImGuiTheme.rgba(255, 154, 46, 28);
	/**
	 * The Chance mode's purple set: the current group, the current spot on top of it and the other
	 * groups faintest, as drawChanceSpots layers them. The label colours sit behind the centred
	 * numbers, with the picked label on a stronger background.
	 */
	private static final int CHANCE_FILL = ImGuiTheme.rgba(176, 108, 255, 80);
	private static final int CHANCE_EDGE = ImGuiTheme.rgba(200, 150, 255, 224);
	private static final int CHANCE_SPOT_FILL = ImGuiTheme.rgba(216, 180, 255, 112);
	private static final int CHANCE_SPOT_EDGE = ImGuiTheme.rgba(255, 255, 255, 240);
	private static final int CHANCE_OTHER_FILL = ImGuiTheme.rgba(176, 108, 255, 32);
	private static final int CHANCE_OTHER_EDGE = ImGuiTheme.rgba(176, 108, 255, 96);
	private static final int CHANCE_LABEL_BG = ImGuiTheme.rgba(16, 8, 32, 192);
	private static final int CHANCE_PICK_BG = ImGuiTheme.rgba(90, 42, 154, 224);
	/**
	 * Below 6 pixels per cell only the picked chance label is drawn, so the numbers do not cover
	 * the map when zoomed out.
	 */
	private static final float CHANCE_NUMBER_MIN_ZOOM = 6f;
	/**
	 * Structure icons never shrink below 14 pixels even when a cell is smaller, which is why
	 * drawStructures thins them out by patch when zoomed out.
	 */
	private static final int MIN_ICON = 14;
	/**
	 * The splitter keeps the sidebar between 200 and 560 pixels wide.
	 */
	private static final float MIN_SIDEBAR = 200f;
	private static final float MAX_SIDEBAR = 560f;
	private static final float SPLITTER_WIDTH = 6f;
	/**
	 * The right-hand panel is 400 pixels wide, or 480 in Rules and Chance mode, which show lists;
	 * brushPanelWidth chooses between the two.
	 */
	private static final float BRUSH_PANEL_WIDTH = 400f;
	private static final float RULES_PANEL_WIDTH = 480f;
	private static final String CLIMATE_TIP = "Biomes are chosen the way vanilla chooses them, from the climate at each chunk. Turning an axis off stops it narrowing the choice.";
	/**
	 * pushUndo drops the oldest steps once more than 40 are stored.
	 */
	private static final int UNDO_DEPTH = 40;
	/**
	 * A bucket fill stops after editing this many cells even if the connected area is larger, so
	 * one click on a huge plan cannot stall the frame indefinitely.
	 */
	private static final int MAX_FILL_CELLS = 400000;
	/**
	 * Pick radii in screen pixels, the same at every zoom: a node is grabbed within 9 pixels and
	 * drawn with a 5 pixel radius, and a curve is grabbed within at least 7 pixels.
	 */
	private static final float NODE_GRAB_RADIUS = 9f;
	private static final float NODE_RADIUS = 5f;
	private static final float CURVE_GRAB_RADIUS = 7f;

	/**
	 * Not final: Resize replaces it with plan.resized(size), and the panel hosts below read this
	 * field on every call so they follow the replacement.
	 */
	private WorldPlan plan;

	/** Editing the plan of the running world rather than a stored one. */
	private final boolean inWorld;

	/**
	 * Set only by "Close without applying", so that onScreenClosed leaves a dirty in-world plan
	 * unapplied.
	 */
	private boolean discardOnClose;

	/**
	 * A one-frame request: drawRegeneratePopup opens the modal and clears the flag. The other
	 * open* flags work the same way, because a popup has to be opened from the same ImGui ID scope
	 * that draws it.
	 */
	private boolean openRegenerate;

	/**
	 * True from the request for generated chunks until the world's answer arrives; the button is
	 * disabled and relabelled meanwhile.
	 */
	private boolean scanningGenerated;
	/**
	 * Whether the current stroke erases. It is latched from Ctrl when the stroke starts, so
	 * pressing or releasing Ctrl mid-drag does not switch a stroke from painting to erasing.
	 */
	private boolean strokeErase;
	/**
	 * Set when a left click lands while the map menu was open last frame. It masks the left button
	 * until it is released, so the click that dismisses the menu does not also paint.
	 */
	private boolean swallowLeft;
	/** Whether the map's right-click menu was open last frame. */
	private boolean mapContextWasOpen;

	/** The cell the right-click menu was opened on. */
	private int contextCellX;
	/**
	 * Captured together with contextCellX when the menu opens, so the menu keeps acting on that
	 * cell while the cursor moves over its items.
	 */
	private int contextCellZ;

	/** The structure whose icon the right-click landed on, or null on open ground. */
	@Nullable private ResourceKey<Structure> contextMapStructure;

	/** The structure icons drawn this frame, for hovering and clicking them. */
	private final List<StructureIconHit> structureIconHits = new ArrayList<>();

	/** The path the right-click landed on, or -1 on empty space. */
	private int contextPath = -1;

	/** The node the right-click landed on, or null. */
	@Nullable private NodeHit contextNode;

	/** The region the replace popup acts on, and what to call it. */
	@Nullable private Set<Long> replaceRegion;
	@Nullable private String replaceRegionLabel;

	/**
	 * Drawn only for stored plans; a plan being edited inside a running world has no Generate
	 * entry.
	 */
	private final GenerateWorldDialog generateDialog = new GenerateWorldDialog();

	/**
	 * Released in onScreenClosed, together with the structure preview below, so their resources do
	 * not outlive the screen.
	 */
	private final ChunkPreviewDialog chunkPreviewDialog = new ChunkPreviewDialog();

	private final StructurePreviewDialog structurePreviewDialog = new StructurePreviewDialog();

	/**
	 * A node under the cursor: path is an index into plan.paths(), and node an index into that
	 * path's node list.
	 */
	private record NodeHit(int path, int node) {
	}

	/**
	 * Drives the spray brush's per-cell rolls and the shape seeds of new lakes and rerolled
	 * shorelines.
	 */
	private final RandomSource random = RandomSource.create();

	/** Cells stamped since the mouse went down. */
	private final Set<Long> strokeCells = new HashSet<>();

	/**
	 * Oldest step at the front and newest at the back: undo polls the back, and pushUndo trims the
	 * front.
	 */
	private final Deque<UndoStep> undoStack = new ArrayDeque<>();

	/** The paint stroke in progress, or null. */
	@Nullable
	private BrushStroke currentStroke;

	/** Whether a paint stroke is in progress. */
	private boolean strokeActive;

	/**
	 * An empty mask means no limit: editable() then lets every cell through. The mask is sized to
	 * the plan, and Resize rebuilds it with resizedTo.
	 */
	private CellMask selection;

	/** The saved selection the current one came from, or -1 if it is a fresh one. */
	private int activeSavedSelection = -1;

	/**
	 * The name typed for the next saved selection; if left blank, saveCurrentSelection names it
	 * "Selection N".
	 */
	private final ImString savedSelectionName = new ImString(64);

	/**
	 * The rename box of a saved selection's context menu, refilled from the entry's name each time
	 * the menu appears.
	 */
	private final ImString renameSelection = new ImString(64);

	// The Select by popups.
	private boolean openSelectBiomes;

	private boolean openSelectStructures;

	private boolean openSelectPaths;

	/**
	 * The ticked entries of the three Select by popups. They persist between openings, and each
	 * set's size and hash code feed selectPreview's cache key, so ticking or unticking forces a
	 * recompute.
	 */
	private final Set<ResourceKey<net.minecraft.world.level.biome.Biome>> selectBiomes = new LinkedHashSet<>();

	private final Set<ResourceKey<net.minecraft.world.level.levelgen.structure.Structure>> selectStructures = new LinkedHashSet<>();

	private final Set<Integer> selectPaths = new LinkedHashSet<>();

	// The filter toolbars behind the pickers, one per list.
	private final AllowFilter selectBiomeFilter = new AllowFilter();

	/** Which filters have had their default applied. */
	private final Set<AllowFilter> selectFiltersDefaulted =
			java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	private final AllowFilter selectStructureFilter = new AllowFilter();

	private final ImString selectPathSearch = new ImString(64);

	/**
	 * One-element arrays because ImGui sliders write back into an int[]. The outline, radius and
	 * path width sliders all run from 0 to 32 cells.
	 */
	private final int[] selectOutline = {0};

	private final int[] selectRadius = {0};

	private final int[] selectPathWidth = {0};

	/**
	 * One combine mode shared by all three Select by popups; applySelection reads it when Select
	 * is pressed.
	 */
	private Combine selectCombine = Combine.REPLACE;

	/** What the popup would do, recomputed only when one of its inputs changes. */
	@Nullable
	private Set<Long> selectPreview;

	/**
	 * Cleared whenever a Select by popup is opened, so the first frame recomputes even if the key
	 * would otherwise match a stale result.
	 */
	@Nullable
	private String selectPreviewKey;

	/** The selected path, or -1 when none is. */
	private int selectedPath = -1;

	/** The node being dragged, or -1. */
	private int draggingNode = -1;

	/** A path edit waiting to be committed once the drag stops. */
	@Nullable
	private PathEdit pendingPathEdit;

	/** Whether dragged nodes snap. */
	private final ImBoolean snapNodes = new ImBoolean(true);

	/**
	 * The text buffer behind the path name box, holding up to 64 characters. pathNameFor says
	 * which path it was filled for, so it is reloaded only when the edited path changes.
	 */
	private final ImString pathName = new ImString(64);

	/** The path the name field above was filled for. */
	private int pathNameFor = -2;

	private final ImString pathBlockSearch = new ImString(64);

	/**
	 * The index of the open node within the selected path, or -1. selectPath resets it, and
	 * reversing a path mirrors it.
	 */
	private int selectedNode = -1;

	/**
	 * Which block mix has its add-block list open: an empty string for the path's own mix, a biome
	 * id string for a per-biome override, or null for none.
	 */
	@Nullable
	private String addBlockTo;

	private boolean addBiomeOpen;

	private final ImString biomeSearch = new ImString(64);

	private WaterTool waterTool = WaterTool.LAKES;

	/**
	 * RGB channels from 0 to 1 for the line colour editor, re-seeded every frame from the open
	 * path so the editor always shows what the map draws.
	 */
	private final float[] lineColorEdit = new float[3];

	/** The line under the cursor. */
	@Nullable
	private PlannedPath hoverLine;

	/**
	 * Index into plan.lakes(), or -1. Deleting a lake before it shifts it down by one, and
	 * deleting this lake resets it.
	 */
	private int selectedLake = -1;

	/** The lake under the cursor, or -1. */
	private int hoverLake = -1;

	private boolean draggingLake;

	/**
	 * The offset in blocks from the dragged lake's centre to the point where it was grabbed, so
	 * the grabbed spot stays under the cursor while the lake moves.
	 */
	private double lakeGrabX, lakeGrabZ;

	@Nullable
	private LakeEdit pendingLakeEdit;

	/**
	 * The lake radius in blocks, which is why the slider shows twice this value as the size
	 * across. Both this and the depth are overwritten from the selected lake each frame, so the
	 * sliders edit the lake that is open.
	 */
	private final int[] lakeRadius = {12};

	private final int[] lakeDepth = {5};

	/** The lake the context menu was opened on, or -1. */
	private int contextLake = -1;

	/**
	 * The active tab. It is switched by the sidebar, by the layer keys, and by the map menu's Edit
	 * lake, which jumps to Water.
	 */
	private Mode mode = Mode.BIOME;

	/** The Rules mode's panel. */
	private final RulesPanel rulesPanel = new RulesPanel(new RulesPanel.Host() {
		// Reads the field on every call, so after Resize swaps in a new plan the panel works on
		// the new one.
		@Override public WorldPlan plan() {
			return plan;
		}

		@Override public CellMask selection() {
			return selection;
		}

		// A panel replacing the selection drops the link to the saved selection it came from, as
		// every other selection change on this screen does.
		@Override public void replaceSelection(CellMask cells) {
			selection = cells;
			activeSavedSelection = -1;
		}

		// Routes the panel's steps into the same bounded stack, so Ctrl+Z undoes panel edits and
		// brush strokes in one order.
		@Override public void pushUndo(UndoStep step) {
			PlannerEditorScreen.this.pushUndo(step);
		}

		@Override public void setStatus(String text) {
			status = text;
		}
	});

	/** The Chance mode's panel. */
	private final ChancePanel chancePanel = new ChancePanel(new ChancePanel.Host() {
		@Override public WorldPlan plan() {
			return plan;
		}

		@Override public CellMask selection() {
			return selection;
		}

		@Override public void replaceSelection(CellMask cells) {
			selection = cells;
			activeSavedSelection = -1;
		}

		@Override public void pushUndo(UndoStep step) {
			PlannerEditorScreen.this.pushUndo(step);
		}

		@Override public void setStatus(String text) {
			status = text;
		}
	});

	/**
	 * Square is the starting brush. A brush left over from Terrain mode is corrected by
	 * drawBrushChooser once it is no longer offered.
	 */
	private Brush brush = Brush.SQUARE;
	/**
	 * Starts at the brush panel's width and is then moved by the splitter, clamped between
	 * MIN_SIDEBAR and MAX_SIDEBAR.
	 */
	private float sidebarWidth = BRUSH_PANEL_WIDTH;

	/**
	 * The palette's own filters, separate from the randomize, select and view filters, so each
	 * list keeps its own search and dropdown choices.
	 */
	private final AllowFilter biomePaletteFilter = new AllowFilter();

	private final AllowFilter structurePaletteFilter = new AllowFilter();

	/** Cached counts per biome and structure. */
	private Map<ResourceKey<Biome>, Integer> biomeCountCache = Map.of();

	/**
	 * The biome and structure counts are recomputed only when the plan object or its revision
	 * differs from countedPlan and countedRevision, not on every frame that shows them.
	 */
	private Map<ResourceKey<Structure>, Integer> structureCountCache = Map.of();

	/** The plan and revision the caches above describe. */
	@Nullable
	private WorldPlan countedPlan;
	private int countedRevision;

	/**
	 * The brush radius in cells: 0 paints a single cell, and radius r covers a square or circle 2r
	 * + 1 cells across. The slider, the keys and Alt+wheel all clamp it to the configured maximum.
	 */
	private final int[] brushRadius = {0};

	/**
	 * The spray brush's chance, in percent, that each cell under the brush is painted on a given
	 * frame.
	 */
	private final int[] density = {40};

	/**
	 * The height that Terrain's non-smooth brushes write into every cell they touch.
	 */
	private final int[] elevation = {32};

	/**
	 * Blocks per second of rise or fall at the brush centre; applySculpt scales it by frame time
	 * and falloff.
	 */
	private final int[] sculptStrength = {40};

	/** How fast the influence falls off from the brush centre, as a percentage. */
	private final int[] sculptSmoothness = {60};
	/** Whether the smooth brush flattens to the target height. */
	private boolean sculptToTarget;
	/**
	 * The height the smooth brush flattens towards while sculptToTarget is on; Alt+click on the
	 * map copies a cell's height into it.
	 */
	private final int[] sculptTarget = {0};

	/** The natural height of every cell, for {@link #naturalHeightsPlan} at {@link #naturalHeightsRevision}. */
	private int[] naturalHeights = new int[0];
	/**
	 * The natural height of cells with palette index -1, which show the plan's default biome.
	 */
	private int naturalDefaultHeight;

	@Nullable
	private WorldPlan naturalHeightsPlan;
	private int naturalHeightsRevision;

	/**
	 * What the current sculpt drag has done to the ground: the height each cell started at,
	 * and the change applied so far.
	 */
	private final Map<Long, Sculpted> sculpted = new HashMap<>();

	/** True while waiting for the next biome click to pick that biome (the eyedropper). */
	private boolean picking;

	/**
	 * A biome or structure key the palette should scroll to after a map pick. The palette sets it
	 * back to null after one draw, adding a note to the status if the filters hid the row.
	 */
	@Nullable
	private Object revealKey;

	/**
	 * Starts as the plan's default biome so painting works at once.
	 */
	@Nullable
	private ResourceKey<Biome> selectedBiome;

	/**
	 * Null while the Move structure tool is on; choosing a structure row turns the tool off again.
	 */
	@Nullable
	private ResourceKey<Structure> selectedStructure;

	/** When on, dragging a structure moves it. */
	private boolean structureMoveTool;

	/** The structure being dragged while Move structure is on, or null for no drag in progress. */
	@Nullable
	private ResourceKey<Structure> movingStructure;

	/** The cell the moving structure last landed on. */
	private int movingStructureX = Integer.MIN_VALUE, movingStructureZ;

	/** The map right-click context-menu targets, captured when the menu opens. */
	@Nullable
	private ResourceKey<Biome> contextBiome;

	@Nullable
	private ResourceKey<Structure> contextStructure;

	/**
	 * The view centre in cell units, fractional. Cell z grows upwards on screen, so screenY
	 * subtracts it.
	 */
	private double cameraX, cameraZ;

	/**
	 * Pixels per cell; fitView sets it on the first canvas frame, and the wheel changes it around
	 * the cursor.
	 */
	private float zoom = 1f;

	/**
	 * When false, the next canvas frame refits the view to the canvas size. Fit to window and
	 * Resize clear it.
	 */
	private boolean viewInitialised;

	/** Shade the heightmap over the map. */
	private boolean showHeightOverlay = false;

	/** Show contour lines. */
	private boolean showElevationHints = false;

	/** Structure types hidden from the map. */
	private final Set<ResourceKey<Structure>> hiddenStructures = new HashSet<>();

	/** The paths hidden from the map. */
	private final Set<Integer> hiddenPaths = new HashSet<>();

	/** The paths as of the last frame, tracked at the top of every frame. */
	private List<PlannedPath> hiddenPathsSnapshot = List.of();

	/** The optional floating Structures panel, like the Paths one. */
	private final ImBoolean structuresPanelOpen = new ImBoolean(false);

	private final ImBoolean pathsPanelOpen = new ImBoolean(false);

	// Structures panel filter.
	private final AllowFilter viewStructureFilter = new AllowFilter();

	// Paths panel filters. The kind dropdown's `null` means "no kind filter".
	private final ImString viewPathSearch = new ImString(128);

	@Nullable
	private PlannedPath.Kind viewPathKind;

	/** The paths panel's show dropdown. */
	private int viewPathShow;

	private boolean viewPathsByName;

	/** The paths list's range-select anchor. */
	@Nullable
	private Integer viewPathAnchor;

	/**
	 * Integer.MIN_VALUE while the cursor is off the canvas. The status bar shows the status
	 * message only then, and the cell details otherwise.
	 */
	private int hoverCellX = Integer.MIN_VALUE, hoverCellZ = Integer.MIN_VALUE;
	/**
	 * The last action's message, shown in the status bar whenever the cursor is not over a plan
	 * cell.
	 */
	private String status = "";

	/**
	 * One-frame requests to open each modal; the matching draw method opens the popup and clears
	 * the flag.
	 */
	private boolean openResize;
	private boolean openRandomize;
	private boolean openReplaceBiomes;
	private boolean openReplaceStructures;

	private boolean openDisplayPicker;
	private boolean openIconPicker;

	private final ImInt resizeSize = new ImInt(0);
	/**
	 * One seed box shared by Randomize and both Replace popups, cleared each time one of them is
	 * opened; resolveSeed turns it into a number.
	 */
	private final ImString randomSeed = new ImString(64);
	/**
	 * The Randomize options. captureRandomizeState writes them into a saved selection under fixed
	 * tag names, and applyRandomizeState reads them back.
	 */
	private final ImBoolean randomBiomes = new ImBoolean(true);
	private final ImBoolean randomStructures = new ImBoolean(true);
	private final ImBoolean randomTerrain = new ImBoolean(false);

	private final ImBoolean randomUseTemperature = new ImBoolean(true);
	private final ImBoolean randomUseDepth = new ImBoolean(true);
	private final ImBoolean randomFollowBiomes = new ImBoolean(true);
	/**
	 * Structure placement density in percent, from 1 to 100, as the slider allows.
	 */
	private final int[] randomDensity = {50};
	private final int[] randomHeightOffset = {0};
	private final int[] randomHeightAmplitude = {48};
	private final int[] randomHeightMax = {128};
	private final ImBoolean randomHeightFollowsBiome = new ImBoolean(true);
	private final ImBoolean randomAllBiomes = new ImBoolean(false);
	private final ImBoolean randomAllStructures = new ImBoolean(false);

	// The randomize pass's own filters.
	private final AllowFilter biomeFilter = new AllowFilter();
	private final AllowFilter structureFilter = new AllowFilter();
	/**
	 * Keyed by registry key; each value maps an entry's key to the ids of the tags it belongs to.
	 * The whole cache is dropped whenever WorldgenRegistries hands out a different contents
	 * object.
	 */
	private final Map<net.minecraft.resources.ResourceKey<?>,
			Map<net.minecraft.resources.ResourceKey<?>, java.util.Set<net.minecraft.resources.ResourceLocation>>>
			tagCache = new java.util.HashMap<>();
	@Nullable private WorldgenRegistries.Contents tagCacheSource;
	/**
	 * The randomizer stores unticked entries rather than ticked ones, so an empty set means
	 * everything is allowed and allowed() passes null.
	 */
	private final Set<ResourceKey<Biome>> excludedBiomes = new HashSet<>();
	private final Set<ResourceKey<Structure>> excludedStructures = new HashSet<>();

	/** The first key seen in each allow-list group. */
	private final Map<String, Object> allowListAnchors = new HashMap<>();

	/** The keys behind each allow-list dropdown. */
	private final Map<String, java.util.Set<Object>> allowListGroups = new HashMap<>();

	/** The limits typed per structure. */
	private final Map<ResourceKey<Structure>, ImString[]> structureLimits = new HashMap<>();

	/** The share typed per biome. */
	private final Map<ResourceKey<Biome>, ImString[]> biomeShares = new HashMap<>();
	/**
	 * The biome colour picker's channels from 0 to 1, seeded from the biome's current background.
	 */
	private final float[] colorEdit = new float[3];

	private final float[] tintEdit = new float[] { 1f, 1f, 1f };

	/**
	 * Which display tab is open: 0 colour, 1 texture, 2 tint.
	 */
	private int displayTab;
	/**
	 * Set while a colour or tint picker changes the override without writing it out;
	 * drawDisplayPopup calls VisualOverrides.flush once the left mouse button is up and then
	 * clears both.
	 */
	private boolean displayColorDirty;
	private boolean displayTintDirty;

	private final ImString textureSearch = new ImString(64);

	private final ImString iconSearch = new ImString(64);

	/**
	 * Height kept free under a Select by popup's list for drawSelectFooter's combine box, count
	 * and buttons.
	 */
	private static final float SELECT_FOOTER_HEIGHT = 84f;

	/**
	 * Opens a stored plan; in-world editing goes through the inWorld factory instead.
	 */
	public PlannerEditorScreen(Screen parent, WorldPlan plan) {
		this(parent, plan, false);
	}

	private PlannerEditorScreen(Screen parent, WorldPlan plan, boolean inWorld) {
		super(Component.literal(plan.name()), parent);
		this.plan = plan;
		this.inWorld = inWorld;
		// When adopt reports that it changed the plan, a stored plan is saved at once; for an
		// in-world plan persist does nothing.
		if (VisualOverrides.adopt(plan)) {
			persist();
		}
		// The painting biome starts as the plan's default.
		selectedBiome = plan.defaultBiome();
		// An empty mask the size of the plan, so nothing is selected and every cell is editable.
		selection = new CellMask(plan.size());
		// Centres the camera on the plan; the zoom is fitted on the first canvas frame, when the
		// canvas size is known.
		cameraX = plan.size() / 2.0;
		cameraZ = plan.size() / 2.0;
	}

	/**
	 * Builds the editor for the running world's plan, with a status line saying that only chunks
	 * generated from now on follow it.
	 */
	public static PlannerEditorScreen inWorld(Screen parent, WorldPlan plan) {
		PlannerEditorScreen screen = new PlannerEditorScreen(parent, plan, true);
		screen.status = "Editing this world's plan. Changes apply to chunks generated from now on.";
		return screen;
	}

	/**
	 * Starts loading the worldgen registries; drawUi shows the loading screen until they report
	 * ready.
	 */
	protected void init() {
		WorldgenRegistries.load();
	}

	/**
	 * Escape has editor meanings here (cancelling a pick, deselecting a lake, finishing a line,
	 * closing the map menu), so it must not close the screen.
	 */
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	protected void onScreenClosed() {
		// Preview resources are released first, whichever kind of plan is open.
		chunkPreviewDialog.release();
		structurePreviewDialog.close();
		// A stored plan is saved unconditionally. An in-world plan is applied only if it has
		// unapplied changes and the user did not choose to close without applying.
		if (!inWorld) {
			PlanStorage.save(plan);
		} else if (plan.isDirty() && !discardOnClose) {
			applyToWorld();
		}
	}

	@Override
	public boolean isPauseScreen() {
		// The game pauses only while the running world's plan is being edited.
		return inWorld;
	}

	/** Saves a stored plan; the in-world plan is applied instead. */
	private void persist() {
		// Stored plans are written to storage; for the in-world plan this does nothing, and
		// changes reach the world through applyToWorld instead.
		if (!inWorld) {
			PlanStorage.save(plan);
		}
	}

	private void applyToWorld() {
		// The dirty flag is cleared only when applying succeeds, so a failed apply leaves the plan
		// dirty and closing will try to apply again.
		if (InWorldPlanning.apply(plan)) {
			plan.clearDirty();
			status = "Applied to the world. Chunks generated from now on follow the plan.";
		} else {
			status = "The world is no longer running; nothing was applied.";
		}
	}

	@Override
	protected void drawUi() {
		// Until the registries are ready, only the loading screen draws, so no shortcut or edit
		// runs against half-loaded biome and structure lists.
		if (!WorldgenRegistries.isReady()) {
			drawLoadingScreen();
			return;
		}
		// Ctrl+Z
		if (!ImGui.getIO().getWantTextInput() && ImGui.getIO().getKeyCtrl() && ImGui.isKeyPressed(ImGuiKey.Z, false)) {
			// Undo runs before handleShortcuts. That method returns at once while Ctrl is held, so
			// Ctrl+Z never also counts as a layer or brush key.
			undo();
		}
		handleShortcuts();
		// Ctrl+S
		if (!ImGui.getIO().getWantTextInput() && ImGui.getIO().getKeyCtrl() && ImGui.isKeyPressed(ImGuiKey.S, false)) {
			// Ctrl+S applies an in-world plan and saves a stored one, mirroring the Plan menu.
			if (inWorld) {
				applyToWorld();
			} else {
				persist();
				status = "Saved.";
			}
		}
		// Sizes the next window to the viewport, so the editor window covers the whole screen.
		Ui.fillViewport();
		if (ImGui.begin("###wp-editor", Ui.FULLSCREEN_FLAGS | ImGuiWindowFlags.MenuBar)) {
			// Runs first so that hidden path indices are remapped to the current list before
			// anything draws or tests paths by index.
			trackHiddenPaths();
			drawMenuBar();
			// The body leaves 26 pixels below it for the one-line status bar.
			float bodyHeight = ImGui.getContentRegionAvailY() - 26f;
			// The sidebar, splitter and canvas are laid out on one row with zero spacing, so the
			// splitter sits right against both; the canvas subtracts the brush panel's width so
			// that panel fits after it.
			drawSidebar(bodyHeight);
			ImGui.sameLine(0f, 0f);
			drawSplitter(bodyHeight);
			ImGui.sameLine(0f, 0f);
			drawCanvas(bodyHeight);
			ImGui.sameLine();
			drawBrushPanel(bodyHeight);
			drawStatusBar();
			// The floating view panels come after the main layout, so they draw over it.
			drawStructuresViewPanel();
			drawPathsViewPanel();
			drawResizePopup();
			// Each modal's draw method returns true while it is open. The randomize, replace and
			// select modals draw the context dialogs themselves, so drawContextDialogs is called
			// here only when none of those is open.
			boolean modalShown = drawRandomizePopup();
			modalShown |= drawReplacePopup(true);
			modalShown |= drawReplacePopup(false);
			modalShown |= drawSelectBiomesPopup();
			modalShown |= drawSelectStructuresPopup();
			modalShown |= drawSelectPathsPopup();
			// The Generate world dialog belongs only to stored plans.
			if (!inWorld) {
				generateDialog.draw(plan, this);
			}
			modalShown |= drawRegeneratePopup();
			if (!modalShown) {
				drawContextDialogs();
			}
		}
		// ImGui.end must be called whether or not begin returned true.
		ImGui.end();
		// Edits are committed once the drag that made them has stopped.
		if (pendingPathEdit != null && draggingNode < 0 && !ImGui.isAnyItemActive() && !ImGui.isAnyMouseDown()) {
			commitPathEdit();
		}
		// Lake edits follow the same rule as path edits: they are committed only once the lake
		// drag is over and no button is held.
		if (pendingLakeEdit != null && !draggingLake && !ImGui.isAnyItemActive() && !ImGui.isAnyMouseDown()) {
			commitLakeEdit();
		}
		// The Rules and Chance panels commit their own pending edits by their own idle test.
		rulesPanel.commitIfIdle();
		chancePanel.commitIfIdle();
	}

	/** How a selection combines with the one already on the map. */
	private enum Combine {
		REPLACE("Replace selection"),
		ADD("Add to selection"),
		REMOVE("Remove from selection");

		final String label;

		Combine(String label) {
			this.label = label;
		}
	}

	/** A search and dropdown filter over a biome or structure list. */
	private static final class AllowFilter {
		final ImString search = new ImString(128);
		Show show = Show.ALL;
		/** The chosen tag, or null for no constraint. */
		@Nullable ResourceLocation tag;
		/** The chosen namespace, or null for no constraint. */
		@Nullable String namespace;
		Sort sort = Sort.NAME;
		boolean descending;

		boolean active() {
			// Any search text counts as active, and so does any dropdown; the sort order never
			// does.
			return !search.get().isBlank() || dropdownsActive();
		}

		boolean dropdownsActive() {
			// True when any dropdown departs from its default: Show not at All, or a tag or mod
			// chosen. drawCompactFilters uses it to star the Filters button.
			return show != Show.ALL || tag != null || namespace != null;
		}

		void reset() {
			// Sort and direction are left as they were; only the search text and the dropdowns go
			// back to their defaults.
			search.set("");
			show = Show.ALL;
			tag = null;
			namespace = null;
		}
	}

    /** Acts on the editor's keybinds for this frame. */
    private void handleShortcuts() {
        ImGuiIO io = ImGui.getIO();
        // Ignore everything while the user is typing into a field, or a popup or modal has
        // focus. Otherwise binding "1" to BRUSH_1 would also capture typing digits into an
        // unrelated field.
        if (io.getWantTextInput() || io.getKeyCtrl() || io.getKeyAlt() || io.getKeySuper()
                || ImGui.isPopupOpen("", ImGuiPopupFlags.AnyPopup | ImGuiPopupFlags.AnyPopupLevel)) {
            return;
        }

        // The first matching layer key wins, in tab order.
        Mode layer = null;
        if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_BIOMES, false)) layer = Mode.BIOME;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_STRUCTURES, false)) layer = Mode.STRUCTURE;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_TERRAIN, false)) layer = Mode.TERRAIN;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_WATER, false)) layer = Mode.WATER;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_PATHS, false)) layer = Mode.PATHS;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_RULES, false)) layer = Mode.RULES;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_CHANCE, false)) layer = Mode.CHANCE;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_SELECTION, false)) layer = Mode.SELECT;
        // Picking is switched off on a layer change, so an armed pick cannot change another
        // layer's choice.
        if (layer != null && layer != mode) {
            // Switching layers ends picking.
            picking = false;
            mode = layer;
        }

        // These keys map by index onto visibleBrushes; a key past the end of that list is ignored,
        // and none apply in Paths or Water mode, where usesBrushes is false.
        EditorKeybinds.Action[] brushKeys = {
                EditorKeybinds.Action.BRUSH_1, EditorKeybinds.Action.BRUSH_2, EditorKeybinds.Action.BRUSH_3,
                EditorKeybinds.Action.BRUSH_4, EditorKeybinds.Action.BRUSH_5
        };
        List<Brush> brushes = visibleBrushes();
        for (int i = 0; i < brushKeys.length; i++) {
            if (EditorKeybinds.pressed(brushKeys[i], false) && i < brushes.size() && usesBrushes()) {
                brush = brushes.get(i);
            }
        }

        // Both resize keys in one frame cancel out. The result is clamped between 0 and the
        // configured maximum, and the bucket, which has no size, ignores them.
        int resize = 0;
        if (EditorKeybinds.pressed(EditorKeybinds.Action.BRUSH_BIGGER, true)) resize++;
        if (EditorKeybinds.pressed(EditorKeybinds.Action.BRUSH_SMALLER, true)) resize--;
        if (resize != 0 && brush.hasRadius()) {
            brushRadius[0] = Mth.clamp(brushRadius[0] + resize, 0,
                    WorldPlannerClientConfig.maxBrushRadius());
        }
    }

    /** The brushes that apply to the current mode, in the order the number keys select them. */
    private List<Brush> visibleBrushes() {
        // Keeps Brush declaration order, dropping the Smooth brush outside Terrain mode.
        List<Brush> brushes = new ArrayList<>();
        for (Brush value : Brush.values()) {
            if (!value.isTerrainOnly() || mode == Mode.TERRAIN) brushes.add(value);
        }
        return brushes;
    }

    /** Describes the keys bound to an action, or an empty string when none are. */
    private static String shortcutSuffix(EditorKeybinds.Action action) {
        // Empty when no key is bound, so callers can leave the tooltip line out.
        String keys = EditorKeybinds.describe(action);
        return keys.isEmpty() ? "" : "Shortcut: " + keys;
    }

    private void drawLoadingScreen() {
        Ui.fillViewport();
        if (ImGui.begin("###wp-editor-loading", Ui.FULLSCREEN_FLAGS)) {
            WorldgenRegistries.Progress progress = WorldgenRegistries.progress();
            float fraction = progress.fraction();
            // The progress bar is at most 480 pixels wide and leaves 32 pixels on each side in a
            // narrow window; left centres it.
            float width = Math.min(480, ImGui.getWindowWidth() - 64);
            float left = (ImGui.getWindowWidth() - width) / 2f;

            ImGui.setCursorPosY(ImGui.getWindowHeight() / 2f - 70);
            centeredText("Loading \"" + plan.name() + "\"", ImGuiTheme.TEXT);
            ImGui.spacing();
            centeredText("Reading biomes and structures from every loaded mod.", ImGuiTheme.TEXT_MUTED);

            ImGui.spacing();
            ImGui.spacing();
            ImGui.setCursorPosX(left);
            // A negative fraction means the total is not known yet; passing the negated clock to
            // progressBar makes ImGui draw its animated indeterminate bar.
            if (fraction < 0) {
                // Indeterminate progress.
                ImGui.progressBar(-(float) ImGui.getTime(), width, 18, "");
            } else {
                ImGui.progressBar(fraction, width, 18, progress.done() + " / " + progress.total());
            }

            ImGui.spacing();
            // Seconds since loading began, shown next to the stage name so a slow load is visibly
            // still going.
            long seconds = (System.currentTimeMillis() - WorldgenRegistries.startedAt()) / 1000L;
            centeredText(progress.stage() + "...   " + seconds + "s", ImGuiTheme.TEXT_MUTED);

            ImGui.spacing();
            ImGui.spacing();
            ImGui.setCursorPosX((ImGui.getWindowWidth() - 120) / 2f);
            // Back closes the screen, which runs onScreenClosed and so saves or applies the plan
            // as usual.
            if (ImGui.button("Back", 120, 0)) {
                onClose();
            }
        }
        ImGui.end();
    }

    private static void centeredText(String text, int color) {
        // Centres by measuring the text and placing the cursor half the leftover width in.
        ImGui.setCursorPosX((ImGui.getWindowWidth() - ImGui.calcTextSize(text).x) / 2f);
        // Percent signs are doubled because textColored treats its text as a format string.
        ImGui.textColored(color, text.replace("%", "%%"));
    }

    /** Reverses the most recent edit, after committing any edits still in progress. */
    private void undo() {
        // Edits still in progress are committed first, so a drag that is still open becomes its
        // own step and is the one that gets undone.
        commitPathEdit();
        commitLakeEdit();
        rulesPanel.commit();
        chancePanel.commit();

        // The back of the deque holds the newest step.
        UndoStep step = undoStack.pollLast();
        if (step == null) {
            status = "Nothing to undo.";
            return;
        }
        step.undo(plan);
        // The panels refresh after the plan has been restored underneath them.
        rulesPanel.afterUndo();
        chancePanel.afterUndo();
        // Drags end and out-of-range indices are cleared, because the undone step may have removed
        // the dragged node, the selected path or the selected lake.
        draggingNode = -1;
        draggingLake = false;
        if (selectedPath >= plan.paths().size()) selectedPath = -1;
        if (selectedLake >= plan.lakes().size()) selectedLake = -1;
        // -2 matches no path index and not -1 either, so the name box reloads from whatever path
        // is open next.
        pathNameFor = -2;
        status = "Undid " + step.describe() + ".";
    }

    /** Adds an edit to the undo stack, dropping the oldest once it gets deep. */
    private void pushUndo(UndoStep step) {
        // With UNDO_DEPTH at 40, the 41st push drops the oldest step, so at most 40 remain.
        undoStack.addLast(step);
        while (undoStack.size() > UNDO_DEPTH) {
            undoStack.pollFirst();
        }
    }

    /** Starts recording a path edit, unless one is already in progress; it becomes one undo step when committed. */
    private void markPathEdit(String description) {
        // The snapshot is taken at the first change; later changes during the same drag fold into
        // the same step and keep its first description.
        if (pendingPathEdit == null) {
            pendingPathEdit = new PathEdit(plan, description);
        }
    }

    private void commitPathEdit() {
        PathEdit edit = pendingPathEdit;
        pendingPathEdit = null;
        // A step whose plan state ended up unchanged is dropped, so clicks that edit nothing leave
        // no empty undo entries.
        if (edit != null && !edit.isUnchanged(plan)) {
            pushUndo(edit);
        }
    }

    /** Starts recording a lake edit, unless one is already in progress. */
    private void markLakeEdit(String description) {
        if (pendingLakeEdit == null) {
            pendingLakeEdit = new LakeEdit(plan, description);
        }
    }

    /** Closes the lake edit in progress, pushing it unless nothing changed. */
    private void commitLakeEdit() {
        LakeEdit edit = pendingLakeEdit;
        pendingLakeEdit = null;
        // Same rule as for paths: a lake edit that changed nothing is not pushed.
        if (edit != null && !edit.isUnchanged(plan)) {
            pushUndo(edit);
        }
    }

    /** Opens a stroke. */
    private void beginStroke() {
        // Selection mode has a null layer, so its strokes get no BrushStroke and are not undoable,
        // as the Selection panel's help says.
        currentStroke = mode.layer == null ? null : new BrushStroke(mode.layer);
        strokeActive = true;
        strokeCells.clear();
    }

    /** Closes the stroke — everything it painted becomes one undo step. */
    private void endStroke() {
        strokeActive = false;
        // A stroke that remembered no cells, for example one made entirely outside the selection,
        // is not pushed.
        if (currentStroke != null && !currentStroke.isEmpty()) {
            pushUndo(currentStroke);
        }
        currentStroke = null;
        strokeCells.clear();
        // The sculpt record is cleared so the next drag takes each cell's base height afresh.
        sculpted.clear();
    }

    private void drawMenuBar() {
        // beginMenuBar returns false when the bar is not drawn, and then endMenuBar must not be
        // called.
        if (!ImGui.beginMenuBar()) return;

        if (ImGui.beginMenu("Plan")) {
            if (inWorld) {
                if (ImGui.menuItem("Apply to world", "Ctrl+S")) applyToWorld();
                if (ImGui.isItemHovered()) {
                    Ui.setTooltip("Chunks that already exist keep their terrain; use Re-generate on a selection to rebuild them.");
                }
                // Saves a copy of the running world's plan as a new stored plan; the status names
                // the file or points to the log on failure.
                if (ImGui.menuItem("Save a copy to the plan library")) {
                    WorldPlan copy = plan.copy();
                    status = PlanStorage.save(copy)
                            ? "Saved a copy as " + copy.file().getFileName() + "."
                            : "Could not save a copy; see the game log.";
                }
            } else {
                if (ImGui.menuItem("Save", "Ctrl+S")) {
                    persist();
                    status = "Saved.";
                }
                if (ImGui.menuItem("Generate world...")) {
                    // The plan is saved before the Generate dialog opens.
                    persist();
                    generateDialog.open(plan);
                }
            }
            ImGui.separator();
            if (ImGui.menuItem("Randomize...")) {
                // The seed box is cleared each time, so Randomize defaults to a fresh random seed.
                randomSeed.set("");
                openRandomize = true;
            }
            if (ImGui.menuItem("Resize...")) {
                // The size box starts at the current size, which counts as invalid until it is
                // changed.
                resizeSize.set(plan.size());
                openResize = true;
            }
            ImGui.separator();
            if (ImGui.menuItem(inWorld ? "Apply and close" : "Close")) onClose();
            // Disabled while the plan has no unapplied changes, since closing would then lose
            // nothing.
            if (inWorld && ImGui.menuItem("Close without applying", "", false, plan.isDirty())) {
                discardOnClose = true;
                onClose();
            }
            ImGui.endMenu();
        }

        if (ImGui.beginMenu("Edit")) {
            if (ImGui.menuItem("Undo", "Ctrl+Z", false, !undoStack.isEmpty())) undo();
            ImGui.separator();
            boolean hasSelection = !selection.isEmpty();
            if (ImGui.menuItem("Replace biomes...", "", false, hasSelection)) {
                // The menu's Replace biomes clears replaceRegion so the replace acts on the
                // selection, unlike the map menu's Replace biome, which presets a region.
                replaceRegion = null;
                randomSeed.set("");
                openReplaceBiomes = true;
            }
            if (ImGui.menuItem("Replace structures...", "", false, hasSelection)) {
                randomSeed.set("");
                openReplaceStructures = true;
            }
            // This tooltip hangs on the Replace structures item, which is disabled together with
            // Replace biomes when nothing is selected.
            if (!hasSelection && ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
                Ui.setTooltip("Select the cells to replace first.");
            }
            ImGui.endMenu();
        }

        if (ImGui.beginMenu("View")) {
            // Refits on the next canvas frame, which knows the canvas size.
            if (ImGui.menuItem("Fit to window")) viewInitialised = false;
            if (ImGui.menuItem("Go to origin")) {
                // chunkToCell(0) is the plan cell holding chunk 0, so the view centres on the
                // world origin.
                cameraX = plan.chunkToCell(0);
                cameraZ = plan.chunkToCell(0);
            }
            // playerCell returns null without a player; the menu item is then disabled, so its
            // coordinates are never read.
            double[] player = inWorld ? playerCell() : null;
            if (inWorld && ImGui.menuItem("Go to my position", "", false, player != null)) {
                cameraX = player[0];
                cameraZ = player[1];
            }
            ImGui.separator();
            boolean editingTerrain = mode == Mode.TERRAIN;
            // Shown ticked and disabled in Terrain mode, because paintMap always draws the height
            // overlay there.
            if (ImGui.menuItem("Show height overlay", "", showHeightOverlay || editingTerrain, !editingTerrain)) {
                showHeightOverlay = !showHeightOverlay;
            }
            if (editingTerrain && ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
                Ui.setTooltip("Always shown while editing terrain.");
            }
            if (ImGui.menuItem("Show elevation hints", "", showElevationHints)) {
                showElevationHints = !showElevationHints;
            }
            if (ImGui.isItemHovered()) {
                Ui.setTooltip("A faint tint of raised and lowered ground, lighter than the full overlay.");
            }
            if (ImGui.menuItem("Structures", "", structuresPanelOpen.get())) {
                structuresPanelOpen.set(!structuresPanelOpen.get());
            }
            if (ImGui.isItemHovered()) {
                Ui.setTooltip("Choose which structure types are drawn on the map.");
            }
            if (ImGui.menuItem("Paths", "", pathsPanelOpen.get())) {
                pathsPanelOpen.set(!pathsPanelOpen.get());
            }
            if (ImGui.isItemHovered()) {
                Ui.setTooltip("Choose which roads and rivers are drawn on the map.");
            }
            ImGui.separator();
            if (ImGui.menuItem("Preview selection...", "", false,
                    !selection.isEmpty() && WorldgenRegistries.getNow().registries() != null)) {
                openSelectionPreview();
            }
            ImGui.separator();
            if (ImGui.menuItem("Options...")) {
                PlannerSettingsScreen.open(this);
            }
            ImGui.endMenu();
        }

        // The plan name sits after the menus in the bar.
        ImGui.textUnformatted("   " + plan.name());
        ImGui.endMenuBar();
    }

    /** Lets the user choose which structure types the map draws. */
    private void drawStructuresViewPanel() {
        if (!structuresPanelOpen.get()) return;
        ImGui.setNextWindowSize(480, 540, ImGuiCond.FirstUseEver);
        if (ImGui.begin("Structures on the map###wp-view-structures", structuresPanelOpen, ImGuiWindowFlags.NoCollapse)) {
            IconLayer.occludeCurrentWindow();
            if (WorldgenRegistries.getNow().isEmpty()) {
                Ui.mutedText("Loading structures...");
            } else {
                // The hidden set is passed with excludes set to true, so the set stores hidden
                // types and a ticked row means shown.
                drawPickList("structure", WorldgenRegistries.getNow().structures(), hiddenStructures,
                        true,
                        "view structure", "shown",
                        viewStructureFilter, tagsOf(Registries.STRUCTURE), structureCounts(),
                        "Placed", key -> PlanVisuals.structureName(key.location()).getString(),
                        (key, name) -> {
                            Ui.itemWidget(com.telrazo.worldplanner.client.PlanVisuals
                                    .structureIcon(key), 18);
                            ImGui.sameLine();
                        }, 0);
            }
        }
        ImGui.end();
    }

	private void drawPathsViewPanel() {
		if (!pathsPanelOpen.get()) return;
		ImGui.setNextWindowSize(460, 500, ImGuiCond.FirstUseEver);
		// The window is closed with end and the method returns when begin reports the window is
		// not drawn.
		if (!ImGui.begin("Paths on the map###wp-view-paths", pathsPanelOpen, ImGuiWindowFlags.NoCollapse)) {
			ImGui.end();
			return;
		}
		IconLayer.occludeCurrentWindow();
		// Called again here for when this panel draws; it returns at once when the list is
		// unchanged.
		trackHiddenPaths();
		List<PlannedPath> paths = plan.paths();

		// -- filter bar: search, kind, show, sort --
		ImGui.setNextItemWidth(-1);
		ImGui.inputTextWithHint("##wp-view-path-search", "Search paths   (-exclude)", viewPathSearch);
		// Three combos share one row: the available width less two item spacings, split in three.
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
		// viewPathShow indexes showLabels: 0 lists every path, 1 only shown ones, 2 only hidden
		// ones.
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
		// The name sort is not counted as a filter, since it hides nothing.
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
		// All, None and Invert act only on the rows the filters list, not on every path.
		if (ImGui.button("All", 90, 0))
			shown.forEach(hiddenPaths::remove);
		ImGui.sameLine();
		if (ImGui.button("None", 90, 0))
			hiddenPaths.addAll(shown);
		ImGui.sameLine();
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
				ImGui.pushID(index);
				// A path's own colour wins; otherwise rivers get a fixed water blue and roads
				// their heaviest block's map colour.
				int rgb = path.hasColor() ? path.color()
						: path.isRiver() ? 0x3F76E4 : heaviestBlockColor(path);
				Ui.swatchWidget(0xFF000000 | rgb, 16);
				ImGui.sameLine();
				if (ImGui.checkbox(path.name() + "##wp-view-path", !hiddenPaths.contains(index))) {
					// The anchor is found by path index among the listed rows; if it is filtered
					// out, indexOf gives -1 and the click affects only this row.
					int anchor = viewPathAnchor == null ? -1 : shown.indexOf(viewPathAnchor);
					List<Integer> range = ImGui.getIO().getKeyShift() && anchor >= 0
							? shown.subList(Math.min(anchor, row), Math.max(anchor, row) + 1)
							: List.of(index);
					// The whole range follows the clicked row's new state. For example, with the
					// anchor on row 2 and Shift held while clicking a hidden path on row 5, rows 2
					// to 5 all become shown.
					if (hiddenPaths.contains(index)) range.forEach(hiddenPaths::remove);
					else hiddenPaths.addAll(range);
					viewPathAnchor = index;
				}

				if (ImGui.beginPopupContextItem("##wp-view-path-menu")) {
					IconLayer.occludeCurrentWindow();
					if (ImGui.menuItem("Show only this")) {
						// Show only this hides every other path in the plan, not just the listed
						// ones.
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
					// Disabled for a path with no nodes, which goToPath could not average.
					if (ImGui.menuItem("Go to", "", false, !path.nodes().isEmpty()))
						goToPath(path);
					ImGui.endPopup();
				}

				String detail = (path.isRiver() ? "river, " : "road, ") + path.nodes().size() + " nodes";
				// The detail text is right-aligned against the content edge with a 4 pixel margin.
				ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - ImGui.calcTextSizeX(detail) - 4f);
				Ui.mutedText(detail);
				ImGui.popID();
			}
		}
		ImGui.endChild();
		ImGui.end();
	}

	/** Indices of the paths the filters show, plan order (plus the optional name sort). */
	private List<Integer> viewPathRows(List<PlannedPath> paths) {
		// An empty or blank search splits into a single "" term, which the loop below skips, so every
		// name passes.
		String[] terms = viewPathSearch.get().toLowerCase(Locale.ROOT).trim().split("\\s+");
		// Indices into the plan's path list, not path objects, because two paths can share a name.
		List<Integer> shown = new ArrayList<>();
		for (int index = 0; index < paths.size(); index++) {
			PlannedPath path = paths.get(index);
			boolean hidden = hiddenPaths.contains(index);
			// The kind and the show filters are checked before the search terms.
			if (viewPathKind != null && path.kind() != viewPathKind) continue;
			if (viewPathShow == 1 && hidden) continue;
			if (viewPathShow == 2 && !hidden) continue;
			String name = path.name().toLowerCase(Locale.ROOT);
			boolean passes = true;
			for (String raw : terms) {
				// A lone "-" is not a negation and is searched for as a literal hyphen.
				boolean negate = raw.startsWith("-") && raw.length() > 1;
				String term = negate ? raw.substring(1) : raw;
				if (term.isEmpty()) continue;
				// A plain term must be in the name and a negated one must not. For example, "river
				// -old" keeps "River Bend" and drops "Old River".
				if (name.contains(term) == negate) {
					passes = false;
					break;
				}
			}
			if (passes) shown.add(index);
		}
		// Name ties keep plan order through the index comparison.
		if (viewPathsByName)
			shown.sort(
					Comparator.<Integer, String>comparing(index -> paths.get(index).name().toLowerCase(Locale.ROOT))
							.thenComparing(i -> i));
		return shown;
	}

	/** "Go to" a path: center the camera on its node centroid. */
	private void goToPath(PlannedPath path) {
		// Averages the nodes' block coordinates, then converts to cells: +0.5 centres the block,
		// /16 turns blocks into cells, and half the plan size is added because block coordinates
		// are measured from the plan's centre. For example, nodes at x = 0 and x = 32 average to
		// 16, which is about 1.03 cells right of the centre.
		double x = 0, z = 0;
		for (PlannedPath.Node node : path.nodes()) {
			x += node.x();
			z += node.z();
		}
		int count = path.nodes().size();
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
		// Compared by identity, so a path replaced in the list counts as a change. When the count
		// is the same, the hidden indices are kept as they are and only the snapshot is refreshed.
		boolean same = paths.size() == before.size();
		for (int i = 0; same && i < paths.size(); i++) same = paths.get(i) == before.get(i);
		if (same) return;
		// Remapping happens only when the count changes. Each hidden old index is followed to its
		// path object's new position; for example, with path 3 hidden, deleting path 1 moves the
		// hidden mark to index 2.
		if (paths.size() != before.size() && !hiddenPaths.isEmpty()) {
			Set<Integer> moved = new HashSet<>();
			for (int old : hiddenPaths) {
				if (old < 0 || old >= before.size()) continue;
				PlannedPath was = before.get(old);
				int now = -1;
				for (int i = 0; i < paths.size() && now < 0; i++) if (paths.get(i) == was) now = i;
				if (now < 0) now = paths.indexOf(was); // value-equal fallback
				if (now >= 0) moved.add(now);
			}
			hiddenPaths.clear();
			hiddenPaths.addAll(moved);
		}
		// Indices past the end are dropped in every case, so a later check never looks past the
		// list.
		hiddenPaths.removeIf(index -> index >= paths.size());
		// A copy, so later changes to the plan's list do not also change the snapshot it is
		// compared with.
		hiddenPathsSnapshot = new ArrayList<>(paths);
	}

	/** True for paths the map should skip. The edited path stays drawn even when hidden. */
	private boolean pathHidden(int index) {
		// The open path stays drawn and grabbable even when hidden, so it can still be edited.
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
			// A tab with no bound key gets a null tooltip rather than an empty one.
			for (int i = 0; i < modes.length; i++) {
				String shortcut = shortcutSuffix(layerKeys[i]);
				tips[i] = shortcut.isEmpty() ? null : shortcut;
			}
			// Wrapping tab grid: adapts to the (resizable) sidebar width.
			Mode picked = modes[Ui.wrappingTabs("wp-modes", labels, tips, mode.ordinal())];
			if (picked != mode) {
				picking = false; // pick armed in one layer must not silently change another's target
				mode = picked;
			}
			ImGui.spacing();

			// The sidebar body depends on the mode; Rules and Chance hand their sidebar to their
			// panels.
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
		// An invisible button serves as the drag handle, so ImGui tracks hover and hold on it.
		ImGui.invisibleButton("###wp-splitter", SPLITTER_WIDTH, height);
		boolean active = ImGui.isItemActive();
		boolean highlighted = active || ImGui.isItemHovered();
		if (highlighted)
			ImGui.setMouseCursor(ImGuiMouseCursor.ResizeEW);
		if (active)
			sidebarWidth = Mth.clamp(sidebarWidth + ImGui.getIO().getMouseDeltaX(), MIN_SIDEBAR, MAX_SIDEBAR);
		float x = ImGui.getItemRectMinX();
		float y = ImGui.getItemRectMinY();
		// The bar is inset 2 pixels on each side of the 6 pixel handle, so the visible strip is 2
		// pixels wide while the grab area is wider.
		ImGui.getWindowDrawList().addRectFilled(x + 2, y, x + SPLITTER_WIDTH - 2, y + height,
				highlighted ? ImGuiTheme.ACCENT : ImGuiTheme.rgba(48, 52, 60, 255));
	}

	private void drawBiomePalette() {
		Ui.mutedText("Default: " + PlanVisuals.biomeName(plan.defaultBiome().location()).getString());

		List<ResourceKey<Biome>> all = WorldgenRegistries.getNow().biomes();
		Map<ResourceKey<Biome>, Set<ResourceLocation>> tags = tagsOf(Registries.BIOME);
		Map<ResourceKey<Biome>, Integer> counts = biomeCounts();

		// The palette offers only All, In the plan and Not in the plan, since its rows have no
		// tick boxes.
		drawCompactFilters("biome", all, biomePaletteFilter, tags, PALETTE_SHOW);
		drawPickerToggle("biome");
		// Every row counts as ticked and none as limited, as the palette has neither ticks nor
		// limits.
		List<ResourceKey<Biome>> shown = filterRows(all, biomePaletteFilter, tags, counts,
				key -> PlanVisuals.biomeName(key.location()).getString(), key -> true, key -> false);
		Ui.mutedText(shown.size() == all.size() ? "Right-click for options. Numbers: chunks."
				: "Showing " + shown.size() + " of " + all.size() + ". Numbers: chunks.");
		if (ImGui.beginChild("###wp-biomes", 0, ImGui.getContentRegionAvailY(), true)) {
			boolean revealed = false;
			for (ResourceKey<Biome> key : shown) {
				String name = PlanVisuals.biomeName(key.location()).getString();

				ImGui.pushID(key.location().toString());
				float top = ImGui.getCursorScreenPosY();
				// The selectable has an empty label; it draws the highlight and takes the click,
				// and the swatch, name and count are drawn over it by hand.
				if (ImGui.selectable("##b", key.equals(selectedBiome), 0, 0, 22))
					selectedBiome = key;
				// Scrolls the picked biome to the middle of the list and records that the reveal
				// found its row.
				if (key.equals(revealKey)) {
					ImGui.setScrollHereY(0.5f);
					revealed = true;
				}
				drawBiomeContextMenu(key);
				float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
				Ui.biomeSwatch(ImGui.getWindowDrawList(), key, x, top + 3, 16, 3);
				ImGui.getWindowDrawList().addText(x + 24, top + 3, ImGuiTheme.TEXT, name);
				// Counts are in chunks; zero draws nothing.
				drawRowCount(top + 3, counts.getOrDefault(key, 0));
				ImGui.popID();
			}
			consumeReveal(revealed);
		}
		ImGui.endChild();
	}

	/** Arms/disarms "click the map to pick this kind of thing". */
	private void drawPickerToggle(String what) {
		boolean wasPicking = picking;
		// wasPicking is read once, so the colour push and pop stay paired even when the click
		// toggles picking in between.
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
		// Appended to the pick message, so the user learns the row was picked but cannot be shown.
		if (!revealed) status += " Hidden by the current filters.";
		revealKey = null;
	}

	private void drawBiomeContextMenu(ResourceKey<Biome> key) {
		// Opening a row's menu also selects that biome for painting.
		if (!ImGui.beginPopupContextItem()) return;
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
		// Disabled for the biome that is already the default.
		if (ImGui.menuItem("Use as default biome", "", false, !key.equals(plan.defaultBiome())))
			plan.setDefaultBiome(key);

		if (ImGui.menuItem("Change display...")) openDisplay(key);
		// Enabled only while the entry HAS an override (otherwise there is nothing to reset).
		boolean changed = VisualOverrides.biomeColor(key) != null
				|| VisualOverrides.biomeTexture(key) != null
				|| VisualOverrides.biomeTint(key) != null;
		// Clears all three overrides at once; the item is enabled only while at least one is set.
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
		// Opens on the Texture tab when the biome already shows a texture, and on Colour
		// otherwise.
		displayTab = PlanVisuals.biomeTexture(key) != null ? 1 : 0;
		contextBiome = key;
		openDisplayPicker = true;
	}

	/** Seeds the picker from the biome's CURRENT background so it opens on what is shown. */
	private void seedColorEdit(ResourceKey<Biome> key) {
		int argb = PlanVisuals.biomeBackground(key);
		// Unpacks the red, green and blue bytes into 0 to 1 floats and ignores alpha; for example
		// 0xFF3F76E4 gives about 0.247, 0.463 and 0.894.
		colorEdit[0] = ((argb >> 16) & 0xFF) / 255f;
		colorEdit[1] = ((argb >> 8) & 0xFF) / 255f;
		colorEdit[2] = (argb & 0xFF) / 255f;
	}

	/** Seeds the tint editor from the biome's CURRENT tint (the override, else white). */
	private void seedTintEdit(ResourceKey<Biome> key) {
		Integer override = VisualOverrides.biomeTint(key);
		// With no override the tint starts at white, which leaves the display unchanged.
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
			// The None row is drawn above the filtered list, so the move tool is always reachable
			// whatever the filters hide.
			drawNoneStructureRow();
			ImGui.separator();
			for (ResourceKey<Structure> key : shown) {
				String name = PlanVisuals.structureName(key.location()).getString();

				ImGui.pushID(key.location().toString());
				float top = ImGui.getCursorScreenPosY();
				if (ImGui.selectable("##s", key.equals(selectedStructure), 0, 0, 24)) {
					selectedStructure = key;
					// Choosing a structure to place turns the move tool off.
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

	private void drawNoneStructureRow() {
		float top = ImGui.getCursorScreenPosY();
		// The None row stands for the move tool: choosing it clears the structure to place and
		// turns moving on, and it shows as selected while moving is on.
		if (ImGui.selectable("##s-none", structureMoveTool, 0, 0f, 24f)) {
			this.selectedStructure = null;
			this.structureMoveTool = true;
		}
		Ui.tip("Drag an existing structure to move it.");
		float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
		ImGui.getWindowDrawList().addText(x + 28f, top + 4f, ImGuiTheme.TEXT, "None");
	}

	/** Right-aligns a count at the row's right edge; draws nothing for zero. */
	private static void drawRowCount(float y, int count) {
		if (count == 0)
			return;
		String text = formatCount(count);
		// Right-aligns the text against the window's content edge.
		float right = ImGui.getWindowPosX() + ImGui.getWindowContentRegionMaxX();
		ImGui.getWindowDrawList().addText(right - ImGui.calcTextSizeX(text), y, ImGuiTheme.TEXT_MUTED, text);
	}

	private static String formatCount(int count) {
		// Grouped with commas in the root locale whatever the user's language; for example 1234567
		// becomes "1,234,567".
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
		// Recounts only when the plan object or its revision changes, so drawing the palette every
		// frame costs nothing extra.
		if (this.countedPlan != this.plan || this.countedRevision != this.plan.revision()) {
			this.biomeCountCache = this.plan.biomeCounts();
			this.structureCountCache = this.plan.structureCounts();
			this.countedPlan = this.plan;
			this.countedRevision = this.plan.revision();
		}
	}

	/** Right-click a structure to preview it, change its icon, or reset its icon. */
	private void drawStructureContextMenu(ResourceKey<Structure> key) {
		if (!ImGui.beginPopupContextItem())
			return;
		// Opening a row's menu also makes it the structure to place.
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
		// Enabled only while the structure has an icon override.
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
		// The count is the number of plan cells selected.
		Ui.mutedText(selection.isEmpty() ? "Nothing selected." : selection.count() + " cells selected.");
		ImGui.spacing();
		if (ImGui.button("Select all", -1f, 0f))
			selectAll();
		if (ImGui.button("Invert", -1f, 0f))
			invertSelection();
		// Clear is disabled when there is nothing to clear.
		ImGui.beginDisabled(selection.isEmpty());
		if (ImGui.button("Clear selection", -1f, 0f))
			clearSelection();
		ImGui.endDisabled();
		ImGui.spacing();
		ImGui.separator();
		ImGui.spacing();
		drawSelectByButtons();
		ImGui.spacing();
		// Preview needs both a selection and loaded registries to generate chunks.
		ImGui.beginDisabled(selection.isEmpty() || WorldgenRegistries.getNow().registries() == null);
		if (Ui.primaryButton("Preview selection...", -1f))
			openSelectionPreview();
		ImGui.endDisabled();
		if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled))
			Ui.setTooltip("Generates the selected chunks as the planned world would and shows them in 3D.");
		// Re-generating deletes chunks from the running world, so it is offered only in-world.
		if (inWorld) {
			ImGui.beginDisabled(selection.isEmpty());
			if (Ui.dangerButton("Re-generate selected chunks...", -1f))
				openRegenerate = true;
			ImGui.endDisabled();
			if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled))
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
		// Biome and structure selection need the registries loaded to list their entries.
		boolean loaded = !WorldgenRegistries.getNow().isEmpty();
		ImGui.beginDisabled(!loaded);
		if (ImGui.button("Select biomes...", -1f, 0f)) {
			this.openSelectBiomes = true;
			// The filter's first-open default is applied once per filter; later openings keep
			// whatever the user chose.
			defaultSelectFilter(this.selectBiomeFilter);
			// Forces the popup's first frame to compute its preview.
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
		if (noPaths && ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled))
			Ui.setTooltip("The plan has no paths to select along yet.");

		if (inWorld) {
			ImGui.beginDisabled(scanningGenerated);
			if (ImGui.button(scanningGenerated ? "Looking for generated chunks..." : "Select generated chunks", -1f, 0f))
				selectGeneratedChunks();
			ImGui.endDisabled();
			if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled))
				Ui.setTooltip("Selects every chunk of the plan this world has already generated, in place of the current selection.");
		}
	}

	/** Asks the running world for the plan's generated chunks and selects them when the answer comes. */
	private void selectGeneratedChunks() {
		// The callback replaces the selection with the world's generated chunks, converted from
		// chunk to cell coordinates; chunks outside the plan are dropped.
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
			this.activeSavedSelection = -1;
			this.status = this.selection.isEmpty()
					? "The world has not generated any of the plan yet."
					: this.selection.count() + " generated chunks selected.";
		});
		// False means no world is running to ask, and no answer will come.
		if (asked) {
			this.scanningGenerated = true;
			this.status = "Looking for generated chunks...";
		} else {
			this.status = "The world is no longer running.";
		}
	}

	/** The first time a select dialog opens, its filter shows only what the plan holds. */
	private void defaultSelectFilter(AllowFilter filter) {
		// Set.add returns false after the first time, so Show is set to In the plan only once and
		// later choices are kept.
		if (this.selectFiltersDefaulted.add(filter))
			filter.show = Show.IN_PLAN;
	}

	private boolean drawSelectBiomesPopup() {
		// Opens the popup from this ID scope on the frame it was requested, then clears the
		// request.
		if (this.openSelectBiomes) {
			ImGui.openPopup("Select biomes###wp-select-biomes");
			this.openSelectBiomes = false;
		}
		// The size applies only when the modal appears, so a size the user drags it to is kept
		// while it stays open.
		ImGui.setNextWindowSize(760f, 600f, ImGuiCond.Appearing);
		if (!ImGui.beginPopupModal("Select biomes###wp-select-biomes"))
			return false;
		IconLayer.beginLayer();

		ImGui.setNextItemWidth(340f);
		// How many cells beyond the ticked biomes to add, from 0 to 32.
		ImGui.sliderInt("##wp-select-outline", this.selectOutline, 0, 32, "Outline size: %d cells");
		Ui.tip("Every cell that will generate as a ticked biome is selected. " +
				"This is how many cells beyond those biomes to take as well, for an edge to work on.");
		ImGui.spacing();

		drawPickList("biome", WorldgenRegistries.getNow().biomes(), this.selectBiomes, this.selectBiomeFilter,
				tagsOf(Registries.BIOME), biomeCounts(), "Chunks",
				key -> PlanVisuals.biomeName(key.location()).getString(),
				(key, name) -> {
					Ui.biomeSwatchWidget(key, 16f);
					ImGui.sameLine();
				}, SELECT_FOOTER_HEIGHT);

		ImGui.separator();
		// The preview is cached on the dialog name, plan revision, ticked set and outline, so
		// SelectionTool.byBiomes runs only when one of these changes.
		Set<Long> cells = selectPreview("biomes", this.selectBiomes, this.selectOutline[0],
				() -> SelectionTool.byBiomes(this.plan, this.selectBiomes, this.selectOutline[0]));
		// The footer warns and disables Select until a biome is ticked.
		drawSelectFooter(cells, this.selectBiomes.isEmpty() ? "Tick at least one biome." : null, "by biome");
		// drawUi skips the context dialogs while this modal is open, so they are drawn from inside
		// it.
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
		if (!ImGui.beginPopupModal("Select structures###wp-select-structures"))
			return false;
		IconLayer.beginLayer();

		ImGui.setNextItemWidth(340f);
		// How many cells around each ticked structure to add as a circle, from 0 to 32.
		ImGui.sliderInt("##wp-select-radius", this.selectRadius, 0, 32, "Selection radius: %d cells");
		Ui.tip("Every cell holding a ticked structure is selected. " +
				"This is how far around each one to take as well, as a circle.");
		ImGui.spacing();

		drawPickList("structure", WorldgenRegistries.getNow().structures(), this.selectStructures, this.selectStructureFilter,
				tagsOf(Registries.STRUCTURE), structureCounts(), "Placed",
				key -> PlanVisuals.structureName(key.location()).getString(),
				(key, name) -> {
					Ui.itemWidget(PlanVisuals.structureIcon(key), 18f);
					ImGui.sameLine();
				}, SELECT_FOOTER_HEIGHT);

		ImGui.separator();
		// Cached the same way as the biome preview, keyed on the ticked structures and the radius.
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
		if (!ImGui.beginPopupModal("Select path###wp-select-paths"))
			return false;
		IconLayer.beginLayer();

		ImGui.setNextItemWidth(340f);
		// Cells either side of a ticked path to add, from 0 to 32.
		ImGui.sliderInt("##wp-select-path-width", this.selectPathWidth, 0, 32, "Selection width: %d cells");
		Ui.tip("Every cell a ticked road runs through is selected, paving included. " +
				"This is how many cells either side of the road to take as well.");
		ImGui.spacing();

		List<PlannedPath> paths = this.plan.paths();
		ImGui.setNextItemWidth(-1f);
		ImGui.inputTextWithHint("##wp-select-path-search", "Search paths", this.selectPathSearch);
		// A plain substring search over lower-cased names, without the tag and mod syntax of the
		// other lists.
		String search = this.selectPathSearch.get().toLowerCase(java.util.Locale.ROOT).trim();

		// Build the shown indices, not the row labels: two paths may share a name.
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			if (search.isEmpty() || paths.get(i).name().toLowerCase(java.util.Locale.ROOT).contains(search))
				shown.add(i);
		}
		Ui.mutedText(this.selectPaths.size() + " of " + paths.size() + " paths chosen." +
				(shown.size() < paths.size() ? " Showing " + shown.size() + "." : ""));
		// All and None act only on the paths the search shows.
		if (ImGui.button("All", 90f, 0f))
			this.selectPaths.addAll(shown);
		ImGui.sameLine();
		if (ImGui.button("None", 90f, 0f))
			this.selectPaths.removeAll(shown);
		ImGui.spacing();

		if (ImGui.beginChild("###wp-select-path-list", 0f, ImGui.getContentRegionAvailY() - SELECT_FOOTER_HEIGHT, true)) {
			if (shown.isEmpty())
				Ui.mutedText("No path matches.");
			for (int index : shown) {
				PlannedPath path = paths.get(index);
				ImGui.pushID(index);
				// Toggles membership: remove returns false when the index was not there, and then
				// it is added.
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
		// Chosen indices are sorted into plan order, and any past the end of the current list, for
		// example after a path was deleted, are skipped.
		Set<Long> cells = selectPreview("paths", this.selectPaths, this.selectPathWidth[0], () -> {
			List<PlannedPath> chosen = new ArrayList<>();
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
		// A missing tick outranks an empty result, so the message says what to fix first.
		if (warning != null)
			ImGui.textColored(ImGuiTheme.WARNING, warning);
		else if (cells.isEmpty())
			ImGui.textColored(ImGuiTheme.WARNING, "Nothing in the plan matches.");
		else
			Ui.mutedText(cells.size() + " cells.");

		ImGui.spacing();
		// Select is disabled while there is a warning or nothing to select.
		ImGui.beginDisabled(warning != null || cells.isEmpty());
		// Applies with the chosen combine mode and closes the modal.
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
		// Any plan edit, tick change or option change gives a new key and so a recompute, while
		// unchanged inputs reuse the last set. One cache serves all three popups, and the dialog
		// name keeps their keys apart.
		String key = dialog + ":" + this.plan.revision() + ":" + chosen.size() + ":" + chosen.hashCode() + ":" + option;
		if (this.selectPreview == null || !key.equals(this.selectPreviewKey)) {
			this.selectPreview = compute.get();
			this.selectPreviewKey = key;
		}
		return this.selectPreview;
	}

	private void applySelection(Set<Long> cells, String what) {
		// Replace swaps in the computed cells, Add joins them, and Remove takes them away from the
		// current selection.
		switch (this.selectCombine) {
			case REPLACE -> {
				this.selection.clear();
				this.selection.addAll(cells);
			}
			case ADD -> this.selection.addAll(cells);
			case REMOVE -> this.selection.removeAll(cells);
		}
		// Any change made here breaks the link to a saved selection.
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
		// The plain form for the Select by popups: the set holds ticked keys, the anchor is kept
		// under "select " plus the kind, and rows read as "chosen".
		drawPickList(kind, all, chosen, false, "select " + kind, "chosen", filter, tags, counts, countLabel, naming,
				decorate, footer);
	}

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
		// Writes a tick in whichever sense the set is kept. With excludes on, tick(key, true)
		// removes the key from the hidden set, so the row reads as ticked.
		BiConsumer<ResourceKey<K>, Boolean> tick = (key, on) -> {
			if (on != excludes) {
				set.add(key);
			} else {
				set.remove(key);
			}
		};
		// The full filter bar with Show, tag and mod on one line.
		drawAllowFilters(kind, all, filter, tags);
		List<ResourceKey<K>> shown = filterRows(all, filter, tags, counts, naming, ticked, key -> false);
		// The ticked count is over the whole list, not just the rows shown.
		long tickedCount = all.stream().filter(ticked).count();
		Ui.mutedText(tickedCount + " of " + all.size() + " " + kind + "s " + tickedWord + "."
				+ (filter.active() ? " Showing " + shown.size() + "." : ""));
		// All, None and Invert act only on the rows the filters show.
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
				// The count header starts at the count column, so row counts line up under it.
				ImGui.sameLine(countColumnX(countLabel, false));
				Ui.mutedText(countLabel);
			}
			for (int i = 0; i < shown.size(); i++) {
				ResourceKey<K> key = shown.get(i);
				String name = naming.apply(key);
				ImGui.pushID(key.toString());
				decorate.draw(key, name);
				if (ImGui.checkbox(name, ticked.test(key))) {
					// Anchors are kept per anchorKind, so each list has its own range anchor; an
					// anchor not among the shown rows gives -1 and only this row changes.
					int anchor = shown.indexOf(allowListAnchors.get(anchorKind));
					List<ResourceKey<K>> range = ImGui.getIO().getKeyShift() && anchor >= 0
							? shown.subList(Math.min(anchor, i), Math.max(anchor, i) + 1)
							: List.of(key);
					// The clicked row's new state, read before anything changes; every row in the
					// range takes that state.
					boolean on = !ticked.test(key);
					range.forEach(ranged -> tick.accept(ranged, on));
					allowListAnchors.put(anchorKind, key);
				}
				// The row menu appears only on exclude lists, where a tick means shown.
				if (excludes && ImGui.beginPopupContextItem("##wp-pick-menu")) {
					IconLayer.occludeCurrentWindow(); // keeps the icon layer from drawing over this menu
					if (ImGui.menuItem("Show only this")) {
						// Ticks only this key and unticks every other entry, not only the listed
						// ones.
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
				// Starts the count at the column's x plus the label width minus the count text
				// width, so counts end flush with the header's right edge.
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
		// An empty selection is not saved.
		if (selection.isEmpty()) {
			return;
		}
		String name = savedSelectionName.get().trim();
		if (name.isEmpty()) {
			// A blank name becomes "Selection N", with N one more than the number already saved.
			name = "Selection " + (plan.savedSelections().size() + 1);
		}
		// Stores the selection as chunk keys together with a snapshot of the current Randomize
		// settings.
		plan.addSavedSelection(new SavedSelection(name, selectionChunks().toArray(), captureRandomizeState()));
		// The new entry becomes the active one, so randomizing afterwards updates its settings.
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
				ImGui.pushID(i);
				String label = entry.name() + "  (" + entry.chunks().length + " cells)";
				// Shift-click with a different entry already active adds its cells and leaves the
				// active entry and the settings as they are; a plain click loads the entry in
				// full.
				if (ImGui.selectable(label, i == activeSavedSelection)) {
					if (ImGui.getIO().getKeyShift() && activeSavedSelection >= 0
							&& activeSavedSelection != i) {
						addSavedSelectionToWorking(i);
					} else {
						loadSavedSelection(i);
					}
				}
				if (ImGui.beginPopupContextItem()) {
					// The rename box is filled from the entry only when the menu appears, so
					// typing is not overwritten on later frames.
					if (ImGui.isWindowAppearing()) {
						renameSelection.set(entry.name());
					}
					ImGui.setNextItemWidth(220);
					// Renames on Enter only, and only to a non-blank name.
					if (ImGui.inputText("##rename", renameSelection, ImGuiInputTextFlags.EnterReturnsTrue)
							&& !renameSelection.get().isBlank()) {
						plan.setSavedSelection(i, entry.withName(renameSelection.get().trim()));
						persist();
						ImGui.closeCurrentPopup();
					}
					Ui.mutedText("Enter to rename.");
					if (ImGui.menuItem("Replace cells with current selection", "", false, !selection.isEmpty())) {
						// Replaces the stored cells and makes this entry the active one.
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
						// Keeps the active index pointing at the same entry: deleting entry 1
						// while entry 3 is active moves it to 2.
						plan.removeSavedSelection(i);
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
		// Converts each selected cell key to the chunk position the preview dialog generates.
		List<Long> chunks = new ArrayList<>(selection.count());
		selection.forEach(key -> chunks.add(ChunkPos.asLong(
				plan.cellToChunk(WorldPlan.keyToCellX(key)), plan.cellToChunk(WorldPlan.keyToCellZ(key)))));
		chunkPreviewDialog.openSelection(plan, chunks);
	}

	/** The working selection mapped to the chunk keys a saved selection stores. */
	private LongStream selectionChunks() {
		// Packs each selected cell's chunk with SavedSelection's own packing for storage.
		return selection.stream().map(key -> SavedSelection.packChunk(
				plan.cellToChunk(WorldPlan.keyToCellX(key)), plan.cellToChunk(WorldPlan.keyToCellZ(key))));
	}

	/** Replaces the working selection and the Randomize settings with those of a saved selection. */
	private void loadSavedSelection(int index) {
		SavedSelection entry = plan.savedSelections().get(index);
		selection.clear();
		// Each stored key is mapped back to a cell; applyRandomizeState then restores the saved
		// options.
		for (long chunk : entry.chunks()) {
			int cellX = plan.chunkToCell(WorldPlan.keyToCellX(chunk));
			int cellZ = plan.chunkToCell(WorldPlan.keyToCellZ(chunk));
			selection.add(cellX, cellZ);
		}
		applyRandomizeState(entry.randomizeState());
		// The loaded entry becomes active, so a later Randomize writes its settings back to it.
		activeSavedSelection = index;
		status = "Loaded \"" + entry.name() + "\": " + selection.count() + " cells selected.";
	}

	/** Merges a stored selection's cells into the working one without touching the settings. */
	private void addSavedSelectionToWorking(int index) {
		SavedSelection entry = plan.savedSelections().get(index);
		// Leaves the active entry and the settings alone, so the first loaded entry stays the one
		// Randomize updates.
		for (long chunk : entry.chunks()) {
			int cellX = plan.chunkToCell(WorldPlan.keyToCellX(chunk));
			int cellZ = plan.chunkToCell(WorldPlan.keyToCellZ(chunk));
			selection.add(cellX, cellZ);
		}
		status = "Added \"" + entry.name() + "\": " + selection.count() + " cells selected.";
	}

	/** Snapshots the current Randomize settings into a tag. */
	private CompoundTag captureRandomizeState() {
		// The tag names here must match the ones applyRandomizeState reads back.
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
		tag.put("excluded_biomes", keyList(excludedBiomes));
		tag.put("excluded_structures", keyList(excludedStructures));
		// The min and max boxes are stored as raw text, so blank and half-typed entries come back
		// exactly.
		tag.put("biome_shares", limitBoxes(biomeShares));
		tag.put("structure_limits", limitBoxes(structureLimits));
		return tag;
	}

	private void applyRandomizeState(CompoundTag tag) {
		// An empty tag leaves the current settings untouched.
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
		// Exclusion lists are replaced, not merged; ids that fail to parse are skipped.
		readKeys(tag.getList("excluded_biomes", Tag.TAG_STRING), Registries.BIOME, excludedBiomes);
		readKeys(tag.getList("excluded_structures", Tag.TAG_STRING), Registries.STRUCTURE, excludedStructures);
		readLimitBoxes(tag.getCompound("biome_shares"), Registries.BIOME, biomeShares);
		readLimitBoxes(tag.getCompound("structure_limits"), Registries.STRUCTURE, structureLimits);
		// Range anchors and Ctrl groups referred to the rows of the lists just replaced, so both
		// are reset.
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
		// Clears the target first, so the loaded list replaces it rather than adding to it.
		into.clear();
		for (int i = 0; i < list.size(); i++) {
			// An id tryParse rejects gives null and is skipped.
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
		into.clear();
		for (String name : tag.getAllKeys()) {
			ResourceLocation id = ResourceLocation.tryParse(name);
			if (id == null) continue;
			CompoundTag entry = tag.getCompound(name);
			// Six-character buffers, the same capacity drawLimitBoxes gives new boxes.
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
		// Matched against PlanVisuals' search key built from the id and the name.
		return query.isEmpty() || PlanVisuals.searchKey(id, Component.literal(name)).contains(query);
	}

	/** Draws the side panel with the controls of the current mode and brush. */
	private void drawBrushPanel(float height) {
		if (ImGui.beginChild("###wp-brush", brushPanelWidth(), height, true)) {
			// Paths, Water, Rules and Chance draw their own controls and end the child themselves;
			// the remaining modes share the brush controls below.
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
			// Strength, smoothness and the optional target height apply only to the Smooth brush.
			if (brush == Brush.SMOOTH) {
				ImGui.setNextItemWidth(-1);
				ImGui.sliderInt("##strength", sculptStrength, 1, 200, "Strength: %d blocks/s");
				ImGui.setNextItemWidth(-1);
				ImGui.sliderInt("##smoothness", sculptSmoothness, 0, 100, "Smoothness: %d%%");
				Ui.tip(sculptSmoothness[0] == 0
						? "Hard edged - a flat disc."
						: "Falls off over the outer " + sculptSmoothness[0] + "%.");
				// checkbox is given a plain boolean, so the field is flipped here when it reports
				// a click.
				if (ImGui.checkbox("Target height", sculptToTarget)) {
					sculptToTarget = !sculptToTarget;
				}
				Ui.tip("Flattens the ground towards a set height instead of raising or lowering it."
						+ " Ctrl+drag eases it back to the biome's own height, Alt+click copies a cell's height.");
				if (sculptToTarget) {
					ImGui.setNextItemWidth(-1);
					ImGui.sliderInt("##target", sculptTarget, -128, 256, "Target Height: %d");
					Ui.tip("Blocks above sea level.");
				}
			} else if (mode == Mode.TERRAIN) {
				ImGui.setNextItemWidth(-1);
				ImGui.sliderInt("##elevation", elevation, -128, 256, "Target Height: %d");
				Ui.tip("Blocks above sea level. Ctrl+drag hands cells back to their biome's own height.");
			}
			// Outside Selection mode, a note shows that brushes are limited to the selected cells.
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
		// Rules and Chance need the wider panel for their lists.
		return mode == Mode.RULES || mode == Mode.CHANCE ? RULES_PANEL_WIDTH : BRUSH_PANEL_WIDTH;
	}

	/**
	 * A hit on a drawn line: the path index and the node index a click there would insert at.
	 */
	private record CurveHit(int path, int insertAt) {
	}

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
			// Only the first five brushes have shortcut keys to show in their tooltips.
			String shortcut = i < brushKeys.length ? shortcutSuffix(brushKeys[i]) : "";
			labels[i] = value.label;
			tips[i] = shortcut.isEmpty() ? value.help : value.help + "\n" + shortcut;
		}
		// A brush no longer offered, such as Smooth after leaving Terrain, gives indexOf -1; the
		// tabs then fall back to the first and the brush becomes Round.
		brush = brushes.get(Ui.wrappingTabs("wp-brushes", labels, tips, Math.max(0, brushes.indexOf(brush))));

		ImGui.spacing();
		if (brush.hasRadius()) {
			int maxRadius = WorldPlannerClientConfig.maxBrushRadius();
			// The radius is clamped again each frame, in case the configured maximum was lowered.
			brushRadius[0] = Math.min(brushRadius[0], maxRadius);
			ImGui.setNextItemWidth(-1);
			// The label shows the diameter: a radius of 2 reads "Size: 5 cells".
			ImGui.sliderInt("##size", brushRadius, 0, maxRadius,
				"Size: " + (brushRadius[0] * 2 + 1) + " cells");
			String smaller = EditorKeybinds.describe(EditorKeybinds.Action.BRUSH_SMALLER);
			String bigger = EditorKeybinds.describe(EditorKeybinds.Action.BRUSH_BIGGER);
			if (!smaller.isEmpty() || !bigger.isEmpty()) {
				Ui.tip("Smaller: " + (smaller.isEmpty() ? "unbound" : smaller)
					+ "   Bigger: " + (bigger.isEmpty() ? "unbound" : bigger));
			}
		}

		// Flow applies only to the spray brush.
		if (brush == Brush.SPRAY) {
			ImGui.setNextItemWidth(-1);
			ImGui.sliderInt("##flow", density, 1, 100, "Flow: %d%%");
		}
	}

	private void drawCanvas(float height) {
		// Leaves room for the brush panel drawn after the canvas on the same row, and never goes
		// below 80 pixels.
		float width = Math.max(80, ImGui.getContentRegionAvailX() - brushPanelWidth() - ImGui.getStyle().getItemSpacingX());
		if (!ImGui.beginChild("###wp-canvas", width, height, true, ImGuiWindowFlags.NoScrollbar | ImGuiWindowFlags.NoScrollWithMouse)) {
			ImGui.endChild();
			return;
		}
		float canvasWidth = ImGui.getContentRegionAvailX();
		float canvasHeight = ImGui.getContentRegionAvailY();
		float originX = ImGui.getCursorScreenPosX();
		float originY = ImGui.getCursorScreenPosY();

		// Fits the view once per request, when the canvas size is first known.
		if (!viewInitialised) {
			fitView(canvasWidth, canvasHeight);
			viewInitialised = true;
		}

		// An invisible button covering the canvas gives ImGui an item to hover and click; the size
		// is at least 1 pixel, as ImGui requires.
		ImGui.invisibleButton("##wp-canvas-input", Math.max(1, canvasWidth), Math.max(1, canvasHeight));
		boolean hovered = ImGui.isItemHovered();
		// Input runs before painting, so the map draws this frame's camera and hover state.
		handleCanvasInput(hovered, originX, originY, canvasWidth, canvasHeight);

		ImDrawList drawList = ImGui.getWindowDrawList();
		// Clipped so that cells, lines and icons do not spill outside the canvas.
		drawList.pushClipRect(originX, originY, originX + canvasWidth, originY + canvasHeight, true);
		paintMap(drawList, originX, originY, canvasWidth, canvasHeight, hovered);
		drawList.popClipRect();

		if (hovered && removing(originX, originY, canvasWidth, canvasHeight)) {
			drawRemoveBadge();
		}
		// Remembers whether the menu was open this frame, for the click-swallowing check in next
		// frame's input.
		mapContextWasOpen = drawMapContext();
		ImGui.endChild();
	}

	/** True when the active tool would delete what is under the cursor. */
	private boolean removing(float ox, float oy, float w, float h) {
		// Nothing is removed while picking or while the map menu is open.
		if (picking || ImGui.isPopupOpen("###wp-map-context")) {
			return false;
		}
		ImGuiIO io = ImGui.getIO();
		// Line tools remove on Ctrl only over a node, and not mid-drag.
		if (editingLines()) {
			return io.getKeyCtrl() && draggingNode < 0
				&& nodeAt(io.getMousePosX(), io.getMousePosY(), ox, oy, w, h) != null;
		}
		// The move tool never deletes anything.
		if (mode == Mode.STRUCTURE && structureMoveTool) {
			return false;
		}
		// The lake tool removes only a hovered lake on Ctrl, and not mid-drag.
		if (isLakeTool()) {
			return io.getKeyCtrl() && !draggingLake && hoverLake >= 0;
		}
		// During a stroke the latched erase flag decides; otherwise Ctrl does.
		return strokeActive ? strokeErase : io.getKeyCtrl();
	}

	/** Draws a remove marker next to the cursor. */
	private static void drawRemoveBadge() {
		ImGuiIO io = ImGui.getIO();
		ImDrawList foreground = ImGui.getForegroundDrawList();
		// Drawn in the foreground list, offset 16 pixels down and right of the cursor, so the
		// canvas clip does not cut it off.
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
		// Everything under the cursor is captured now, so the menu keeps acting on it as the mouse
		// moves.
		contextMapStructure = structureUnderCursor(cellX, cellZ);
		contextNode = nodeAt(mouseX, mouseY, ox, oy, w, h);
		CurveHit curve = curveAt(mouseX, mouseY, ox, oy, w, h);
		// A node hit names its path first; otherwise the nearest curve does.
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
		// Escape closes the menu, taking precedence over the editor's other Escape uses.
		if (ImGui.isKeyPressed(ImGuiKey.Escape, false)) {
			ImGui.closeCurrentPopup();
			ImGui.endPopup();
			return false;
		}

		int cellX = contextCellX;
		int cellZ = contextCellZ;
		// The recorded cell may lie outside the plan after a resize; the menu then closes.
		if (!plan.inBounds(cellX, cellZ)) {
			ImGui.closeCurrentPopup();
			ImGui.endPopup();
			return false;
		}
		ResourceKey<Biome> biome = plan.biomeAt(cellX, cellZ);
		ResourceKey<Structure> structure = contextMapStructure;
		List<PlannedPath> paths = plan.paths();
		PlannedPath path = contextPath >= 0 && contextPath < paths.size() ? paths.get(contextPath) : null;
		// Several items act only when the right-clicked cell is part of a selection.
		boolean inSelection = !selection.isEmpty() && selection.contains(cellX, cellZ);

		boolean loaded = !WorldgenRegistries.getNow().isEmpty();
		String biomeName = PlanVisuals.biomeName(biome.location()).getString();
		// Block coordinates of the cell, used for the spawn point and the header line.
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
			// selectBiomeCells reads Shift and Ctrl at the moment of the click.
			selectBiomeCells(biome);
		}
		Ui.tip("Selects every " + biomeName + " cell. Shift adds to the selection, Ctrl removes from it.");
		if (ImGui.menuItem("Replace biome...", "", false, loaded)) {
			openReplaceBiome(biome, inSelection);
		}
		Ui.tip(inSelection
			? "Re-rolls the " + biomeName + " cells inside the selection with other biomes."
			: "Re-rolls every " + biomeName + " cell with other biomes.");

		// Opens Select structures with only this type ticked and the preview recomputed.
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
			// The node's removal is committed at once, as a step of its own.
			if (contextNode != null && ImGui.menuItem("Delete node")) {
				removeNode(contextNode);
				commitPathEdit();
			}
		}

		// The index is checked against the current lake list, which may have changed since the
		// menu opened.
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
		// Ctrl removes the biome's cells, Shift adds them, and a plain click replaces the
		// selection.
		if (ctrl) {
			selection.removeAll(cells);
		} else {
			if (!shift) {
				selection.clear();
			}
			selection.addAll(cells);
		}
		activeSavedSelection = -1;
		status = selection.isEmpty() ? "Nothing selected." : selection.count() + " cells selected (by biome).";
	}

	/** Opens the replacement modal over every cell of this biome, or only those inside the selection. */
	private void openReplaceBiome(ResourceKey<Biome> biome, boolean withinSelection) {
		Set<Long> cells = SelectionTool.byBiomes(plan, Set.of(biome), 0);
		if (withinSelection) {
			// Limited to the selection when the menu was opened inside it.
			cells.removeIf(key -> !selection.contains(key.longValue()));
		}
		// A preset region, which drawReplaceFooter uses in place of the selection.
		replaceRegion = cells;
		replaceRegionLabel = PlanVisuals.biomeName(biome.location()).getString()
			+ (withinSelection ? " cells in the selection" : " cells");
		randomSeed.set("");
		openReplaceBiomes = true;
	}

	private void fitView(float width, float height) {
		// The zoom that fits the plan with 8 pixels to spare on each side. For example, an 800 by
		// 600 canvas and a 256-chunk plan give min(784/256, 584/256), about 2.28 pixels per cell.
		float fit = Math.min((width - 16) / plan.size(), (height - 16) / plan.size());
		zoom = Mth.clamp(fit, MIN_ZOOM, MAX_ZOOM);
		cameraX = plan.size() / 2.0;
		cameraZ = plan.size() / 2.0;
	}

	private void handleCanvasInput(boolean hovered, float originX, float originY, float width, float height) {
		ImGuiIO io = ImGui.getIO();
		float centreX = originX + width / 2.0f;
		float centreY = originY + height / 2.0f;

		// Alt with the wheel resizes the brush instead of zooming, where the brush has a size.
		if (hovered && io.getMouseWheel() != 0.0f && io.getKeyAlt() && brush.hasRadius() && usesBrushes()) {
			int resize = io.getMouseWheel() > 0.0f ? 1 : -1;
			brushRadius[0] = Mth.clamp(brushRadius[0] + resize, 0, WorldPlannerClientConfig.maxBrushRadius());
		} else if (hovered && io.getMouseWheel() != 0.0f) {
			// The cell under the cursor is worked out before the zoom changes and put back under
			// the cursor after it, so zooming centres on the mouse. Cell z is the opposite way to
			// screen y, hence the opposite signs.
			double anchorX = cameraX + (io.getMousePosX() - centreX) / zoom;
			double anchorZ = cameraZ - (io.getMousePosY() - centreY) / zoom;
			// Each wheel notch scales the zoom by 1 + 0.25 × sensitivity; at sensitivity 1 one
			// notch zooms by 1.25.
			float step = 1.0f + 0.25f * WorldPlannerClientConfig.zoomSensitivity();
			zoom = Mth.clamp(zoom * (io.getMouseWheel() > 0.0f ? step : 1.0f / step), MIN_ZOOM, MAX_ZOOM);
			cameraX = anchorX - (io.getMousePosX() - centreX) / zoom;
			cameraZ = anchorZ + (io.getMousePosY() - centreY) / zoom;
		}

		// A middle drag pans by the mouse movement converted to cells; z is added because screen y
		// runs the opposite way.
		if (ImGui.isMouseDragging(ImGuiMouseButton.Middle)) {
			cameraX -= io.getMouseDeltaX() / zoom;
			cameraZ += io.getMouseDeltaY() / zoom;
		}

		// Arrow keys are read straight from GLFW while the canvas is hovered and no text field has
		// focus.
		if (hovered && !io.getWantTextInput()) {
			float step = ARROW_PAN_SPEED * io.getDeltaTime() / zoom;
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

		// paint stays true while the left button is down, for strokes and drags.
		boolean paint = ImGui.isMouseDown(ImGuiMouseButton.Left);
		// A left click made while the map menu was open is ignored until the button is released.
		if (mapContextWasOpen && ImGui.isMouseClicked(ImGuiMouseButton.Left)) {
			swallowLeft = true;
		}
		if (swallowLeft) {
			if (!paint) {
				swallowLeft = false;
			}
			paint = false;
		}
		// Releasing the button ends any stroke and any lake drag, pushing the stroke's undo step.
		if (!paint) {
			endStroke();
			draggingLake = false;
		}

		// Hover state is reset every frame and filled in only while the canvas is hovered.
		hoverCellX = Integer.MIN_VALUE;
		hoverLine = null;
		hoverLake = -1;
		// The cell under the cursor, worked out even when not hovered, so drags that leave the
		// canvas keep working.
		int cellX = Mth.floor(cameraX + (io.getMousePosX() - centreX) / zoom);
		int cellZ = cellZAt(io.getMousePosY(), centreY);
		if (hovered) {
			hoverCellX = cellX;
			hoverCellZ = cellZ;
			hoverLine = lineAt(io.getMousePosX(), io.getMousePosY(), originX, originY, width, height);
			hoverLake = lakeAt(io.getMousePosX(), io.getMousePosY(), originX, originY, width, height);
		}

		// An armed pick takes every click on the map until it completes or is cancelled.
		if (picking) {
			handlePicking(hovered, cellX, cellZ);
			return;
		}

		// Right-click opens the map menu, except during a node drag and outside the plan.
		if (hovered && ImGui.isMouseClicked(ImGuiMouseButton.Right) && draggingNode < 0 && plan.inBounds(cellX, cellZ)) {
			openMapContext(cellX, cellZ, io.getMousePosX(), io.getMousePosY(), originX, originY, width, height);
		}

		// The tools are exclusive: move tool, line tools, lake tool, then the area brushes.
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
			// With Smooth set to flatten, Alt+click copies a cell's height into the target instead
			// of starting a stroke.
			if (isSculpting() && sculptToTarget && io.getKeyAlt() && !strokeActive) {
				if (ImGui.isMouseClicked(ImGuiMouseButton.Left) && plan.inBounds(cellX, cellZ)) {
					sculptTarget[0] = heightAt(cellX, cellZ);
					status = "Target height set to " + sculptTarget[0] + ".";
				}
			} else {
				// Erase is latched from Ctrl when a stroke begins and kept for the rest of it.
				boolean freshStroke = !strokeActive;
				if (freshStroke) {
					strokeErase = io.getKeyCtrl();
					beginStroke();
				}
				boolean erase = strokeErase;
				// The bucket fills on the stroke's first frame only, not again while the button is
				// held.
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
		// Structure mode picks the structure under the cursor; every other mode picks the cell's
		// biome.
		if (mode == Mode.STRUCTURE) {
			ResourceKey<Structure> structure = structureUnderCursor(cellX, cellZ);
			if (structure == null) {
				status = "No structure there.";
				return;
			}
			selectedStructure = structure;
			structureMoveTool = false;
			// Marks the row for the palette to scroll to next frame.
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
		// The (r + 0.5)² limit rounds the circle. Radius 1 gives 2.25, which keeps the 3 by 3
		// square's corners (2); radius 2 gives 6.25, which drops the corners (8) but keeps (2, 1)
		// at 5.
		float circleLimit = (radius + 0.5f) * (radius + 0.5f);
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				if (brush != Brush.SQUARE && dx * dx + dz * dz > circleLimit) {
					continue;
				}
				int x = cellX + dx;
				int z = cellZ + dz;
				if (!plan.inBounds(x, z)) {
					continue;
				}
				// Spray rolls every cell on every frame, so it can hit the same cell again; the
				// other brushes record cells in strokeCells so a drag edits each cell once per
				// stroke.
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

	/**
	 * Flood-fill the contiguous area whose value matches the clicked cell, on whichever layer is active,
	 * staying inside the selection.
	 */
	private void bucketFill(int cellX, int cellZ, boolean erase) {
		// A fill must start on an editable cell inside the plan; the status explains the failure
		// only when a selection exists.
		if (!plan.inBounds(cellX, cellZ) || !editable(cellX, cellZ)) {
			if (!selection.isEmpty()) {
				status = "That cell is outside the selection.";
			}
			return;
		}
		// The value every filled cell must share with the clicked one: a height on Terrain, a
		// biome elsewhere.
		Object target = fillKeyAt(cellX, cellZ);
		Deque<Long> queue = new ArrayDeque<>();
		Set<Long> seen = new HashSet<>();
		long start = WorldPlan.cellKey(cellX, cellZ);
		queue.add(start);
		seen.add(start);

		int filled = 0;
		// Stops after MAX_FILL_CELLS edits, leaving the rest of a larger area untouched.
		while (!queue.isEmpty() && filled < MAX_FILL_CELLS) {
			long key = queue.poll();
			int x = WorldPlan.keyToCellX(key);
			int z = WorldPlan.keyToCellZ(key);
			// Cells are matched when taken from the queue; the seen set ensures each one is queued
			// at most once.
			if (!Objects.equals(fillKeyAt(x, z), target)) {
				continue;
			}
			editCell(x, z, erase);
			filled++;
			// Spreads to the four edge neighbours only, so diagonal contact does not connect
			// areas.
			for (int direction = 0; direction < 4; direction++) {
				int nx = x + (direction == 0 ? 1 : direction == 1 ? -1 : 0);
				int nz = z + (direction == 2 ? 1 : direction == 3 ? -1 : 0);
				if (plan.inBounds(nx, nz) && editable(nx, nz) && seen.add(WorldPlan.cellKey(nx, nz))) {
					queue.add(WorldPlan.cellKey(nx, nz));
				}
			}
		}
		// The status reports how many cells were edited.
		status = "Filled " + filled + " cells.";
	}

	/**
	 * What the fill bucket matches on for the active layer: the stored target height on the terrain
	 * layer, the biome on every other layer.
	 */
	private Object fillKeyAt(int cellX, int cellZ) {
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
		// Ctrl turns the rate negative, lowering instead of raising.
		float rate = lower ? -perSecond : perSecond;
		boolean flatten = sculptToTarget;
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				// Euclidean distance in cells from the brush centre, used both for the circle test
				// and the falloff.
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
				// Cells at or beyond the fade's outer edge get zero weight and are skipped.
				float weight = falloff(distance, radius);
				if (weight <= 0.0F) {
					continue;
				}
				// Flattening never overshoots: each cell steps towards its goal by at most the
				// weighted step.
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
		// A radius-0 brush has only its centre cell, which gets full strength.
		if (radius <= 0) {
			return 1.0F;
		}
		// Distance as a fraction of the brush's outer edge at radius + 0.5.
		float t = Mth.clamp(distance / (radius + 0.5F), 0.0F, 1.0F);
		// The fraction of the radius the fade covers; zero is raised to 0.001, which leaves a
		// hard-edged disc.
		float softness = Math.max(0.001F, sculptSmoothness[0] / 100.0F);
		// Full strength inside the fade band and falling to zero at the edge. For example, with
		// smoothness 60 and radius 4, a cell at distance 2 has t ≈ 0.444 and eased ≈ 0.926, giving
		// weight ≈ 0.98; at distance 4 eased ≈ 0.185, giving ≈ 0.09.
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
		// The accumulated float is rounded into the plan each time. For example, from base 10, two
		// frames of +0.3 make delta 0.6 and a stored height of 11.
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
		// The signed distance still to go from the cell's current accumulated height.
		float remaining = target - (cell.base + cell.delta);
		// Moves by the smaller of the step and the distance, in the distance's direction. For
		// example, from 17.5 towards 20 with a step of 4 it moves 2.5 and lands exactly on 20.
		cell.delta += Math.copySign(Math.min(Math.abs(remaining), step), remaining);
		int height = Math.round(cell.base + cell.delta);
		// When releasing, a cell that has reached the target drops its stored height altogether.
		plan.setTargetHeight(cellX, cellZ, release && height == target ? Integer.MIN_VALUE : height);
	}

	/** The cell's height accumulator, seeded from its height when the brush first touches it. */
	@Nullable
	private Sculpted sculptedCell(int cellX, int cellZ) {
		// Cells outside the selection get no accumulator, so they are never sculpted.
		if (!editable(cellX, cellZ)) {
			return null;
		}
		long key = WorldPlan.cellKey(cellX, cellZ);
		Sculpted cell = sculpted.get(key);
		if (cell == null) {
			// The cell is recorded for undo before its first change in this stroke, so undo
			// restores the height it had.
			if (currentStroke != null) {
				currentStroke.remember(plan, cellX, cellZ);
			}
			// The base is the cell's effective height: its painted target, or its biome's natural
			// height.
			cell = new Sculpted(heightAt(cellX, cellZ));
			sculpted.put(key, cell);
		}
		return cell;
	}

	/** Editing is confined to the area you selected, when there is one; the selection tool itself works everywhere. */
	private boolean editable(int cellX, int cellZ) {
		return mode == Mode.SELECT || selection.isEmpty() || selection.contains(cellX, cellZ);
	}

	private void editCell(int cellX, int cellZ, boolean erase) {
		if (!editable(cellX, cellZ)) {
			return;
		}
		// Recorded for undo before the change is made.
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
			// Ctrl writes Integer.MIN_VALUE, the value heightAt treats as no target, so the cell
			// falls back to its biome's height.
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
			// Water and Paths edit lines and lakes, not cells, so nothing happens here.
			default -> {
			}
		}
	}

	/**
	 * Picks a placed structure up and drops it on another cell. One stroke covers the whole drag, so it
	 * undoes as a single move rather than a lift and a place.
	 */
	private void handleStructureMove(boolean hovered, int cellX, int cellZ, boolean pressed) {
		// Releasing ends the move; the stroke itself is closed by handleCanvasInput's release
		// check.
		if (!pressed) {
			movingStructure = null;
			movingStructureX = Integer.MIN_VALUE;
			return;
		}
		if (!hovered) {
			return;
		}
		// The first pressed frame grabs the structure under the cursor, whether found by its cell
		// or by its icon.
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
			// A stroke is opened only if none is running, so the whole drag becomes one undo step.
			if (currentStroke == null) {
				beginStroke();
			}
			movingStructure = structure;
			movingStructureX = fromX;
			movingStructureZ = fromZ;
			return;
		}
		// Nothing changes until the cursor reaches a new cell.
		if (cellX == movingStructureX && cellZ == movingStructureZ) {
			return;
		}
		// A structure lands only on an empty, editable cell inside the plan; otherwise it stays
		// where it last landed.
		if (!plan.inBounds(cellX, cellZ) || !editable(cellX, cellZ) || plan.structureAt(cellX, cellZ) != null) {
			return;
		}
		// Both cells are recorded before they change, so undo restores the structure to where the
		// drag began.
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
		WaterTool picked = tools[Ui.wrappingTabs("wp-water-tools", labels, tips, waterTool.ordinal())];
		// Switching tools ends any lake or node drag in progress.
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
		// Twelve pixels plus 29 per row, at least one row and at most 150 pixels; for example 3
		// lakes give 99.
		float listHeight = Math.min(150.0F, 12.0F + Math.max(1, lakes.size()) * 29.0F);
		if (ImGui.beginChild("###wp-lakes", 0.0F, listHeight, true)) {
			if (lakes.isEmpty()) {
				Ui.mutedText("No lakes yet.");
			}
			for (int index = 0; index < lakes.size(); index++) {
				PlannedLake lake = lakes.get(index);
				ImGui.pushID(index);
				// Clicking the open lake closes it; clicking another opens it and centres the
				// camera on it, converting from blocks to cells.
				if (ImGui.selectable("Lake " + (index + 1) + "##l", index == selectedLake)) {
					if (index == selectedLake) {
						selectedLake = -1;
					} else {
						selectedLake = index;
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
		// The sliders mirror the open lake, so they show and edit its values.
		if (lake != null) {
			lakeRadius[0] = lake.radius();
			lakeDepth[0] = lake.depth();
		}

		// New lakes take this size and depth, so the same sliders edit what is selected and what is
		// about to be placed. Moving one of them on a lake that already exists changes it.
		ImGui.text(lake != null ? "Lake " + (index + 1) : "New lakes");
		ImGui.setNextItemWidth(-1.0F);
		// The slider edits the radius from 3 to 96 and the label shows twice that as the width
		// across.
		if (ImGui.sliderInt("##lake-size", lakeRadius, 3, 96, "Size: " + (lakeRadius[0] * 2) + " blocks across") && lake != null) {
			markLakeEdit("resizing a lake");
			plan.setLake(index, lake.withRadius(lakeRadius[0]));
		}
		Ui.tip("How far across the water is, on average; the shore wanders in and out a little.");
		ImGui.setNextItemWidth(-1.0F);
		if (ImGui.sliderInt("##lake-depth", lakeDepth, 1, 32, "Depth: %d blocks") && lake != null) {
			markLakeEdit("changing a lake's depth");
			// The lake is read again from the plan, as the size slider may have replaced it this
			// frame.
			plan.setLake(index, plan.lakes().get(index).withDepth(lakeDepth[0]));
		}
		Ui.tip("How far under the water line the bed sits in the middle. The edges are always shallow.");

		if (lake != null) {
			ImGui.spacing();
			if (ImGui.button("New shoreline", -1.0F, 0.0F)) {
				markLakeEdit("reshaping a lake");
				// A new shape seed keeps the size and depth and changes only the shore's outline.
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
		// Indices outside the list are ignored.
		if (index < 0 || index >= plan.lakes().size()) {
			return;
		}
		// Marked and committed at once, so the deletion is a separate undo step.
		markLakeEdit("removing a lake");
		plan.removeLake(index);
		commitLakeEdit();
		// Keeps selectedLake pointing at the same lake after the list shifts down.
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
		// Escape drops the open lake unless a text field has focus.
		if (!ImGui.getIO().getWantTextInput() && ImGui.isKeyPressed(ImGuiKey.Escape, false)) {
			selectedLake = -1;
			draggingLake = false;
		}

		List<PlannedLake> lakes = plan.lakes();
		double[] block = blockAt(mouseX, mouseY, ox, oy, w, h);

		// While dragging, moves the lake each frame it lands on a new block; releasing or losing
		// the lake ends the drag.
		if (draggingLake) {
			if (!pressed || selectedLake < 0 || selectedLake >= lakes.size()) {
				draggingLake = false;
				return;
			}
			PlannedLake lake = lakes.get(selectedLake);
			// Held at the grabbed offset rather than snapped so its centre is on the cursor.
			int x = Mth.floor(block[0] - lakeGrabX);
			int z = Mth.floor(block[1] - lakeGrabZ);
			if (x != lake.x() || z != lake.z()) {
				markLakeEdit("moving a lake");
				plan.setLake(selectedLake, lake.movedTo(x, z));
			}
			return;
		}

		// Anything else reacts only on the frame the left button goes down over the canvas.
		if (!hovered || !pressed || !ImGui.isMouseClicked(ImGuiMouseButton.Left)) {
			return;
		}

		int hit = hoverLake;
		boolean ctrl = ImGui.getIO().getKeyCtrl();

		// Ctrl+click on a lake deletes it.
		if (hit >= 0 && ctrl) {
			deleteLake(hit);
			return;
		}
		// Ctrl over empty ground does nothing rather than placing a lake.
		if (hit < 0 && ctrl) {
			return;
		}
		// A click on empty ground places a lake with the slider values and a random shape seed,
		// and addLake returns its index.
		if (hit < 0) {
			markLakeEdit("placing a lake");
			hit = plan.addLake(new PlannedLake(Mth.floor(block[0]), Mth.floor(block[1]), lakeRadius[0], lakeDepth[0], random.nextInt()));
			status = "Placed lake " + (hit + 1) + ". Drag to move it; the panel sets its size and depth.";
		}

		// The clicked or new lake is opened and the drag starts. For a new lake the grab offset is
		// the cursor's fraction within its block, always less than one.
		PlannedLake lake = plan.lakes().get(hit);
		selectedLake = hit;
		lakeGrabX = block[0] - lake.x();
		lakeGrabZ = block[1] - lake.z();
		draggingLake = true;
	}

	/** The block coordinates under the cursor, measured from the centre of the plan. */
	private double[] blockAt(float mouseX, float mouseY, float ox, float oy, float w, float h) {
		// Screen to cells, then scaled out of cells: a cell is sixteen blocks wide.
		double cellX = cameraX + (mouseX - (ox + w / 2.0F)) / zoom;
		double cellZ = cameraZ - (mouseY - (oy + h / 2.0F)) / zoom;
		// Measured from the plan's centre: for a 256-chunk plan, cell 130.5 gives (130.5 − 128) ×
		// 16 = 40 blocks.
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
			double dx = block[0] - (lake.x() + 0.5);
			double dz = block[1] - (lake.z() + 0.5);
			// Outside its reach, so the shore does not need to be checked at all.
			double distance = Math.sqrt(dx * dx + dz * dz);
			// Anything farther than twice the nominal radius plus the slack is skipped before the
			// shape is asked.
			if (distance > lake.radius() * 2.0 + slack) {
				continue;
			}
			// Tests the shore radius in the direction of the cursor.
			if (distance <= lake.shape().radiusAt(Math.atan2(dz, dx)) + slack) {
				// The selected lake wins over any other lake under the cursor.
				if (index == selectedLake) {
					return index;
				}
				// Otherwise the topmost lake found first is kept.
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
		// A block is one sixteenth of a cell on screen.
		float blockPixels = zoom / 16.0F;

		for (int index = 0; index < lakes.size(); index++) {
			PlannedLake lake = lakes.get(index);
			PlannedLake.Shape shape = lake.shape();
			float cx = blockScreenX(lake.x(), ox, w);
			float cy = blockScreenY(lake.z(), oy, h);
			// The farthest the shore reaches, in pixels, for the viewport test.
			float extent = (float) shape.maxRadius() * blockPixels;

			// Draw only what reaches the viewport.
			if (cx + extent < ox || cx - extent > ox + w || cy + extent < oy || cy - extent > oy + h) {
				continue;
			}

			// About one outline point per 3 pixels of radius, between 16 and 128 points.
			int points = Mth.clamp(Math.round(extent / 3.0F), 16, 128);
			float[] xs = new float[points];
			float[] ys = new float[points];
			for (int i = 0; i < points; i++) {
				double angle = i * Math.PI * 2.0 / points;
				double radius = shape.radiusAt(angle) * blockPixels;
				xs[i] = cx + (float) (Math.cos(angle) * radius);
				// Screen y grows downwards while z grows upwards, hence the subtraction.
				ys[i] = cy - (float) (Math.sin(angle) * radius);
			}
			fillLake(drawList, lake, cx, cy, xs, ys, extent, ox, oy, w, h);

			boolean selected = editing && index == selectedLake;
			// The outline is drawn only in the lake tool: the accent colour for the open lake,
			// text colour for the hovered one.
			int edge = selected ? ImGuiTheme.ACCENT
					: editing && index == hoverLake ? ImGuiTheme.TEXT : 0;
			if (edge != 0) {
				for (int i = 0; i < points; i++) {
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
			float radius = Math.max(5.0F, lakeRadius[0] * blockPixels);
			drawList.addCircleFilled(io.getMousePosX(), io.getMousePosY(), radius, ImGuiTheme.BRUSH_PREVIEW, 48);
		}
	}

    /**
     * Fills one lake as a fan of triangles from its centre to its outline. Zoomed in far enough, the
     * water texture is drawn cell by cell, clipped to each grid cell; otherwise the lake is filled
     * with the water's flat colour.
     */
    private void fillLake(ImDrawList drawList, PlannedLake lake, float cx, float cy, float[] xs, float[] ys, float extent,
                          float ox, float oy, float w, float h) {
        int points = xs.length;
        // The biome of the cell holding the lake's centre; >> 4 turns a block coordinate into a
        // chunk coordinate.
        ResourceKey<Biome> biome = plan.biomeAt(plan.chunkToCell(lake.x() >> 4), plan.chunkToCell(lake.z() >> 4));
        BiomeTextures.Tile tile = PlanVisuals.waterTile(biome);
        // Below the texture zoom, or without a water tile, each fan triangle is filled with a flat
        // colour, falling back to a fixed water blue.
        if (tile == null || zoom < TEXTURE_MIN_ZOOM) {
            int colour = ImGuiTheme.fromArgb(0xFF000000 | (tile == null ? 0x3F76E4 : tile.color() & 0xFFFFFF));
            for (int edge = 0; edge < points; edge++) {
                int next = (edge + 1) % points;
                drawList.addTriangleFilled(cx, cy, xs[edge], ys[edge], xs[next], ys[next], colour);
            }
            return;
        }
        int tint = ImGuiTheme.fromArgb(0xFF000000 | tile.tint());
        float cellPixels = zoom;
        // Screen position of the plan's cell 0, the base for the grid rows and columns below.
        float gridX = screenX(0.0, ox, w);
        float gridY = screenY(0.0, oy, h);
        // Only the grid cells the lake's extent covers, kept within the map area.
        int fromCol = Mth.floor((Math.max(cx - extent, ox) - gridX) / cellPixels);
        int toCol = Mth.floor((Math.min(cx + extent, ox + w) - gridX) / cellPixels);
        int fromRow = Mth.floor((gridY - Math.min(cy + extent, oy + h)) / cellPixels);
        int toRow = Mth.floor((gridY - Math.max(cy - extent, oy)) / cellPixels);
        float du = tile.u1() - tile.u0();
        float dv = tile.v1() - tile.v0();
        for (int col = fromCol; col <= toCol; col++) {
            float left = gridX + col * cellPixels;
            float right = left + cellPixels;
            for (int row = fromRow; row <= toRow; row++) {
                float top = gridY - (row + 1) * cellPixels;
                float bottom = top + cellPixels;
                // Skip triangles whose bounds miss this cell, and only clip once one touches it.
                boolean clipped = false;
                for (int edge = 0; edge < points; edge++) {
                    int next = (edge + 1) % points;
                    float x1 = xs[edge];
                    float y1 = ys[edge];
                    float x2 = xs[next];
                    float y2 = ys[next];
                    if (Math.max(cx, Math.max(x1, x2)) < left || Math.min(cx, Math.min(x1, x2)) > right
                            || Math.max(cy, Math.max(y1, y2)) < top || Math.min(cy, Math.min(y1, y2)) > bottom) {
                        continue;
                    }
                    if (!clipped) {
                        drawList.pushClipRect(left, top, right, bottom, true);
                        clipped = true;
                    }
                    // The fourth corner repeats the third, turning the quad into the triangle.
                    // Each UV is its point's offset within the cell scaled onto the tile, so the
                    // texture lines up with the grid and is continuous across triangles.
                    drawList.addImageQuad(tile.atlas(),
                            cx, cy, x1, y1, x2, y2, x2, y2,
                            tile.u0() + (cx - left) / cellPixels * du, tile.v0() + (cy - top) / cellPixels * dv,
                            tile.u0() + (x1 - left) / cellPixels * du, tile.v0() + (y1 - top) / cellPixels * dv,
                            tile.u0() + (x2 - left) / cellPixels * du, tile.v0() + (y2 - top) / cellPixels * dv,
                            tile.u0() + (x2 - left) / cellPixels * du, tile.v0() + (y2 - top) / cellPixels * dv,
                            tint);
                }
                // A cell's clip rectangle is pushed only once a triangle touches it, and popped
                // afterwards.
                if (clipped) {
                    drawList.popClipRect();
                }
            }
        }
    }

    /**
     * The selected line's editor, roads and rivers sharing one list: the panel works a single open
     * line at a time, the `kind` choosing which lines it lists and which of its settings are offered.
     */
    private void drawPathPanel() {
        PlannedPath.Kind kind = editedKind();
        boolean rivers = kind == PlannedPath.Kind.RIVER;
        if (ImGui.button(rivers ? "New river" : "New path", -1, 0)) {
            startLine(kind);
        }
        Ui.tip(rivers ? WaterTool.RIVERS.help
                : "Lay down nodes and a road is paved along a smooth curve through them.");
        List<PlannedPath> paths = plan.paths(); // -- List
        // Counts only paths of the kind being edited; the list below skips the others, but keeps
        // plan indices.
        long shown = paths.stream().filter(path -> path.kind() == kind).count();
        float listHeight = Math.min(170.0F, 12.0F + Math.max(1L, shown) * 29.0F);
        if (ImGui.beginChild("###wp-paths", 0.0F, listHeight, true)) {
            if (shown == 0) {
                Ui.mutedText(rivers ? "No rivers yet." : "No paths yet.");
            }
            for (int index = 0; index < paths.size(); index++) {
                PlannedPath path = paths.get(index);
                if (path.kind() != kind) {
                    continue;
                }
                ImGui.pushID(index);
                // Clicking the open path closes it.
                if (ImGui.selectable(path.name() + "##p", index == selectedPath)) {
                    selectPath(index == selectedPath ? -1 : index);
                }
                String detail = path.nodes().size() + " nodes";
                ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - ImGui.calcTextSize(detail).x - 4.0F);
                Ui.mutedText(detail);
                ImGui.popID();
            }
        }
        ImGui.endChild();
        // A selected path of the other kind counts as none here.
        int index = editedPath();
        if (index < 0) {
            Ui.mutedText(rivers ? "Click the map to start a river." : "Click the map to start a path.");
            return;
        }
        PlannedPath path = paths.get(index);
        // The name box is refilled only when the open path changes, so typing is not overwritten
        // each frame.
        if (pathNameFor != index) {
            pathName.set(path.name());
            pathNameFor = index;
        }
        ImGui.spacing();
        ImGui.setNextItemWidth(-1);
        boolean river = path.isRiver();
        if (ImGui.inputTextWithHint("##path-name", river ? "River name" : "Path name", pathName)) {
            markPathEdit(river ? "renaming a river" : "renaming a path");
            plan.setPath(index, path.withName(pathName.get()));
        }
        int[] width = {path.width()};
        ImGui.setNextItemWidth(-1);
        // The slider runs from 1 to the path's own maximum width.
        if (ImGui.sliderInt("##path-width", width, 1, path.maxWidth(), "Width: %d blocks")) {
            markPathEdit(river ? "changing a river's width" : "changing a path's width");
            plan.setPath(index, path.withWidth(width[0]));
        }
        Ui.tip(path.hasNodeWidths() ? "Some nodes set their own width; this applies to the rest."
                : river ? "How wide the water is, the whole way along."
                : "How wide the road is paved, the whole way along.");
        if (river) {
            drawRiverSettings(index, path);
        }
        drawLineColor(index, path);
        drawNodeSection(index, path);
        if (!river) {
            drawBlockMix(index, path, null);
            drawBiomeOverrides(index, path);
        }
        ImGui.spacing();
        ImGui.separator();
        ImGui.spacing();
        if (!river && ImGui.button("Reset to default blocks", -1, 0)) {
            markPathEdit("resetting path blocks");
            plan.setPath(index, path.withBlocks(PlannedPath.DEFAULT_BLOCKS));
        }
        // Reversing needs at least two nodes.
        ImGui.beginDisabled(path.nodes().size() < 2);
        if (ImGui.button("Reverse direction", -1, 0)) {
            List<PlannedPath.Node> reversed = new ArrayList<>(path.nodes());
            Collections.reverse(reversed);
            markPathEdit("reversing a path");
            plan.setPath(index, path.withNodes(reversed));
            // The open node follows its node through the reversal: with 5 nodes, node 1 becomes
            // node 3.
            selectedNode = selectedNode < 0 ? -1 : reversed.size() - 1 - selectedNode;
        }
        ImGui.endDisabled();
        if (Ui.dangerButton(river ? "Delete river" : "Delete path", -1)) {
            markPathEdit(river ? "deleting a river" : "deleting a path");
            // The deletion waits in the pending path edit until the mouse is idle, like other path
            // edits.
            plan.removePath(index);
            selectPath(-1);
            status = "Deleted " + path.name() + ".";
        }
    }

    /** Adds a new, empty line of the given `kind` and selects it. */
    private void startLine(PlannedPath.Kind kind) {
        markPathEdit(kind == PlannedPath.Kind.RIVER ? "a new river" : "a new path");
        // addPath returns the new path's index, which is opened straight away.
        selectPath(plan.addPath(newLine(kind)));
        status = "Click the map to place the first node.";
    }

    /** Creates a new line of the given `kind`, named following its kind's numbering. */
    private PlannedPath newLine(PlannedPath.Kind kind) {
        return kind == PlannedPath.Kind.RIVER ? PlannedPath.createRiver(nextPathName(kind))
                : PlannedPath.create(nextPathName(kind));
    }

    /**
     * The settings a river has and a road doesn't: how deep the carve digs, and the biome the water
     * and its banks become.
     */
    private void drawRiverSettings(int index, PlannedPath path) {
        int[] depth = {path.depth()};
        ImGui.setNextItemWidth(-1);
        // River depth from 1 to 16 blocks.
        if (ImGui.sliderInt("##river-depth", depth, 1, 16, "Depth: %d blocks")) {
            markPathEdit("changing a river's depth");
            plan.setPath(index, path.withDepth(depth[0]));
        }
        Ui.tip("How far under sea level the bed sits mid-stream. The edges are always shallow.");
        ResourceKey<Biome> current = path.riverBiome();
        Ui.biomeSwatchWidget(current, 16.0F);
        ImGui.sameLine();
        ImGui.setNextItemWidth(-1);
        if (ImGui.beginCombo("##river-biome", PlanVisuals.biomeName(current.location()).getString())) {
            List<ResourceKey<Biome>> rivers = riverBiomes();
            if (rivers.isEmpty()) {
                Ui.mutedText("No river biomes are loaded.");
            }
            for (ResourceKey<Biome> biome : rivers) {
                ImGui.pushID(biome.location().toString());
                Ui.biomeSwatchWidget(biome, 16.0F);
                ImGui.sameLine();
                if (ImGui.selectable(PlanVisuals.biomeName(biome.location()).getString(), biome.equals(current))) {
                    markPathEdit("changing a river's biome");
                    plan.setPath(index, path.withRiverBiome(biome));
                }
                ImGui.popID();
            }
            ImGui.endCombo();
        }
        Ui.tip("The biome the river and its banks become: a frozen river freezes over, and so on.");
    }

    /** The loaded biomes whose id path contains "river", offered as a river's biome. */
    private static List<ResourceKey<Biome>> riverBiomes() {
        List<ResourceKey<Biome>> rivers = new ArrayList<>();
        for (ResourceKey<Biome> biome : WorldgenRegistries.getNow().biomes()) {
            // Matches on the id's path only, so a biome from any mod whose name includes "river"
            // is offered.
            if (biome.location().getPath().contains("river")) {
                rivers.add(biome);
            }
        }
        return rivers;
    }

    /**
     * The colour the open line is drawn in on the map. Optional: by default a road follows its main
     * block and a river its biome's own water colour.
     */
    private void drawLineColor(int index, PlannedPath path) {
        boolean custom = path.hasColor();
        // The editor shows the path's own colour, or the colour it would be drawn in without one.
        int rgb = custom ? path.color() : autoLineColor(path);
        lineColorEdit[0] = ((rgb >> 16) & 0xFF) / 255.0F;
        lineColorEdit[1] = ((rgb >> 8) & 0xFF) / 255.0F;
        lineColorEdit[2] = (rgb & 0xFF) / 255.0F;
        if (ImGui.colorEdit3("##line-colour", lineColorEdit, ImGuiColorEditFlags.NoAlpha | ImGuiColorEditFlags.NoInputs)) {
            // Packs the 0 to 1 channels back into 0xRRGGBB.
            int packed = Math.round(lineColorEdit[0] * 255) << 16
                    | Math.round(lineColorEdit[1] * 255) << 8
                    | Math.round(lineColorEdit[2] * 255);
            markPathEdit("changing a colour");
            plan.setPath(index, path.withColor(packed));
        }
        ImGui.sameLine();
        ImGui.text(path.isRiver() ? "Water tint" : "Map colour");
        Ui.tip(path.isRiver()
                ? "Multiplies the water texture on the map. Only the map changes, not the world."
                : "How the road is drawn on the map. Only the map changes, not the world.");
        if (custom) {
            ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 60.0F);
            if (ImGui.smallButton("Reset##line-colour")) {
                markPathEdit("resetting a colour");
                plan.setPath(index, path.withColor(-1));
            }
            Ui.tip(path.isRiver() ? "Back to the river biome's own water colour."
                    : "Back to the colour of the road's main block.");
        }
    }

    /**
     * The open node's width - the line's own wherever a node sets none. A width of `0` means the node
     * follows the line's width.
     */
    private void drawNodeSection(int index, PlannedPath path) {
        ImGui.spacing();
        ImGui.separator();
        if (selectedNode < 0 || selectedNode >= path.nodes().size()) {
            Ui.mutedWrapped(path.isRiver()
                    ? "Click a node on the map to set the river's width there."
                    : "Click a node on the map to set the road's width there.");
            return;
        }
        PlannedPath.Node node = path.nodes().get(selectedNode);
        ImGui.text("Node " + (selectedNode + 1) + " of " + path.nodes().size());
        Ui.mutedText("Block " + node.x() + ", " + node.z());
        // A node width of 0 means the node follows the path's width.
        boolean custom = node.width() != 0;
        if (ImGui.checkbox("Its own width here", custom)) {
            markPathEdit("changing a node's width");
            // Turning it on seeds the node with the path's current width; turning it off sets 0.
            plan.setPath(index, path.withNodeMoved(selectedNode, node.withWidth(custom ? 0 : path.width())));
        } else if (custom) {
            int[] nodeWidth = {node.width()};
            ImGui.setNextItemWidth(-1);
            if (ImGui.sliderInt("##node-width", nodeWidth, 1, path.maxWidth(), "Width here: %d blocks")) {
                markPathEdit("changing a node's width");
                plan.setPath(index, path.withNodeMoved(selectedNode, node.withWidth(nodeWidth[0])));
            }
            Ui.tip((path.isRiver() ? "The river" : "The road") + " eases between this and the widths of the nodes either side.");
        }
        if (ImGui.button("Delete node", -1, 0)) {
            markPathEdit("removing a node");
            // The node closes after deletion, since its index no longer names it.
            plan.setPath(index, path.withNodeRemoved(selectedNode));
            selectedNode = -1;
        }
    }

    /**
     * A block mix - the path's, with `biome` null, or one biome's override - edited the same way.
     * Each block's weight is shown as its percentage of the mix's total.
     */
    private void drawBlockMix(int index, PlannedPath path, @Nullable ResourceKey<Biome> biome) {
        // A missing mix draws nothing.
        List<PathBlock> blocks = biome == null ? path.blocks() : path.blocksFor(biome);
        if (blocks == null) {
            return;
        }
        // Empty for the path's own mix and the biome id for an override; used in widget IDs and in
        // addBlockTo.
        String id = biome == null ? "" : biome.location().toString();
        if (biome == null) {
            ImGui.spacing();
            ImGui.separator();
            ImGui.text("Blocks");
            Ui.help("Weights are shares: a block weighted twice another covers twice as much.");
        }
        // The total weight, for the percentage shown beside each block.
        int total = PathBlock.totalWeight(blocks);
        int removeAt = -1;
        for (int i = 0; i < blocks.size(); i++) {
            PathBlock entry = blocks.get(i);
            ImGui.pushID(id + "block" + i);
            // A block id not in the registry shows a barrier icon and a "(missing)" name in the
            // warning colour.
            Block block = BuiltInRegistries.BLOCK.getOptional(entry.block()).orElse(null);
            Ui.itemWidget(new ItemStack(block == null ? Items.BARRIER : block.asItem()), 22.0F);
            ImGui.sameLine();
            String name = block == null ? entry.block() + " (missing)" : block.getName().getString();
            float controls = 150.0F; // -- Room for the weight, its share and the remove button
            ImGui.pushTextWrapPos(ImGui.getWindowContentRegionMaxX() - controls);
            if (block == null) {
                ImGui.textColored(ImGuiTheme.WARNING, name);
            } else {
                ImGui.text(name);
            }
            ImGui.popTextWrapPos();
            ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - controls);
            int[] weight = {entry.weight()};
            ImGui.setNextItemWidth(56.0F);
            if (ImGui.dragInt("##weight", weight, 0.2F, 1, 100)) {
                markPathEdit("changing a block's weight");
                setMix(index, path, biome, replace(blocks, i, entry.withWeight(weight[0])));
            }
            ImGui.sameLine();
            // The share is rounded to a whole percent: weights 3 and 1 show as 75% and 25%.
            Ui.mutedText(Math.round(entry.weight() * 100.0F / Math.max(1, total)) + "%");
            ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 26.0F);
            // The removal waits until after the loop, so the list being drawn does not change
            // under it.
            if (ImGui.smallButton("x")) {
                removeAt = i;
            }
            ImGui.popID();
        }
        if (blocks.isEmpty()) {
            ImGui.textColored(ImGuiTheme.WARNING, biome == null ? "No blocks - this path will not generate."
                    : "No blocks - the road stops in this biome.");
        }
        if (removeAt >= 0) {
            List<PathBlock> changed = new ArrayList<>(blocks);
            changed.remove(removeAt);
            markPathEdit("removing a path block");
            setMix(index, path, biome, changed);
        }
        // Only one mix's add list is open at a time, the one addBlockTo names.
        boolean adding = id.equals(addBlockTo);
        if (ImGui.button(adding ? "Cancel" : "Add block", -1, 0)) {
            addBlockTo = adding ? null : id;
            pathBlockSearch.set("");
        }
        if (!adding) {
            return;
        }
        ImGui.setNextItemWidth(-1);
        ImGui.inputTextWithHint("##path-block-search", "Search blocks", pathBlockSearch);
        if (ImGui.beginChild("###wp-path-blocks" + id, 0.0F, 180.0F, true)) {
            String query = pathBlockSearch.get().toLowerCase(Locale.ROOT).trim();
            int shown = 0;
            for (Block block : BuiltInRegistries.BLOCK) {
                // Air and blocks without an item are left out of the list.
                if (block == Blocks.AIR || block.asItem() == Items.AIR) {
                    continue;
                }
                ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
                String name = block.getName().getString();
                // Blocks already in this mix are not offered again.
                if (!matches(query, blockId, name) || blocks.stream().anyMatch(entry -> entry.block().equals(blockId))) {
                    continue;
                }
                ImGui.pushID(blockId.toString());
                float top = ImGui.getCursorScreenPosY();
                if (ImGui.selectable("##add", false, 0, 0.0F, 22.0F)) {
                    List<PathBlock> changed = new ArrayList<>(blocks);
                    changed.add(PathBlock.of(blockId));
                    markPathEdit("adding a path block");
                    setMix(index, path, biome, changed);
                    addBlockTo = null;
                }
                float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
                Ui.drawItem(ImGui.getWindowDrawList(), new ItemStack(block), x, top + 1.0F, 20.0F);
                ImGui.getWindowDrawList().addText(x + 28.0F, top + 2.0F, ImGuiTheme.TEXT, name);
                ImGui.popID();
                // At most 200 rows are listed, so a broad search stays quick.
                if (++shown >= 200) {
                    break;
                }
            }
        }
        ImGui.endChild();
    }

    /** The open path's per-biome mixes: where the plan paints one of them, that mix stands in. */
    private void drawBiomeOverrides(int index, PlannedPath path) {
        ImGui.spacing();
        ImGui.separator();
        ImGui.text("Per-biome blocks");
        Ui.help("Where the plan paints one of these biomes, the road uses that mix instead - sandstone through a desert, say.");
        ResourceKey<Biome> removeBiome = null;
        // A copied list of keys is iterated.
        for (ResourceKey<Biome> biome : List.copyOf(path.biomeBlocks().keySet())) {
            ImGui.pushID("bo" + biome.location());
            Ui.biomeSwatchWidget(biome, 16.0F);
            ImGui.sameLine();
            boolean open = ImGui.collapsingHeader(PlanVisuals.biomeName(biome.location()).getString()
                    + "##" + biome.location());
            ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 26.0F);
            if (ImGui.smallButton("x")) {
                removeBiome = biome;
            }
            if (open) {
                ImGui.indent(12.0F);
                drawBlockMix(index, path, biome);
                ImGui.unindent(12.0F);
            }
            ImGui.popID();
        }
        // The removal waits until after the loop.
        if (removeBiome != null) {
            markPathEdit("removing a biome override");
            plan.setPath(index, path.withBiomeBlocks(removeBiome, null));
            // Closes the add-block list if it belonged to the removed biome.
            if (removeBiome.location().toString().equals(addBlockTo)) {
                addBlockTo = null;
            }
        }
        if (ImGui.button(addBiomeOpen ? "Cancel" : "Add a biome", -1, 0)) {
            addBiomeOpen = !addBiomeOpen;
            biomeSearch.set("");
        }
        if (!addBiomeOpen) {
            return;
        }
        ImGui.setNextItemWidth(-1);
        ImGui.inputTextWithHint("##path-biome-search", "Search biomes", biomeSearch);
        if (ImGui.beginChild("###wp-path-biomes", 0.0F, 160.0F, true)) {
            String query = biomeSearch.get().toLowerCase(Locale.ROOT).trim();
            for (ResourceKey<Biome> biome : WorldgenRegistries.getNow().biomes()) {
                String name = PlanVisuals.biomeName(biome.location()).getString();
                // Biomes that already have an override are left out.
                if (!matches(query, biome.location(), name) || path.biomeBlocks().containsKey(biome)) {
                    continue;
                }
                ImGui.pushID(biome.location().toString());
                float top = ImGui.getCursorScreenPosY();
                if (ImGui.selectable("##addbiome", false, 0, 0.0F, 22.0F)) {
                    markPathEdit("adding a biome override");
                    plan.setPath(index, path.withBiomeBlocks(biome, path.blocks())); // -- Seeded from the path's own mix, to be edited from
                    addBiomeOpen = false;
                }
                float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
                Ui.biomeSwatch(ImGui.getWindowDrawList(), biome, x, top + 3.0F, 16.0F, 3.0F);
                ImGui.getWindowDrawList().addText(x + 24.0F, top + 3.0F, ImGuiTheme.TEXT, name);
                ImGui.popID();
            }
        }
        ImGui.endChild();
    }

    private static List<PathBlock> replace(List<PathBlock> blocks, int at, PathBlock entry) {
        List<PathBlock> changed = new ArrayList<>(blocks);
        changed.set(at, entry);
        return changed;
    }

    private void setMix(int index, PlannedPath path, @Nullable ResourceKey<Biome> biome, List<PathBlock> blocks) {
        plan.setPath(index, biome == null ? path.withBlocks(blocks) : path.withBiomeBlocks(biome, blocks));
    }

    private void drawPathControls() {
        boolean river = editedKind() == PlannedPath.Kind.RIVER;
        String verb = river ? "river" : "road";
        ImGui.text(river ? "River nodes" : "Path nodes");
        Ui.help((river
                ? "A river cuts a channel down to sea level and fills it."
                : "A road follows the surface and leaves water alone.")
                + " It is laid before trees and structures generate, so those can still end up on or over it.");

        ImGui.spacing();
        // Snapping affects where new and dragged nodes land; see nodeUnderMouse.
        ImGui.checkbox("Snap nodes to chunk centres", snapNodes);
        Ui.tip(snapNodes.get()
                ? "Nodes land in the middle of the chunk you click."
                : "Nodes land on the exact block you click.");

        ImGui.spacing();
        ImGui.separator();
        ImGui.spacing();
        Ui.mutedText("Click the " + verb + " inserts a node there");
        Ui.mutedText("Click elsewhere extends the " + verb);
        Ui.mutedText("Ctrl+click always extends it");
        Ui.mutedText("Left drag moves a node");
        Ui.mutedText("Ctrl+click a node deletes it");
        Ui.mutedText("Right click for options");
        Ui.mutedText("Esc finishes the " + verb);
        Ui.mutedText("Middle drag pans");
        Ui.mutedText("Wheel zooms");
        Ui.mutedText("Ctrl+Z undoes");
    }

    /**
     * A fresh name for a new line of {@code kind}, guaranteed unused and numbered
     * after existing lines of that kind.
     */
    private String nextPathName(PlannedPath.Kind kind) {
        String prefix = kind == PlannedPath.Kind.RIVER ? "River " : "Path ";
        Set<String> taken = new HashSet<>();
        plan.paths().forEach(path -> taken.add(path.name()));
        // Starts one past the count of paths of this kind and steps past taken names. For example,
        // rivers named "River 1" and "River 3" give 3, which is taken, so the new one is "River
        // 4".
        int number = (int) plan.paths().stream().filter(path -> path.kind() == kind).count() + 1;
        while (taken.contains(prefix + number)) {
            number++;
        }
        return prefix + number;
    }

    /** Selecting a line drops whatever else was selected - one selection at a time. */
    private void selectPath(int path) {
        // Opening a path closes its node and any open add list.
        selectedPath = path;
        selectedNode = -1;
        addBlockTo = null;
        addBiomeOpen = false;
    }

    private void handlePathInput(boolean hovered, float mx, float my,
                                 float ox, float oy, float w, float h) {
        // Esc finishes the line being drawn.
        if (!ImGui.getIO().getWantTextInput() && ImGui.isKeyPressed(imgui.flag.ImGuiKey.Escape, false)) {
            selectPath(-1);
            draggingNode = -1;
        }

        List<PlannedPath> paths = plan.paths();
        // A node held from the last frame keeps tracking the cursor until the button
        // comes up, even off the canvas.
        if (draggingNode >= 0) {
            // A drag continues only while the path is open and the node still exists.
            boolean holding = editedPath() >= 0 && draggingNode < paths.get(selectedPath).nodes().size();
            if (holding && ImGui.isMouseDown(ImGuiMouseButton.Left)) {
                PlannedPath path = paths.get(selectedPath);
                PlannedPath.Node held = path.nodes().get(draggingNode);
                // The node keeps its own width when moved.
                PlannedPath.Node moved = nodeUnderMouse(mx, my, ox, oy, w, h).withWidth(held.width());
                // The edit is marked only when the node actually moves, so a click without
                // movement records nothing.
                if (!moved.equals(held)) {
                    markPathEdit("moving a node");
                    plan.setPath(selectedPath, path.withNodeMoved(draggingNode, moved));
                }
            } else {
                draggingNode = -1;
            }
            return;
        }

        if (!hovered) {
            return;
        }
        // Ctrl changes clicks: on a node it deletes it, elsewhere it always extends the line.
        boolean removing = ImGui.getIO().getKeyCtrl();

        if (ImGui.isMouseClicked(ImGuiMouseButton.Left)) {
            NodeHit hit = nodeAt(mx, my, ox, oy, w, h);
            if (hit != null && removing) {
                removeNode(hit);
                return;
            }
            // A click on a node opens it and starts dragging it.
            if (hit != null) {
                selectedPath = hit.path;
                selectedNode = hit.node;
                draggingNode = hit.node;
                return;
            }

            // Clicking the line itself threads a node into it; with Ctrl held the
            // click always extends the line instead.
            CurveHit onCurve = removing ? null : curveAt(mx, my, ox, oy, w, h);
            // Marked before the path changes so the snapshot holds the state before the new node.
            markPathEdit("adding a node");

            if (onCurve != null) {
                selectedPath = onCurve.path;
            } else if (editedPath() < 0) {
                selectPath(plan.addPath(newLine(editedKind())));
            }

            PlannedPath path = plan.paths().get(selectedPath);
            // A curve hit inserts at its index; otherwise the node is appended.
            int at = onCurve != null ? onCurve.insertAt : path.nodes().size();
            plan.setPath(selectedPath, path.withNodeInserted(at, nodeUnderMouse(mx, my, ox, oy, w, h)));
            selectedNode = at;
            // The new node is dragged at once, so press and drag places it exactly.
            draggingNode = at;
        }
    }

    private void removeNode(NodeHit hit) {
        List<PlannedPath> paths = plan.paths();
        // Stale hits, such as a path or node deleted since the hit was taken, are ignored.
        if (hit.path < 0 || hit.path >= paths.size() || hit.node >= paths.get(hit.path).nodes().size()) {
            return;
        }
        markPathEdit("removing a node");
        selectedPath = hit.path;
        selectedNode = -1;
        plan.setPath(hit.path, paths.get(hit.path).withNodeRemoved(hit.node));
    }

    /** The world block under the cursor - snapped to a chunk centre if asked. */
    private PlannedPath.Node nodeUnderMouse(float mx, float my, float ox, float oy, float w, float h) {
        double cellX = cameraX + (mx - (ox + w / 2.0F)) / zoom;
        double cellZ = cameraZ - (my - (oy + h / 2.0F)) / zoom;
        // Snapping puts the node on the clicked cell's centre block, eight blocks in from the
        // chunk's corner.
        if (snapNodes.get()) {
            int centre = 16 / 2;
            return new PlannedPath.Node(
                    plan.cellToBlock(Mth.floor(cellX)) + centre,
                    plan.cellToBlock(Mth.floor(cellZ)) + centre);
        }
        // Otherwise the exact block, measured from the plan's centre: for a 256-chunk plan, cell
        // 130.4 gives block floor(2.4 × 16) = 38.
        return new PlannedPath.Node(
                Mth.floor((cellX - plan.size() / 2) * 16.0),
                Mth.floor((cellZ - plan.size() / 2) * 16.0));
    }

    private float blockScreenX(double blockX, float ox, float w) {
        // Block to cell: +0.5 centres the block, /16 blocks per cell, plus half the plan size back
        // to the plan's cell coordinates.
        return screenX((blockX + 0.5) / 16.0 + plan.size() / 2, ox, w);
    }

    private float blockScreenY(double blockZ, float oy, float h) {
        return screenY((blockZ + 0.5) / 16.0 + plan.size() / 2, oy, h);
    }

    private @Nullable NodeHit nodeAt(float mx, float my, float ox, float oy, float w, float h) {
        List<PlannedPath> paths = plan.paths();
        // The selected line wins: at a low zoom two lines' nodes crowd one another,
        // and it has to stay able to grab its own.
        for (int pass = 0; pass < 2; pass++) {
            NodeHit best = null;
            // Squared pick radius.
            float bestDistance = NODE_GRAB_RADIUS * NODE_GRAB_RADIUS;
            for (int i = 0; i < paths.size(); i++) {
                // Pass 0 tries only the selected path and pass 1 every other path; hidden paths
                // and paths of the other kind are skipped in both.
                if ((i == selectedPath) != (pass == 0) || !onEditedLayer(paths.get(i)) || pathHidden(i)) {
                    continue;
                }
                List<PlannedPath.Node> nodes = paths.get(i).nodes();
                for (int n = 0; n < nodes.size(); n++) {
                    float dx = blockScreenX(nodes.get(n).x(), ox, w) - mx;
                    float dy = blockScreenY(nodes.get(n).z(), oy, h) - my;
                    // Squared distance against the squared radius; the nearest node within 9
                    // pixels wins, a later one winning ties.
                    float distance = dx * dx + dy * dy;
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = new NodeHit(i, n);
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    /** The nearest spot on any drawn line, as the node index a click on it would insert at. */
    private @Nullable CurveHit curveAt(float mx, float my, float ox, float oy, float w, float h) {
        List<PlannedPath> paths = plan.paths();
        CurveHit best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < paths.size(); i++) {
            PlannedPath path = paths.get(i);
            if (path.nodes().size() < 2 || !onEditedLayer(path) || pathHidden(i)) {
                continue;
            }
            // Sample spacing follows the zoom through curveStep.
            for (PathSpline.Point point : PathSpline.sample(path.nodes(), curveStep())) {
                double distance = Math.hypot(
                        blockScreenX(point.x(), ox, w) - mx,
                        blockScreenY(point.z(), oy, h) - my);
                // At least 7 pixels, so a narrow line is still easy to hit.
                double reach = Math.max(CURVE_GRAB_RADIUS, point.width(path) * zoom / 16.0 / 2.0);
                // The selected path takes the hit at its first near point even if another path is
                // closer.
                if (distance <= reach && (distance < bestDistance
                        || (i == selectedPath && (best == null || best.path != i)))) {
                    bestDistance = distance;
                    // Inserts at the segment index, plus one once the sample is past the segment's
                    // midpoint (t ≥ 0.5).
                    best = new CurveHit(i, point.segment() + (point.t() < 0.5 ? 0 : 1));
                }
            }
            // The selected line wins once it has a point near enough.
            if (best != null && best.path == i && i == selectedPath) {
                return best;
            }
        }
        return best;
    }

    /** The line under the cursor, whether by node or by curve - for hovering. */
    private @Nullable PlannedPath lineAt(float mx, float my, float ox, float oy, float w, float h) {
        // A node hit wins over a curve hit.
        NodeHit node = nodeAt(mx, my, ox, oy, w, h);
        int path = node != null ? node.path : -1;
        if (path < 0) {
            CurveHit curve = curveAt(mx, my, ox, oy, w, h);
            path = curve != null ? curve.path : -1;
        }
        List<PlannedPath> paths = plan.paths();
        return path < 0 || path >= paths.size() ? null : paths.get(path);
    }

    /**
     * Blocks between spline samples. Finer zoomed in, coarser out - past a point the
     * drawn line is far shorter than a pixel and there is nothing to gain from more.
     */
    private double curveStep() {
        // 64/zoom blocks, clamped from 1 to 256: zoom 4 gives 16 blocks, zoom 48 gives about 1.33,
        // and zoom 0.25 gives 256.
        return Mth.clamp(64.0 / zoom, 1.0, 256.0);
    }

    private void drawPaths(ImDrawList draw, float ox, float oy, float w, float h, boolean hovered) {
        List<PlannedPath> paths = plan.paths();
        double step = curveStep();
        int selected = editedPath();

        for (int i = 0; i < paths.size(); i++) {
            if (pathHidden(i)) {
                continue;
            }
            PlannedPath path = paths.get(i);
            boolean editing = editingLines() && path.kind() == editedKind();
            boolean active = editing && i == selected;
            List<PathSpline.Point> curve = PathSpline.sample(path.nodes(), step);

            // The open path gets a wider accent outline under its own line.
            if (active) {
                drawCurve(draw, curve, path, ox, oy, w, h, 4.0F, ImGuiTheme.ACCENT);
            }
            if (path.isRiver()) {
                drawRiver(draw, curve, path, ox, oy, w, h);
            } else {
                drawCurve(draw, curve, path, ox, oy, w, h, 0.0F, pathColor(path));
            }

            // Nodes are a working handle - they only belong to the line being edited.
            if (editing) {
                for (int n = 0; n < path.nodes().size(); n++) {
                    PlannedPath.Node node = path.nodes().get(n);
                    float x = blockScreenX(node.x(), ox, w);
                    float y = blockScreenY(node.z(), oy, h);
                    float radius = active ? NODE_RADIUS : 3.5F;
                    draw.addCircleFilled(x, y, radius + 1.5F, ImGuiTheme.rgba(0, 0, 0, 0xC0));
                    // The open path's first node is green, to show where it starts.
                    int fill = !active ? ImGuiTheme.rgba(0xDD, 0xDD, 0xDD, 0xFF)
                            : n == 0 ? ImGuiTheme.rgba(0x7C, 0xE0, 0x7C, 0xFF)
                            : ImGuiTheme.ACCENT;
                    draw.addCircleFilled(x, y, radius, fill);
                    // Ring the selected node.
                    if (active && n == selectedNode) {
                        draw.addCircle(x, y, radius + 3.5F, ImGuiTheme.TEXT, 16, 2.0F);
                    }
                }
            }
        }

        // The cursor hint is shown only when not dragging a node.
        if (editingLines() && hovered && draggingNode < 0) {
            drawPathCursor(draw, ox, oy, w, h);
        }
    }

    /** Shows what a click would do - move a node, or add one. */
    private void drawPathCursor(ImDrawList draw, float ox, float oy, float w, float h) {
        ImGuiIO io = ImGui.getIO();
        NodeHit hovering = nodeAt(io.getMousePosX(), io.getMousePosY(), ox, oy, w, h);
        if (hovering != null) {
            PlannedPath.Node node = plan.paths().get(hovering.path).nodes().get(hovering.node);
            // A ring around a hovered node shows that a click will grab it.
            draw.addCircle(blockScreenX(node.x(), ox, w), blockScreenY(node.z(), oy, h), 9.0F, ImGuiTheme.TEXT, 16, 2.0F);
            return;
        }
        PlannedPath.Node ghost = nodeUnderMouse(io.getMousePosX(), io.getMousePosY(), ox, oy, w, h);
        float x = blockScreenX(ghost.x(), ox, w);
        float y = blockScreenY(ghost.z(), oy, h);
        // A ghost node shows where a click would put one, snapped or not.
        draw.addCircleFilled(x, y, NODE_RADIUS, ImGuiTheme.BRUSH_PREVIEW);
        // A click on a line inserts rather than starts - ringing the node says which.
        boolean inserting = !io.getKeyCtrl() && curveAt(io.getMousePosX(), io.getMousePosY(), ox, oy, w, h) != null;
        if (inserting) {
            draw.addCircle(x, y, 9.0F, ImGuiTheme.ACCENT, 16, 2.0F);
        }
    }

    /**
     * A line at gameplay width, with round joints once it is thick enough.
     */
    private void drawCurve(ImDrawList draw, List<PathSpline.Point> curve, PlannedPath path,
                           float ox, float oy, float w, float h, float extra, int colour) {
        float blocksToPixels = zoom / 16.0F;
        float prevX = 0;
        float prevY = 0;
        for (int i = 0; i < curve.size(); i++) {
            PathSpline.Point point = curve.get(i);
            float x = blockScreenX(point.x(), ox, w);
            float y = blockScreenY(point.z(), oy, h);
            // At gameplay width but never under 2 pixels; extra widens it for the open path's
            // outline.
            float thickness = Math.max(2.0F, (float) point.width(path) * blocksToPixels) + extra;
            if (i > 0) {
                draw.addLine(prevX, prevY, x, y, colour, thickness);
            }
            // Discs at the sample points round the joints once the line is thicker than 3 pixels.
            if (thickness > 3.0F) {
                draw.addCircleFilled(x, y, thickness / 2.0F, colour);
            }
            prevX = x;
            prevY = y;
        }
    }

    /**
     * A river at gameplay width. Zoomed in far enough, the biome's water texture is
     * drawn along its course, cut into per-chunk pieces that each clip one texture
     * tile at world scale; otherwise it is a flat polygon.
     */
    private void drawRiver(ImDrawList draw, List<PathSpline.Point> curve, PlannedPath path,
                           float ox, float oy, float w, float h) {
        int n = curve.size();
        // A river needs at least one segment.
        if (n < 2) {
            return;
        }
        float blocksToPixels = zoom / 16.0F;

        float[] sx = new float[n];
        float[] sy = new float[n];
        for (int i = 0; i < n; i++) {
            sx[i] = blockScreenX(curve.get(i).x(), ox, w);
            sy[i] = blockScreenY(curve.get(i).z(), oy, h);
        }
        // A left and a right edge per point, taken across the line's direction.
        float[] lx = new float[n], ly = new float[n], rx = new float[n], ry = new float[n];
        // The normal keeps its last value when two samples coincide, so a zero-length step does
        // not collapse the width.
        float normalX = 0;
        float normalY = 1;
        for (int i = 0; i < n; i++) {
            int prev = Math.max(0, i - 1);
            int next = Math.min(n - 1, i + 1);
            float dx = sx[next] - sx[prev];
            float dy = sy[next] - sy[prev];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            if (length > 1e-4F) {
                normalX = -dy / length;
                normalY = dx / length;
            }
            // Half the river's width in pixels, at least 1.
            float half = Math.max(1.0F, (float) curve.get(i).width(path) * blocksToPixels / 2.0F);
            lx[i] = sx[i] + normalX * half; ly[i] = sy[i] + normalY * half;
            rx[i] = sx[i] - normalX * half; ry[i] = sy[i] - normalY * half;
        }

        // The texture is used only from the texture zoom upwards.
        BiomeTextures.Tile water = zoom >= TEXTURE_MIN_ZOOM ? PlanVisuals.waterTile(path.riverBiome()) : null;
        if (water == null) {
            // Zoomed out or no texture - a flat polygon carries it. Alpha forced on.
            int colour = ImGuiTheme.fromArgb(0xFF000000 | (path.hasColor() ? path.color() : autoLineColor(path)));
            for (int i = 0; i + 1 < n; i++) {
                draw.addQuadFilled(lx[i], ly[i], lx[i + 1], ly[i + 1], rx[i + 1], ry[i + 1], rx[i], ry[i], colour);
            }
            return;
        }

        // Tinted to the biome's water unless the line has its own colour.
        int tint = ImGuiTheme.fromArgb(0xFF000000 | (path.hasColor() ? path.color() : water.tint()));

        // Bucket each piece by the visible chunks it touches, so each chunk can clip
        // its pieces to one texture tile.
        Map<Long, List<Integer>> byChunk = new HashMap<>();
        float chunkPixels = zoom;
        float originX = screenX(0.0, ox, w), originY = screenY(0.0, oy, h);
        for (int i = 0; i + 1 < n; i++) {
            float minX = Math.min(Math.min(lx[i], lx[i + 1]), Math.min(rx[i], rx[i + 1]));
            float maxX = Math.max(Math.max(lx[i], lx[i + 1]), Math.max(rx[i], rx[i + 1]));
            float minY = Math.min(Math.min(ly[i], ly[i + 1]), Math.min(ry[i], ry[i + 1]));
            float maxY = Math.max(Math.max(ly[i], ly[i + 1]), Math.max(ry[i], ry[i + 1]));
            // Segments entirely outside the canvas are skipped.
            if (maxX < ox || minX > ox + w || maxY < oy || minY > oy + h) {
                continue;
            }
            // The chunk columns and rows the segment's bounds cover within the canvas; rows count
            // upwards as z does.
            int cx0 = Mth.floor((Math.max(minX, ox) - originX) / chunkPixels);
            int cx1 = Mth.floor((Math.min(maxX, ox + w) - originX) / chunkPixels);
            int cz0 = Mth.floor((originY - Math.min(maxY, oy + h)) / chunkPixels);
            int cz1 = Mth.floor((originY - Math.max(minY, oy)) / chunkPixels);
            for (int chunkX = cx0; chunkX <= cx1; chunkX++) {
                for (int chunkZ = cz0; chunkZ <= cz1; chunkZ++) {
                    // The cell key packing also serves as a chunk key here.
                    byChunk.computeIfAbsent(WorldPlan.cellKey(chunkX, chunkZ), k -> new ArrayList<>()).add(i);
                }
            }
        }

        float tu = water.u1() - water.u0(), tv = water.v1() - water.v0();
        for (Map.Entry<Long, List<Integer>> chunk : byChunk.entrySet()) {
            float chunkLeft = originX + WorldPlan.keyToCellX(chunk.getKey()) * chunkPixels;
            float chunkTop = originY - (WorldPlan.keyToCellZ(chunk.getKey()) + 1) * chunkPixels;
            // Each chunk clips its segments, so a segment touching several chunks is drawn once in
            // each, textured for that chunk.
            draw.pushClipRect(chunkLeft, chunkTop, chunkLeft + chunkPixels, chunkTop + chunkPixels, true);
            for (int i : chunk.getValue()) {
                // The tile's uv is fixed by where the quad sits in the chunk, so
                // the texture is continuous across the line's curves.
                float u00 = water.u0() + (lx[i] - chunkLeft) / chunkPixels * tu, v00 = water.v0() + (ly[i] - chunkTop) / chunkPixels * tv;
                float u10 = water.u0() + (lx[i + 1] - chunkLeft) / chunkPixels * tu, v10 = water.v0() + (ly[i + 1] - chunkTop) / chunkPixels * tv;
                float u11 = water.u0() + (rx[i + 1] - chunkLeft) / chunkPixels * tu, v11 = water.v0() + (ry[i + 1] - chunkTop) / chunkPixels * tv;
                float u01 = water.u0() + (rx[i] - chunkLeft) / chunkPixels * tu, v01 = water.v0() + (ry[i] - chunkTop) / chunkPixels * tv;
                draw.addImageQuad(water.atlas(),
                        lx[i], ly[i], lx[i + 1], ly[i + 1], rx[i + 1], ry[i + 1], rx[i], ry[i],
                        u00, v00, u10, v10, u11, v11, u01, v01, tint);
            }
            draw.popClipRect();
        }
    }

    /** The colour a line is drawn in when it has no colour of its own. */
    private static int autoLineColor(PlannedPath path) {
        if (path.isRiver()) {
            BiomeTextures.Tile water = PlanVisuals.waterTile(path.riverBiome());
            return water == null ? 0x3F76E4 : water.color() & 0xFFFFFF;
        }
        return heaviestBlockColor(path);
    }

    /** A path's drawn colour - ARGB with alpha forced. */
    private static int pathColor(PlannedPath path) {
        return ImGuiTheme.fromArgb(0xFF000000 | (path.hasColor() ? path.color() : heaviestBlockColor(path)));
    }

    /** The map colour of a road's most-used block. */
    private static int heaviestBlockColor(PlannedPath path) {
        PathBlock heaviest = null;
        for (PathBlock candidate : path.blocks()) {
            // On equal weights the first block in the list wins.
            if (heaviest == null || candidate.weight() > heaviest.weight()) {
                heaviest = candidate;
            }
        }
        Block block = heaviest == null ? null : BuiltInRegistries.BLOCK.getOptional(heaviest.block()).orElse(null);
        // A fixed brown when the road has no usable block.
        return block == null ? 0x8A6E4B : block.defaultMapColor().col;
    }

    // ── Coordinates (cell units ↔ screen pixels, via the current view) ──

    private float screenX(double cell, float ox, float w) {
        // Cell to screen: the camera maps to the canvas centre, and each cell is zoom pixels.
        return (float) (ox + w / 2.0F + (cell - cameraX) * zoom);
    }

    private float screenY(double cell, float oy, float h) {
        // Screen y runs opposite to cell z.
        return (float) (oy + h / 2.0F + (cameraZ - cell) * zoom);
    }

    // A cell row spans [row, row+1] in cell units; screen y decreases with +Z.
    private float rowTop(int z, float oy, float h) {
        // Row z spans cells z to z+1, so its top on screen is at z + 1.
        return screenY(z + 1, oy, h);
    }

    private float rowBottom(int z, float oy, float h) {
        return screenY(z, oy, h);
    }

    /** The cell row containing a given screen y, measured from the view's centre y. */
    private int cellZAt(float y, float centreY) {
        // The inverse of screenY, floored to the row.
        return Mth.floor(cameraZ - (y - centreY) / zoom);
    }

    private BiomeTextures.Tile[] paletteTiles() {
        List<ResourceKey<Biome>> palette = plan.palette();
        BiomeTextures.Tile[] tiles = new BiomeTextures.Tile[palette.size()];
        for (int i = 0; i < tiles.length; i++) {
            // A biome without a texture tile gets null, and its runs are drawn as a flat colour.
            tiles[i] = PlanVisuals.biomeTile(palette.get(i));
        }
        return tiles;
    }


    /** Draws the biome fill, height overlay, grid, overlays, structure icons and the hover highlight. */
    private void paintMap(ImDrawList drawList, float ox, float oy, float w, float h, boolean hovered) {
        int size = plan.size();

        // void outside the plan
        drawList.addRectFilled(ox, oy, ox + w, oy + h, ImGuiTheme.CANVAS_VOID);

        float left = screenX(0, ox, w);
        float right = screenX(size, ox, w);
        float top = screenY(size, oy, h);
        float bottom = screenY(0, oy, h);

        // When zoomed in far enough, biome cells render with their texture tinted by the biome.
        boolean textured = zoom >= TEXTURE_MIN_ZOOM;
        BiomeTextures.Tile defaultTile = textured ? PlanVisuals.biomeTile(plan.defaultBiome()) : null;

        // One rectangle in the default biome's colour covers the plan, so cells left at the
        // default need no further drawing unless textured.
        drawList.addRectFilled(left, top, right, bottom,
                ImGuiTheme.fromArgb(defaultTile == null ? PlanVisuals.biomeColor(plan.defaultBiome())
                        : PlanVisuals.tint(plan.defaultBiome(), PlanVisuals.biomeBackground(plan.defaultBiome()))));

        // Only the cells in view, clipped to the plan.
        int minX = Math.max(0, Mth.floor(cameraX - (w / 2.0F) / zoom));
        int maxX = Math.min(size - 1, Mth.ceil(cameraX + (w / 2.0F) / zoom));
        int minZ = Math.max(0, Mth.floor(cameraZ - (h / 2.0F) / zoom));
        int maxZ = Math.min(size - 1, Mth.ceil(cameraZ + (h / 2.0F) / zoom));

        BiomeTextures.Tile[] tiles = textured ? paletteTiles() : null;

        // Runs of neighbouring cells sharing one palette index are handled together; tiles that are
        // not opaque get a flat tinted fill under the texture.
        for (int runZ = minZ; runZ <= maxZ; runZ++) {
            float rowTop = rowTop(runZ, oy, h);
            float rowBottom = rowBottom(runZ, oy, h);
            for (int runX = minX; runX <= maxX; ) {
                // Index -1 marks a cell left at the default biome.
                int index = plan.paletteIndexAt(runX, runZ);
                BiomeTextures.Tile tile = index == -1 ? defaultTile
                        : (tiles != null && index < tiles.length ? tiles[index] : null);
                // Untextured default cells are already covered by the base rectangle.
                if (index == -1 && tile == null) {
                    runX++;
                    continue;
                }
                // Extends the run while the next cell has the same palette index.
                int end = runX + 1;
                while (end <= maxX && plan.paletteIndexAt(end, runZ) == index) {
                    end++;
                }

                if (tile != null) {
                    ResourceKey<net.minecraft.world.level.biome.Biome> biome = index == -1
                            ? plan.defaultBiome() : plan.palette().get(index);
                    // A transparent tile on a painted cell gets its biome's tinted background
                    // behind it; default cells already have it from the base rectangle.
                    if (!tile.opaque() && index != -1) {
                        drawList.addRectFilled(screenX(runX, ox, w), rowTop, screenX(end, ox, w), rowBottom,
                                ImGuiTheme.fromArgb(PlanVisuals.tint(biome, PlanVisuals.biomeBackground(biome))));
                    }
                    // The texture is drawn once per cell so it tiles across the run.
                    for (int cellX = runX; cellX < end; cellX++) {
                        drawList.addImage(tile.atlas(), screenX(cellX, ox, w), rowTop, screenX(cellX + 1, ox, w),
                                rowBottom, tile.u0(), tile.v0(), tile.u1(), tile.v1(),
                                ImGuiTheme.fromArgb(PlanVisuals.tileTint(biome, tile)));
                    }
                } else {
                    drawList.addRectFilled(screenX(runX, ox, w), rowTop, screenX(end, ox, w), rowBottom,
                            ImGuiTheme.fromArgb(PlanVisuals.biomeColor(plan.palette().get(index))));
                }
                runX = end;
            }
        }

        boolean editingHeight = mode == Mode.TERRAIN;
        // Height reads as a tint that grows from transparent towards the configured opacity as the
        // elevation moves away from zero; raised and lowered cells use separate colours.
        if (editingHeight || showHeightOverlay || showElevationHints) {
            // The full overlay goes up to 255 times the configured opacity and the hints up to 115
            // times it.
            int maxAlpha = (int) Math.round(WorldPlannerClientConfig.heightOpacity()
                    * (editingHeight || showHeightOverlay ? 255.0 : 115.0));
            // The full overlay gives every non-zero cell a minimum alpha; the hints start from nothing.
            int minAlpha = editingHeight || showHeightOverlay ? Math.min(maxAlpha, 45) : 0;
            int raised = WorldPlannerClientConfig.imguiColour(WorldPlannerClientConfig.HEIGHT_RAISED_COLOR, 0.0);
            int lowered = WorldPlannerClientConfig.imguiColour(WorldPlannerClientConfig.HEIGHT_LOWERED_COLOR, 0.0);
            for (int runZ = minZ; runZ <= maxZ; runZ++) {
                float rowTop = rowTop(runZ, oy, h);
                float rowBottom = rowBottom(runZ, oy, h);
                for (int runX = minX; runX <= maxX; ) {
                    int height = heightAt(runX, runZ);
                    if (height == 0) {
                        runX++;
                        continue;
                    }
                    int end = runX + 1;
                    while (end <= maxX && heightAt(end, runZ) == height) {
                        end++;
                    }
                    // square-root curve so gentle hills still read; saturates at a 128-block swing.
                    double t = Math.sqrt(Math.min(1.0, Math.abs(height) / 128.0));
                    int alpha = (int) Math.round(minAlpha + (maxAlpha - minAlpha) * t);
                    if (alpha <= 0) {
                        runX = end;
                        continue;
                    }
                    int tint = height > 0 ? raised : lowered;
                    drawList.addRectFilled(screenX(runX, ox, w), rowTop, screenX(end, ox, w), rowBottom,
                            tint | (alpha << 24));
                    runX = end;
                }
            }
            // Contour lines where elevation crosses a band boundary.
            if (editingHeight || showHeightOverlay) {
                drawContours(drawList, ox, oy, w, h, minX, maxX, minZ, maxZ);
            }
        }

        // Drawing order: grid, sunken water, lakes, selection, mode overlays, paths, structures,
        // and labels last.
        drawGrid(drawList, ox, oy, w, h, size, minX, maxX, minZ, maxZ);
        drawWater(drawList, ox, oy, w, h, minX, maxX, minZ, maxZ);
        drawLakes(drawList, ox, oy, w, h, hovered);
        drawSelection(drawList, ox, oy, w, h, minX, maxX, minZ, maxZ);
        if (mode == Mode.RULES) {
            // Translucent orange areas show where the rules apply.
            drawRuleArea(drawList, ox, oy, w, h, minX, maxX, minZ, maxZ,
                    screenX(0, ox, w), screenY(size, oy, h), screenX(size, ox, w), screenY(0, oy, h));
        }
        if (mode == Mode.CHANCE) {
            // Translucent purple areas show the painted chance spots.
            drawChanceSpots(drawList, ox, oy, w, h, minX, maxX, minZ, maxZ);
        }
        drawPaths(drawList, ox, oy, w, h, hovered);

        drawStructures(drawList, ox, oy, w, h, minX, maxX, minZ, maxZ);
        if (mode == Mode.CHANCE) {
            // Chance labels last, so they sit above structure icons.
            drawChanceLabels(drawList, ox, oy, w, h);
        }

        // plan border and origin marker
        drawList.addRect(left, top, right, bottom, ImGuiTheme.PLAN_BORDER);
        float originCellX = screenX(plan.chunkToCell(0) + 0.5, ox, w);
        float originCellY = screenY(plan.chunkToCell(0) + 0.5, oy, h);
        drawList.addLine(originCellX - 5.0F, originCellY, originCellX + 5.0F, originCellY, ImGuiTheme.ORIGIN_MARK, 1.5F);
        drawList.addLine(originCellX, originCellY - 5.0F, originCellX, originCellY + 5.0F, ImGuiTheme.ORIGIN_MARK, 1.5F);
        if (inWorld) {
            drawPlayerMarker(drawList, ox, oy, w, h);
        }

        // The brush preview appears only for area tools, not while moving structures.
        if (hovered && hoverCellX != Integer.MIN_VALUE && usesBrushes()
                && !(mode == Mode.STRUCTURE && structureMoveTool)) {
            if (picking) {
                drawCellHighlight(drawList, ox, oy, w, h);
            } else {
                drawBrushPreview(drawList, ox, oy, w, h);
            }
        }
    }

    private void drawWater(ImDrawList drawList, float ox, float oy, float w, float h, int minX, int maxX, int minZ, int maxZ) {
        int tint = WorldPlannerClientConfig.imguiColour(WorldPlannerClientConfig.WATER_COLOR, WorldPlannerClientConfig.WATER_OPACITY);
        // A water colour with zero alpha draws nothing.
        if ((tint >>> 24) == 0) {
            return;
        }
        for (int runZ = minZ; runZ <= maxZ; runZ++) {
            float rowTop = rowTop(runZ, oy, h);
            float rowBottom = rowBottom(runZ, oy, h);
            for (int runX = minX; runX <= maxX; ) {
                // Cells whose height is below zero, meaning below sea level, are tinted as water.
                if (heightAt(runX, runZ) >= 0) {
                    runX++;
                    continue;
                }
                int end = runX + 1;
                while (end <= maxX && heightAt(end, runZ) < 0) {
                    end++;
                }
                drawList.addRectFilled(screenX(runX, ox, w), rowTop, screenX(end, ox, w), rowBottom, tint);
                runX = end;
            }
        }
    }

    /**
     * A cell's height: the painted terrain target when one is set, otherwise the biome's natural
     * elevation.
     */
    private int heightAt(int cellX, int cellZ) {
        int target = plan.targetHeightAt(cellX, cellZ);
        // Integer.MIN_VALUE marks "no target", which falls back to the biome's natural height.
        return target != Integer.MIN_VALUE ? target : naturalHeight(cellX, cellZ);
    }

    /** The biome's natural elevation at a cell, cached per palette and rebuilt when the plan or its revision changes. */
    private int naturalHeight(int cellX, int cellZ) {
        // Rebuilt only when the plan object or its revision changes; then one value per palette
        // entry plus one for the default.
        if (naturalHeightsPlan != plan || naturalHeightsRevision != plan.revision()) {
            List<ResourceKey<net.minecraft.world.level.biome.Biome>> palette = plan.palette();
            naturalHeights = new int[palette.size()];
            for (int i = 0; i < palette.size(); i++) {
                naturalHeights[i] = BiomeTerrainParameters.naturalElevation(palette.get(i));
            }
            naturalDefaultHeight = BiomeTerrainParameters.naturalElevation(plan.defaultBiome());
            naturalHeightsPlan = plan;
            naturalHeightsRevision = plan.revision();
        }
        int index = plan.paletteIndexAt(cellX, cellZ);
        // Index -1 is the default biome.
        return index == -1 ? naturalDefaultHeight : naturalHeights[index];
    }

    /** Topographic contour lines where the 8-block height band changes between neighbouring cells. */
    private void drawContours(ImDrawList drawList, float ox, float oy, float w, float h, int minX, int maxX, int minZ, int maxZ) {
        if (zoom < CONTOUR_MIN_ZOOM) {
            return;
        }
        int columns = maxX - minX + 1;
        // Bands of the first visible row; each loop step reuses the row above as the next row.
        int[] row = contourBands(minX, columns, minZ);
        for (int runZ = minZ; runZ <= maxZ; runZ++) {
            float rowTop = rowTop(runZ, oy, h);
            float rowBottom = rowBottom(runZ, oy, h);
            // No row above at the top edge of the plan, so no horizontal lines are drawn there.
            int[] rowAbove = plan.inBounds(minX, runZ + 1) ? contourBands(minX, columns, runZ + 1) : null;
            for (int i = 0; i < columns; i++) {
                int band = row[i];
                // A vertical line where the band changes between side-by-side cells.
                if (i + 1 < columns && row[i + 1] != band) {
                    float x = screenX(minX + i + 1, ox, w);
                    drawList.addLine(x, rowTop, x, rowBottom, contourColour(band, row[i + 1]));
                }
                // A horizontal line along the row's top where the band changes from the row above.
                if (rowAbove != null && rowAbove[i] != band) {
                    drawList.addLine(screenX(minX + i, ox, w), rowTop, screenX(minX + i + 1, ox, w), rowTop,
                            contourColour(band, rowAbove[i]));
                }
            }
            // The loop stops once there is no row above.
            row = rowAbove;
            if (row == null) {
                break;
            }
        }
    }

    private int[] contourBands(int minX, int columns, int cellZ) {
        int[] bands = new int[columns];
        for (int i = 0; i < columns; i++) {
            // floorDiv rounds negatives down, so heights -1 and 0 fall in bands -1 and 0 and a
            // line marks sea level.
            bands[i] = Math.floorDiv(heightAt(minX + i, cellZ), CONTOUR_STEP);
        }
        return bands;
    }

    /** A line that crosses a multiple of 32 blocks is drawn stronger than the others. */
    private static int contourColour(int bandA, int bandB) {
        // Any band boundary crossed that is a multiple of 32 blocks makes the line an index line.
        // For example, bands 3 and 4 cross 32 and give an index line, while bands 5 and 6 cross 48
        // and do not.
        for (int band = Math.min(bandA, bandB) + 1; band <= Math.max(bandA, bandB); band++) {
            if (Math.floorMod(band * CONTOUR_STEP, CONTOUR_INDEX_STEP) == 0) {
                return CONTOUR_INDEX_LINE;
            }
        }
        return CONTOUR_LINE;
    }

    private void drawGrid(ImDrawList drawList, float ox, float oy, float w, float h, int size, int minX, int maxX, int minZ, int maxZ) {
        // No grid below 2 pixels per cell.
        if (zoom < 2.0F) {
            return;
        }
        // Lines every 4 cells from 12 pixels per cell up, every 16 below that.
        int spacing = zoom >= 12.0F ? 4 : 16;
        float top = screenY(size, oy, h);
        float bottom = screenY(0, oy, h);
        // Starts at the multiple of the spacing at or below minX, so lines stay on fixed cells
        // while panning.
        for (int cellX = minX - Math.floorMod(minX, spacing); cellX <= maxX; cellX += spacing) {
            float x = screenX(cellX, ox, w);
            drawList.addLine(x, top, x, bottom, ImGuiTheme.GRID_LINE);
        }
        float left = screenX(0, ox, w);
        float right = screenX(size, ox, w);
        for (int cellZ = minZ - Math.floorMod(minZ, spacing); cellZ <= maxZ; cellZ += spacing) {
            float y = screenY(cellZ, oy, h);
            drawList.addLine(left, y, right, y, ImGuiTheme.GRID_LINE);
        }
    }

    private void drawSelection(ImDrawList drawList, float ox, float oy, float w, float h, int minX, int maxX, int minZ, int maxZ) {
        if (selection.isEmpty()) {
            return;
        }
        int fill = WorldPlannerClientConfig.imguiColour(WorldPlannerClientConfig.SELECTION_FILL_COLOR, WorldPlannerClientConfig.SELECTION_FILL_OPACITY);
        int edge = WorldPlannerClientConfig.imguiColour(WorldPlannerClientConfig.SELECTION_EDGE_COLOR, WorldPlannerClientConfig.SELECTION_EDGE_OPACITY);
        drawMask(drawList, selection, fill, edge, ox, oy, w, h, minX, maxX, minZ, maxZ);
    }

    /** Fills the areas where the rules apply: the whole plan when a rule covers everything, then
     *  the biome area, then the chunk area on top. */
    private void drawRuleArea(ImDrawList drawList, float ox, float oy, float w, float h, int minX, int maxX, int minZ, int maxZ,
                              float planLeft, float planTop, float planRight, float planBottom) {
        if (rulesPanel.coversEverything()) {
            drawList.addRectFilled(planLeft, planTop, planRight, planBottom, RULE_AREA_EVERYWHERE);
        }

        CellMask biomes = rulesPanel.biomeMask();
        if (biomes != null && !biomes.isEmpty()) {
            drawMask(drawList, biomes, RULE_AREA_BIOME_FILL, RULE_AREA_BIOME_EDGE, ox, oy, w, h, minX, maxX, minZ, maxZ);
        }
        CellMask chunks = rulesPanel.chunkMask();
        if (chunks != null && !chunks.isEmpty()) {
            drawMask(drawList, chunks, RULE_AREA_FILL, RULE_AREA_EDGE, ox, oy, w, h, minX, maxX, minZ, maxZ);
        }
    }

    /** Fills the areas the chance spots cover: other spots first, then the current group, then the
     *  current spot on top. */
    private void drawChanceSpots(ImDrawList drawList, float ox, float oy, float w, float h, int minX, int maxX, int minZ, int maxZ) {
        CellMask other = chancePanel.otherMask();
        if (other != null && !other.isEmpty()) {
            drawMask(drawList, other, CHANCE_OTHER_FILL, CHANCE_OTHER_EDGE, ox, oy, w, h, minX, maxX, minZ, maxZ);
        }
        CellMask group = chancePanel.groupMask();
        if (group != null && !group.isEmpty()) {
            drawMask(drawList, group, CHANCE_FILL, CHANCE_EDGE, ox, oy, w, h, minX, maxX, minZ, maxZ);
        }
        CellMask spot = chancePanel.spotMask();
        if (spot != null && !spot.isEmpty()) {
            drawMask(drawList, spot, CHANCE_SPOT_FILL, CHANCE_SPOT_EDGE, ox, oy, w, h, minX, maxX, minZ, maxZ);
        }
    }

    /** Draws the centred chance labels. Below 6 px per cell only the picked label is drawn. */
    private void drawChanceLabels(ImDrawList drawList, float ox, float oy, float w, float h) {
        for (ChancePanel.MapLabel label : chancePanel.mapLabels()) {
            if (!label.picked() && zoom < CHANCE_NUMBER_MIN_ZOOM) {
                continue;
            }
            float x = screenX(label.cellX() + 0.5, ox, w);
            float y = screenY(label.cellZ() + 0.5, oy, h);

            ImVec2 size = ImGui.calcTextSize(label.text());
            float left = x - size.x / 2.0F - 3.0F;
            float top = y - size.y / 2.0F - 1.0F;
            drawList.addRectFilled(left, top, left + size.x + 6.0F, top + size.y + 2.0F,
                    label.picked() ? CHANCE_PICK_BG : CHANCE_LABEL_BG, 3.0F);
            drawList.addText(left + 3.0F, top + 1.0F, ImGuiTheme.TEXT, label.text());
        }
    }

    private void drawMask(ImDrawList drawList, CellMask mask, int fill, int edge, float ox, float oy, float w, float h,
                          int minX, int maxX, int minZ, int maxZ) {
        // Edges are drawn only from 3 pixels per cell up; below that the fill alone shows the
        // mask.
        boolean outline = zoom >= SELECTION_EDGE_MIN_ZOOM;
        int limit = maxX + 1;
        for (int runZ = minZ; runZ <= maxZ; runZ++) {
            float top = rowTop(runZ, oy, h);
            float bottom = rowBottom(runZ, oy, h);
            int runEnd;
            // Walks the row as runs: nextSet finds where a run starts and nextClear where it ends,
            // so each run is one rectangle.
            for (int cellX = mask.nextSet(runZ, minX, limit); cellX < limit; cellX = mask.nextSet(runZ, runEnd, limit)) {
                runEnd = mask.nextClear(runZ, cellX + 1, limit);
                float left = screenX(cellX, ox, w);
                float right = screenX(runEnd, ox, w);
                drawList.addRectFilled(left, top, right, bottom, fill);
                if (outline) {
                    // an edge along every boundary with cells outside the mask keeps irregular
                    // shapes readable
                    if (!mask.contains(cellX - 1, runZ)) {
                        drawList.addLine(left, top, left, bottom, edge);
                    }
                    if (!mask.contains(runEnd, runZ)) {
                        drawList.addLine(right, top, right, bottom, edge);
                    }
                    // Top and bottom edges, drawn along the parts where the neighbouring row is
                    // outside the mask.
                    drawRowEdge(drawList, mask, runZ + 1, cellX, runEnd, top, ox, w, edge);
                    drawRowEdge(drawList, mask, runZ - 1, cellX, runEnd, bottom, ox, w, edge);
                }
            }
        }
    }

    /** Draws an edge along this run wherever the neighbouring row lies outside the mask. */
    private void drawRowEdge(ImDrawList drawList, CellMask mask, int neighbourZ, int fromX, int toX,
                             float y, float ox, float w, int edge) {
        int clearEnd;
        // Alternates spans: from each clear cell to the next set one draws an edge, then jumps to
        // the next clear cell.
        for (int cellX = fromX; cellX < toX; cellX = mask.nextClear(neighbourZ, clearEnd, toX)) {
            clearEnd = mask.nextSet(neighbourZ, cellX, toX);
            if (clearEnd > cellX) {
                drawList.addLine(screenX(cellX, ox, w), y, screenX(clearEnd, ox, w), y, edge);
            }
        }
    }

    private void drawStructures(ImDrawList drawList, float ox, float oy, float w, float h, int minX, int maxX, int minZ, int maxZ) {
        // At least MIN_ICON pixels, scaled by the configured icon scale.
        float iconSize = Math.max(MIN_ICON, zoom) * WorldPlannerClientConfig.structureIconScale();
        // When icons are larger than a cell, the plan is split into patches of cells about one icon
        // wide and only the first structure found in each patch is drawn.
        int patch = zoom < iconSize ? Math.max(1, Mth.ceil(iconSize / zoom)) : 0;
        Set<Long> occupied = patch > 0 ? new HashSet<>() : null;
        structureIconHits.clear();
        for (Map.Entry<Long, ResourceKey<Structure>> entry : plan.structures().entrySet()) {
            if (hiddenStructures.contains(entry.getValue())) {
                continue;
            }
            int cellX = WorldPlan.keyToCellX(entry.getKey());
            int cellZ = WorldPlan.keyToCellZ(entry.getKey());
            // The patch is claimed before the viewport check, so the first structure in iteration
            // order owns its patch.
            if (occupied != null && !occupied.add(WorldPlan.cellKey(Math.floorDiv(cellX, patch), Math.floorDiv(cellZ, patch)))) {
                continue;
            }
            if (cellX < minX || cellX > maxX || cellZ < minZ || cellZ > maxZ) {
                continue;
            }
            float centreX = (screenX(cellX, ox, w) + screenX(cellX + 1, ox, w)) / 2.0F;
            float centreY = (screenY(cellZ, oy, h) + screenY(cellZ + 1, oy, h)) / 2.0F;
            float x = centreX - iconSize / 2.0F;
            float y = centreY - iconSize / 2.0F;
            Ui.drawItem(drawList, PlanVisuals.structureIcon(entry.getValue()), x, y, iconSize);
            // Recorded for hover and click tests on the next frame.
            structureIconHits.add(new StructureIconHit(entry.getKey(), x, y, iconSize));
        }
    }

    /**
     * The cell of the structure under the cursor: the hovered cell if it holds one, otherwise the
     * cell of a structure icon drawn under the cursor.
     *
     * @return the cell marked by a structure under the cursor, or null if none is there
     */
    @Nullable
    private Long structureCellUnderCursor(int cellX, int cellZ) {
        if (plan.structureAt(cellX, cellZ) != null) {
            return WorldPlan.cellKey(cellX, cellZ);
        }
        // Look for an icon drawn under the cursor, the last drawn first.
        ImGuiIO io = ImGui.getIO();
        // Searched from the last drawn icon, which is the one on top.
        for (int i = structureIconHits.size() - 1; i >= 0; i--) {
            StructureIconHit hit = structureIconHits.get(i);
            if (hit.contains(io.getMousePosX(), io.getMousePosY())
                    && plan.structureAt(WorldPlan.keyToCellX(hit.cell()), WorldPlan.keyToCellZ(hit.cell())) != null) {
                return hit.cell();
            }
        }
        return null;
    }

    /** The structure under the cursor, by either route - the hovered cell, or an icon under the cursor. */
    @Nullable
    private ResourceKey<Structure> structureUnderCursor(int cellX, int cellZ) {
        Long cell = structureCellUnderCursor(cellX, cellZ);
        return cell == null ? null : plan.structureAt(WorldPlan.keyToCellX(cell), WorldPlan.keyToCellZ(cell));
    }

    private void drawCellHighlight(ImDrawList drawList, float ox, float oy, float w, float h) {
        if (!plan.inBounds(hoverCellX, hoverCellZ)) return;
        drawList.addRectFilled(screenX(hoverCellX, ox, w), rowTop(hoverCellZ, oy, h),
                screenX(hoverCellX + 1, ox, w), rowBottom(hoverCellZ, oy, h), ImGuiTheme.BRUSH_PREVIEW);
    }

    private void drawBrushPreview(ImDrawList drawList, float ox, float oy, float w, float h) {
        if (isLakeTool()) return;
        if (brush == Brush.BUCKET) {
            // The bucket shows only the clicked cell, and only if it can be edited.
            if (!editable(hoverCellX, hoverCellZ)) return;
            drawList.addRectFilled(screenX(hoverCellX, ox, w), rowTop(hoverCellZ, oy, h),
                    screenX(hoverCellX + 1, ox, w), rowBottom(hoverCellZ, oy, h), ImGuiTheme.BRUSH_PREVIEW);
            return;
        }
        int radius = brushRadius[0];
        float circleLimit = (radius + 0.5F) * (radius + 0.5F);
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // The same shape test as applyBrush, so the preview matches what a click paints.
                if (brush == Brush.SQUARE || dx * dx + dz * dz <= circleLimit) {
                    int cellX = hoverCellX + dx;
                    int cellZ = hoverCellZ + dz;
                    if (!plan.inBounds(cellX, cellZ) || !editable(cellX, cellZ)) continue;
                    drawList.addRectFilled(screenX(cellX, ox, w), rowTop(cellZ, oy, h),
                            screenX(cellX + 1, ox, w), rowBottom(cellZ, oy, h), ImGuiTheme.BRUSH_PREVIEW);
                }
            }
        }
    }

    // ---- status card ------------------------------------------------------
    private void drawStatusBar() {
        // The status message shows only while the cursor is off the plan; otherwise the hovered
        // cell's details take its place.
        if (hoverCellX == Integer.MIN_VALUE || !plan.inBounds(hoverCellX, hoverCellZ)) {
            if (!status.isEmpty()) {
                Ui.mutedText(status);
            } else {
                Ui.mutedText(plan.size() + " x " + plan.size() + " chunks   |   zoom "
                        + String.format("%.2f", zoom));
            }
            return;
        }

        StringBuilder text = new StringBuilder();
        text.append("Block ").append(plan.cellToBlock(hoverCellX)).append(", ").append(plan.cellToBlock(hoverCellZ));
        text.append("   |   ").append(PlanVisuals.biomeName(plan.biomeAt(hoverCellX, hoverCellZ).location()).getString());
        ResourceKey<Structure> structure = structureUnderCursor(hoverCellX, hoverCellZ);
        if (structure != null) {
            text.append("   |   ").append(PlanVisuals.structureName(structure.location()).getString());
        }
        // The natural height is approximate, hence the tilde.
        text.append("   |   Biome Height: ~").append(naturalHeight(hoverCellX, hoverCellZ));
        int target = plan.targetHeightAt(hoverCellX, hoverCellZ);
        if (target != Integer.MIN_VALUE) {
            text.append("   |   Target Height: ").append(target);
        }
        PlannedPath line = hoverLine;
        if (line != null) {
            text.append("   |   ").append(line.isRiver() ? "River: " : "Path: ").append(line.name());
        }
        if (mode == Mode.RULES) {
            List<String> rules = rulesPanel.rulesAt(hoverCellX, hoverCellZ);
            text.append("   |   ").append(rules.isEmpty() ? "No rules" : "Rules: " + String.join(", ", rules));
        }
        if (mode == Mode.CHANCE) {
            List<String> groups = chancePanel.groupsAt(hoverCellX, hoverCellZ);
            text.append("   |   ").append(groups.isEmpty() ? "No chance spot" : "Chance: " + String.join(", ", groups));
        }
        if (hoverLake >= 0 && hoverLake < plan.lakes().size()) {
            PlannedLake lake = plan.lakes().get(hoverLake);
            text.append("   |   Lake ").append(hoverLake + 1).append(": ")
                    .append(lake.radius() * 2).append(" across, ").append(lake.depth()).append(" deep");
        }
        Ui.mutedText(text.toString());
    }

    // ---- regenerate chunks ------------------------------------------------
    /** Confirms deleting and re-generating the chunks under the selection. */
    private boolean drawRegeneratePopup() {
        if (openRegenerate) {
            ImGui.openPopup("Re-generate chunks###wp-regenerate");
            openRegenerate = false;
        }
        if (!ImGui.beginPopupModal("Re-generate chunks###wp-regenerate", ImGuiWindowFlags.AlwaysAutoResize)) {
            return false;
        }
        IconLayer.beginLayer();

        int count = selection.count();
        ImGui.text(count + (count == 1 ? " chunk" : " chunks")
                + " will be deleted and generated again.");
        ImGui.spacing();
        ImGui.pushTextWrapPos(ImGui.getCursorPosX() + 420);
        Ui.mutedWrapped("They are rebuilt from the plan as it is now, which is applied to the world first. "
                + "Chunks near you are rebuilt as soon as you are back in the game; the rest wait until you get close to them.");
        ImGui.spacing();
        ImGui.textColored(ImGuiTheme.DANGER, "Everything in them is lost: builds, chests and their contents, "
                + "animals and other mobs. This cannot be undone.");
        ImGui.popTextWrapPos();
        ImGui.spacing();

        if (Ui.dangerButton("Re-generate", 160)) {
            // The selection's packed keys are turned into Minecraft ChunkPos longs.
            long[] chunks = selectionChunks().map(this::savedChunkToChunkPos).toArray();
            // On success the plan has been applied, so its dirty flag is cleared.
            if (InWorldPlanning.regenerate(plan, LongArrayList.wrap(chunks))) {
                plan.clearDirty();
                status = "Plan applied; " + count + (count == 1 ? " chunk" : " chunks") + " queued to re-generate.";
            } else {
                status = "The world is no longer running; nothing was re-generated.";
            }
            ImGui.closeCurrentPopup();
        }
        ImGui.sameLine();
        if (ImGui.button("Cancel", 160, 0)) {
            ImGui.closeCurrentPopup();
        }
        ImGui.endPopup();
        return true;
    }

    // ---- player position marker -------------------------------------------
    private long savedChunkToChunkPos(long key) {
        // Unpacks with the plan's cell key layout and repacks as a ChunkPos long.
        return ChunkPos.asLong(WorldPlan.keyToCellX(key), WorldPlan.keyToCellZ(key));
    }

    /** The local player in (fractional) grid cells, or null if there is no player. */
    @Nullable
    private double[] playerCell() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        // A chunk is 16 blocks, so one block is 1/16 of a cell.
        return new double[]{plan.chunkToCell(0) + player.getX() / 16.0,
                plan.chunkToCell(0) + player.getZ() / 16.0};
    }

    private void drawPlayerMarker(ImDrawList drawList, float ox, float oy, float w, float h) {
        LocalPlayer player = Minecraft.getInstance().player;
        double[] cell = playerCell();
        if (player == null || cell == null) return;

        float x = screenX(cell[0], ox, w);
        float y = screenY(cell[1], oy, h);
        // Minecraft yaw 0 faces +Z, which is up on this map, so the arrow's direction in screen
        // space is (−sin, −cos).
        double yaw = Math.toRadians(player.getYRot());
        float dirX = (float) -Math.sin(yaw);
        float dirY = (float) -Math.cos(yaw);
        float size = 9F;
        // The tip is 9 pixels ahead of the player and the back 5.4 pixels behind, with sides 5.85
        // pixels out to each side.
        float tipX = x + dirX * size;
        float tipY = y + dirY * size;
        float backX = x - dirX * size * 0.6F;
        float backY = y - dirY * size * 0.6F;
        float sideX = -dirY * size * 0.65F;
        float sideY = dirX * size * 0.65F;
        drawList.addTriangleFilled(tipX, tipY, backX + sideX, backY + sideY, backX - sideX, backY - sideY, ImGuiTheme.TEXT);
        drawList.addTriangle(tipX, tipY, backX + sideX, backY + sideY, backX - sideX, backY - sideY, ImGuiTheme.CANVAS_VOID, 1.5F);
    }

    // ============================================================ popups ==

    private void drawResizePopup() {
        if (openResize) {
            ImGui.openPopup("Resize plan###wp-resize");
            openResize = false;
        }
        if (ImGui.beginPopupModal("Resize plan###wp-resize", ImGuiWindowFlags.AlwaysAutoResize)) {
            IconLayer.beginLayer();

            Ui.mutedText("Currently " + plan.size() + " x " + plan.size() + " chunks");
            ImGui.setNextItemWidth(240);
            ImGui.inputInt("New size (chunks)", resizeSize);
            int size = resizeSize.get();
            // Sizes from 8 to 1024 chunks are valid, other than the current size.
            boolean valid = size >= 8 && size <= 1024 && size != plan.size();
            if (size < 8 || size > 1024) {
                ImGui.textColored(ImGuiTheme.DANGER, "Size must be between 8 and 1024.");
            } else if (!plan.fitsWithin(size)) {
                ImGui.textColored(ImGuiTheme.WARNING, "Smaller than the painted area - anything outside will be lost.");
            }

            ImGui.spacing();
            ImGui.beginDisabled(!valid);
            if (Ui.primaryButton("Resize", 140)) {
                // Replaces the plan and the selection, saves, drops the undo history and refits
                // the view.
                plan = plan.resized(size);
                selection = selection.resizedTo(size);
                persist();
                undoStack.clear();
                viewInitialised = false;
                ImGui.closeCurrentPopup();
            }
            ImGui.endDisabled();
            ImGui.sameLine();
            if (ImGui.button("Cancel", 140, 0)) {
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }
    }

    /** Draws the dialogs the context menus open. */
    private void drawContextDialogs() {
        drawDisplayPopup();
        drawIconPopup();
        chunkPreviewDialog.draw();
        structurePreviewDialog.draw();
    }

    private boolean drawRandomizePopup() {
        if (openRandomize) {
            ImGui.openPopup("Randomize plan###wp-random");
            openRandomize = false;
        }
        ImGui.setNextWindowSize(680, 640, ImGuiCond.Appearing);
        if (!ImGui.beginPopupModal("Randomize plan###wp-random")) {
            return false;
        }
        IconLayer.beginLayer();

        ImGui.setNextItemWidth(320);
        ImGui.inputTextWithHint("Seed", "Leave blank for random", randomSeed);

        ImGui.spacing();
        // One tab per randomizer pass.
        float footerHeight = 104;
        if (ImGui.beginChild("###wp-random-tabs", 0, ImGui.getContentRegionAvailY() - footerHeight)) {
            if (ImGui.beginTabBar("###wp-random-bar")) {
                if (ImGui.beginTabItem("Biomes", ImGuiTabItemFlags.None)) {
                    drawRandomBiomeTab();
                    ImGui.endTabItem();
                }
                if (ImGui.beginTabItem("Structures", ImGuiTabItemFlags.None)) {
                    drawRandomStructureTab();
                    ImGui.endTabItem();
                }
                if (ImGui.beginTabItem("Terrain height")) {
                    drawRandomTerrainTab();
                    ImGui.endTabItem();
                }
                ImGui.endTabBar();
            }
        }
        ImGui.endChild();

        ImGui.separator();
        drawRandomizeFooter();
        drawContextDialogs();
        ImGui.endPopup();
        return true;
    }

    /**
     * Re-randomizes only the biomes or only the structures, with the randomizer's options.
     *
     * @param biomes true to replace the biomes, false for the structures
     */
    private boolean drawReplacePopup(boolean biomes) {
        String id = biomes ? "Replace biomes###wp-replace-biomes" : "Replace structures###wp-replace-structures";
        // Each modal has its own open flag and ID.
        if (biomes ? openReplaceBiomes : openReplaceStructures) {
            ImGui.openPopup(id);
            if (biomes) {
                openReplaceBiomes = false;
            } else {
                openReplaceStructures = false;
            }
        }
        ImGui.setNextWindowSize(680, 640, ImGuiCond.Appearing);
        if (!ImGui.beginPopupModal(id)) {
            return false;
        }
        IconLayer.beginLayer();

        ImGui.setNextItemWidth(320);
        ImGui.inputTextWithHint("Seed", "Leave blank for random", randomSeed);
        ImGui.spacing();
        float footerHeight = 104;
        if (ImGui.beginChild("###wp-replace-body", 0, ImGui.getContentRegionAvailY() - footerHeight)) {
            ImGui.spacing();
            if (biomes) {
                drawBiomeOptions(false);
            } else {
                drawStructureOptions(false);
            }
        }
        ImGui.endChild();
        ImGui.separator();
        drawReplaceFooter(biomes);
        drawContextDialogs();
        ImGui.endPopup();
        return true;
    }

    /** The replace popup's footer: what will change, and the Replace and Cancel buttons. */
    private void drawReplaceFooter(boolean biomes) {
        RandomizerSettings settings = replaceSettings(biomes);
        boolean loaded = !WorldgenRegistries.getNow().isEmpty();
        Set<?> allowed = biomes ? settings.biomes().allowed() : settings.structures().allowed();
        // allowed is null when nothing is unticked; an empty set means everything is unticked.
        boolean none = allowed != null && allowed.isEmpty();
        // Only the biome replace can work on a preset region instead of the selection.
        Set<Long> override = biomes ? replaceRegion : null;
        // Either the preset region or the selection must have cells.
        boolean noCells = override != null ? override.isEmpty() : selection.isEmpty();
        String what = biomes ? "biomes" : "structures";
        if (!WorldgenRegistries.isReady()) {
            Ui.mutedText("Loading registries...");
        } else if (none) {
            ImGui.textColored(ImGuiTheme.WARNING, "No " + what + " are selected.");
        } else if (noCells) {
            ImGui.textColored(ImGuiTheme.WARNING, override != null
                    ? "There are no " + replaceRegionLabel + " to replace."
                    : "Nothing is selected on the map, so nothing would change.");
        } else if (override != null) {
            Ui.mutedWrapped("The " + override.size() + " " + replaceRegionLabel
                    + " will be replaced. Replacing clears the undo history.");
        } else {
            Ui.mutedWrapped("The " + what + " of the " + selection.count()
                    + " selected cells will be replaced. Replacing clears the undo history.");
        }
        ImGui.spacing();
        ImGui.beginDisabled(!loaded || none || noCells);
        if (Ui.primaryButton("Replace", 160)) {
            // A preset region wins; otherwise the selection.
            Set<Long> region = override != null ? override : selection.toSet();
            if (PlanRandomizer.randomize(plan, resolveSeed(), settings, region)) {
                persist();
                // Replacing drops the undo history.
                undoStack.clear();
                status = "Replaced the " + what + " of " + region.size()
                        + (override != null ? " " + replaceRegionLabel + "." : " selected cells.");
            }
            replaceRegion = null;
            ImGui.closeCurrentPopup();
        }
        ImGui.endDisabled();
        ImGui.sameLine();
        if (ImGui.button("Cancel", 140, 0)) {
            replaceRegion = null;
            ImGui.closeCurrentPopup();
        }
    }

    /** The randomizer options with only one layer's pass switched on. */
    private RandomizerSettings replaceSettings(boolean biomes) {
        RandomizerSettings all = randomizerSettings();
        RandomizerSettings.Biomes b = all.biomes();
        RandomizerSettings.Structures st = all.structures();
        RandomizerSettings.Terrain t = all.terrain();
        // Copies the randomize settings with only one layer's pass on and terrain always off.
        return new RandomizerSettings(
                new RandomizerSettings.Biomes(biomes, b.allowed(), b.useTemperature(), b.useDepth(),
                        b.shares(), b.allMustAppear()),
                new RandomizerSettings.Structures(!biomes, st.density(), st.allowed(), st.followBiomes(),
                        st.limits(), st.allMustAppear()),
                new RandomizerSettings.Terrain(false, t.offset(), t.amplitude(), t.max(), t.followBiome()));
    }

    // ---- biome options ----------------------------------------------------
    private void drawRandomBiomeTab() {
        ImGui.spacing();
        ImGui.checkbox("Randomize biomes", randomBiomes);
        drawBiomeOptions(!randomBiomes.get());
    }

    /** The randomizer's biome options - the allow list, shared by the randomize and the replace popups. */
    private void drawBiomeOptions(boolean disabled) {
        ImGui.beginDisabled(disabled);
        ImGui.checkbox("Take temperature into account", randomUseTemperature);
        Ui.tip(CLIMATE_TIP);
        ImGui.checkbox("Take height into account", randomUseDepth);
        Ui.tip(CLIMATE_TIP);

        // Offered only while some share is set.
        if (!biomeShares.isEmpty() && ImGui.smallButton("Clear all percentages")) biomeShares.clear();
        ImGui.checkbox("All ticked biomes must appear", randomAllBiomes);
        Ui.tip("Every ticked biome gets at least one chunk, Nether and End biomes included - filter by #is_nether or #is_end and press None to leave them out.");
        ImGui.spacing();
        List<ResourceKey<Biome>> all = WorldgenRegistries.getNow().biomes();
        // Biome shares are percentages shown beside each row; the row menu reuses the palette's
        // biome actions.
        drawAllowList("biome", all, excludedBiomes, biomeFilter, tagsOf(Registries.BIOME), biomeShares, biomeCounts(),
                "Chunks",
                key -> PlanVisuals.biomeName(key.location()).getString(),
                (key, name) -> { Ui.biomeSwatchWidget(key, 16); ImGui.sameLine(); },
                (key, name) -> drawLimitBoxes(key, biomeShares, allowListGroup("biome"), "min %", "max %",
                        "Min % and max % bound how much of the area this biome covers; leave them blank to let the climate decide. Cells are traded with the neighbouring biomes that fit them best, so the map keeps its shape."),
                disabled, this::drawBiomeMenuItems);
        ImGui.endDisabled();
    }

    // ---- structure options ------------------------------------------------
    private void drawRandomStructureTab() {
        ImGui.spacing();
        ImGui.checkbox("Randomize structures", randomStructures);
        drawStructureOptions(!randomStructures.get());
    }

	/** Which rows the "Show" dropdown keeps. */
	private enum Show {
		ALL("All"),
		TICKED("Ticked"),
		UNTICKED("Unticked"),
		LIMITED("With min/max"),
		IN_PLAN("In the plan"),
		NOT_IN_PLAN("Not in the plan");

		final String label;
		Show(String label) {
			this.label = label;
		}
	}

	/** What the rows are ordered by; the direction says which way up. */
	private enum Sort {
		NAME("Name"),
		COUNT("Count in plan");

		final String label;
		Sort(String label) {
			this.label = label;
		}
	}

	/**
	 * The structure randomizer's options: placement density, the biome rule,
	 * limits and the list of structures that may be placed.
	 */
	private void drawStructureOptions(boolean disabled) {
		ImGui.beginDisabled(disabled);
		ImGui.setNextItemWidth(320);
		ImGui.sliderInt("##wp-density", randomDensity, 1, 100, "Density: %d%%");
		ImGui.checkbox("Only where the biome allows it", randomFollowBiomes);
		Ui.tip(randomFollowBiomes.get()
				? "A structure is only placed where its own biome tag accepts the biome underneath."
				: "Structures are scattered wherever they land, biome tags ignored.");
		if (!structureLimits.isEmpty() && ImGui.smallButton("Clear all limits")) {
			structureLimits.clear();
		}
		ImGui.checkbox("All ticked structures must appear", randomAllStructures);
		Ui.tip("Every ticked structure is placed at least once, unless its max is 0, like a minimum of 1 on each.");

		ImGui.spacing();
		List<ResourceKey<Structure>> all = WorldgenRegistries.getNow().structures();
		drawAllowList("structure", all, excludedStructures, structureFilter,
				tagsOf(Registries.STRUCTURE),
				structureLimits, structureCounts(), "Placed",
				key -> PlanVisuals.structureName(key.location()).getString(),
				(key, name) -> {
					Ui.itemWidget(PlanVisuals.structureIcon(key), 18);
					ImGui.sameLine();
				},
				(key, name) -> drawLimitBoxes(key, structureLimits, allowListGroup("structure"),
						"min", "max", "Min and max bound how many of this structure turn up; leave them blank for no limit. A minimum is met even if it means ignoring the density and the biome."),
				disabled, this::drawStructureMenuItems
		);
		ImGui.endDisabled();
	}

	private void drawRandomTerrainTab() {
		ImGui.spacing();
		ImGui.checkbox("Randomize terrain height", randomTerrain);
		ImGui.beginDisabled(!randomTerrain.get());
		ImGui.spacing();
		ImGui.setNextItemWidth(360);
		ImGui.sliderInt("##wp-height-offset", randomHeightOffset, -128, 256, "Height offset: %d blocks");
		Ui.tip("Added to every cell, to lift or sink the whole area.");
		ImGui.spacing();
		ImGui.setNextItemWidth(360);
		ImGui.sliderInt("##wp-height-amplitude", randomHeightAmplitude, 0, 128, "Height amplitude: %d blocks");
		Ui.tip("How far the noise swings either side of the offset.");
		ImGui.spacing();
		ImGui.setNextItemWidth(360);
		ImGui.sliderInt("##wp-height-max", randomHeightMax, 0, 256, "Height max: %d blocks");
		Ui.tip("Nothing ends up further than this from sea level, either way.");
		ImGui.spacing();
		ImGui.checkbox("Height follows the biome", randomHeightFollowsBiome);
		Ui.tip("Each cell starts from the height its biome's terrain sits at in vanilla, so peaks come out as mountains and oceans as basins instead of everything wandering around sea level.");
		if (randomHeightFollowsBiome.get()) {
			// A few extremes, to show where the current settings put them.
			ImGui.spacing();
			Ui.mutedText("For example: " + heightExample(Biomes.STONY_PEAKS) + ",   "
					+ heightExample(Biomes.PLAINS) + ",   "
					+ heightExample(Biomes.DEEP_OCEAN));
		}
		ImGui.endDisabled();
	}

	/** The biome's own elevation plus the offset, clamped to the max either way. */
	private String heightExample(ResourceKey<Biome> biome) {
		// The biome's natural elevation plus the offset, clamped to ± the max. For example, offset
		// 20 and elevation −40 show "−20"; only positive values get a plus sign.
		int height = Mth.clamp(randomHeightOffset[0] + BiomeTerrainParameters.naturalElevation(biome),
				-randomHeightMax[0], randomHeightMax[0]);
		return PlanVisuals.biomeName(biome.location()).getString() + " " + (height > 0 ? "+" : "") + height;
	}

	/** The set of rows sharing min/max, one per list kind. */
	private Set<Object> allowListGroup(String kind) {
		// One group per list kind, created on first use.
		return allowListGroups.computeIfAbsent(kind, k -> new HashSet<>());
	}

	/**
	 * The minimum and maximum boxes on one of the allow-list rows. If this
	 * row is part of a Ctrl-click group, every other row in it gets the same
	 * value.
	 */
	private static <T> void drawLimitBoxes(T key, Map<T, ImString[]> limits, Set<Object> group, String minHint, String maxHint, String tip) {
		var boxes = limits.get(key);
		// A row with no limits gets fresh buffers each frame; typing into them stores them.
		var min = boxes == null ? new ImString(6) : boxes[0];
		var max = boxes == null ? new ImString(6) : boxes[1];
		float boxWidth = 56;
		// Right-aligned against the row's edge.
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - boxWidth * 2 - ImGui.getStyle().getItemSpacingX());
		int flags = ImGuiInputTextFlags.CharsDecimal;
		ImGui.setNextItemWidth(boxWidth);
		boolean changed = ImGui.inputTextWithHint("##min", minHint, min, flags);
		Ui.tip(tip);
		ImGui.sameLine();
		ImGui.setNextItemWidth(boxWidth);
		changed |= ImGui.inputTextWithHint("##max", maxHint, max, flags);
		Ui.tip(tip);
		if (changed) {
			// Clearing both boxes removes the row's limit.
			if (min.get().isBlank() && max.get().isBlank()) {
				limits.remove(key);
			} else {
				limits.put(key, new ImString[]{min, max});
			}
			// Grouped rows get the same values, each in its own buffers.
			if (group.contains(key)) {
				for (Object other : group) {
					if (other.equals(key)) continue;
					if (min.get().isBlank() && max.get().isBlank()) {
						limits.remove(other);
					} else {
						limits.put((T) other, new ImString[]{new ImString(min.get(), 6), new ImString(max.get(), 6)});
					}
				}
			}
		}
	}

	/** Non-empty boxes as limits, clamped to the cap. */
	private static <T> Map<T, RandomizerSettings.Limit> limits(Map<T, ImString[]> boxesByKey, int cap) {
		Map<T, RandomizerSettings.Limit> limits = new HashMap<>();
		boxesByKey.forEach((key, boxes) -> {
			// parseCount turns text into a number, and the cap keeps biome shares within 100%.
			int min = Math.min(parseCount(boxes[0].get()), cap);
			int max = Math.min(parseCount(boxes[1].get()), cap);
			// A min above the max is lowered to it.
			if (max != -1 && min > max) min = max;
			var limit = new RandomizerSettings.Limit(min, max);
			// A limit with neither bound set is dropped.
			if (!limit.isNone()) limits.put(key, limit);
		});
		return limits;
	}

	/** The text boxes' words as numbers: blank or garbage mean no limit (-1), negatives count as 0. */
	private static int parseCount(String text) {
		try {
			// " 7 " gives 7, "-3" gives 0, blank gives -1, and "1.5" fails to parse and gives -1.
			return text.isBlank() ? -1 : Math.max(0, Integer.parseInt(text.trim()));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The allow-list body: search, filter dropdowns, All/None/Invert, sorting
	 * and the list itself. Shift-click ticks or unticks everything from the
	 * last row touched up to this one; Ctrl-click groups rows.
	 */
	private <K> void drawAllowList(String kind, List<ResourceKey<K>> all, Set<ResourceKey<K>> excluded,
			AllowFilter filter, Map<ResourceKey<K>, Set<ResourceLocation>> tags,
			Map<ResourceKey<K>, ImString[]> limits,
			Map<ResourceKey<K>, Integer> counts, String countLabel,
			Function<ResourceKey<K>, String> naming,
			RowDecoration<ResourceKey<K>> decorate, @Nullable RowDecoration<ResourceKey<K>> trailing,
			boolean disabled, Consumer<ResourceKey<K>> menu) {
		drawAllowFilters(kind, all, filter, tags);
		// Ticked means not excluded; limited means the row has limit boxes stored.
		var shown = filterRows(all, filter, tags, counts, naming, key -> !excluded.contains(key),
				limits::containsKey);
		boolean filtering = filter.active();
		// The number of entries not excluded.
		int selected = all.size() - (int) all.stream().filter(excluded::contains).count();
		Ui.mutedText(selected + " of " + all.size() + " " + kind + "s selected."
				+ (filtering ? " Showing " + shown.size() + "." : ""));
		if (ImGui.button("All", 90, 0)) {
			shown.forEach(excluded::remove);
		}
		if (ImGui.isItemHovered() && filtering) {
			Ui.setTooltip("Ticks only the " + kind + "s the filters show.");
		}
		ImGui.sameLine();
		if (ImGui.button("None", 90, 0)) {
			excluded.addAll(shown);
		}
		if (ImGui.isItemHovered() && filtering) {
			Ui.setTooltip("Unticks only the " + kind + "s the filters show.");
		}
		ImGui.sameLine();
		if (ImGui.button("Invert", 90, 0)) {
			for (var key : shown) {
				if (!excluded.remove(key)) excluded.add(key);
			}
		}
		ImGui.sameLine();
		drawSortControls(filter);
		if (ImGui.beginChild("##wp-allow-list", 0, Math.max(260, ImGui.getContentRegionAvailY()), true)) {
			// The group is trimmed to the shown rows, so rows the filters hide leave it.
			var group = allowListGroup(kind);
			group.retainAll(shown);
			Ui.mutedText(group.size() > 1
					? group.size() + " rows grouped: typing a min or max in one fills them all. Click a row to ungroup."
					: "Shift-click ticks a range; Ctrl-click groups rows to set their min and max together.");
			if (shown.isEmpty()) {
				Ui.mutedText("Nothing matches the filters.");
			} else {
				ImGui.separator();
				Ui.mutedText(Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
				ImGui.sameLine(countColumnX(countLabel));
				Ui.mutedText(countLabel);
			}
			for (int i = 0; i < shown.size(); i++) {
				var key = shown.get(i);
				var name = naming.apply(key);
				ImGui.pushID(key.toString());
				// Grouped rows are highlighted only when at least two are grouped.
				if (group.size() > 1 && group.contains(key)) {
					// Highlight grouped rows.
					float x = ImGui.getCursorScreenPosX();
					float y = ImGui.getCursorScreenPosY();
					ImGui.getWindowDrawList().addRectFilled(x - 4, y, x + ImGui.getContentRegionAvailX() + 4,
							y + ImGui.getFrameHeight(), ImGuiTheme.SELECTION_FILL);
				}
				decorate.draw(key, name);
				if (ImGui.checkbox(name, !excluded.contains(key))) {
					boolean shift = ImGui.getIO().getKeyShift();
					boolean ctrl = ImGui.getIO().getKeyCtrl();
					// The anchor is kept per kind; an anchor not shown gives -1 and only this row
					// changes.
					int anchor = shown.indexOf(allowListAnchors.get(kind));
					List<ResourceKey<K>> range = shift && anchor >= 0
							? shown.subList(Math.min(anchor, i), Math.max(anchor, i) + 1)
							: List.of(key);
					// Ctrl groups instead of ticking; Shift adds the whole range to the group.
					if (ctrl) {
						// Ctrl groups instead of ticking; with Shift it adds the whole range.
						if (shift) {
							group.addAll(range);
						} else if (!group.remove(key)) {
							group.add(key);
						}
					} else {
						// The whole range follows the clicked row's new state.
						boolean tick = excluded.contains(key);
						for (var ranged : range) {
							if (tick) {
								excluded.remove(ranged);
							} else {
								excluded.add(ranged);
							}
						}
						// A plain tick clears the group; a Shift range becomes the new group.
						group.clear();
						if (shift) group.addAll(range);
					}
					allowListAnchors.put(kind, key);
				}
				// Right-click opens the row's menu.
				if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled) && ImGui.isMouseReleased(ImGuiMouseButton.Right)) {
					ImGui.openPopup("##wp-allow-menu");
				}
				// The menu stays usable while the list is disabled.
				if (disabled) ImGui.endDisabled();
				if (ImGui.beginPopup("##wp-allow-menu")) {
					menu.accept(key);
					ImGui.endPopup();
				}
				if (disabled) ImGui.beginDisabled();
				int count = counts.getOrDefault(key, 0);
				String countText = formatCount(count);
				// Right-aligned under the count column's header.
				ImGui.sameLine(countColumnX(countLabel) + ImGui.calcTextSizeX(countLabel)
						- ImGui.calcTextSizeX(countText));
				if (count == 0) {
					Ui.mutedText(countText);
				} else {
					ImGui.text(countText);
				}
				// Trailing decorations such as the limit boxes come last on the row.
				if (trailing != null) trailing.draw(key, name);
				ImGui.popID();
			}
		}
		ImGui.endChild();
	}

	/** One label's left edge for every row's count, wide enough for the widest possible thousands grouping. */
	private static float countColumnX(String label) {
		return countColumnX(label, true);
	}

	private static float countColumnX(String label, boolean limitBoxes) {
		// The count ends where the limit boxes, if any, begin.
		float boxesWidth = limitBoxes ? 112 + ImGui.getStyle().getItemSpacingX() : 0;
		// Wide enough for the label or "0,000,000", whichever is wider.
		float width = Math.max(ImGui.calcTextSizeX(label), ImGui.calcTextSizeX("0,000,000"));
		// Leaves three item spacings and, if present, the limit boxes on the right.
		return ImGui.getWindowContentRegionMaxX() - boxesWidth - ImGui.getStyle().getItemSpacingX() * 3 - width;
	}

	private static final Show[] DIALOG_SHOW = {Show.ALL, Show.TICKED, Show.UNTICKED,
			Show.LIMITED, Show.IN_PLAN, Show.NOT_IN_PLAN};

	/** The palette has no checkbox to filter on: a row either is in the plan or it is not. */
	private static final Show[] PALETTE_SHOW = {Show.ALL, Show.IN_PLAN, Show.NOT_IN_PLAN};

	/**
	 * The rows that pass the "Show", tag and mod filters and match the search
	 * terms, sorted by the filter's order.
	 */
	private static <K> List<ResourceKey<K>> filterRows(List<ResourceKey<K>> all, AllowFilter filter,
			Map<ResourceKey<K>, Set<ResourceLocation>> tags,
			Map<ResourceKey<K>, Integer> counts,
			Function<ResourceKey<K>, String> naming,
			Predicate<ResourceKey<K>> ticked, Predicate<ResourceKey<K>> limited) {
		// Lower-cased search terms; a blank search yields one empty term that matchesTerms skips.
		var terms = List.of(filter.search.get().toLowerCase(Locale.ROOT).trim().split("\\s+"));
		// Lower-case names of the shown rows, for sorting.
		var names = new HashMap<ResourceKey<K>, String>();
		var shown = new ArrayList<ResourceKey<K>>();
		for (var key : all) {
			int count = counts.getOrDefault(key, 0);
			// The Show choice decides first.
			boolean passes = switch (filter.show) {
				case ALL -> true;
				case TICKED -> ticked.test(key);
				case UNTICKED -> !ticked.test(key);
				case LIMITED -> limited.test(key);
				case IN_PLAN -> count > 0;
				case NOT_IN_PLAN -> count == 0;
			};
			var keyTags = tags.getOrDefault(key, Set.of());
			// Then the tag and mod dropdowns.
			passes = passes && (filter.tag == null || keyTags.contains(filter.tag))
					&& (filter.namespace == null || filter.namespace.equals(key.location().getNamespace()));
			if (passes) {
				var name = naming.apply(key);
				// The search terms last; names are kept lower-cased for sorting.
				if (matchesTerms(terms, key, name, keyTags, count)) {
					names.put(key, name.toLowerCase(Locale.ROOT));
					shown.add(key);
				}
			}
		}
		// Equal counts fall back to the name, then the id.
		var byName = Comparator.<ResourceKey<K>, String>comparing(names::get)
				.thenComparing(key -> key.location().toString());
		// Count order, with the name as the tie-break.
		if (filter.sort == Sort.COUNT) {
			var byCount = Comparator.<ResourceKey<K>>comparingInt(key -> counts.getOrDefault(key, 0));
			shown.sort((filter.descending ? byCount.reversed() : byCount).thenComparing(byName));
		} else {
			shown.sort(filter.descending ? byName.reversed() : byName);
		}
		return shown;
	}

	private static <K> void drawAllowFilters(String kind, List<ResourceKey<K>> all, AllowFilter filter,
			Map<ResourceKey<K>, Set<ResourceLocation>> tags) {
		ImGui.setNextItemWidth(-1);
		drawSearchBox(kind, filter);
		// The dialog form with all six Show options on one line.
		drawFilterCombos(kind, all, filter, tags, DIALOG_SHOW, false);
		if (filter.active()) {
			ImGui.sameLine();
			if (ImGui.button("Clear filters")) {
				filter.reset();
			}
		}
	}

	/**
	 * A compact version of the filters: the search box with the dropdowns and
	 * sort controls behind a button. The button says "Filters*" while a
	 * dropdown or a non-default sort is in effect.
	 */
	private static <K> void drawCompactFilters(String kind, List<ResourceKey<K>> all, AllowFilter filter,
			Map<ResourceKey<K>, Set<ResourceLocation>> tags, Show[] options) {
		// The ### part keeps the button's ID the same with or without the star.
		var label = (filter.dropdownsActive() || filter.sort != Sort.NAME || filter.descending
				? "Filters*" : "Filters") + "###wp-filters";
		float buttonWidth = 80;
		// The search box takes the width left of the Filters button.
		ImGui.setNextItemWidth(ImGui.getContentRegionAvailX() - buttonWidth - ImGui.getStyle().getItemSpacingX());
		drawSearchBox(kind, filter);
		ImGui.sameLine();
		if (ImGui.button(label, buttonWidth, 0)) {
			ImGui.openPopup("##wp-filter-popup");
		}
		if (ImGui.beginPopup("##wp-filter-popup")) {
			drawFilterCombos(kind, all, filter, tags, options, true);
			drawSortControls(filter);
			ImGui.spacing();
			ImGui.beginDisabled(!filter.active());
			if (ImGui.button("Clear filters", 230, 0)) {
				filter.reset();
			}
			ImGui.endDisabled();
			ImGui.endPopup();
		}
	}

	private static void drawSearchBox(String kind, AllowFilter filter) {
		ImGui.inputTextWithHint("##wp-allow-search",
				"Search " + kind + "s   (#tag  @mod  -exclude)", filter.search);
		if (ImGui.isItemHovered()) {
			Ui.setTooltip("Every word has to match the name or id.\n#word matches a tag, @word matches the mod, and a leading - excludes instead.\ncount>5, count<=2 or count=0 match how many are already in the plan.\nFor example: #is_overworld -ocean count=0");
		}
	}

	/** The "Show", tag and mod dropdowns, either stacked or on one line. */
	private static <K> void drawFilterCombos(String kind, List<ResourceKey<K>> all, AllowFilter filter,
			Map<ResourceKey<K>, Set<ResourceLocation>> tags, Show[] options, boolean stacked) {
		ImGui.setNextItemWidth(stacked ? 230 : 160);
		if (ImGui.beginCombo("##wp-allow-show", "Show: " + filter.show.label)) {
			for (var option : options) {
				if (ImGui.selectable(option.label, filter.show == option)) {
					filter.show = option;
				}
			}
			ImGui.endCombo();
		}
		if (!stacked) ImGui.sameLine();

		// Which tags occur among these rows and how often, ordered by id.
		var tagCounts = new TreeMap<ResourceLocation, Integer>(Comparator.comparing(ResourceLocation::toString));
		for (var key : all) {
			// Counts how many entries in the list carry each tag, for the dropdown labels.
			tags.getOrDefault(key, Set.of()).forEach(tag -> tagCounts.merge(tag, 1, Integer::sum));
		}
		ImGui.setNextItemWidth(stacked ? 230 : 240);
		// A taller popup, as there can be many tags.
		if (ImGui.beginCombo("##wp-allow-tag",
				filter.tag == null ? "Tag: any" : "#" + filter.tag, ImGuiComboFlags.HeightLarge)) {
			if (ImGui.selectable("Any tag", filter.tag == null)) filter.tag = null;
			if (tagCounts.isEmpty()) {
				Ui.mutedText("No " + kind + " tags loaded.");
			}
			tagCounts.forEach((tag, count) -> {
				if (ImGui.selectable("#" + tag + "  (" + count + ")", tag.equals(filter.tag))) {
					filter.tag = tag;
				}
			});
			ImGui.endCombo();
		}
		if (!stacked) ImGui.sameLine();

		var namespaces = new TreeMap<String, Integer>();
		// Entries per mod namespace, in sorted order.
		all.forEach(key -> namespaces.merge(key.location().getNamespace(), 1, Integer::sum));
		ImGui.setNextItemWidth(stacked ? 230 : 170);
		if (ImGui.beginCombo("##wp-allow-mod",
				filter.namespace == null ? "Mod: any" : "Mod: " + filter.namespace)) {
			if (ImGui.selectable("Any mod", filter.namespace == null)) filter.namespace = null;
			namespaces.forEach((namespace, count) -> {
				if (ImGui.selectable(namespace + "  (" + count + ")", namespace.equals(filter.namespace))) {
					filter.namespace = namespace;
				}
			});
			ImGui.endCombo();
		}
	}

	private static void drawSortControls(AllowFilter filter) {
		ImGui.setNextItemWidth(170);
		if (ImGui.beginCombo("##wp-allow-sort", "Sort: " + filter.sort.label)) {
			for (var option : Sort.values()) {
				if (ImGui.selectable(option.label, filter.sort == option)) {
					// Switching to the count sort starts with most first,
					// switching to the name sort with A-Z.
					if (filter.sort != option) filter.descending = option == Sort.COUNT;
					filter.sort = option;
				}
			}
			ImGui.endCombo();
		}
		ImGui.sameLine();
		String direction = filter.sort == Sort.COUNT
				? (filter.descending ? "Most first" : "Fewest first")
				: (filter.descending ? "Z-A" : "A-Z");
		if (ImGui.button(direction + "###wp-allow-direction", 110, 0)) {
			filter.descending = !filter.descending;
		}
	}

    /**
     * Whether an entry matches every search term.
     *
     * <ul>
     *   <li>{@code @mod} matches the namespace.</li>
     *   <li>{@code #tag} matches membership in a tag.</li>
     *   <li>{@code count<=0} and the like compare the count in the plan.</li>
     *   <li>A leading {@code -} negates a term.</li>
     * </ul>
     *
     * <p>Plain words are substrings of the name or the id.
     */
    private static boolean matchesTerms(List<String> terms, ResourceKey<?> key, String name, Set<ResourceLocation> tags, int count) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        String id = key.location().toString();
        for (String raw : terms) {
            boolean negate = raw.startsWith("-") && raw.length() > 1;
            String term = negate ? raw.substring(1) : raw;
            // A lone "#" or "@" is ignored as incomplete.
            if (term.isEmpty() || term.equals("#") || term.equals("@")) continue;
            // A term like "count>=3" compares the plan count instead of matching text.
            Matcher countTerm = COUNT_TERM.matcher(term);
            boolean hit;
            if (countTerm.matches()) {
                long wanted = Long.parseLong(countTerm.group(2));
                hit = switch (countTerm.group(1)) {
                    case ">" -> count > wanted;
                    case ">=" -> count >= wanted;
                    case "<" -> count < wanted;
                    case "<=" -> count <= wanted;
                    // "=" is the remaining case.
                    default -> count == wanted;
                };
            } else if (term.startsWith("#")) {
                String wanted = term.substring(1);
                // Tags match by substring: "#ocean" matches "minecraft:is_ocean".
                hit = tags.stream().anyMatch(t -> t.toString().contains(wanted));
            } else if (term.startsWith("@")) {
                // "@" terms match the namespace by substring.
                hit = key.location().getNamespace().contains(term.substring(1));
            } else {
                hit = lowerName.contains(term) || id.contains(term);
            }
            // A term that hits when negated, or misses when not, fails the row.
            if (hit == negate) return false;
        }
        return true;
    }

    /** At most 18 digits, so Long.parseLong cannot overflow. */
    private static final Pattern COUNT_TERM = Pattern.compile("count(>=|<=|>|<|=)(\\d{1,18})");

    @SuppressWarnings("unchecked")
    private <K> Map<ResourceKey<K>, Set<ResourceLocation>> tagsOf(ResourceKey<? extends Registry<K>> registryKey) {
        WorldgenRegistries.Contents contents = WorldgenRegistries.getNow();
        // A new contents object from WorldgenRegistries invalidates every cached tag map.
        if (contents != tagCacheSource) {
            tagCache.clear();
            tagCacheSource = contents;
        }
        // Without registries the result is empty and nothing is cached.
        if (contents.registries() == null) return Map.of();
        return (Map<ResourceKey<K>, Set<ResourceLocation>>) (Map<?, ?>) tagCache.computeIfAbsent(registryKey, k -> {
            Map<ResourceKey<?>, Set<ResourceLocation>> byKey = new HashMap<>();
            // Builds the reverse map from each entry key to the ids of all tags containing it.
            contents.registries().registry(registryKey).ifPresent(registry -> registry.getTags().forEach(pair -> pair.getSecond().forEach(holder ->
                    holder.unwrapKey().ifPresent(key ->
                            byKey.computeIfAbsent(key, x -> new HashSet<>()).add(pair.getFirst().location())))));
            return byKey;
        });
    }

    private void drawRandomizeFooter() {
        RandomizerSettings settings = randomizerSettings();
        boolean loaded = !WorldgenRegistries.getNow().isEmpty();
        // Warns when a pass is on with every entry unticked.
        boolean noBiomes = settings.biomes().enabled() && settings.biomes().allowed() != null && settings.biomes().allowed().isEmpty();
        boolean noStructures = settings.structures().enabled() && settings.structures().allowed() != null && settings.structures().allowed().isEmpty();
        // Say why the button below is disabled.
        if (!WorldgenRegistries.isReady()) {
            Ui.mutedText("Loading registries...");
        } else if (settings.isEmpty()) {
            ImGui.textColored(ImGuiTheme.WARNING, "Nothing is turned on, so nothing would change.");
        } else if (noBiomes) {
            ImGui.textColored(ImGuiTheme.WARNING, "No biomes are selected on the Biomes tab.");
        } else if (noStructures) {
            ImGui.textColored(ImGuiTheme.WARNING, "No structures are selected on the Structures tab.");
        } else {
            Ui.mutedWrapped(selection.isEmpty()
                    ? "The whole plan will be re-rolled. Randomizing clears the undo history."
                    : "Only the " + selection.count() + " selected cells will be re-rolled.");
        }
        ImGui.spacing();
        ImGui.beginDisabled(!loaded || settings.isEmpty() || noBiomes || noStructures);
        if (Ui.primaryButton("Randomize", 160)) {
            // No selection means the whole plan.
            Set<Long> region = selection.isEmpty() ? null : selection.toSet();
            if (PlanRandomizer.randomize(plan, resolveSeed(), settings, region)) {
                // Store the settings on the saved selection being edited.
                if (region != null && activeSavedSelection >= 0 && activeSavedSelection < plan.savedSelections().size()) {
                    plan.setSavedSelection(activeSavedSelection, plan.savedSelections().get(activeSavedSelection).withRandomizeState(captureRandomizeState()));
                }
                persist();
                // Randomizing drops the undo history.
                undoStack.clear();
                status = region == null ? "Randomized the whole plan." : "Randomized " + region.size() + " selected cells.";
            }
            ImGui.closeCurrentPopup();
        }
        ImGui.endDisabled();
        ImGui.sameLine();
        if (ImGui.button("Cancel", 140, 0)) {
            ImGui.closeCurrentPopup();
        }
    }

    private RandomizerSettings randomizerSettings() {
        WorldgenRegistries.Contents contents = WorldgenRegistries.getNow();
        // Biome shares are capped at 100; structure limits are uncapped.
        return new RandomizerSettings(
                new RandomizerSettings.Biomes(randomBiomes.get(), allowed(contents.biomes(), excludedBiomes),
                        randomUseTemperature.get(), randomUseDepth.get(), limits(biomeShares, 100),
                        randomAllBiomes.get()),
                new RandomizerSettings.Structures(randomStructures.get(), randomDensity[0],
                        allowed(contents.structures(), excludedStructures), randomFollowBiomes.get(),
                        limits(structureLimits, Integer.MAX_VALUE), randomAllStructures.get()),
                new RandomizerSettings.Terrain(randomTerrain.get(), randomHeightOffset[0], randomHeightAmplitude[0], randomHeightMax[0], randomHeightFollowsBiome.get()));
    }

    /** The whole registry minus what was unticked, or null when nothing is excluded. */
    @Nullable
    private static <T> Set<T> allowed(List<T> all, Set<T> excluded) {
        // Null means no exclusions.
        if (excluded.isEmpty()) return null;
        // Keeps the registry's order.
        Set<T> set = new LinkedHashSet<>(all);
        set.removeAll(excluded);
        return set;
    }

    /** Empty means a random seed; text that is not a number is hashed. */
    private long resolveSeed() {
        String text = randomSeed.get().trim();
        // A blank box gives a fresh random seed.
        if (text.isEmpty()) return RandomSupport.generateUniqueSeed();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // Text that is not a number uses its string hash as the seed.
            return text.hashCode();
        }
    }

    private void drawDisplayPopup() {
        if (openDisplayPicker) {
            ImGui.openPopup("Biome display###wp-display");
            openDisplayPicker = false;
        }
        if (!ImGui.beginPopupModal("Biome display###wp-display", ImGuiWindowFlags.AlwaysAutoResize)) return;
        IconLayer.beginLayer();
        ResourceKey<Biome> biome = contextBiome;
        // Without a biome the dialog closes at once.
        if (biome == null) {
            ImGui.closeCurrentPopup();
            ImGui.endPopup();
            return;
        }

        Ui.biomeSwatchWidget(biome, 22);
        ImGui.sameLine();
        ImGui.text(PlanVisuals.biomeName(biome.location()).getString());

        displayTab = Ui.wrappingTabs("wp-display-tabs",
                new String[]{"Colour", "Texture", "Tint"},
                new String[]{"The colour the map paints this biome, and what shows through a texture wherever it is transparent.",
                        "A block's top texture, one block a cell. Zoomed far out the map goes back to the one colour that texture comes out as.",
                        "Multiplies the whole display - the texture if one is set, otherwise just the colour - by another colour."},
                displayTab);
        if (ImGui.beginChild("###wp-display-body", 440, 372)) {
            if (displayTab == 0) drawDisplayColorTab(biome);
            else if (displayTab == 1) drawDisplayTextureTab(biome);
            else drawDisplayTintTab(biome);
        }
        ImGui.endChild();
        // Changes made while dragging a picker are written out once the mouse is released.
        if ((displayColorDirty || displayTintDirty) && !ImGui.isMouseDown(ImGuiMouseButton.Left)) {
            VisualOverrides.flush();
            displayColorDirty = false;
            displayTintDirty = false;
        }

        ImGui.separator();
        if (Ui.primaryButton("Done", 140)) ImGui.closeCurrentPopup();
        ImGui.sameLine();
        // Reset is enabled only while an override exists.
        boolean changed = VisualOverrides.biomeColor(biome) != null || VisualOverrides.biomeTexture(biome) != null || VisualOverrides.biomeTint(biome) != null;
        ImGui.beginDisabled(!changed);
        if (ImGui.button("Reset display", 140, 0)) {
            VisualOverrides.setBiomeColor(biome, null);
            VisualOverrides.setBiomeTexture(biome, null);
            VisualOverrides.setBiomeTint(biome, null);
            seedColorEdit(biome);
            seedTintEdit(biome);
            displayColorDirty = false;
            displayTintDirty = false;
        }
        ImGui.endDisabled();
        ImGui.endPopup();
    }

    private void drawDisplayColorTab(ResourceKey<Biome> biome) {
        ImGui.setNextItemWidth(300);
        if (ImGui.colorPicker3("##colour", colorEdit)) {
            // Packs the picker's channels into 0xRRGGBB.
            int packed = (Math.round(colorEdit[0] * 255) << 16) | (Math.round(colorEdit[1] * 255) << 8) | Math.round(colorEdit[2] * 255);
            // Dropping back onto the built-in default removes the override.
            int fallback = PlanVisuals.defaultBiomeColor(biome.location()) & 0xFFFFFF;
            // Passes false and marks the dirty flag; drawDisplayPopup calls flush once the mouse
            // is up.
            VisualOverrides.setBiomeColor(biome, packed == fallback ? null : packed, false);
            displayColorDirty = true;
        }
    }

    private void drawDisplayTintTab(ResourceKey<Biome> biome) {
        Ui.mutedText("White leaves the display alone; anything else multiplies it, texture or not.");
        ImGui.setNextItemWidth(300);
        if (ImGui.colorPicker3("##tint", tintEdit)) {
            int packed = (Math.round(tintEdit[0] * 255) << 16) | (Math.round(tintEdit[1] * 255) << 8) | Math.round(tintEdit[2] * 255);
            // White removes the tint override.
            VisualOverrides.setBiomeTint(biome, packed == 0xFFFFFF ? null : packed, false);
            displayTintDirty = true;
        }
    }

    private void drawDisplayTextureTab(ResourceKey<Biome> biome) {
        ImGui.setNextItemWidth(-1);
        ImGui.inputTextWithHint("##texturesearch", "Search blocks", textureSearch);
        // The choice is applied after the list, so it does not change while being drawn.
        ResourceKey<Block> chosen = null;
        boolean clear = false;
        Biome value = PlanVisuals.biomeValue(biome);
        if (ImGui.beginChild("###wp-textures", 0, ImGui.getContentRegionAvailY(), true)) {
            if (ImGui.selectable("No texture - just the colour", PlanVisuals.biomeTexture(biome) == null, 0, 0, 24)) clear = true;
            String query = textureSearch.get().toLowerCase(Locale.ROOT).trim();
            int shown = 0;
            for (Block block : BuiltInRegistries.BLOCK) {
                if (block == Blocks.AIR) continue;
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                String name = block.getName().getString();
                if (!matches(query, id, name)) continue;
                ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
                // Only blocks with a texture tile for this biome are listed.
                BiomeTextures.Tile tile = BiomeTextures.of(key, value);
                if (tile == null) continue;
                ImGui.pushID(id.toString());
                float top = ImGui.getCursorScreenPosY();
                if (ImGui.selectable("##t", key.equals(PlanVisuals.biomeTexture(biome)), 0, 0, 24)) chosen = key;
                float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
                // Transparent tiles show the biome background behind them.
                if (!tile.opaque()) ImGui.getWindowDrawList().addRectFilled(x, top + 2, x + 20, top + 22,
                        ImGuiTheme.fromArgb(PlanVisuals.tint(biome, PlanVisuals.biomeBackground(biome))));
                ImGui.getWindowDrawList().addImage(tile.atlas(), x, top + 2, x + 20, top + 22,
                        tile.u0(), tile.v0(), tile.u1(), tile.v1(),
                        ImGuiTheme.fromArgb(PlanVisuals.tileTint(biome, tile)));
                ImGui.getWindowDrawList().addText(x + 28, top + 4, ImGuiTheme.TEXT, name);
                ImGui.popID();
                // At most 400 rows are listed.
                if (++shown >= 400) break;
            }
        }
        ImGui.endChild();
        if (chosen != null) {
            PlanVisuals.setBiomeTexture(biome, chosen);
        } else if (clear) {
            PlanVisuals.setBiomeTexture(biome, null);
        }
    }

    /** Searchable list of registered items; selecting one sets the structure's
     *  map icon.
     */
    private void drawIconPopup() {
        if (openIconPicker) {
            ImGui.openPopup("Structure icon###wp-icon");
            openIconPicker = false;
        }
        if (!ImGui.beginPopupModal("Structure icon###wp-icon", ImGuiWindowFlags.AlwaysAutoResize)) return;
        IconLayer.beginLayer();
        ResourceKey<Structure> structure = contextStructure;
        if (structure == null) {
            ImGui.closeCurrentPopup();
            ImGui.endPopup();
            return;
        }

        ImGui.text(PlanVisuals.structureName(structure.location()).getString());
        ImGui.setNextItemWidth(320);
        ImGui.inputTextWithHint("##iconsearch", "Search items", iconSearch);
        if (ImGui.beginChild("###wp-items", 340, 300, true)) {
            String query = iconSearch.get().toLowerCase(Locale.ROOT).trim();
            List<Item> matches = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR) continue;
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                // Items match by id only, not by display name; at most 400 are gathered.
                if (query.isEmpty() || id.toString().toLowerCase(Locale.ROOT).contains(query)) matches.add(item);
                if (matches.size() >= 400) break;
            }
            for (Item item : matches) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                ImGui.pushID(id.toString());
                float top = ImGui.getCursorScreenPosY();
                if (ImGui.selectable("##i", false, 0, 0, 24)) {
                    // Picking an item sets the icon and closes the dialog.
                    VisualOverrides.setStructureIcon(structure, ResourceKey.create(Registries.ITEM, id));
                    ImGui.closeCurrentPopup();
                }
                float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
                Ui.drawItem(ImGui.getWindowDrawList(), new ItemStack(item), x, top + 2, 20f);
                ImGui.getWindowDrawList().addText(x + 28, top + 4, ImGuiTheme.TEXT, item.getDescription().getString());
                ImGui.popID();
            }
        }
        ImGui.endChild();
        if (ImGui.button("Cancel", 140, 0)) ImGui.closeCurrentPopup();
        ImGui.endPopup();
    }
}

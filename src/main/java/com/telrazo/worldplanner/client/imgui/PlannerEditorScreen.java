package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.client.InWorldPlanning;
import com.telrazo.worldplanner.client.VisualOverrides;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;
import imgui.ImGui;
import imgui.type.ImBoolean;
import imgui.type.ImInt;
import imgui.type.ImString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {
	private static final int CONTOUR_STEP = 8;
	private static final int CONTOUR_INDEX_STEP = 32;
	private static final float CONTOUR_MIN_ZOOM = 3f;
	private static final int CONTOUR_LINE = 0x70000000;
	private static final int CONTOUR_INDEX_LINE = 0xC0000000;
	/**
	 * The zoom stays between MIN_ZOOM and MAX_ZOOM.
	 */
	private static final float MIN_ZOOM = 0.15f;
	private static final float MAX_ZOOM = 48f;
	private static final float ARROW_PAN_SPEED = 20f;
	private static final float TEXTURE_MIN_ZOOM = 5f;
	/** Zoom at and above which the selection's border is traced on the map. */
	private static final float SELECTION_EDGE_MIN_ZOOM = 3f;

	private enum Mode {
		BIOME("Biomes", BrushStroke.Layer.BIOME),
		STRUCTURE("Structures", BrushStroke.Layer.STRUCTURE),
		TERRAIN("Terrain", BrushStroke.Layer.TERRAIN),
		/**
		 * Modes with a null layer have no brush stroke layer of their own.
		 */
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
		 * Left and top edges are inclusive and right and bottom edges are exclusive. With x 10 and
		 * size 16, mouse x 10 is inside and 26 is not, so adjacent icons never both claim a point.
		 */
		boolean contains(float mouseX, float mouseY) {
			return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
		}
	}

	/** Terrain a stroke has already moved, and the height the ground started at. */
	private static final class Sculpted {
		private final int base;
		private float delta;

		Sculpted(int base) {
			this.base = base;
		}
	}

	private static final int RULE_AREA_FILL = ImGuiTheme.rgba(255, 154, 46, 96);
	private static final int RULE_AREA_EDGE = ImGuiTheme.rgba(255, 184, 92, 240);
	private static final int RULE_AREA_BIOME_FILL = ImGuiTheme.rgba(255, 154, 46, 44);
	private static final int RULE_AREA_BIOME_EDGE = ImGuiTheme.rgba(255, 184, 92, 128);
	private static final int RULE_AREA_EVERYWHERE = ImGuiTheme.rgba(255, 154, 46, 28);
	private static final int CHANCE_FILL = ImGuiTheme.rgba(176, 108, 255, 80);
	private static final int CHANCE_EDGE = ImGuiTheme.rgba(200, 150, 255, 224);
	private static final int CHANCE_SPOT_FILL = ImGuiTheme.rgba(216, 180, 255, 112);
	private static final int CHANCE_SPOT_EDGE = ImGuiTheme.rgba(255, 255, 255, 240);
	private static final int CHANCE_OTHER_FILL = ImGuiTheme.rgba(176, 108, 255, 32);
	private static final int CHANCE_OTHER_EDGE = ImGuiTheme.rgba(176, 108, 255, 96);
	private static final int CHANCE_LABEL_BG = ImGuiTheme.rgba(16, 8, 32, 192);
	private static final int CHANCE_PICK_BG = ImGuiTheme.rgba(90, 42, 154, 224);
	private static final float CHANCE_NUMBER_MIN_ZOOM = 6f;
	private static final int MIN_ICON = 14;
	private static final float MIN_SIDEBAR = 200f;
	private static final float MAX_SIDEBAR = 560f;
	private static final float SPLITTER_WIDTH = 6f;
	private static final float BRUSH_PANEL_WIDTH = 400f;
	private static final float RULES_PANEL_WIDTH = 480f;
	private static final String CLIMATE_TIP = "Biomes are chosen the way vanilla chooses them, from the climate at each chunk. Turning an axis off stops it narrowing the choice.";
	private static final int UNDO_DEPTH = 40;
	private static final int MAX_FILL_CELLS = 400000;
	private static final float NODE_GRAB_RADIUS = 9f;
	private static final float NODE_RADIUS = 5f;
	private static final float CURVE_GRAB_RADIUS = 7f;

	private WorldPlan plan;

	/** Editing the plan of the running world rather than a stored one. */
	private final boolean inWorld;

	private boolean discardOnClose;

	private boolean openRegenerate;

	private boolean scanningGenerated;
	private boolean strokeErase;
	private boolean swallowLeft;
	/** Whether the map's right-click menu was open last frame. */
	private boolean mapContextWasOpen;

	/** The cell the right-click menu was opened on. */
	private int contextCellX;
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

	private final GenerateWorldDialog generateDialog = new GenerateWorldDialog();

	private final ChunkPreviewDialog chunkPreviewDialog = new ChunkPreviewDialog();

	private final StructurePreviewDialog structurePreviewDialog = new StructurePreviewDialog();

	private record NodeHit(int path, int node) {
	}

	private final RandomSource random = RandomSource.create();

	/** Cells stamped since the mouse went down. */
	private final Set<Long> strokeCells = new HashSet<>();

	private final Deque<UndoStep> undoStack = new ArrayDeque<>();

	/** The paint stroke in progress, or null. */
	@Nullable
	private BrushStroke currentStroke;

	/** Whether a paint stroke is in progress. */
	private boolean strokeActive;

	private CellMask selection;

	/** The saved selection the current one came from, or -1 if it is a fresh one. */
	private int activeSavedSelection = -1;

	private final ImString savedSelectionName = new ImString(64);

	private final ImString renameSelection = new ImString(64);

	// The Select by popups.
	private boolean openSelectBiomes;

	private boolean openSelectStructures;

	private boolean openSelectPaths;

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

	private final int[] selectOutline = {0};

	private final int[] selectRadius = {0};

	private final int[] selectPathWidth = {0};

	private Combine selectCombine = Combine.REPLACE;

	/** What the popup would do, recomputed only when one of its inputs changes. */
	@Nullable
	private Set<Long> selectPreview;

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

	private final ImString pathName = new ImString(64);

	/** The path the name field above was filled for. */
	private int pathNameFor = -2;

	private final ImString pathBlockSearch = new ImString(64);

	private int selectedNode = -1;

	@Nullable
	private String addBlockTo;

	private boolean addBiomeOpen;

	private final ImString biomeSearch = new ImString(64);

	private WaterTool waterTool = WaterTool.LAKES;

	private final float[] lineColorEdit = new float[3];

	/** The line under the cursor. */
	@Nullable
	private PlannedPath hoverLine;

	private int selectedLake = -1;

	/** The lake under the cursor, or -1. */
	private int hoverLake = -1;

	private boolean draggingLake;

	private double lakeGrabX, lakeGrabZ;

	@Nullable
	private LakeEdit pendingLakeEdit;

	private final int[] lakeRadius = {12};

	private final int[] lakeDepth = {5};

	/** The lake the context menu was opened on, or -1. */
	private int contextLake = -1;

	private Mode mode = Mode.BIOME;

	/** The Rules mode's panel. */
	private final RulesPanel rulesPanel = new RulesPanel(new RulesPanel.Host() {
		@Override public WorldPlan plan() {
			return plan;
		}

		@Override public CellMask selection() {
			return selection;
		}

		@Override public void replaceSelection(CellMask cells) {
			selection = cells;
			// Replacing the selection detaches it from any saved selection, so later edits are not
			// taken for that saved one.
			activeSavedSelection = -1;
		}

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

	private Brush brush = Brush.SQUARE;
	/**
	 * The sidebar starts at the brush panel's width; MIN_SIDEBAR and MAX_SIDEBAR bound it after
	 * that.
	 */
	private float sidebarWidth = BRUSH_PANEL_WIDTH;

	private final AllowFilter biomePaletteFilter = new AllowFilter();

	private final AllowFilter structurePaletteFilter = new AllowFilter();

	/** Cached counts per biome and structure. */
	private Map<ResourceKey<Biome>, Integer> biomeCountCache = Map.of();

	private Map<ResourceKey<Structure>, Integer> structureCountCache = Map.of();

	/** The plan and revision the caches above describe. */
	@Nullable
	private WorldPlan countedPlan;
	private int countedRevision;

	/**
	 * One-element arrays because imgui-java's slider and drag widgets write the edited value back
	 * into element 0.
	 */
	private final int[] brushRadius = {0};

	private final int[] density = {40};

	private final int[] elevation = {32};

	private final int[] sculptStrength = {40};

	/** How fast the influence falls off from the brush centre, as a percentage. */
	private final int[] sculptSmoothness = {60};
	/** Whether the smooth brush flattens to the target height. */
	private boolean sculptToTarget;
	private final int[] sculptTarget = {0};

	/** The natural height of every cell, for {@link #naturalHeightsPlan} at {@link #naturalHeightsRevision}. */
	private int[] naturalHeights = new int[0];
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

	@Nullable
	private Object revealKey;

	@Nullable
	private ResourceKey<Biome> selectedBiome;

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

	private double cameraX, cameraZ;

	private float zoom = 1f;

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
	 * Integer.MIN_VALUE on both axes means the cursor is over no cell.
	 */
	private int hoverCellX = Integer.MIN_VALUE, hoverCellZ = Integer.MIN_VALUE;
	private String status = "";

	private boolean openResize;
	private boolean openRandomize;
	private boolean openReplaceBiomes;
	private boolean openReplaceStructures;

	private boolean openDisplayPicker;
	private boolean openIconPicker;

	private final ImInt resizeSize = new ImInt(0);
	private final ImString randomSeed = new ImString(64);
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

	// The randomize pass's own filters.
	private final AllowFilter biomeFilter = new AllowFilter();
	private final AllowFilter structureFilter = new AllowFilter();
	private final Map<net.minecraft.resources.ResourceKey<?>,
			Map<net.minecraft.resources.ResourceKey<?>, java.util.Set<net.minecraft.resources.ResourceLocation>>>
			tagCache = new java.util.HashMap<>();
	@Nullable private WorldgenRegistries.Contents tagCacheSource;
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
	private final float[] colorEdit = new float[3];

	private final float[] tintEdit = new float[] { 1f, 1f, 1f };

	private int displayTab;
	private boolean displayColorDirty;
	private boolean displayTintDirty;

	private final ImString textureSearch = new ImString(64);

	private final ImString iconSearch = new ImString(64);

	private static final float SELECT_FOOTER_HEIGHT = 84f;

	public PlannerEditorScreen(Screen parent, WorldPlan plan) {
		this(parent, plan, false);
	}

	/**
	 * Private so that in-world editing is only reached through the inWorld factory, which also
	 * sets its status line.
	 */
	private PlannerEditorScreen(Screen parent, WorldPlan plan, boolean inWorld) {
		super(Component.literal(plan.name()), parent);
		this.plan = plan;
		this.inWorld = inWorld;
		// When adopt returns true the plan is saved straight away. persist does nothing for the
		// in-world plan.
		if (VisualOverrides.adopt(plan)) {
			persist();
		}
		selectedBiome = plan.defaultBiome();
		// The selection is sized to the plan, and the camera starts at its centre; with a size of
		// 512 the camera starts at 256.0, 256.0.
		selection = new CellMask(plan.size());
		cameraX = plan.size() / 2.0;
		cameraZ = plan.size() / 2.0;
	}

	public static PlannerEditorScreen inWorld(Screen parent, WorldPlan plan) {
		PlannerEditorScreen screen = new PlannerEditorScreen(parent, plan, true);
		screen.status = "Editing this world's plan. Changes apply to chunks generated from now on.";
		return screen;
	}

	protected void init() {
		WorldgenRegistries.load();
	}

	/**
	 * Escape never closes the editor.
	 */
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	protected void onScreenClosed() {
		chunkPreviewDialog.release();
		structurePreviewDialog.close();
		// A stored plan is always saved on close. The in-world plan is applied only if it still
		// has unapplied changes and the discard flag is not set.
		if (!inWorld) {
			PlanStorage.save(plan);
		} else if (plan.isDirty() && !discardOnClose) {
			applyToWorld();
		}
	}

	@Override
	public boolean isPauseScreen() {
		// The game pauses under the editor only when it is editing the running world's plan.
		return inWorld;
	}

	/** Saves a stored plan; the in-world plan is applied instead. */
	private void persist() {
		if (!inWorld) {
			PlanStorage.save(plan);
		}
	}

	private void applyToWorld() {
		if (InWorldPlanning.apply(plan)) {
			// The dirty flag is cleared only when applying succeeded, so a failed apply stays
			// dirty and closing the screen tries again.
			plan.clearDirty();
			status = "Applied to the world. Chunks generated from now on follow the plan.";
		} else {
			status = "The world is no longer running; nothing was applied.";
		}
	}

	@Override
	protected void drawUi() {
		// Until the registries are ready, nothing else is drawn, including the Ctrl+Z and Ctrl+S
		// handling, because the rest of the editor reads them.
		if (!WorldgenRegistries.isReady()) {
			drawLoadingScreen();
			return;
		}
		// Ctrl+Z (ImGui key code 571)
		if (!ImGui.getIO().getWantTextInput() && ImGui.getIO().getKeyCtrl() && ImGui.isKeyPressed(571, false)) {
			undo();
		}
		handleShortcuts();
		// Ctrl+S (ImGui key code 564)
		if (!ImGui.getIO().getWantTextInput() && ImGui.getIO().getKeyCtrl() && ImGui.isKeyPressed(564, false)) {
			// In the running world, Ctrl+S applies the plan instead of writing it to storage.
			if (inWorld) {
				applyToWorld();
			} else {
				persist();
				status = "Saved.";
			}
		}
		Ui.fillViewport();
		// 140327: the full-screen editor window's flags, with a menu bar
		if (ImGui.begin("###wp-editor", 140327)) {
			// This runs before anything else in the window, so every panel this frame sees the
			// hidden paths tracked against the current path list.
			trackHiddenPaths();
			drawMenuBar();
			// Keeps 26 pixels under the body for the status bar, which is drawn after it.
			float bodyHeight = ImGui.getContentRegionAvailY() - 26f;
			drawSidebar(bodyHeight);
			// Zero spacing keeps the sidebar, splitter and canvas flush, so dragging the splitter
			// resizes the sidebar with no gap.
			ImGui.sameLine(0f, 0f);
			drawSplitter(bodyHeight);
			ImGui.sameLine(0f, 0f);
			drawCanvas(bodyHeight);
			ImGui.sameLine();
			drawBrushPanel(bodyHeight);
			drawStatusBar();
			drawStructuresViewPanel();
			drawPathsViewPanel();
			drawResizePopup();
			boolean modalShown = drawRandomizePopup();
			// The popups are combined with |= rather than || so every one is still drawn each
			// frame; short-circuiting would stop drawing the rest once one reported being shown.
			modalShown |= drawReplacePopup(true);
			modalShown |= drawReplacePopup(false);
			modalShown |= drawSelectBiomesPopup();
			modalShown |= drawSelectStructuresPopup();
			modalShown |= drawSelectPathsPopup();
			// Generating a new world is offered only for a stored plan, never from inside a
			// running world.
			if (!inWorld) {
				generateDialog.draw(plan, this);
			}
			modalShown |= drawRegeneratePopup();
			// Context dialogs open only when no modal popup was shown this frame, so the two never
			// stack.
			if (!modalShown) {
				drawContextDialogs();
			}
		}
		// End is called whether or not begin returned true, as ImGui requires every begin to be
		// paired with an end.
		ImGui.end();
		// Edits are committed once the drag that made them has stopped.
		if (pendingPathEdit != null && draggingNode < 0 && !ImGui.isAnyItemActive() && !ImGui.isAnyMouseDown()) {
			commitPathEdit();
		}
		if (pendingLakeEdit != null && !draggingLake && !ImGui.isAnyItemActive() && !ImGui.isAnyMouseDown()) {
			commitLakeEdit();
		}
		// The rules and chance panels commit their own pending edits after the window, like the
		// path and lake edits above.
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
			// A search made only of whitespace counts as empty.
			return !search.get().isBlank() || dropdownsActive();
		}

		boolean dropdownsActive() {
			return show != Show.ALL || tag != null || namespace != null;
		}

		/**
		 * Clears the search and both dropdowns. The sort field and its direction are kept.
		 */
		void reset() {
			search.set("");
			show = Show.ALL;
			tag = null;
			namespace = null;
		}
	}
}

package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlannerClientConfig;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.WorldPlan;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiPopupFlags;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImBoolean;
import imgui.type.ImInt;
import imgui.type.ImString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {
    private enum Mode {
        BIOME ("Biomes", BrushStroke.Layer.BIOME),
        STRUCTURE ("Structures", BrushStroke.Layer.STRUCTURE),
        TERRAIN ("Terrain", BrushStroke.Layer.TERRAIN),
        WATER ("Water", null),
        PATHS ("Paths", null),
        RULES ("Rules", null),
        CHANCE ("Chance", null),
        SELECT ("Selection", null);

        private final String label;
        /** The brush layer this mode paints, or {@code null} for modes that don't paint with the brush. */
        @Nullable
        private final BrushStroke.Layer layer;

        Mode(String label, @Nullable BrushStroke.Layer layer) {
            this.label = label;
            this.layer = layer;
        }
    }

    /**
     * The declaration order is the order the number keys select brushes in. SMOOTH comes last, so
     * only the fifth key depends on the mode.
     */
    private enum Brush {
        ROUND("Round", "Paints a circle of cells."),
        SQUARE("Square", "Paints a square of cells."),
        BUCKET("Bucket", "Floods the whole connected area matching the cell you click."),
        SPRAY("Spray", "Scatters into the brush area while you hold the button down."),
        SMOOTH("Smooth", "Raises the ground where you drag and lowers it with Ctrl held, "
                + "fading out towards the edge of the brush. With a target height it flattens to it instead.");

        private final String label;
        private final String help;

        Brush(String label, String help) {
            this.label = label;
            this.help = help;
        }

        /** Whether the brush has a size at all. The bucket has none. */
        boolean hasRadius() {
            return this != BUCKET;
        }

        /** Sculpting only makes sense in the terrain layer. */
        boolean isTerrainOnly() {
            return this == SMOOTH;
        }
    }

    /** The plan being edited. */
    private WorldPlan plan;
    /** True when editing the plan of an existing world. */
    private final boolean inWorld;
    /** Set once the user chose to close without applying changes to an in-world plan. */
    private boolean discardOnClose;
    @Nullable
    private Set<Long> replaceRegion;
    /** The cells the current stroke has already touched. */
    private final Set<Long> strokeCells = new HashSet<>();
    /** Edits that can be undone, oldest first. */
    private final Deque<UndoStep> undoStack = new ArrayDeque<>();
    /** The stroke being painted, while the button is held. */
    @Nullable
    private BrushStroke currentStroke;
    /** True while a stroke is in progress. */
    private boolean strokeActive;

    /** Cells highlighted on the map — the target for replacing biomes or structures. */
    private CellMask selection;
    /** The path selected for editing, or -1 for none. */
    private int selectedPath = -1;
    /** The node being dragged on the selected path, or -1 for none. */
    private int draggingNode = -1;
    /** The path edit in progress, pushed as one undo step when committed. */
    @Nullable
    private PathEdit pendingPathEdit;
    /** What the path name field is currently editing. */
    private int pathNameFor = -2;
    /** The lake selected for editing, or -1 for none. */
    private int selectedLake = -1;
    /** True while a lake's center is being dragged. */
    private boolean draggingLake;
    /** The lake edit in progress, pushed as one undo step when committed. */
    @Nullable
    private LakeEdit pendingLakeEdit;

    // --- Brush ---
    /** The layer that takes strokes: one of the three paint layers, or a non-painting mode. */
    private Mode mode = Mode.BIOME;
    private Brush brush = Brush.SQUARE;
    /** Brush size, in cells. */
    private final int[] brushRadius = {0};
    /** Cells the current stroke has sculpted, cleared when it ends. */
    private final Map<Long, Sculpted> sculpted = new HashMap<>();
    /**
     * Cleared whenever the layer changes by shortcut.
     */
    private boolean picking;
    private double cameraX;
    private double cameraZ;
    private boolean viewInitialised;
    private boolean showHeightOverlay = false;
    private boolean showElevationHints = false;
    private final Set<ResourceKey<Structure>> hiddenStructures = new HashSet<>();
    private final ImBoolean structuresPanelOpen = new ImBoolean(false);
    private final ImBoolean pathsPanelOpen = new ImBoolean(false);
    private final AllowFilter viewStructureFilter = new AllowFilter();

    private String status = "";
    private boolean openResize;
    private boolean openRandomize;
    private boolean openReplaceBiomes;
    private boolean openReplaceStructures;
    private final GenerateWorldDialog generateDialog = new GenerateWorldDialog();
    /**
     * Holds the size typed into the resize dialog.
     */
    private final ImInt resizeSize = new ImInt(0);
    /**
     * The buffer holds up to 64 characters of seed text.
     */
    private final ImString randomSeed = new ImString(64);

    /** Acts on the editor's keybinds for this frame. */
    private void handleShortcuts() {
        // Any held Ctrl, Alt or Super skips every binding below, so modifier combos never switch
        // layers, pick brushes or resize.
        ImGuiIO io = ImGui.getIO();
        // Ignore everything while the user is typing into a field, or a popup or modal has
        // focus. Otherwise binding "1" to BRUSH_1 would also capture typing digits into an
        // unrelated field.
        if (io.getWantTextInput() || io.getKeyCtrl() || io.getKeyAlt() || io.getKeySuper()
                || ImGui.isPopupOpen("", ImGuiPopupFlags.AnyPopup | ImGuiPopupFlags.AnyPopupLevel)) {
            return;
        }

        // Only one layer key is honoured per frame, in the order of this chain.
        Mode layer = null;
        if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_BIOMES, false)) layer = Mode.BIOME;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_STRUCTURES, false)) layer = Mode.STRUCTURE;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_TERRAIN, false)) layer = Mode.TERRAIN;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_WATER, false)) layer = Mode.WATER;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_PATHS, false)) layer = Mode.PATHS;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_RULES, false)) layer = Mode.RULES;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_CHANCE, false)) layer = Mode.CHANCE;
        else if (EditorKeybinds.pressed(EditorKeybinds.Action.LAYER_SELECTION, false)) layer = Mode.SELECT;
        // Pressing the key of the current layer leaves picking untouched.
        if (layer != null && layer != mode) {
            // Switching layers ends picking.
            picking = false;
            mode = layer;
        }

        EditorKeybinds.Action[] brushKeys = {
                EditorKeybinds.Action.BRUSH_1, EditorKeybinds.Action.BRUSH_2, EditorKeybinds.Action.BRUSH_3,
                EditorKeybinds.Action.BRUSH_4, EditorKeybinds.Action.BRUSH_5
        };
        // The number keys index this filtered list. Outside terrain it holds four brushes, so
        // BRUSH_5 does nothing there, and SMOOTH can only be picked while in TERRAIN.
        List<Brush> brushes = visibleBrushes();
        for (int i = 0; i < brushKeys.length; i++) {
            // If several brush keys fire in one frame, the highest index wins because later
            // iterations overwrite earlier ones.
            if (EditorKeybinds.pressed(brushKeys[i], false) && i < brushes.size() && usesBrushes()) {
                brush = brushes.get(i);
            }
        }

        // Pressing bigger and smaller in the same frame cancels out. The clamp keeps the radius in
        // 0..max, so at radius 0 "smaller" stays 0.
        int resize = 0;
        if (EditorKeybinds.pressed(EditorKeybinds.Action.BRUSH_BIGGER, true)) resize++;
        if (EditorKeybinds.pressed(EditorKeybinds.Action.BRUSH_SMALLER, true)) resize--;
        // The bucket has no size, so resizing is ignored while it is selected and the stored
        // radius is kept for the other brushes.
        if (resize != 0 && brush.hasRadius()) {
            brushRadius[0] = Mth.clamp(brushRadius[0] + resize, 0,
                    WorldPlannerClientConfig.maxBrushRadius());
        }
    }

    /** The brushes that apply to the current mode, in the order the number keys select them. */
    private List<Brush> visibleBrushes() {
        List<Brush> brushes = new ArrayList<>();
        for (Brush value : Brush.values()) {
            if (!value.isTerrainOnly() || mode == Mode.TERRAIN) brushes.add(value);
        }
        return brushes;
    }

    /** Describes the keys bound to an action, or an empty string when none are. */
    private static String shortcutSuffix(EditorKeybinds.Action action) {
        String keys = EditorKeybinds.describe(action);
        // Keeps tooltips free of an empty "Shortcut:" line when the action is unbound.
        return keys.isEmpty() ? "" : "Shortcut: " + keys;
    }

    private void drawLoadingScreen() {
        Ui.fillViewport();
        if (ImGui.begin("###wp-editor-loading", 139303)) {
            WorldgenRegistries.Progress progress = WorldgenRegistries.progress();
            float fraction = progress.fraction();
            // The bar is at most 480 wide and leaves 32 on each side otherwise. A 400-wide window
            // gives width 336 and left 32.
            float width = Math.min(480, ImGui.getWindowWidth() - 64);
            float left = (ImGui.getWindowWidth() - width) / 2f;

            ImGui.setCursorPosY(ImGui.getWindowHeight() / 2f - 70);
            centeredText("Loading \"" + plan.name() + "\"", ImGuiTheme.TEXT);
            ImGui.spacing();
            centeredText("Reading biomes and structures from every loaded mod.", ImGuiTheme.TEXT_MUTED);

            ImGui.spacing();
            ImGui.spacing();
            ImGui.setCursorPosX(left);
            // A negative fraction that changes with time keeps the bar animating while the total
            // is unknown.
            if (fraction < 0) {
                // Indeterminate progress.
                ImGui.progressBar(-(float) ImGui.getTime(), width, 18, "");
            } else {
                ImGui.progressBar(fraction, width, 18, progress.done() + " / " + progress.total());
            }

            ImGui.spacing();
            // Whole seconds since loading began; integer division truncates, so 1999 ms shows 1s.
            long seconds = (System.currentTimeMillis() - WorldgenRegistries.startedAt()) / 1000L;
            centeredText(progress.stage() + "...   " + seconds + "s", ImGuiTheme.TEXT_MUTED);

            ImGui.spacing();
            ImGui.spacing();
            ImGui.setCursorPosX((ImGui.getWindowWidth() - 120) / 2f);
            if (ImGui.button("Back", 120, 0)) {
                onClose();
            }
        }
        ImGui.end();
    }

    private static void centeredText(String text, int color) {
        ImGui.setCursorPosX((ImGui.getWindowWidth() - ImGui.calcTextSize(text).x) / 2f);
        ImGui.textColored(color, text);
    }

    /** Reverses the most recent edit, after committing any edits still in progress. */
    private void undo() {
        // Pending edits are pushed before popping. An edit still in progress therefore becomes the
        // step that gets undone, rather than being left behind on top of an older one.
        commitPathEdit();
        commitLakeEdit();
        rulesPanel.commit();
        chancePanel.commit();

        UndoStep step = undoStack.pollLast();
        if (step == null) {
            status = "Nothing to undo.";
            return;
        }
        step.undo(plan);
        rulesPanel.afterUndo();
        chancePanel.afterUndo();
        // An undo can remove paths or lakes, so drags are dropped and selections past the new list
        // ends are cleared. Resetting pathNameFor to -2 makes the name field reload instead of
        // writing into a different path.
        draggingNode = -1;
        draggingLake = false;
        if (selectedPath >= plan.paths().size()) selectedPath = -1;
        if (selectedLake >= plan.lakes().size()) selectedLake = -1;
        pathNameFor = -2;
        status = "Undid " + step.describe() + ".";
    }

    /** Adds an edit to the undo stack, dropping the oldest once it gets deep. */
    private void pushUndo(UndoStep step) {
        // The stack is capped at 40 steps. The oldest is evicted from the front, so the 41st push
        // drops the first edit.
        undoStack.addLast(step);
        // The loop pops until the size is back to 40, so only one step is evicted per push.
        while (undoStack.size() > 40) {
            undoStack.pollFirst();
        }
    }

    /** Starts recording a path edit, unless one is already in progress; it becomes one undo step when committed. */
    private void markPathEdit(String description) {
        // Repeated marks during one gesture keep the first snapshot and description, so the whole
        // gesture undoes as one step.
        if (pendingPathEdit == null) {
            pendingPathEdit = new PathEdit(plan, description);
        }
    }

    private void commitPathEdit() {
        // The field is cleared before pushing, so the next mark always starts a fresh snapshot. An
        // edit that ended where it began is dropped, leaving no empty undo steps.
        PathEdit edit = pendingPathEdit;
        pendingPathEdit = null;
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
        if (edit != null && !edit.isUnchanged(plan)) {
            pushUndo(edit);
        }
    }

    /** Opens a stroke. */
    private void beginStroke() {
        // Non-painting modes get no stroke but are still marked active, so endStroke runs for them
        // and pushes nothing.
        currentStroke = mode.layer == null ? null : new BrushStroke(mode.layer);
        strokeActive = true;
        strokeCells.clear();
    }

    /** Closes the stroke — everything it painted becomes one undo step. */
    private void endStroke() {
        strokeActive = false;
        // A click that painted nothing adds no undo step.
        if (currentStroke != null && !currentStroke.isEmpty()) {
            pushUndo(currentStroke);
        }
        currentStroke = null;
        strokeCells.clear();
        // The sculpted cells are cleared so the next stroke's fade starts over rather than
        // stacking on this one.
        sculpted.clear();
    }

    private void drawMenuBar() {
        if (!ImGui.beginMenuBar()) return;

        if (ImGui.beginMenu("Plan")) {
            if (inWorld) {
                if (ImGui.menuItem("Apply to world", "Ctrl+S")) applyToWorld();
                if (ImGui.isItemHovered()) {
                    Ui.setTooltip("Chunks that already exist keep their terrain; use Re-generate on a selection to rebuild them.");
                }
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
                    // The plan is saved before the dialog opens on it.
                    persist();
                    generateDialog.open(plan);
                }
            }
            ImGui.separator();
            if (ImGui.menuItem("Randomize...")) {
                // The seed field is emptied each time one of these dialogs opens.
                randomSeed.set("");
                openRandomize = true;
            }
            if (ImGui.menuItem("Resize...")) {
                // The field is prefilled with the current size, so confirming without changes
                // keeps it.
                resizeSize.set(plan.size());
                openResize = true;
            }
            ImGui.separator();
            if (ImGui.menuItem(inWorld ? "Apply and close" : "Close")) onClose();
            // Enabled only when the plan has unapplied changes.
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
                // The region is reset so the dialog does not reuse one from an earlier replace.
                replaceRegion = null;
                randomSeed.set("");
                openReplaceBiomes = true;
            }
            if (ImGui.menuItem("Replace structures...", "", false, hasSelection)) {
                randomSeed.set("");
                openReplaceStructures = true;
            }
            // This tests the item drawn last, so the hint appears on "Replace structures" only,
            // though both items share the same condition.
            if (!hasSelection && ImGui.isItemHovered(1024)) {
                Ui.setTooltip("Select the cells to replace first.");
            }
            ImGui.endMenu();
        }

        if (ImGui.beginMenu("View")) {
            if (ImGui.menuItem("Fit to window")) viewInitialised = false;
            if (ImGui.menuItem("Go to origin")) {
                // Chunk 0 converted to cell coordinates, so the camera centres on the world
                // origin.
                cameraX = plan.chunkToCell(0);
                cameraZ = plan.chunkToCell(0);
            }
            // This is only looked up in a world. The menu item is disabled when it is null, and a
            // disabled item never returns true, so player is not dereferenced while null.
            double[] player = inWorld ? playerCell() : null;
            if (inWorld && ImGui.menuItem("Go to my position", "", false, player != null)) {
                cameraX = player[0];
                cameraZ = player[1];
            }
            ImGui.separator();
            boolean editingTerrain = mode == Mode.TERRAIN;
            // While editing terrain the item shows as checked and is disabled. The user's own
            // choice is kept for the other modes.
            if (ImGui.menuItem("Show height overlay", "", showHeightOverlay || editingTerrain, !editingTerrain)) {
                showHeightOverlay = !showHeightOverlay;
            }
            if (editingTerrain && ImGui.isItemHovered(1024)) {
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

        ImGui.text("   " + plan.name());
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
}

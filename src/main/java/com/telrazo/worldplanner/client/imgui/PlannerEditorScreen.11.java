package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.client.InWorldPlanning;
import com.telrazo.worldplanner.client.PlanRandomizer;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.RandomizerSettings;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.PlannedLake;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiTabItemFlags;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImBoolean;
import imgui.type.ImInt;
import imgui.type.ImString;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {

    /** The editor's tool tabs; the layer is the brush-stroke layer a tab paints, if any. */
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
        SMOOTH("Smooth",
                "Raises the ground where you drag and lowers it with Ctrl held, fading out towards the edge of the brush. With a target height it flattens to it instead.");

        private final String label;
        private final String help;

        Brush(String label, String help) {
            this.label = label;
            this.help = help;
        }

        /**
         * Bucket floods a connected area instead of a fixed footprint, so it has no radius.
         */
        boolean hasRadius() {
            return this != BUCKET;
        }

        /**
         * Smooth changes heights, so it only applies on the terrain layer.
         */
        boolean isTerrainOnly() {
            return this == SMOOTH;
        }
    }

    private WorldPlan plan;

    private boolean openRegenerate;

    // ---- structure icons under the cursor ---------------------------------
    /** One structure icon as it was drawn this frame - the grid cell it marks, and where. */
    private record StructureIconHit(long cell, float x, float y, float size) {
        /**
         * The box is half-open: a point on the right or bottom edge belongs to the next icon, not
         * this one.
         */
        boolean contains(float mouseX, float mouseY) {
            return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
        }
    }

    /** This frame's icons, rebuilt as they are drawn. */
    private final List<StructureIconHit> structureIconHits = new ArrayList<>();

    /**
     * The cell of the structure under the cursor: the hovered cell if it holds one, otherwise the
     * cell of a structure icon drawn under the cursor.
     *
     * @return the cell marked by a structure under the cursor, or null if none is there
     */
    @Nullable
    private Long structureCellUnderCursor(int cellX, int cellZ) {
        // The hovered cell wins over any icon, so a structure in the cell under the cursor is
        // reported even when another cell's icon overlaps it.
        if (plan.structureAt(cellX, cellZ) != null) {
            return WorldPlan.cellKey(cellX, cellZ);
        }
        // Look for an icon drawn under the cursor, the last drawn first.
        ImGuiIO io = ImGui.getIO();
        // Icons drawn later sit on top, so walking the list backwards finds the visible one first
        // when icons overlap. The structure check skips an icon whose cell holds no structure in
        // the plan.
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

    // ---- editing state ----------------------------------------------------
    private final Deque<UndoStep> undoStack = new ArrayDeque<>();
    private CellMask selection;
    @Nullable
    private PlannedPath hoverLine;
    /** Index of the lake under the cursor, or -1. */
    private int hoverLake = -1;

    // ---- view state -------------------------------------------------------
    private Mode mode = Mode.BIOME;
    private Brush brush = Brush.SQUARE;
    /** Painting brush radius in cells; 0 paints a single cell. */
    private final int[] brushRadius = {0};
    private float zoom = 1F;
    private boolean viewInitialised;

    private int hoverCellX = Integer.MIN_VALUE;
    private int hoverCellZ = Integer.MIN_VALUE;

    private String status = "";

    // ---- popup state ------------------------------------------------------
    private boolean openResize;
    private boolean openRandomize;
    private boolean openReplaceBiomes;
    private boolean openReplaceStructures;
    private final ChunkPreviewDialog chunkPreviewDialog = new ChunkPreviewDialog();
    private final StructurePreviewDialog structurePreviewDialog = new StructurePreviewDialog();

    /** What the cells of {@link #replaceRegion} are called in the replace popup's texts. */
    @Nullable
    private String replaceRegionLabel;

    /**
     * 0 lies outside the 8 to 1024 range, so nothing is valid until a size is entered.
     */
    private final ImInt resizeSize = new ImInt(0);

    /** The randomizer seed; blank picks a random one. */
    private final ImString randomSeed = new ImString(64);
    /** Which passes the randomize popup runs - the seed above is shared by the ones that run. */
    private final ImBoolean randomBiomes = new ImBoolean(true);
    private final ImBoolean randomStructures = new ImBoolean(true);
    private final ImBoolean randomUseTemperature = new ImBoolean(true);
    private final ImBoolean randomUseDepth = new ImBoolean(true);
    /** Whether every ticked biome has to get at least one chunk. */
    private final ImBoolean randomAllBiomes = new ImBoolean(false);
    private final AllowFilter biomeFilter = new AllowFilter();
    private final Set<ResourceKey<Biome>> excludedBiomes = new HashSet<>();
    /** The min % and max % boxes of each biome. */
    private final Map<ResourceKey<Biome>, ImString[]> biomeShares = new HashMap<>();

    private void drawCellHighlight(ImDrawList drawList, float ox, float oy, float w, float h) {
        if (!plan.inBounds(hoverCellX, hoverCellZ)) return;
        drawList.addRectFilled(screenX(hoverCellX, ox, w), rowTop(hoverCellZ, oy, h),
                screenX(hoverCellX + 1, ox, w), rowBottom(hoverCellZ, oy, h), ImGuiTheme.BRUSH_PREVIEW);
    }

    private void drawBrushPreview(ImDrawList drawList, float ox, float oy, float w, float h) {
        // Lake tools draw no brush footprint.
        if (isLakeTool()) return;
        // Bucket previews only the clicked cell, and only if it can be edited; the flooded area is
        // not worked out for the preview.
        if (brush == Brush.BUCKET) {
            if (!editable(hoverCellX, hoverCellZ)) return;
            drawList.addRectFilled(screenX(hoverCellX, ox, w), rowTop(hoverCellZ, oy, h),
                    screenX(hoverCellX + 1, ox, w), rowBottom(hoverCellZ, oy, h), ImGuiTheme.BRUSH_PREVIEW);
            return;
        }
        int radius = brushRadius[0];
        // The half-cell margin rounds the circle outward: radius 1 gives 2.25, so the diagonals (1
        // + 1 = 2) are kept and the brush is a full 3 x 3; radius 2 gives 6.25, which keeps (2, 1)
        // at 5 but drops the corner (2, 2) at 8.
        float circleLimit = (radius + 0.5F) * (radius + 0.5F);
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // Square fills the whole (2r + 1) x (2r + 1) block; Round keeps only cells inside
                // the circle limit.
                if (brush == Brush.SQUARE || dx * dx + dz * dz <= circleLimit) {
                    int cellX = hoverCellX + dx;
                    int cellZ = hoverCellZ + dz;
                    // Cells off the plan or not editable are left out, so the preview matches what
                    // a stroke can touch.
                    if (!plan.inBounds(cellX, cellZ) || !editable(cellX, cellZ)) continue;
                    drawList.addRectFilled(screenX(cellX, ox, w), rowTop(cellZ, oy, h),
                            screenX(cellX + 1, ox, w), rowBottom(cellZ, oy, h), ImGuiTheme.BRUSH_PREVIEW);
                }
            }
        }
    }

    // ---- status card ------------------------------------------------------
    private void drawStatusBar() {
        // MIN_VALUE marks that no cell is hovered. Then the bar shows the last status message, or
        // the plan size and zoom when there is none.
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
        text.append("   |   Biome Height: ~").append(naturalHeight(hoverCellX, hoverCellZ));
        int target = plan.targetHeightAt(hoverCellX, hoverCellZ);
        // MIN_VALUE means the cell has no target height.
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
        // The hovered index is bounds-checked against the current lake list before use. The label
        // counts from 1, and radius times 2 gives the width.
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
        // The flag asks for the popup for one frame only. openPopup must be called outside the
        // modal and just once, so the flag is cleared straight away. The text after ### is the
        // popup's ImGui ID, so the title can be reworded without breaking the pairing.
        if (openRegenerate) {
            ImGui.openPopup("Re-generate chunks###wp-regenerate");
            openRegenerate = false;
        }
        if (!ImGui.beginPopupModal("Re-generate chunks###wp-regenerate", ImGuiWindowFlags.AlwaysAutoResize)) {
            return false;
        }
        IconLayer.beginLayer();

        // The count is taken before the button is pressed, so the confirmation text and the final
        // status report the same number.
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
            // Selection keys are grid cell keys; each one is turned into a chunk position long,
            // using the cell's X and Z directly as chunk coordinates.
            long[] chunks = selectionChunks().map(this::savedChunkToChunkPos).toArray();
            // The plan is only marked clean when the world accepted the request; on failure it
            // stays dirty and the status says nothing was queued.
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
        // True while the modal is open this frame, false when it is not showing.
        return true;
    }

    // ---- player position marker -------------------------------------------
    private long savedChunkToChunkPos(long key) {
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
        // The player is re-read here for its yaw; either lookup being null skips the marker for
        // this frame.
        if (player == null || cell == null) return;

        float x = screenX(cell[0], ox, w);
        float y = screenY(cell[1], oy, h);
        double yaw = Math.toRadians(player.getYRot());
        float dirX = (float) -Math.sin(yaw);
        float dirY = (float) -Math.cos(yaw);
        float size = 9F;
        float tipX = x + dirX * size;
        float tipY = y + dirY * size;
        float backX = x - dirX * size * 0.6F;
        float backY = y - dirY * size * 0.6F;
        // The side offset is the direction turned a quarter turn. With size 9, the tip sits 9 px
        // ahead of the player point, the back 5.4 px behind it, and the two rear corners 5.85 px
        // to either side of the back.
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
            // The Resize button needs a size in range that differs from the current one. A shrink
            // that cuts off painted cells is still allowed, with a warning. The initial 0 keeps
            // the button disabled until a size is typed.
            boolean valid = size >= 8 && size <= 1024 && size != plan.size();
            if (size < 8 || size > 1024) {
                ImGui.textColored(ImGuiTheme.DANGER, "Size must be between 8 and 1024.");
            } else if (!plan.fitsWithin(size)) {
                ImGui.textColored(ImGuiTheme.WARNING, "Smaller than the painted area - anything outside will be lost.");
            }

            ImGui.spacing();
            ImGui.beginDisabled(!valid);
            if (Ui.primaryButton("Resize", 140)) {
                plan = plan.resized(size);
                // The selection is resized to the same size as the plan, so the two grids keep
                // matching dimensions.
                selection = selection.resizedTo(size);
                persist();
                // The undo history is dropped after a resize, because its steps were recorded
                // against the grid before it. Clearing viewInitialised makes the view set itself
                // up again for the new size.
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
        // ImGui requires endChild whether or not beginChild returned true, so it sits outside the
        // if.
        ImGui.endChild();

        ImGui.separator();
        drawRandomizeFooter();
        drawContextDialogs();
        ImGui.endPopup();
        return true;
    }

    /** The cells the biome replace popup works on instead of the selection - null to use the selection. */
    @Nullable
    private Set<Long> replaceRegion;

    /**
     * Re-randomizes only the biomes or only the structures, with the randomizer's options.
     *
     * @param biomes true to replace the biomes, false for the structures
     */
    private boolean drawReplacePopup(boolean biomes) {
        String id = biomes ? "Replace biomes###wp-replace-biomes" : "Replace structures###wp-replace-structures";
        // Each kind of replace has its own open flag and popup ID, so the biome and structure
        // popups do not open each other.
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
        // A null allow set is not counted as empty. Only an allow set that exists and has nothing
        // ticked disables the button.
        boolean none = allowed != null && allowed.isEmpty();
        // Only the biome replace can work on a preset region instead of the selection.
        Set<Long> override = biomes ? replaceRegion : null;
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
        // The button needs the registries to have content, not just isReady, so it can stay
        // disabled after the loading text has gone.
        ImGui.beginDisabled(!loaded || none || noCells);
        if (Ui.primaryButton("Replace", 160)) {
            Set<Long> region = override != null ? override : selection.toSet();
            // History is cleared only when the randomizer reports a change; a false result leaves
            // the plan, the undo stack and the status alone but still closes the popup.
            if (PlanRandomizer.randomize(plan, resolveSeed(), settings, region)) {
                persist();
                undoStack.clear();
                status = "Replaced the " + what + " of " + region.size()
                        + (override != null ? " " + replaceRegionLabel + "." : " selected cells.");
            }
            // The preset region is single-use. It is dropped on Replace and on Cancel, so the next
            // replace falls back to the selection.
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
        // Exactly one pass runs: biomes when replacing biomes, structures otherwise. The terrain
        // pass is always off, and every other option is carried over unchanged from the randomize
        // popup.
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
        // Every option below, the allow list included, is greyed out together; drawAllowList is
        // also given the flag so its own controls follow it.
        ImGui.beginDisabled(disabled);
        ImGui.checkbox("Take temperature into account", randomUseTemperature);
        Ui.tip("Biomes are chosen the way vanilla chooses them, from the climate at each chunk. Turning an axis off stops it narrowing the choice.");
        ImGui.checkbox("Take height into account", randomUseDepth);
        Ui.tip("Biomes are chosen the way vanilla chooses them, from the climate at each chunk. Turning an axis off stops it narrowing the choice.");

        // The button is only drawn when percentages exist; thanks to the short-circuit it takes no
        // space otherwise.
        if (!biomeShares.isEmpty() && ImGui.smallButton("Clear all percentages")) biomeShares.clear();
        ImGui.checkbox("All ticked biomes must appear", randomAllBiomes);
        Ui.tip("Every ticked biome gets at least one chunk, Nether and End biomes included - filter by #is_nether or #is_end and press None to leave them out.");
        ImGui.spacing();
        List<ResourceKey<Biome>> all = WorldgenRegistries.getNow().biomes();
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

}

package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlannerClientConfig;
import com.telrazo.worldplanner.client.BiomeTextures;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.BiomeTerrainParameters;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImVec2;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {
    /** One editing mode. */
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
    /** A drawn structure icon in screen space, for hit-testing. */
    private record StructureIconHit(long cell, float x, float y, float size) {
        /**
         * The bounds are half-open, so a point on the right or bottom edge misses.
         */
        boolean contains(float mouseX, float mouseY) {
            return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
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
    private WorldPlan plan;

    private final boolean inWorld;
    private final List<StructureIconHit> structureIconHits = new ArrayList<>();
    private CellMask selection;

    private Mode mode = Mode.BIOME;
    private int[] naturalHeights = new int[0];
    private int naturalDefaultHeight;
    @Nullable
    private WorldPlan naturalHeightsPlan;
    private int naturalHeightsRevision;

    private boolean picking;
    private boolean structureMoveTool;

    // Camera: the plan-cell coordinate at the viewport centre, and the zoom in screen pixels per cell.
    private double cameraX;
    private double cameraZ;
    private float zoom = 1.0F;
    private boolean showHeightOverlay = false;
    /** Faint elevation tint shown without the full height overlay. */
    private boolean showElevationHints = false;
    /** Structures whose icons are not drawn. */
    private final Set<ResourceKey<Structure>> hiddenStructures = new HashSet<>();
    /**
     * Integer.MIN_VALUE means no cell is hovered.
     */
    private int hoverCellX = Integer.MIN_VALUE;


    /** Draws the biome fill, height overlay, grid, overlays, structure icons and the hover highlight. */
    private void paintMap(ImDrawList drawList, float ox, float oy, float w, float h, boolean hovered) {
        int size = plan.size();

        // void outside the plan
        drawList.addRectFilled(ox, oy, ox + w, oy + h, ImGuiTheme.CANVAS_VOID);

        // Z grows upward on screen, so cell row size is the top edge and row 0 the bottom.
        float left = screenX(0, ox, w);
        float right = screenX(size, ox, w);
        float top = screenY(size, oy, h);
        float bottom = screenY(0, oy, h);

        // When zoomed in far enough, biome cells render with their texture tinted by the biome.
        boolean textured = zoom >= 5.0F;
        // This is null when untextured, and also when the default biome has no tile; the flat
        // colour is used then.
        BiomeTextures.Tile defaultTile = textured ? PlanVisuals.biomeTile(plan.defaultBiome()) : null;

        drawList.addRectFilled(left, top, right, bottom,
                ImGuiTheme.fromArgb(defaultTile == null ? PlanVisuals.biomeColor(plan.defaultBiome())
                        : PlanVisuals.tint(plan.defaultBiome(), PlanVisuals.biomeBackground(plan.defaultBiome()))));

        // This is the visible cell range, clamped to the plan. For example, w = 800 at zoom 4
        // spans 100 cells each side of cameraX.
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
                int index = plan.paletteIndexAt(runX, runZ);
                BiomeTextures.Tile tile = index == -1 ? defaultTile
                        : (tiles != null && index < tiles.length ? tiles[index] : null);
                // The default biome with no tile is already covered by the plan-wide fill, so
                // there is nothing to draw for that cell.
                if (index == -1 && tile == null) {
                    runX++;
                    continue;
                }
                int end = runX + 1;
                // Runs compare raw palette indices, so a stretch of default-biome cells (-1) forms
                // one run too.
                while (end <= maxX && plan.paletteIndexAt(end, runZ) == index) {
                    end++;
                }

                if (tile != null) {
                    ResourceKey<net.minecraft.world.level.biome.Biome> biome = index == -1
                            ? plan.defaultBiome() : plan.palette().get(index);
                    // The default biome's tinted background is already the plan-wide fill, so only
                    // palette biomes need it under a non-opaque tile.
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
                    // index is never -1 here, because that case with a null tile was skipped
                    // above. The palette lookup is therefore in range.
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
            // For example, a heightOpacity of 0.5 gives a maxAlpha of 128 for the full overlay and
            // 58 for hints.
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
                    // This happens only when both alphas are 0. The run is still skipped as a
                    // whole.
                    if (alpha <= 0) {
                        runX = end;
                        continue;
                    }
                    int tint = height > 0 ? raised : lowered;
                    // In ImGui's packed colour the top byte is alpha.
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

        drawGrid(drawList, ox, oy, w, h, size, minX, maxX, minZ, maxZ);
        drawWater(drawList, ox, oy, w, h, minX, maxX, minZ, maxZ);
        drawLakes(drawList, ox, oy, w, h, hovered);
        drawSelection(drawList, ox, oy, w, h, minX, maxX, minZ, maxZ);
        // The order matters: each translucent layer draws over the one before it.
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
        // The origin cross marks the centre of the cell holding chunk 0.
        float originCellX = screenX(plan.chunkToCell(0) + 0.5, ox, w);
        float originCellY = screenY(plan.chunkToCell(0) + 0.5, oy, h);
        drawList.addLine(originCellX - 5.0F, originCellY, originCellX + 5.0F, originCellY, ImGuiTheme.ORIGIN_MARK, 1.5F);
        drawList.addLine(originCellX, originCellY - 5.0F, originCellX, originCellY + 5.0F, ImGuiTheme.ORIGIN_MARK, 1.5F);
        if (inWorld) {
            drawPlayerMarker(drawList, ox, oy, w, h);
        }

        // The brush preview and pick highlight are shown only in brush modes, and not while the
        // structure move tool is active.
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
        // A zero alpha byte means water is not shown, so the scan is skipped.
        if ((tint >>> 24) == 0) {
            return;
        }
        for (int runZ = minZ; runZ <= maxZ; runZ++) {
            float rowTop = rowTop(runZ, oy, h);
            float rowBottom = rowBottom(runZ, oy, h);
            for (int runX = minX; runX <= maxX; ) {
                // Only negative heights count as water; zero and above do not.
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
        // Integer.MIN_VALUE means no terrain target is painted here.
        return target != Integer.MIN_VALUE ? target : naturalHeight(cellX, cellZ);
    }

    /** The biome's natural elevation at a cell, cached per palette and rebuilt when the plan or its revision changes. */
    private int naturalHeight(int cellX, int cellZ) {
        // The cache holds one value per palette entry, not per cell. It is rebuilt when the plan
        // instance or its revision changes.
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
        return index == -1 ? naturalDefaultHeight : naturalHeights[index];
    }

    /** Topographic contour lines where the 8-block height band changes between neighbouring cells. */
    private void drawContours(ImDrawList drawList, float ox, float oy, float w, float h, int minX, int maxX, int minZ, int maxZ) {
        // Contours are hidden below 3 px per cell.
        if (zoom < 3.0F) {
            return;
        }
        int columns = maxX - minX + 1;
        // Only two rows of bands are held at once. Each row is computed once and then reused as
        // the row below the next one.
        int[] row = contourBands(minX, columns, minZ);
        for (int runZ = minZ; runZ <= maxZ; runZ++) {
            float rowTop = rowTop(runZ, oy, h);
            float rowBottom = rowBottom(runZ, oy, h);
            // Row z+1 is drawn above row z, so their shared boundary lies on this row's top edge.
            // Null means there is no row above to compare with.
            int[] rowAbove = plan.inBounds(minX, runZ + 1) ? contourBands(minX, columns, runZ + 1) : null;
            for (int i = 0; i < columns; i++) {
                int band = row[i];
                if (i + 1 < columns && row[i + 1] != band) {
                    float x = screenX(minX + i + 1, ox, w);
                    drawList.addLine(x, rowTop, x, rowBottom, contourColour(band, row[i + 1]));
                }
                if (rowAbove != null && rowAbove[i] != band) {
                    drawList.addLine(screenX(minX + i, ox, w), rowTop, screenX(minX + i + 1, ox, w), rowTop,
                            contourColour(band, rowAbove[i]));
                }
            }
            // The row above becomes the current row. When there is none, no later row can be
            // compared either, so the loop stops.
            row = rowAbove;
            if (row == null) {
                break;
            }
        }
    }

    private int[] contourBands(int minX, int columns, int cellZ) {
        int[] bands = new int[columns];
        for (int i = 0; i < columns; i++) {
            // floorDiv keeps negative heights in their own bands: -1 falls in band -1 and 0 in
            // band 0, so a contour separates them.
            bands[i] = Math.floorDiv(heightAt(minX + i, cellZ), 8);
        }
        return bands;
    }

    /** A line that crosses a multiple of 32 blocks is drawn stronger than the others. */
    private static int contourColour(int bandA, int bandB) {
        // Every band boundary between the two bands is checked, not only the nearest one. For
        // example, bands 3 and 5 cross heights 32 and 40, and 32 makes the line strong.
        for (int band = Math.min(bandA, bandB) + 1; band <= Math.max(bandA, bandB); band++) {
            if (Math.floorMod(band * 8, 32) == 0) {
                return 0xC0000000;
            }
        }
        return 0x70000000;
    }

    private void drawGrid(ImDrawList drawList, float ox, float oy, float w, float h, int size, int minX, int maxX, int minZ, int maxZ) {
        if (zoom < 2.0F) {
            return;
        }
        // Lines fall every 4 cells from 12 px per cell upward, and every 16 cells below that.
        // There is no grid under 2 px per cell.
        int spacing = zoom >= 12.0F ? 4 : 16;
        float top = screenY(size, oy, h);
        float bottom = screenY(0, oy, h);
        // Starting from the multiple of spacing at or below minX pins lines to absolute cells, so
        // they do not slide while panning. For example, minX 37 with spacing 16 starts at 32.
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
            // Below 6 px per cell, labels would overlap, so only the picked one is kept.
            if (!label.picked() && zoom < 6.0F) {
                continue;
            }
            float x = screenX(label.cellX() + 0.5, ox, w);
            float y = screenY(label.cellZ() + 0.5, oy, h);

            ImVec2 size = ImGui.calcTextSize(label.text());
            // The label box pads the text by 3 px on each side horizontally and 1 px vertically.
            float left = x - size.x / 2.0F - 3.0F;
            float top = y - size.y / 2.0F - 1.0F;
            drawList.addRectFilled(left, top, left + size.x + 6.0F, top + size.y + 2.0F,
                    label.picked() ? CHANCE_PICK_BG : CHANCE_LABEL_BG, 3.0F);
            drawList.addText(left + 3.0F, top + 1.0F, ImGuiTheme.TEXT, label.text());
        }
    }

    private void drawMask(ImDrawList drawList, CellMask mask, int fill, int edge, float ox, float oy, float w, float h,
                          int minX, int maxX, int minZ, int maxZ) {
        // Edges are drawn only from 3 px per cell upward.
        boolean outline = zoom >= 3.0F;
        int limit = maxX + 1;
        for (int runZ = minZ; runZ <= maxZ; runZ++) {
            float top = rowTop(runZ, oy, h);
            float bottom = rowBottom(runZ, oy, h);
            int runEnd;
            // Runs of set cells are found by alternating nextSet and nextClear, up to the
            // exclusive limit maxX + 1.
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
                    // Row z+1 lies above, on this run's top edge; row z-1 lies below, on its
                    // bottom edge.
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
        // This walks the clear stretches of the neighbour row within [fromX, toX). clearEnd is the
        // first set cell at or after cellX. The next stretch starts at the first clear cell after
        // clearEnd.
        for (int cellX = fromX; cellX < toX; cellX = mask.nextClear(neighbourZ, clearEnd, toX)) {
            clearEnd = mask.nextSet(neighbourZ, cellX, toX);
            if (clearEnd > cellX) {
                drawList.addLine(screenX(cellX, ox, w), y, screenX(clearEnd, ox, w), y, edge);
            }
        }
    }

    private void drawStructures(ImDrawList drawList, float ox, float oy, float w, float h, int minX, int maxX, int minZ, int maxZ) {
        // Icons are never under 14 px before scaling, even when cells are smaller.
        float iconSize = Math.max(14.0F, zoom) * WorldPlannerClientConfig.structureIconScale();
        // When icons are larger than a cell, the plan is split into patches of cells about one icon
        // wide and only the first structure found in each patch is drawn.
        int patch = zoom < iconSize ? Math.max(1, Mth.ceil(iconSize / zoom)) : 0;
        Set<Long> occupied = patch > 0 ? new HashSet<>() : null;
        // Hits are rebuilt every frame, so hit-testing matches the icons last drawn. Off-screen,
        // hidden and patch-skipped structures get no hit.
        structureIconHits.clear();
        for (Map.Entry<Long, ResourceKey<Structure>> entry : plan.structures().entrySet()) {
            if (hiddenStructures.contains(entry.getValue())) {
                continue;
            }
            int cellX = WorldPlan.keyToCellX(entry.getKey());
            int cellZ = WorldPlan.keyToCellZ(entry.getKey());
            // The patch is claimed before the visibility check, so which structure stands for a
            // patch does not change as the view pans. Hidden structures are skipped earlier and
            // never claim a patch.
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
            structureIconHits.add(new StructureIconHit(entry.getKey(), x, y, iconSize));
        }
    }

}

package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.client.BiomeTextures;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.PathBlock;
import com.telrazo.worldplanner.plan.PlannedLake;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.type.ImString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class PlannerEditorScreen extends ImGuiScreen {
    /** The map's water tools: lakes and rivers. */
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

    /** The plan being edited. */
    private WorldPlan plan;
    // -- Paths
    /** The open path's index, `-1` for none. */
    private int selectedPath = -1;
    /** Scratch copy of the open line's name, for the name field. */
    private final ImString pathName = new ImString(64);
    /** Which path `pathName` is showing the name of, so it refills when the selection moves elsewhere. */
    private int pathNameFor = -2;
    /** Search box for one of the path's block mixes. */
    private final ImString pathBlockSearch = new ImString(64);
    /** The node being edited, `-1` for none. */
    private int selectedNode = -1;
    /** Which block mix (path or per-biome) is adding a block, `null` for none. */
    @Nullable
    private String addBlockTo;
    private boolean addBiomeOpen;
    private final ImString biomeSearch = new ImString(64);
    /** The line colour picker's scratch value. */
    private final float[] lineColorEdit = new float[3];
    // -- View
    private float zoom = 1.0F;
    private String status = "";

    /**
     * Fills one lake as a fan of triangles from its centre to its outline. Zoomed in far enough, the
     * water texture is drawn cell by cell, clipped to each grid cell; otherwise the lake is filled
     * with the water's flat colour.
     */
    private void fillLake(ImDrawList drawList, PlannedLake lake, float cx, float cy, float[] xs, float[] ys, float extent,
                          float ox, float oy, float w, float h) {
        int points = xs.length;
        // The lake's block coordinates are shifted down to chunk coordinates (floor division by
        // 16, negatives included) before mapping to a plan cell, so the biome under the lake's
        // centre picks the water texture.
        ResourceKey<Biome> biome = plan.biomeAt(plan.chunkToCell(lake.x() >> 4), plan.chunkToCell(lake.z() >> 4));
        BiomeTextures.Tile tile = PlanVisuals.waterTile(biome);
        // Below zoom 5, or with no texture for the biome, the lake is one flat, fully opaque
        // colour. The alpha is forced to 0xFF and only the tile colour's low 24 bits are kept.
        if (tile == null || zoom < 5.0F) {
            int colour = ImGuiTheme.fromArgb(0xFF000000 | (tile == null ? 0x3F76E4 : tile.color() & 0xFFFFFF));
            for (int edge = 0; edge < points; edge++) {
                // The last outline point wraps back to the first, which closes the fan.
                int next = (edge + 1) % points;
                drawList.addTriangleFilled(cx, cy, xs[edge], ys[edge], xs[next], ys[next], colour);
            }
            return;
        }
        int tint = ImGuiTheme.fromArgb(0xFF000000 | tile.tint());
        // At this scale one plan cell spans exactly `zoom` pixels.
        float cellPixels = zoom;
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
                // Row `r` covers screen y from gridY - (r + 1) * cellPixels down to gridY - r *
                // cellPixels.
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
                    // This is a bounding-box test of the triangle (centre plus one edge) against
                    // the cell. It is only a cheap reject; the clip rectangle does the exact cut.
                    if (Math.max(cx, Math.max(x1, x2)) < left || Math.min(cx, Math.min(x1, x2)) > right
                            || Math.max(cy, Math.max(y1, y2)) < top || Math.min(cy, Math.min(y1, y2)) > bottom) {
                        continue;
                    }
                    if (!clipped) {
                        // The clip rect is intersected with the current one, so cells outside the
                        // map area stay hidden. It is pushed at most once per cell and popped once
                        // below, which keeps pushes and pops balanced.
                        drawList.pushClipRect(left, top, right, bottom, true);
                        clipped = true;
                    }
                    // Repeating (x2, y2) as the fourth corner folds the quad into a triangle. Each
                    // UV is the point's offset from the cell's top-left, in cells, scaled into the
                    // tile's UV range, so every cell shows the whole tile once. For example, a
                    // point half a cell right of `left` gets u = u0 + du / 2. Points beyond the
                    // cell get UVs outside the tile, but they are clipped away.
                    drawList.addImageQuad(tile.atlas(),
                            cx, cy, x1, y1, x2, y2, x2, y2,
                            tile.u0() + (cx - left) / cellPixels * du, tile.v0() + (cy - top) / cellPixels * dv,
                            tile.u0() + (x1 - left) / cellPixels * du, tile.v0() + (y1 - top) / cellPixels * dv,
                            tile.u0() + (x2 - left) / cellPixels * du, tile.v0() + (y2 - top) / cellPixels * dv,
                            tile.u0() + (x2 - left) / cellPixels * du, tile.v0() + (y2 - top) / cellPixels * dv,
                            tint);
                }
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
        // Only lines of the edited kind count. The list is 12 px plus 29 per row, with at least
        // one row for the empty message, capped at 170. For example, 3 rivers give 99 px, and 6
        // would give 186, so they get 170.
        long shown = paths.stream().filter(path -> path.kind() == kind).count();
        float listHeight = Math.min(170.0F, 12.0F + Math.max(1L, shown) * 29.0F);
        if (ImGui.beginChild("###wp-paths", 0.0F, listHeight, true)) {
            if (shown == 0) {
                Ui.mutedText(rivers ? "No rivers yet." : "No paths yet.");
            }
            // The loop runs over the whole plan list so `index` stays a plan-wide index, the same
            // one `selectedPath` and `setPath` use. The ID is pushed per index so lines with equal
            // names don't clash.
            for (int index = 0; index < paths.size(); index++) {
                PlannedPath path = paths.get(index);
                if (path.kind() != kind) {
                    continue;
                }
                ImGui.pushID(index);
                if (ImGui.selectable(path.name() + "##p", index == selectedPath)) {
                    // Clicking the open line again closes it.
                    selectPath(index == selectedPath ? -1 : index);
                }
                String detail = path.nodes().size() + " nodes";
                ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - ImGui.calcTextSize(detail).x - 4.0F);
                Ui.mutedText(detail);
                ImGui.popID();
            }
        }
        // ImGui requires endChild whether or not beginChild returned true.
        ImGui.endChild();
        int index = editedPath();
        if (index < 0) {
            Ui.mutedText(rivers ? "Click the map to start a river." : "Click the map to start a path.");
            return;
        }
        PlannedPath path = paths.get(index);
        // The name buffer is refilled only when the open line changes. Refilling every frame would
        // overwrite text as it is typed. `pathNameFor` starts at -2 so it differs from every index
        // and from -1 on the first frame.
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
        // ImGui widgets write their value back through a one-element array.
        int[] width = {path.width()};
        ImGui.setNextItemWidth(-1);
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
        // Reversing needs at least two nodes. The button is greyed out between beginDisabled and
        // endDisabled.
        ImGui.beginDisabled(path.nodes().size() < 2);
        if (ImGui.button("Reverse direction", -1, 0)) {
            List<PlannedPath.Node> reversed = new ArrayList<>(path.nodes());
            Collections.reverse(reversed);
            markPathEdit("reversing a path");
            plan.setPath(index, path.withNodes(reversed));
            // The selection is mirrored so the same node stays open. With 5 nodes, node 1 becomes
            // node 3 (5 - 1 - 1).
            selectedNode = selectedNode < 0 ? -1 : reversed.size() - 1 - selectedNode;
        }
        ImGui.endDisabled();
        if (Ui.dangerButton(river ? "Delete river" : "Delete path", -1)) {
            markPathEdit(river ? "deleting a river" : "deleting a path");
            // Removing a line shifts the indices after it, so the selection is cleared. The status
            // message still uses the name from `path`, the copy taken before removal.
            plan.removePath(index);
            selectPath(-1);
            status = "Deleted " + path.name() + ".";
        }
    }

    /** Adds a new, empty line of the given `kind` and selects it. */
    private void startLine(PlannedPath.Kind kind) {
        markPathEdit(kind == PlannedPath.Kind.RIVER ? "a new river" : "a new path");
        // The index `addPath` returns becomes the selection.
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
        // The depth is limited to 1–16 blocks.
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
                // Biomes are IDed by their location so rows with equal display names don't clash.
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
            // This is a plain substring match on the id's path, in any namespace, so
            // "frozen_river" is included. The result is empty when nothing matches.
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
        int shown = custom ? path.color() : autoLineColor(path);
        // Unpacks 0xRRGGBB into 0–1 channels. For example, 0x3F76E4 gives about 0.247, 0.463 and
        // 0.894.
        lineColorEdit[0] = ((shown >> 16) & 0xFF) / 255.0F;
        lineColorEdit[1] = ((shown >> 8) & 0xFF) / 255.0F;
        lineColorEdit[2] = (shown & 0xFF) / 255.0F;
        if (ImGui.colorEdit3("##line-colour", lineColorEdit, 34)) {
            // Repacking keeps the value within 0..0xFFFFFF, so a picked colour can never equal the
            // -1 that the reset passes.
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
        // The stored index may be out of range for the line now shown, for example after nodes
        // were removed or another line was opened. In that case nothing is edited.
        if (selectedNode < 0 || selectedNode >= path.nodes().size()) {
            Ui.mutedWrapped(path.isRiver()
                    ? "Click a node on the map to set the river's width there."
                    : "Click a node on the map to set the road's width there.");
            return;
        }
        PlannedPath.Node node = path.nodes().get(selectedNode);
        ImGui.text("Node " + (selectedNode + 1) + " of " + path.nodes().size());
        Ui.mutedText("Block " + node.x() + ", " + node.z());
        boolean custom = node.width() != 0;
        // Ticking seeds the node with the line's current width. Unticking stores 0, which makes
        // the node follow the line again.
        if (ImGui.checkbox("Its own width here", custom)) {
            markPathEdit("changing a node's width");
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
            plan.setPath(index, path.withNodeRemoved(selectedNode));
            // The old index would now point at a different node, so the selection is cleared.
            selectedNode = -1;
        }
    }

    /**
     * A block mix - the path's, with `biome` null, or one biome's override - edited the same way.
     * Each block's weight is shown as its percentage of the mix's total.
     */
    private void drawBlockMix(int index, PlannedPath path, @Nullable ResourceKey<Biome> biome) {
        List<PathBlock> blocks = biome == null ? path.blocks() : path.blocksFor(biome);
        // A null mix means this biome has no override. Nothing is drawn for it.
        if (blocks == null) {
            return;
        }
        // The empty id marks the path's own mix, and a biome location marks an override. The same
        // string scopes the widget IDs and `addBlockTo`, so only one mix's add box is open at a
        // time.
        String id = biome == null ? "" : biome.location().toString();
        if (biome == null) {
            ImGui.spacing();
            ImGui.separator();
            ImGui.text("Blocks");
            Ui.help("Weights are shares: a block weighted twice another covers twice as much.");
        }
        int total = PathBlock.totalWeight(blocks);
        int removeAt = -1;
        for (int i = 0; i < blocks.size(); i++) {
            PathBlock entry = blocks.get(i);
            ImGui.pushID(id + "block" + i);
            Block block = BuiltInRegistries.BLOCK.getOptional(entry.block()).orElse(null);
            // A block id not in the registry shows as a barrier item and a warning-coloured
            // "(missing)" name.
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
            // Shares are rounded percentages of the total, for example weights 1 and 3 give 25%
            // and 75%. max(1, total) avoids dividing by zero.
            Ui.mutedText(Math.round(entry.weight() * 100.0F / Math.max(1, total)) + "%");
            ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 26.0F);
            if (ImGui.smallButton("x")) {
                removeAt = i;
            }
            ImGui.popID();
        }
        if (blocks.isEmpty()) {
            ImGui.textColored(ImGuiTheme.WARNING, biome == null ? "No blocks - this path will not generate."
                    : "No blocks - the road stops in this biome.");
        }
        // Removal waits until the loop has drawn every row, so the list isn't changed while it is
        // being walked.
        if (removeAt >= 0) {
            List<PathBlock> changed = new ArrayList<>(blocks);
            changed.remove(removeAt);
            markPathEdit("removing a path block");
            setMix(index, path, biome, changed);
        }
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
                // Blocks with no item form are skipped, as they have no icon to draw.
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
                // The selectable has an empty label and only reserves the 22 px row. The icon and
                // name are then drawn over it at the row's recorded top.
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
                // The list stops after 200 matches.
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
        // The loop walks a copy of the keys. The removal chosen here is applied only after the
        // loop.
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
        if (removeBiome != null) {
            markPathEdit("removing a biome override");
            plan.setPath(index, path.withBiomeBlocks(removeBiome, null));
            // If the removed biome's block search was open, it is closed, since its mix is gone.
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
}

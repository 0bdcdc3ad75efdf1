package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.client.BiomeTextures;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.plan.PathBlock;
import com.telrazo.worldplanner.plan.PathSpline;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiMouseButton;
import imgui.type.ImBoolean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

public class PlannerEditorScreen extends ImGuiScreen {

    private WorldPlan plan;

    // Paths, both kinds: which line is being edited, and whether the next node
    // snaps to the centre of the chunk you clicked.
    private int selectedPath = -1;
    /**
     * Index into the selected line's nodes of the node following the cursor, or -1 when no node is
     * held.
     */
    private int draggingNode = -1;
    private final ImBoolean snapNodes = new ImBoolean(true);
    private int selectedNode = -1;
    @Nullable
    private String addBlockTo;
    private boolean addBiomeOpen;
    private double cameraX;
    private double cameraZ;
    private float zoom = 1.0F;

    private record NodeHit(int path, int node) {}

    private record CurveHit(int path, int insertAt) {}

    private void drawPathControls() {
        boolean river = editedKind() == PlannedPath.Kind.RIVER;
        String verb = river ? "river" : "road";
        ImGui.text(river ? "River nodes" : "Path nodes");
        Ui.help((river
                ? "A river cuts a channel down to sea level and fills it."
                : "A road follows the surface and leaves water alone.")
                + " It is laid before trees and structures generate, so those can still end up on or over it.");

        ImGui.spacing();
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
        // Counts only lines of this kind, then skips any name already taken by any line. With
        // "Path 1" and "Path 3", the count gives "Path 3", which is taken, so the result is "Path
        // 4".
        int number = (int) plan.paths().stream().filter(path -> path.kind() == kind).count() + 1;
        while (taken.contains(prefix + number)) {
            number++;
        }
        return prefix + number;
    }

    /** Selecting a line drops whatever else was selected - one selection at a time. */
    private void selectPath(int path) {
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
            // The held index can go stale if the line was removed, deselected or shortened since
            // the last frame; a stale drag is dropped rather than read out of range.
            boolean holding = editedPath() >= 0 && draggingNode < paths.get(selectedPath).nodes().size();
            if (holding && ImGui.isMouseDown(ImGuiMouseButton.Left)) {
                PlannedPath path = paths.get(selectedPath);
                PlannedPath.Node held = path.nodes().get(draggingNode);
                // Keeps the node's own width, so dragging only moves it and never resets its
                // width.
                PlannedPath.Node moved = nodeUnderMouse(mx, my, ox, oy, w, h).withWidth(held.width());
                // Only a real change is recorded, so holding the button without moving adds no
                // edits.
                if (!moved.equals(held)) {
                    markPathEdit("moving a node");
                    plan.setPath(selectedPath, path.withNodeMoved(draggingNode, moved));
                }
            } else {
                draggingNode = -1;
            }
            // Returns even when the drag just ended, so the release frame cannot also count as a
            // click.
            return;
        }

        if (!hovered) {
            return;
        }
        boolean removing = ImGui.getIO().getKeyCtrl();

        if (ImGui.isMouseClicked(ImGuiMouseButton.Left)) {
            NodeHit hit = nodeAt(mx, my, ox, oy, w, h);
            if (hit != null && removing) {
                removeNode(hit);
                return;
            }
            if (hit != null) {
                selectedPath = hit.path;
                selectedNode = hit.node;
                draggingNode = hit.node;
                return;
            }

            // Clicking the line itself threads a node into it; with Ctrl held the
            // click always extends the line instead.
            CurveHit onCurve = removing ? null : curveAt(mx, my, ox, oy, w, h);
            // Marked before both the new line and its first node are added, so both fall under one
            // edit.
            markPathEdit("adding a node");

            if (onCurve != null) {
                selectedPath = onCurve.path;
            } else if (editedPath() < 0) {
                selectPath(plan.addPath(newLine(editedKind())));
            }

            PlannedPath path = plan.paths().get(selectedPath);
            int at = onCurve != null ? onCurve.insertAt : path.nodes().size();
            plan.setPath(selectedPath, path.withNodeInserted(at, nodeUnderMouse(mx, my, ox, oy, w, h)));
            // The new node is held at once, so a press-and-drag places it and moves it in one
            // gesture.
            selectedNode = at;
            draggingNode = at;
        }
    }

    private void removeNode(NodeHit hit) {
        List<PlannedPath> paths = plan.paths();
        // Hits outside the current lines or nodes are ignored and change nothing.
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
        // Screen to cell units: the view centre is at (cameraX, cameraZ) and one cell spans zoom
        // pixels. Z is flipped because screen y grows downward.
        double cellX = cameraX + (mx - (ox + w / 2.0F)) / zoom;
        double cellZ = cameraZ - (my - (oy + h / 2.0F)) / zoom;
        if (snapNodes.get()) {
            // Half of a 16-block chunk, so a snapped node sits mid-chunk.
            int centre = 16 / 2;
            return new PlannedPath.Node(
                    plan.cellToBlock(Mth.floor(cellX)) + centre,
                    plan.cellToBlock(Mth.floor(cellZ)) + centre);
        }
        // Inverse of blockScreenX. For example, cellX = size/2 + 1.25 gives block 20, and block 20
        // draws at size/2 + 1.28125, its own centre.
        return new PlannedPath.Node(
                Mth.floor((cellX - plan.size() / 2) * 16.0),
                Mth.floor((cellZ - plan.size() / 2) * 16.0));
    }

    private float blockScreenX(double blockX, float ox, float w) {
        // The +0.5 puts the mark at the middle of the block, not at its corner.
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
            // Squared pick radius of 9 pixels.
            float bestDistance = 81.0F;
            for (int i = 0; i < paths.size(); i++) {
                if ((i == selectedPath) != (pass == 0) || !onEditedLayer(paths.get(i)) || pathHidden(i)) {
                    continue;
                }
                List<PlannedPath.Node> nodes = paths.get(i).nodes();
                for (int n = 0; n < nodes.size(); n++) {
                    float dx = blockScreenX(nodes.get(n).x(), ox, w) - mx;
                    float dy = blockScreenY(nodes.get(n).z(), oy, h) - my;
                    float distance = dx * dx + dy * dy;
                    // With "<=", a later node at an equal distance takes the hit.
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
            for (PathSpline.Point point : PathSpline.sample(path.nodes(), curveStep())) {
                double distance = Math.hypot(
                        blockScreenX(point.x(), ox, w) - mx,
                        blockScreenY(point.z(), oy, h) - my);
                // At least 7 pixels, so a narrow line is still easy to hit.
                double reach = Math.max(7.0, point.width(path) * zoom / 16.0 / 2.0);
                if (distance <= reach && distance < bestDistance) {
                    bestDistance = distance;
                    // A sample in the first half of a segment gives that segment's index, and one
                    // past halfway gives the next index.
                    best = new CurveHit(i, point.segment() + (point.t() < 0.5 ? 0 : 1));
                }
            }
            // The selected line wins once it has a point near enough.
            if (best != null && i == selectedPath) {
                return best;
            }
        }
        return best;
    }

    /** The line under the cursor, whether by node or by curve - for hovering. */
    private @Nullable PlannedPath lineAt(float mx, float my, float ox, float oy, float w, float h) {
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
        // At zoom 1 this gives 64 blocks and at zoom 64 it gives 1. At zoom 0.125 it would give
        // 512, so it is held at 256.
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

            if (active) {
                // Drawn first and 4 pixels wider, so the line's own colour on top leaves an accent
                // outline.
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
                    float radius = active ? 5.0F : 3.5F;
                    draw.addCircleFilled(x, y, radius + 1.5F, ImGuiTheme.rgba(0, 0, 0, 0xC0));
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

        if (editingLines() && hovered && draggingNode < 0) {
            drawPathCursor(draw, ox, oy, w, h);
        }
    }

    /** Shows what a click would do - move a node, or add one. */
    private void drawPathCursor(ImDrawList draw, float ox, float oy, float w, float h) {
        ImGuiIO io = ImGui.getIO();
        // Uses the same pick as a click, so the ring marks exactly the node a click would grab.
        NodeHit hovering = nodeAt(io.getMousePosX(), io.getMousePosY(), ox, oy, w, h);
        if (hovering != null) {
            PlannedPath.Node node = plan.paths().get(hovering.path).nodes().get(hovering.node);
            draw.addCircle(blockScreenX(node.x(), ox, w), blockScreenY(node.z(), oy, h), 9.0F, ImGuiTheme.TEXT, 16, 2.0F);
            return;
        }
        PlannedPath.Node ghost = nodeUnderMouse(io.getMousePosX(), io.getMousePosY(), ox, oy, w, h);
        float x = blockScreenX(ghost.x(), ox, w);
        float y = blockScreenY(ghost.z(), oy, h);
        draw.addCircleFilled(x, y, 5.0F, ImGuiTheme.BRUSH_PREVIEW);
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
            // Never thinner than 2 pixels, so a narrow line stays visible when zoomed out.
            float thickness = Math.max(2.0F, (float) point.width(path) * blocksToPixels) + extra;
            if (i > 0) {
                draw.addLine(prevX, prevY, x, y, colour, thickness);
            }
            // Round caps fill the notches between thick segments. At 3 pixels or less there are no
            // visible gaps to fill.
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
        // The starting normal is only used if every point so far coincides on screen.
        float normalX = 0;
        float normalY = 1;
        for (int i = 0; i < n; i++) {
            // End points use a one-sided difference, and inner points use their two neighbours.
            int prev = Math.max(0, i - 1);
            int next = Math.min(n - 1, i + 1);
            float dx = sx[next] - sx[prev];
            float dy = sy[next] - sy[prev];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // For coincident points the normal is carried over from the previous point rather than
            // dividing by near zero.
            if (length > 1e-4F) {
                normalX = -dy / length;
                normalY = dx / length;
            }
            // At least 1 pixel on each side, so a thin river never collapses to nothing.
            float half = Math.max(1.0F, (float) curve.get(i).width(path) * blocksToPixels / 2.0F);
            lx[i] = sx[i] + normalX * half; ly[i] = sy[i] + normalY * half;
            rx[i] = sx[i] - normalX * half; ry[i] = sy[i] - normalY * half;
        }

        // Below zoom 5 a chunk is under 5 pixels wide, and a texture tile would not show.
        BiomeTextures.Tile water = zoom >= 5.0F ? PlanVisuals.waterTile(path.riverBiome()) : null;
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
        // One cell is one chunk, 16 blocks, and it spans zoom pixels on screen.
        float chunkPixels = zoom;
        float originX = screenX(0.0, ox, w), originY = screenY(0.0, oy, h);
        for (int i = 0; i + 1 < n; i++) {
            float minX = Math.min(Math.min(lx[i], lx[i + 1]), Math.min(rx[i], rx[i + 1]));
            float maxX = Math.max(Math.max(lx[i], lx[i + 1]), Math.max(rx[i], rx[i + 1]));
            float minY = Math.min(Math.min(ly[i], ly[i + 1]), Math.min(ry[i], ry[i + 1]));
            float maxY = Math.max(Math.max(ly[i], ly[i + 1]), Math.max(ry[i], ry[i + 1]));
            // Pieces wholly outside the canvas are skipped, so off-screen chunks get no bucket.
            if (maxX < ox || minX > ox + w || maxY < oy || minY > oy + h) {
                continue;
            }
            int cx0 = Mth.floor((Math.max(minX, ox) - originX) / chunkPixels);
            int cx1 = Mth.floor((Math.min(maxX, ox + w) - originX) / chunkPixels);
            // Row indices are taken from the bottom of the box for cz0, because screen y runs
            // opposite to Z.
            int cz0 = Mth.floor((originY - Math.min(maxY, oy + h)) / chunkPixels);
            int cz1 = Mth.floor((originY - Math.max(minY, oy)) / chunkPixels);
            for (int chunkX = cx0; chunkX <= cx1; chunkX++) {
                for (int chunkZ = cz0; chunkZ <= cz1; chunkZ++) {
                    byChunk.computeIfAbsent(WorldPlan.cellKey(chunkX, chunkZ), k -> new ArrayList<>()).add(i);
                }
            }
        }

        float tu = water.u1() - water.u0(), tv = water.v1() - water.v0();
        for (Map.Entry<Long, List<Integer>> chunk : byChunk.entrySet()) {
            float cx0 = originX + WorldPlan.keyToCellX(chunk.getKey()) * chunkPixels;
            // The +1 gives the top edge of the row, since screen y decreases with +Z.
            float cy0 = originY - (WorldPlan.keyToCellZ(chunk.getKey()) + 1) * chunkPixels;
            // The clip rect is intersected with the current one, so a piece never spills outside
            // the canvas either.
            draw.pushClipRect(cx0, cy0, cx0 + chunkPixels, cy0 + chunkPixels, true);
            for (int i : chunk.getValue()) {
                // The tile's uv is fixed by where the quad sits in the chunk, so
                // the texture is continuous across the line's curves.
                float u00 = water.u0() + (lx[i] - cx0) / chunkPixels * tu, v00 = water.v0() + (ly[i] - cy0) / chunkPixels * tv;
                float u10 = water.u0() + (lx[i + 1] - cx0) / chunkPixels * tu, v10 = water.v0() + (ly[i + 1] - cy0) / chunkPixels * tv;
                float u11 = water.u0() + (rx[i + 1] - cx0) / chunkPixels * tu, v11 = water.v0() + (ry[i + 1] - cy0) / chunkPixels * tv;
                float u01 = water.u0() + (rx[i] - cx0) / chunkPixels * tu, v01 = water.v0() + (ry[i] - cy0) / chunkPixels * tv;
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
            // The mask drops the alpha byte; callers force their own.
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
            // With a strict ">", the first of equally weighted blocks is kept.
            if (heaviest == null || candidate.weight() > heaviest.weight()) {
                heaviest = candidate;
            }
        }
        Block block = heaviest == null ? null : BuiltInRegistries.BLOCK.getOptional(heaviest.block()).orElse(null);
        // No blocks, or a block id the registry does not know, falls back to this colour.
        return block == null ? 0x8A6E4B : block.defaultMapColor().col;
    }
    // ── Coordinates (cell units ↔ screen pixels, via the current view) ──

    private float screenX(double cell, float ox, float w) {
        return (float) (ox + w / 2.0F + (cell - cameraX) * zoom);
    }

    private float screenY(double cell, float oy, float h) {
        // Flipped compared with x: a larger cell Z is drawn higher on screen.
        return (float) (oy + h / 2.0F + (cameraZ - cell) * zoom);
    }

    // A cell row spans [row, row+1] in cell units; screen y decreases with +Z.
    private float rowTop(int z, float oy, float h) {
        // The top of row z is the boundary at z+1, because +Z is drawn upward.
        return screenY(z + 1, oy, h);
    }

    private float rowBottom(int z, float oy, float h) {
        return screenY(z, oy, h);
    }

    /** The cell row containing a given screen y, measured from the view's centre y. */
    private int cellZAt(float y, float centreY) {
        // Inverse of screenY for a whole row, floored so that any y inside the row maps to that
        // row.
        return Mth.floor(cameraZ - (y - centreY) / zoom);
    }

    private BiomeTextures.Tile[] paletteTiles() {
        List<ResourceKey<Biome>> palette = plan.palette();
        BiomeTextures.Tile[] tiles = new BiomeTextures.Tile[palette.size()];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = PlanVisuals.biomeTile(palette.get(i));
        }
        return tiles;
    }
}

package com.telrazo.worldplanner.plan;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The logic behind the selection tools' one-click modes: picking cells by biome, by structure or
 * by path rather than dragging the region out by hand.
 */
public final class SelectionTool {
    /** A path is sampled this finely when checking which chunks its curve passes through. */
    private static final double PATH_STEP = 4.0;

    private SelectionTool() {}

    /**
     * Every cell whose biome is one of {@code biomes}, grown by {@code outline} rings of
     * neighbouring cells.
     */
    public static Set<Long> byBiomes(WorldPlan plan, Set<ResourceKey<Biome>> biomes, int outline) {
        Set<Long> cells = new LinkedHashSet<>();
        // With no biomes chosen the result is empty and is not grown.
        if (biomes.isEmpty()) return cells;
        // Rows are scanned z-major, so the set iterates row by row.
        for (int cellZ = 0; cellZ < plan.size(); cellZ++) {
            for (int cellX = 0; cellX < plan.size(); cellX++) {
                if (biomes.contains(plan.biomeAt(cellX, cellZ))) cells.add(WorldPlan.cellKey(cellX, cellZ));
            }
        }
        return grow(plan, cells, outline);
    }

    /**
     * Every cell within {@code radius} cells of a placed structure whose type is in
     * {@code structures}.
     */
    public static Set<Long> byStructures(WorldPlan plan, Set<ResourceKey<Structure>> structures, int radius) {
        Set<Long> cells = new LinkedHashSet<>();
        if (structures.isEmpty()) return cells;
        // A negative radius acts as 0 and selects only the structure's own cell.
        int r = Math.max(0, radius);
        plan.structures().forEach((key, structure) -> {
            if (!structures.contains(structure)) return;
            int px = WorldPlan.keyToCellX(key);
            int pz = WorldPlan.keyToCellZ(key);
            for (int z = pz - r; z <= pz + r; z++) {
                for (int x = px - r; x <= px + r; x++) {
                    int dx = x - px;
                    int dz = z - pz;
                    // This selects a disc rather than a square. For example, r = 2 includes (2, 0)
                    // but not (2, 1), giving 13 cells in all.
                    if (dx * dx + dz * dz <= r * r && plan.inBounds(x, z)) cells.add(WorldPlan.cellKey(x, z));
                }
            }
        });
        return cells;
    }

    /**
     * The cells a set of paths lays down on, the curve swept out to its width, then grown by
     * {@code grow} rings so the selection has a margin rather than sitting flush against the path.
     */
    public static Set<Long> byPaths(WorldPlan plan, Collection<PlannedPath> paths, int grow) {
        Set<Long> cells = new LinkedHashSet<>();
        for (PlannedPath path : paths) {
            List<PlannedPath.Node> nodes = path.nodes();
            if (nodes.isEmpty()) continue;
            // A single node marks only the cell holding that block, whatever the width.
            if (nodes.size() == 1) {
                addBlock(plan, cells, nodes.get(0).x(), nodes.get(0).z());
                continue;
            }
            // Widen each sampled position to every chunk its footprint covers; a position on its
            // own is only the center of a footprint as wide as the path.
            for (PathSpline.Point point : PathSpline.sample(nodes, PATH_STEP)) {
                // The minimum half-width of 0.75 keeps a footprint at least 1.5 blocks across even
                // when the width is 1.
                double half = Math.max(0.75, point.width(path) / 2.0);
                int minChunkX = ((int) Math.floor(point.x() - half)) >> 4;
                int maxChunkX = ((int) Math.floor(point.x() + half)) >> 4;
                int minChunkZ = ((int) Math.floor(point.z() - half)) >> 4;
                int maxChunkZ = ((int) Math.floor(point.z() + half)) >> 4;
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                        addBlock(plan, cells, chunkX << 4, chunkZ << 4);
                    }
                }
            }
        }
        return grow(plan, cells, grow);
    }

    private static void addBlock(WorldPlan plan, Set<Long> cells, int blockX, int blockZ) {
        // The shift by 4 turns a block into a chunk, flooring negatives too. For example, block -1
        // is chunk -1. The plan then maps the chunk to its cell.
        int cellX = plan.chunkToCell(blockX >> 4);
        int cellZ = plan.chunkToCell(blockZ >> 4);
        if (plan.inBounds(cellX, cellZ)) cells.add(WorldPlan.cellKey(cellX, cellZ));
    }

    /** Grows {@code cells} by {@code rings} rings of neighbouring cells, capped at the plan's bounds. */
    public static Set<Long> grow(WorldPlan plan, Set<Long> cells, int rings) {
        // When there is nothing to grow, the same set object comes back, not a copy.
        if (rings <= 0 || cells.isEmpty()) return cells;
        Set<Long> grown = new LinkedHashSet<>(cells);
        Deque<Long> frontier = new ArrayDeque<>(cells);
        // Growth stops early once a ring adds nothing, for example when the whole plan is already
        // selected.
        for (int ring = 0; ring < rings && !frontier.isEmpty(); ring++) {
            Deque<Long> next = new ArrayDeque<>();
            while (!frontier.isEmpty()) {
                long key = frontier.poll();
                int cx = WorldPlan.keyToCellX(key);
                int cz = WorldPlan.keyToCellZ(key);
                // All eight neighbours count, so one ring around a single cell gives a 3×3 square.
                for (int z = cz - 1; z <= cz + 1; z++) {
                    for (int x = cx - 1; x <= cx + 1; x++) {
                        if (!plan.inBounds(x, z)) continue;
                        long neighbour = WorldPlan.cellKey(x, z);
                        // add is false for a cell already selected, so each cell enters the
                        // frontier at most once.
                        if (grown.add(neighbour)) next.add(neighbour);
                    }
                }
            }
            frontier = next;
        }
        return grown;
    }
}

package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.plan.PathBlock;
import com.telrazo.worldplanner.plan.PathSpline;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Paves the plan's paths (rivers excepted) onto the topmost non-air block of every column they cross,
 * with a weighted mix of the path's blocks, leaving fluid columns alone.
 */
public final class PlanPaths {
    /** Spacing, in blocks, between the samples taken along a path. */
    private static final double STEP = 0.5;

    private final WorldPlan plan;

    /** One sampled point of one path, with the radius it paves around it. */
    private record Sample(double x, double z, double radius, int path) {}

    /** A cumulative-weight draw over a path's blocks. */
    private record Mix(BlockState[] states, int[] cumulative, int total) {
        boolean isEmpty() {
            return states.length == 0;
        }

        BlockState pick(long seed) {
            // floorMod keeps the roll in 0..total-1 even for negative seeds. For example, weights
            // 3 and 1 give cumulative values [3, 4] and a total of 4: rolls 0–2 pick the first
            // block and roll 3 picks the second.
            final int roll = Math.floorMod(seed, total);
            for (int i = 0; i < cumulative.length; i++) {
                if (roll < cumulative[i]) {
                    return states[i];
                }
            }
            // This is reached when the weights sum to zero or less, because the total is then
            // clamped to 1.
            return states[states.length - 1];
        }
    }

    /**
     * The materials of one path: the shared mix, and each biome's own where the plan gives one.
     */
    private record Materials(Mix base, Map<ResourceKey<Biome>, Mix> byBiome) {
        @Nullable
        Mix forBiome(ResourceKey<Biome> biome) {
            // A biome without its own mix falls back to the base. A biome whose own mix is empty
            // yields null, even when the base has blocks.
            final Mix mix = byBiome.getOrDefault(biome, base);
            return mix.isEmpty() ? null : mix;
        }

        boolean isUsable() {
            return !base.isEmpty() || byBiome.values().stream().anyMatch(mix -> !mix.isEmpty());
        }
    }

    private final List<Materials> materials = new ArrayList<>();
    /** Samples keyed by every chunk they can reach. */
    private final Map<Long, List<Sample>> byChunk = new HashMap<>();

    public PlanPaths(WorldPlan plan) {
        this.plan = plan;
        final List<PlannedPath> paths = plan.paths();
        for (int index = 0; index < paths.size(); index++) {
            final PlannedPath path = paths.get(index);
            final Materials mixes = resolve(path);
            // Materials are added for every path, rivers included, so a path's index in
            // plan.paths() also indexes this list.
            materials.add(mixes);
            // Rivers are not paved, and a path needs two nodes and at least one usable block.
            if (path.isRiver() || path.nodes().size() < 2 || !mixes.isUsable()) {
                continue;
            }
            for (PathSpline.Point point : PathSpline.sample(path.nodes(), STEP)) {
                // The radius is at least 0.75, so even a zero-width path covers the column it
                // passes through. The +0.5 below puts each sample at the centre of its block.
                final double radius = Math.max(0.75, point.width(path) / 2.0);
                final Sample sample = new Sample(point.x() + 0.5, point.z() + 0.5, radius, index);
                // The floor followed by >> 4 gives the chunk coordinate, negatives included. For
                // example, block -1 lies in chunk -1.
                final int minChunkX = Mth.floor(sample.x - radius) >> 4;
                final int maxChunkX = Mth.floor(sample.x + radius) >> 4;
                final int minChunkZ = Mth.floor(sample.z - radius) >> 4;
                final int maxChunkZ = Mth.floor(sample.z + radius) >> 4;
                for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        // A sample is listed under every chunk that its bounding square touches.
                        byChunk.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new ArrayList<>()).add(sample);
                    }
                }
            }
        }
    }

    /**
     * Resolves a path's materials by name, once. Names the registry does not know are left out with a
     * warning: a path none of whose blocks exist paves nothing.
     */
    private static Materials resolve(PlannedPath path) {
        final Map<ResourceKey<Biome>, Mix> byBiome = new HashMap<>();
        path.biomeBlocks().forEach((biome, blocks) -> byBiome.put(biome, mix(blocks)));
        return new Materials(mix(path.blocks()), byBiome);
    }

    private static Mix mix(List<PathBlock> blocks) {
        final List<BlockState> states = new ArrayList<>();
        final List<Integer> cumulative = new ArrayList<>();
        int total = 0;
        for (var entry : blocks) {
            final Block block = BuiltInRegistries.BLOCK.getOptional(entry.block()).orElse(null);
            if (block == null) {
                WorldPlanner.LOGGER.warn("Path block {} does not exist; leaving it out", entry.block());
                continue;
            }
            final BlockState state = block.defaultBlockState();
            // Air would pave nothing, so it is left out of the mix.
            if (state.isAir()) {
                continue;
            }
            total += entry.weight();
            states.add(state);
            cumulative.add(total);
        }
        // The total is at least 1, so floorMod in pick never divides by zero.
        return new Mix(states.toArray(BlockState[]::new), cumulative.stream().mapToInt(Integer::intValue).toArray(), Math.max(1, total));
    }

    public boolean isEmpty() {
        return byChunk.isEmpty();
    }

    /**
     * The highest-index path covering each column of a chunk (-1 for none), flat at {@code
     * [x + 16·z]}.
     */
    int[] columns(ChunkPos chunkPos) {
        final int[] columns = new int[16 * 16];
        Arrays.fill(columns, -1);
        final List<Sample> samples = byChunk.get(chunkPos.toLong());
        if (samples == null) {
            return columns;
        }
        final int baseX = chunkPos.getMinBlockX();
        final int baseZ = chunkPos.getMinBlockZ();
        for (Sample sample : samples) {
            final int fromX = Math.max(baseX, Mth.floor(sample.x - sample.radius));
            final int toX = Math.min(baseX + 15, Mth.floor(sample.x + sample.radius));
            final int fromZ = Math.max(baseZ, Mth.floor(sample.z - sample.radius));
            final int toZ = Math.min(baseZ + 15, Mth.floor(sample.z + sample.radius));
            final double limit = sample.radius * sample.radius;
            for (int z = fromZ; z <= toZ; z++) {
                for (int x = fromX; x <= toX; x++) {
                    final double dx = x + 0.5 - sample.x;
                    final double dz = z + 0.5 - sample.z;
                    if (dx * dx + dz * dz > limit) {
                        continue;
                    }
                    // The slot layout is z·16 + x, matching how pave decodes slots with slot & 15
                    // and slot >> 4.
                    final int slot = (z - baseZ) * 16 + (x - baseX);
                    // Where paths overlap, the higher index wins, so later paths are drawn over
                    // earlier ones.
                    if (sample.path > columns[slot]) {
                        columns[slot] = sample.path;
                    }
                }
            }
        }
        return columns;
    }

    /** Replaces the topmost non-air block of every path column in the chunk, unless it holds a fluid. */
    public void pave(ChunkAccess chunk) {
        final ChunkPos chunkPos = chunk.getPos();
        if (!byChunk.containsKey(chunkPos.toLong())) {
            return;
        }
        final int[] columns = columns(chunkPos);
        final int highestSection = chunk.getHighestFilledSectionIndex();
        if (highestSection < 0) {
            return; // The chunk holds nothing but air.
        }
        // This is the topmost Y of the highest non-empty section. Every block above it is air.
        final int top = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(highestSection)) + 15;
        final int bottom = chunk.getMinBuildHeight();
        // The biome is read once per chunk from the plan cell that holds the chunk, not once per
        // column.
        final ResourceKey<Biome> biome = plan.biomeAt(plan.chunkToCell(chunkPos.x), plan.chunkToCell(chunkPos.z));
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int slot = 0; slot < columns.length; slot++) {
            if (columns[slot] < 0) {
                continue;
            }
            final int x = chunkPos.getMinBlockX() + (slot & 15);
            final int z = chunkPos.getMinBlockZ() + (slot >> 4);
            final BlockState state = blockFor(columns[slot], biome, x, z);
            if (state == null) {
                continue;
            }
            int y = top;
            BlockState topState = null;
            while (y >= bottom) {
                topState = chunk.getBlockState(pos.set(x, y, z));
                if (!topState.isAir()) {
                    break;
                }
                y--;
            }
            // A column that is all air is skipped. So is one whose top block has any fluid state,
            // waterlogged blocks included.
            if (y < bottom || topState == null || !topState.getFluidState().isEmpty()) {
                continue;
            }
            chunk.setBlockState(pos, state, false);
        }
    }

    /**
     * The block a path paves the column with in the given biome, or null if the path's mix there
     * has nothing to offer.
     */
    @Nullable
    BlockState blockFor(int path, ResourceKey<Biome> biome, int x, int z) {
        final Mix mix = this.materials.get(path).forBiome(biome);
        if (mix == null) {
            return null;
        }
        // The seed depends only on x, z and the path index, so a column gets the same block
        // whatever order chunks are generated in.
        return mix.pick(Mth.getSeed(x, path, z) >>> 16);
    }
}

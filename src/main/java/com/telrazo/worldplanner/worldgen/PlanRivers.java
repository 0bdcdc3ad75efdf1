package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.plan.PathSpline;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.Fluids;

/**
 * Turns the drawn river lines into terrain: the carver lowers the density down to a per-column level made of a
 * parabolic bed, banks and a climbing slope, and fill() puts water into the channel up to WATER_TOP.
 */
public final class PlanRivers {
    /** The water's surface. */
    public static final int WATER_TOP = 62;

    private static final double STEP = 0.5;
    /** Extra reach, in blocks, beyond the bank for the climbing slope. */
    private static final double VALLEY = 8.0;
    /** How far beyond a sample's radius riverAt still reports its river. */
    private static final double BIOME_MARGIN = 2.0;

    /** Density change per block of height away from the carved level. */
    private static final double DENSITY_PER_BLOCK = 0.1;
    /** Marks a column no river touches. */
    private static final double UNTOUCHED_LEVEL = Double.MAX_VALUE;

    /** One sample along a river's spine. */
    private record Sample(double x, double z, double radius, int depth, int river) {
        /** Bank width grows with the river's radius. */
        double bank() {
            return 4.0 + radius / 2.0;
        }

        double reach() {
            return radius + bank() + VALLEY;
        }

        /** Surface height at this distance from the sample: parabolic bed, a linear bank, then a steepening climb. */
        double level(double distance) {
            if (distance <= radius) {
                double across = distance / radius;
                // Radius is at least 1 (clamped in the constructor), so this never divides by
                // zero. Example with radius 3 and depth 4: the centre sits at 58 and the edge at
                // 61.
                return WATER_TOP - (1.0 + (depth - 1) * (1.0 - across * across));
            }
            double out = distance - radius;
            if (out <= bank()) {
                // The bank starts at WATER_TOP, one block above the bed's edge value of WATER_TOP
                // - 1, so the channel ends in a one-block step.
                return WATER_TOP + out;
            }
            double climb = out - bank();
            // Example with radius 3 (bank 5.5) at distance 10.5 (climb 2): 62 + 5.5 + 2 + 3 =
            // 72.5.
            return WATER_TOP + bank() + climb + climb * climb * 0.75;
        }
    }

    /**
     * Per column of a 16x16 chunk: the lowest carved level (UNTOUCHED_LEVEL where none) and whether the column
     * lies inside a river's channel.
     */
    private record Field(double[] level, boolean[] wet) {}

    private final List<ResourceKey<Biome>> biomes = new ArrayList<>();
    /** Every sample whose reach touches a chunk - a river is usually in several. */
    private final Map<Long, List<Sample>> byChunk = new HashMap<>();
    /** Per-thread cache of recently computed fields for carve(). */
    private final ThreadLocal<Long2ObjectLinkedOpenHashMap<Field>> fields = ThreadLocal.withInitial(Long2ObjectLinkedOpenHashMap::new);

    public PlanRivers(WorldPlan plan) {
        for (PlannedPath path : plan.paths()) {
            if (!path.isRiver() || !path.isDrawable()) {
                continue;
            }
            int river = biomes.size();
            biomes.add(path.riverBiome());
            for (PathSpline.Point point : PathSpline.sample(path.nodes(), STEP)) {
                double radius = Math.max(1.0, point.width(path) / 2.0);
                // The + 0.5 centres the sample on its block, the same way column distances are
                // measured from block centres.
                Sample sample = new Sample(point.x() + 0.5, point.z() + 0.5, radius, path.depth(), river);
                double reach = sample.reach();
                // An arithmetic shift floors negative block coordinates, so the chunk is still
                // correct west or north of the origin.
                int minChunkX = Mth.floor(sample.x - reach) >> 4;
                int maxChunkX = Mth.floor(sample.x + reach) >> 4;
                int minChunkZ = Mth.floor(sample.z - reach) >> 4;
                int maxChunkZ = Mth.floor(sample.z + reach) >> 4;
                for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        byChunk.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new ArrayList<>())
                                .add(sample);
                    }
                }
            }
        }
    }

    public boolean isEmpty() {
        return byChunk.isEmpty();
    }

    public List<ResourceKey<Biome>> biomes() {
        return biomes;
    }

    /** The index of the river at this block - the highest-numbered one within reach. -1 for none. */
    public int riverAt(int blockX, int blockZ) {
        List<Sample> samples = byChunk.get(ChunkPos.asLong(blockX >> 4, blockZ >> 4));
        if (samples == null) {
            return -1;
        }
        double x = blockX + 0.5;
        double z = blockZ + 0.5;
        int river = -1;
        for (Sample sample : samples) {
            // Every sample is listed in each chunk its reach touches, and reach is at least radius
            // + 12.5, so looking only in this block's own chunk finds every sample within radius +
            // 2.
            double reach = sample.radius + BIOME_MARGIN;
            double dx = x - sample.x;
            double dz = z - sample.z;
            // On overlap the highest index wins. The result indexes biomes().
            if (sample.river > river && dx * dx + dz * dz <= reach * reach) {
                river = sample.river;
            }
        }
        return river;
    }

    /** Lowers a density so the terrain sits no higher than the carved level. */
    double carve(int blockX, int blockY, int blockZ, double original) {
        double level = field(blockX >> 4, blockZ >> 4).level[(blockZ & 15) * 16 + (blockX & 15)];
        if (level == UNTOUCHED_LEVEL) {
            return original;
        }
        // Positive below the carved level, negative above it.
        return Math.min(original, (level + 0.5 - blockY) * DENSITY_PER_BLOCK);
    }

    private Field field(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        List<Sample> samples = byChunk.get(key);
        if (samples == null) {
            return UNTOUCHED;
        }
        // Small per-thread LRU cache of computed fields.
        Long2ObjectLinkedOpenHashMap<Field> cache = fields.get();
        Field field = cache.getAndMoveToLast(key);
        if (field == null) {
            field = compute(chunkX, chunkZ, samples);
            cache.putAndMoveToLast(key, field);
            // Keeps at most 16 chunks per thread. getAndMoveToLast refreshes a hit, so the least
            // recently used chunk is evicted first.
            if (cache.size() > 16) {
                cache.removeFirst();
            }
        }
        return field;
    }

    /**
     * Shared by every column-less chunk, with all levels UNTOUCHED_LEVEL. Its arrays must never be
     * written.
     */
    private static final Field UNTOUCHED = compute(0, 0, List.of());

    /** Lowest level and channel flag per column, from every sample reaching the chunk. */
    private static Field compute(int chunkX, int chunkZ, List<Sample> samples) {
        double[] level = new double[256];
        boolean[] wet = new boolean[256];
        Arrays.fill(level, UNTOUCHED_LEVEL);
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        for (Sample sample : samples) {
            double reach = sample.reach();
            int fromX = Math.max(baseX, Mth.floor(sample.x - reach));
            int toX = Math.min(baseX + 15, Mth.floor(sample.x + reach));
            int fromZ = Math.max(baseZ, Mth.floor(sample.z - reach));
            int toZ = Math.min(baseZ + 15, Mth.floor(sample.z + reach));
            for (int z = fromZ; z <= toZ; z++) {
                for (int x = fromX; x <= toX; x++) {
                    double distance = Math.hypot(x + 0.5 - sample.x, z + 0.5 - sample.z);
                    if (distance > reach) {
                        continue;
                    }
                    // Row-major by z, matching the indexing in carve() and the slot & 15 / slot >>
                    // 4 split in fill().
                    int slot = (z - baseZ) * 16 + (x - baseX);
                    // Where samples overlap, the deepest level wins. wet is the union of every
                    // sample's channel.
                    level[slot] = Math.min(level[slot], sample.level(distance));
                    wet[slot] |= distance <= sample.radius;
                }
            }
        }
        return new Field(level, wet);
    }

    /** Clears water above the carved surface, then fills air in the channel with water up to WATER_TOP. */
    public void fill(ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.getPos();
        List<Sample> samples = byChunk.get(chunkPos.toLong());
        if (samples == null) {
            return;
        }
        Field field = compute(chunkPos.x, chunkPos.z, samples);
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bottom = chunk.getMinBuildHeight();
        int top = chunk.getMaxBuildHeight() - 1;
        for (int slot = 0; slot < 256; slot++) {
            double level = field.level[slot];
            if (level == UNTOUCHED_LEVEL) {
                continue;
            }
            int x = chunkPos.getMinBlockX() + (slot & 15);
            int z = chunkPos.getMinBlockZ() + (slot >> 4);
            // Remove water left above the carved surface.
            int ground = Math.max(WATER_TOP + 1, Mth.floor(level) + 1);
            // Only water is removed, and only from at least WATER_TOP + 1 up to 48 blocks above
            // the ground, capped at the build height.
            for (int y = Math.min(top, ground + 48); y >= ground; y--) {
                if (chunk.getFluidState(pos.set(x, y, z)).is(Fluids.WATER)) {
                    chunk.setBlockState(pos, air, false);
                }
            }
            if (!field.wet[slot]) {
                continue;
            }
            int floor = Math.max(bottom, Mth.floor(level) - 8);
            int y = WATER_TOP;
            // Walks down from the surface and stops at the first block that is neither air nor
            // fluid. Existing fluid is left in place.
            for (; y >= floor; y--) {
                BlockState state = chunk.getBlockState(pos.set(x, y, z));
                if (!state.isAir() && state.getFluidState().isEmpty()) {
                    break;
                }
                if (state.isAir()) {
                    chunk.setBlockState(pos, water, false);
                }
            }
            // Grass under the water becomes dirt.
            if (y >= floor && y < WATER_TOP && chunk.getBlockState(pos).is(Blocks.GRASS_BLOCK)) {
                chunk.setBlockState(pos, Blocks.DIRT.defaultBlockState(), false);
            }
        }
    }
}

package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.plan.PlannedLake;
import com.telrazo.worldplanner.plan.WorldPlan;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.Fluids;

/**
 * Carving and water placement for planned lakes.
 *
 * <p>Each lake gets one water level, measured from the ground around its shore.
 * Terrain density is capped to a paraboloid bed inside the shore and to rising
 * banks outside it; lakes above sea level also keep a solid band under the bed
 * and a shelf near the shore. {@link #fill} then places the water.</p>
 */
public final class PlanLakes {
	/** Density change per block of height. */
	private static final double DENSITY_PER_BLOCK = 0.1;

	private static final double VALLEY = 8;

	/** Distance past the shore over which a lake above sea level keeps a shelf. */
	private static final double LEVEE = 10;
	private static final double LEVEE_CREST = 3;
	/** Thickness of the band kept under a lake bed. */
	private static final int SEAL = 4;

	/** Samples around a lake when choosing its top. */
	private static final int SHORE_SAMPLES = 32;
	/** Outside the shape, so the ring sits on land rather than in the lake. */
	private static final double SHORE_MARGIN = 2;

	/** Range of heights searched for the ground around a lake. */
	private static final int SURFACE_SEARCH_TOP = 304;
	/**
	 * The lowest height searched is also the result when no solid block is found. Such a lake then
	 * falls back to sea level.
	 */
	private static final int SURFACE_SEARCH_BOTTOM = -64;

	/**
	 * Sentinels that any real value replaces: the ceiling only shrinks through min, and the band
	 * top only grows through max.
	 */
	private static final double UNTOUCHED = Double.MAX_VALUE;
	private static final double NO_BAND = -Double.MAX_VALUE;
	/** Marks a column without lake water. */
	private static final int NO_WATER = Integer.MIN_VALUE;
	/** Lakes never sit below this level. */
	private static final int SEA_LEVEL = 62;

	private final List<Lake> lakes = new ArrayList<>();
	/** Rivers, carved in when measuring the ground around a lake. */
	private final PlanRivers rivers;
	/**
	 * Each chunk maps to the indices into lakes of every lake whose reach square overlaps it.
	 */
	private final Map<Long, List<Integer>> byChunk = new HashMap<>();
	/** Computed fields kept per thread. */
	private static final int CACHE_SIZE = 16;
	/**
	 * A per-thread least-recently-used cache: a hit moves the entry to the end, and an overflow
	 * drops the first entry.
	 */
	private final ThreadLocal<Long2ObjectLinkedOpenHashMap<Field>> fields =
			ThreadLocal.withInitial(Long2ObjectLinkedOpenHashMap::new);

	private record Lake(PlannedLake plan, PlannedLake.Shape shape, double centreX, double centreZ, double bank, double reach) {
		static Lake of(PlannedLake plan) {
			PlannedLake.Shape shape = plan.shape();
			// Example: radius 16 gives a bank of 8. With a maximum shape radius of 16, the reach
			// is 16 + 8 + 8 = 32.
			double bank = 4 + plan.radius() / 4.0;
			return new Lake(plan, shape, plan.x() + 0.5, plan.z() + 0.5, bank, shape.maxRadius() + bank + VALLEY);
		}

		/**
		 * Terrain height at horizontal distance {@code out} past the water's
		 * edge: one block up per block out to {@code bank}, then quadratically
		 * steeper. Continuous at {@code out == bank}.
		 */
		double bankLevel(int water, double out) {
			if (out <= bank) return water + out;
			double past = out - bank;
			// Example: bank 8 and out 10 give past 2, so the height is water + 8 + 2 + 3 = water +
			// 13.
			return water + bank + past + past * past * 0.75;
		}
	}

	/**
	 * Per-column lake data for one chunk, tagged with the {@link Levels} it was
	 * computed from so that a different one invalidates it.
	 */
	private record Field(Levels levels,
			double[] ceiling, double[] bandTop, double[] bandBottom,
			int[] water, int[] drainAbove) {}

	/**
	 * Resolves each lake's water level at most once per {@link PlanLakes}. The
	 * measured set is read through a volatile field and only replaced under the
	 * lock when another {@link PlanLakes} asks.
	 */
	public static final class Levels {
		private final Surface surface;
		private volatile Measured measured;

		private record Measured(PlanLakes lakes, Map<Integer, Integer> levels) {}

		public Levels(Surface surface) {
			this.surface = surface;
		}

		int of(PlanLakes lakes, int lake) {
			Measured m = measured;
			// Double-checked: asking with a different PlanLakes discards every measured level.
			// Alternating two of them on one Levels therefore measures again each time.
			if (m == null || m.lakes != lakes) {
				synchronized (this) {
					m = measured;
					if (m == null || m.lakes != lakes) measured = m = new Measured(lakes, new ConcurrentHashMap<>());
				}
			}
			// computeIfAbsent on the concurrent map runs the measurement at most once per lake for
			// each measured set.
			return m.levels.computeIfAbsent(lake, i -> lakes.waterLevel(i, surface)).intValue();
		}
	}

	/** Terrain density at a block; positive is solid. */
	@FunctionalInterface
	public interface Surface {
		double density(int x, int y, int z);
	}

	public PlanLakes(WorldPlan plan, PlanRivers rivers) {
		this.rivers = rivers;
		for (PlannedLake planned : plan.lakes()) {
			int index = lakes.size();
			Lake lake = Lake.of(planned);
			lakes.add(lake);
			// Block bounds are floored first, then shifted, which floors toward negative infinity
			// for negative coordinates too.
			int minChunkX = Mth.floor(lake.centreX - lake.reach) >> 4, maxChunkX = Mth.floor(lake.centreX + lake.reach) >> 4;
			int minChunkZ = Mth.floor(lake.centreZ - lake.reach) >> 4, maxChunkZ = Mth.floor(lake.centreZ + lake.reach) >> 4;
			for (int cx = minChunkX; cx <= maxChunkX; cx++)
				for (int cz = minChunkZ; cz <= maxChunkZ; cz++)
					byChunk.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new ArrayList<>()).add(index);
		}
	}

	public boolean isEmpty() {
		return byChunk.isEmpty();
	}

	/**
	 * One water level for the whole lake: one below the lowest ground on a ring
	 * just outside its shore, but never below sea level.
	 */
	int waterLevel(int index, Surface surface) {
		Lake lake = lakes.get(index);
		int lowest = Integer.MAX_VALUE;
		for (int i = 0; i < SHORE_SAMPLES; i++) {
			double angle = i * Math.PI * 2 / SHORE_SAMPLES;
			double radius = lake.shape.radiusAt(angle) + SHORE_MARGIN;
			int x = Mth.floor(lake.centreX + Math.cos(angle) * radius);
			int z = Mth.floor(lake.centreZ + Math.sin(angle) * radius);
			lowest = Math.min(lowest, groundAt(x, z, surface));
		}
		// Example: lowest ground 70 gives water at 69, while lowest ground 50 gives 62.
		return Math.max(SEA_LEVEL, lowest - 1);
	}

	/**
	 * The topmost solid block of one column: a coarse walk down in steps of
	 * eight, then a fine walk within the step that hit.
	 */
	private int groundAt(int x, int z, Surface surface) {
		// From 304 the coarse samples land exactly on -64. The fine walk checks y+7 down to y+1
		// and falls back to y, which is known to be solid.
		for (int y = SURFACE_SEARCH_TOP; y >= SURFACE_SEARCH_BOTTOM; y -= 8) {
			if (solid(x, y, z, surface)) {
				for (int blockY = y + 7; blockY > y; blockY--)
					if (solid(x, blockY, z, surface)) return blockY;
				return y;
			}
		}
		return SURFACE_SEARCH_BOTTOM;
	}

	/**
	 * Solidity with the planned rivers carved in.
	 */
	private boolean solid(int x, int y, int z, Surface surface) {
		double value = surface.density(x, y, z);
		if (!rivers.isEmpty()) value = rivers.carve(x, y, z, value);
		return value > 0;
	}

	/**
	 * Reshapes the density at one block for the lakes around it.
	 */
	double carve(int blockX, int blockY, int blockZ, double density, Levels levels) {
		Field field = field(blockX >> 4, blockZ >> 4, levels);
		if (field == null) return density;
		// Slot index within the chunk: 16 * local Z + local X.
		int slot = (blockZ & 15) * 16 + (blockX & 15);
		double ceiling = field.ceiling[slot];
		if (ceiling == UNTOUCHED) return density;

		// Cap the density at the ceiling; the 0.5 centres it on the block.
		double result = Math.min(density, (ceiling + 0.5 - blockY) * DENSITY_PER_BLOCK);
		// Keep the band between bandBottom and bandTop solid.
		double bandTop = field.bandTop[slot];
		if (bandTop != NO_BAND) {
			// The band value is the distance to the nearer band edge and is positive only inside
			// the band. Example: top 60, bottom 56, Y 58 gives 2.5, that is density 0.25.
			double band = Math.min(bandTop + 0.5 - blockY, blockY - field.bandBottom[slot] + 0.5);
			result = Math.max(result, band * DENSITY_PER_BLOCK);
		}
		return result;
	}

	/**
	 * Cached per thread; a field computed for other {@code levels} is
	 * recomputed.
	 */
	private Field field(int chunkX, int chunkZ, Levels levels) {
		long key = ChunkPos.asLong(chunkX, chunkZ);
		List<Integer> near = byChunk.get(key);
		if (near == null) return null;
		Long2ObjectLinkedOpenHashMap<Field> cache = fields.get();
		Field field = cache.getAndMoveToLast(key);
		// Levels are compared by identity, so a new Levels instance always recomputes.
		if (field == null || field.levels != levels) {
			field = compute(chunkX, chunkZ, near, levels);
			cache.putAndMoveToLast(key, field);
			if (cache.size() > CACHE_SIZE) cache.removeFirst();
		}
		return field;
	}

	/**
	 * Builds the field of one chunk from the lakes that reach it.
	 */
	private Field compute(int minX, int minZ, List<Integer> near, Levels levels) {
		double[] ceiling = new double[256], bandTop = new double[256], bandBottom = new double[256];
		int[] water = new int[256], drainAbove = new int[256];
		Arrays.fill(ceiling, UNTOUCHED);
		Arrays.fill(bandTop, NO_BAND);
		Arrays.fill(bandBottom, UNTOUCHED);
		Arrays.fill(water, NO_WATER);
		Arrays.fill(drainAbove, NO_WATER);
		// The parameters arrive as chunk coordinates and are turned into block coordinates here.
		minX <<= 4;
		minZ <<= 4;
		for (int index : near) {
			Lake lake = lakes.get(index);
			int waterLevel = levels.of(this, index);
			int depth = lake.plan.depth();
			// Water levels are never below sea level, so this is false only for a lake sitting
			// exactly at sea level.
			boolean aboveSeaLevel = waterLevel > SEA_LEVEL;

			int minBlockX = Math.max(minX, Mth.floor(lake.centreX - lake.reach));
			int maxBlockX = Math.min(minX + 15, Mth.floor(lake.centreX + lake.reach));
			int minBlockZ = Math.max(minZ, Mth.floor(lake.centreZ - lake.reach));
			int maxBlockZ = Math.min(minZ + 15, Mth.floor(lake.centreZ + lake.reach));
			for (int z = minBlockZ; z <= maxBlockZ; z++) {
				for (int x = minBlockX; x <= maxBlockX; x++) {
					double dx = x + 0.5 - lake.centreX;
					double dz = z + 0.5 - lake.centreZ;
					double distance = Math.sqrt(dx * dx + dz * dz);
					// Corners of the reach square outside the circle stay untouched.
					if (distance > lake.reach) continue;

					int slot = (z - minZ) * 16 + (x - minX);
					double shoreRadius = lake.shape.radiusAt(Math.atan2(dz, dx));
					// Bank columns also record the lake level, so water above it is drained there
					// as well.
					drainAbove[slot] = Math.max(drainAbove[slot], waterLevel);

					if (distance <= shoreRadius) {
						// Inside the shore: a paraboloid bed, one block under the
						// water at the shore and depth blocks under it at the centre.
						double t = distance / shoreRadius;
						// Example: depth 5 puts the bed at water - 5 at the centre and water - 1
						// at the shore. Depth 1 gives a flat bed at water - 1.
						double bed = waterLevel - (1 + (depth - 1) * (1 - t * t));
						// Where lakes overlap, the lowest ceiling and the highest water level win.
						ceiling[slot] = Math.min(ceiling[slot], bed);
						if (aboveSeaLevel) {
							// Keep a solid band under the bed.
							bandTop[slot] = Math.max(bandTop[slot], bed);
							bandBottom[slot] = Math.min(bandBottom[slot], bed - SEAL);
						}
						water[slot] = Math.max(water[slot], waterLevel);
					} else {
						// Outside the shore: banks climbing away from the water.
						double out = distance - shoreRadius;
						ceiling[slot] = Math.min(ceiling[slot], lake.bankLevel(waterLevel, out));

						// Near the shore, keep a shelf sloping down from the water level.
						if (aboveSeaLevel && out <= LEVEE) {
							// The shelf stays at water level for 3 blocks past the shore, then
							// falls half a block per block. It reaches water - 3.5 at the levee
							// edge.
							double shelf = waterLevel - Math.max(0, out - LEVEE_CREST) / 2.0;
							bandTop[slot] = Math.max(bandTop[slot], shelf);
							bandBottom[slot] = Math.min(bandBottom[slot], waterLevel - depth - SEAL);
						}
					}
				}
			}
		}
		// The band never rises above the ceiling.
		for (int i = 0; i < 256; i++) {
			// Without this clamp the band could force solid blocks above the ceiling.
			if (bandTop[i] > ceiling[i]) bandTop[i] = ceiling[i];
		}
		return new Field(levels, ceiling, bandTop, bandBottom, water, drainAbove);
	}

	/**
	 * Fills this chunk's share of every lake with water, after draining water
	 * that sits above the lake level.
	 */
	public void fill(ChunkAccess chunk, Levels levels) {
		ChunkPos pos = chunk.getPos();
		List<Integer> near = byChunk.get(pos.toLong());
		if (near == null) return;
		// Computed fresh, bypassing the per-thread cache.
		Field field = compute(pos.x, pos.z, near, levels);

		BlockState water = Blocks.WATER.defaultBlockState();
		BlockState air = Blocks.AIR.defaultBlockState();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int minY = chunk.getMinBuildHeight(), maxY = chunk.getMaxBuildHeight() - 1;

		for (int slot = 0; slot < 256; slot++) {
			if (field.ceiling[slot] == UNTOUCHED) continue;
			int x = pos.getMinBlockX() + (slot & 15), z = pos.getMinBlockZ() + (slot >> 4);

			// Drain water in the 48 blocks above the lake level.
			int drain = field.drainAbove[slot];
			// Water is never set above drainAbove, so draining first cannot remove water placed
			// below.
			for (int y = Math.min(maxY, drain + 1 + 48); y >= drain + 1; y--) {
				if (chunk.getFluidState(cursor.set(x, y, z)).is(Fluids.WATER)) chunk.setBlockState(cursor, air, false);
			}

			int surface = field.water[slot];
			if (surface == NO_WATER) continue;
			// Fill air down to solid ground, at most eight blocks below the ceiling.
			int floor = Math.max(minY, Mth.floor(field.ceiling[slot]) - 8);
			int y = Math.min(maxY, surface);
			for (; y >= floor; y--) {
				BlockState state = chunk.getBlockState(cursor.set(x, y, z));
				// The walk stops at the first block that is neither air nor fluid. Existing fluid
				// is passed through but left as it is.
				if (!state.isAir() && state.getFluidState().isEmpty()) break;
				if (state.isAir()) chunk.setBlockState(cursor, water, false);
			}
			// Grass under the water becomes dirt.
			if (y >= floor && y < surface && chunk.getBlockState(cursor).is(Blocks.GRASS_BLOCK)) {
				chunk.setBlockState(cursor, Blocks.DIRT.defaultBlockState(), false);
			}
		}
	}
}

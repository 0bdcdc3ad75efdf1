package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/**
 * Samples a plan's terrain: the terrain channels of each cell's biome, blended bilinearly between
 * cell centres, and a bias toward each cell's recorded target height.
 */
public final class PlanTerrainSampler {
	/** Density change per block of height offset. */
	public static final double DEPTH_PER_BLOCK = 1 / 128.0D;
	/**
	 * WINDSWEPT_WIDTH must equal WINDSWEPT_TO minus WINDSWEPT_FROM, 0.25, or squeezing and putting
	 * the band back would not match.
	 */
	private static final double WINDSWEPT_FROM = 0.35D;
	private static final double WINDSWEPT_TO = 0.6D;
	private static final double WINDSWEPT_WIDTH = 0.25D;

	private final WorldPlan plan;
	private final BiomeTerrainParameters.Terrain defaultTerrain;
	private final List<BiomeTerrainParameters.Terrain> paletteTerrain;
	private final double halfSize;
	private final PlanRivers rivers;
	private final PlanLakes lakes;
	/** The terrain forced on this thread by {@link #pinnedTo}, or {@code null}. */
	private final ThreadLocal<BiomeTerrainParameters.Terrain> pinned = new ThreadLocal<>();

	public PlanTerrainSampler(WorldPlan plan) {
		this.plan = plan;
		this.defaultTerrain = BiomeTerrainParameters.forBiome(plan.defaultBiome());
		this.paletteTerrain = plan.palette().stream().map(BiomeTerrainParameters::forBiome).toList();
		this.halfSize = plan.size() / 2;
		this.rivers = new PlanRivers(plan);
		this.lakes = new PlanLakes(plan, rivers);
	}

	public PlanRivers rivers() {
		return rivers;
	}

	public PlanLakes lakes() {
		return lakes;
	}

	public double centre(int blockX, int blockZ, BiomeTerrainParameters.Channel channel) {
		BiomeTerrainParameters.Terrain forced = pinned.get();
		// A pinned terrain overrides both the blend and the windswept handling of erosion.
		if (forced != null)
			return forced.centre(channel);
		if (channel == BiomeTerrainParameters.Channel.EROSION)
			return erosionCentre(blockX, blockZ);
		return bilinear(blockX, blockZ, (cellX, cellZ) -> terrainAt(cellX, cellZ).centre(channel));
	}

	/**
	 * The erosion centre. Where the surrounding cells lie on both sides of the windswept band
	 * {@code (0.35..0.6)}, the band is cut out before blending and put back afterwards, so the
	 * blend never lands inside it.
	 */
	private double erosionCentre(int blockX, int blockZ) {
		CellValue erosion = (cellX, cellZ) -> terrainAt(cellX, cellZ).erosion();

		// E.g. two corners at 0.3 and 0.8, halfway between them, would plainly blend to 0.55,
		// inside the band; squeezed they are 0.3 and 0.55, blend to 0.425, and come back as 0.675.
		if (!crossesWindswept(blockX, blockZ, erosion)) return bilinear(blockX, blockZ, erosion);
		// blend with the band removed
		double squeezed = bilinear(blockX, blockZ, (cellX, cellZ) -> squeeze(erosion.at(cellX, cellZ)));
		// and put the band back
		return squeezed <= WINDSWEPT_FROM ? squeezed : squeezed + WINDSWEPT_WIDTH;
	}

	/** Whether the four surrounding cells lie on both sides of the windswept band and none inside it. */
	private boolean crossesWindswept(int blockX, int blockZ, CellValue erosion) {
		boolean below = false;
		boolean above = false;
		int cellX = cellFloor(blockX);
		int cellZ = cellFloor(blockZ);
		for (int dz = 0; dz <= 1; dz++)
			for (int dx = 0; dx <= 1; dx++) {
				double value = erosion.at(cellX + dx, cellZ + dz);
				if (value > WINDSWEPT_FROM && value < WINDSWEPT_TO) return false; // a corner inside the band
				below |= value <= WINDSWEPT_FROM;
				above |= value >= WINDSWEPT_TO;
			}
		return below && above;
	}

	private static double squeeze(double erosion) {
		// Values from 0.6 up shift down by 0.25, so 0.6 meets 0.35. Values inside the band would
		// flatten to 0.35, but erosionCentre squeezes only when no corner is inside it.
		return erosion >= WINDSWEPT_TO ? erosion - WINDSWEPT_WIDTH : Math.min(erosion, WINDSWEPT_FROM);
	}

	public double spread(int blockX, int blockZ, BiomeTerrainParameters.Channel channel) {
		BiomeTerrainParameters.Terrain forced = pinned.get();
		if (forced != null)
			return forced.spread(channel);
		return bilinear(blockX, blockZ, (cellX, cellZ) -> terrainAt(cellX, cellZ).spread(channel));
	}

	/**
	 * The bilinear blend of each surrounding cell's {@linkplain #offsetAt offset} to its target
	 * height, in density units.
	 */
	public double elevationBias(int blockX, int blockZ) {
		// At 1/128 per block, a 64-block offset adds 0.5 to the density.
		return bilinear(blockX, blockZ, (cellX, cellZ) -> offsetAt(cellX, cellZ) * DEPTH_PER_BLOCK);
	}

	private double offsetAt(int cellX, int cellZ) {
		int target = plan.targetHeightAt(cellX, cellZ);
		if (target == Integer.MIN_VALUE) return 0.0D; // no target height recorded for this cell

		// limited to 128 blocks either way
		return Mth.clamp(target - terrainAt(cellX, cellZ).elevation(), -128.0D, 128.0D);
	}

	/** The largest absolute value {@link #elevationBias} can return. */
	public static double maxElevationBias() {
		// 128 blocks at 1/128 each is 1.0, matching the clamp in offsetAt.
		return 128 * DEPTH_PER_BLOCK;
	}

	/**
	 * The distinct terrains of the four cells around a column with their bilinear weights, or
	 * {@code null} if a terrain is pinned or all four cells share one terrain.
	 */
	@Nullable
	public Corners corners(int blockX, int blockZ) {
		// Returning null while pinned makes a nested PlanTerrainOutput compute directly instead of
		// blending again inside a blend.
		if (pinned.get() != null)
			return null;

		double u = cellCoordinate(blockX);
		double v = cellCoordinate(blockZ);
		int cellX = Mth.floor(u);
		int cellZ = Mth.floor(v);
		double tx = u - cellX;
		double tz = v - cellZ;

		BiomeTerrainParameters.Terrain northWest = terrainAt(cellX, cellZ);
		BiomeTerrainParameters.Terrain northEast = terrainAt(cellX + 1, cellZ);
		BiomeTerrainParameters.Terrain southWest = terrainAt(cellX, cellZ + 1);
		BiomeTerrainParameters.Terrain southEast = terrainAt(cellX + 1, cellZ + 1);
		if (northWest.equals(northEast) && northWest.equals(southWest) && northWest.equals(southEast))
			return null;

		Corners corners = new Corners();
		// The four weights sum to 1. E.g. tx 0.25 and tz 0 give 0.75 to north-west and 0.25 to
		// north-east.
		corners.add(northWest, (1 - tx) * (1 - tz));
		corners.add(northEast, tx * (1 - tz));
		corners.add(southWest, (1 - tx) * tz);
		corners.add(southEast, tx * tz);
		return corners;
	}

	/**
	 * Computes {@code value} with {@link #centre} and {@link #spread} answering for the given
	 * terrain on this thread, then restores the previously pinned terrain.
	 */
	public double pinnedTo(BiomeTerrainParameters.Terrain terrain, DoubleSupplier value) {
		// Restoring the previous terrain, even when value throws, lets pins nest.
		BiomeTerrainParameters.Terrain previous = pinned.get();
		pinned.set(terrain);
		try {
			return value.getAsDouble();
		} finally {
			pinned.set(previous);
		}
	}

	private BiomeTerrainParameters.Terrain terrainAt(int cellX, int cellZ) {
		int index = plan.paletteIndexAt(cellX, cellZ);
		// An index of -1 falls back to the terrain of the plan's default biome.
		return index == -1 ? defaultTerrain : paletteTerrain.get(index);
	}

	private double cellCoordinate(int block) {
		// Cell centres sit at blocks 16k + 8. With plan size 64, block 8 gives 32.0 and block 16
		// gives 32.5, halfway toward cell 33.
		return (block - 8.0D) / 16.0D + halfSize;
	}

	private int cellFloor(int block) {
		return Mth.floor(cellCoordinate(block));
	}

	private double bilinear(int blockX, int blockZ, CellValue value) {
		double u = cellCoordinate(blockX);
		double v = cellCoordinate(blockZ);
		int cellX = Mth.floor(u);
		int cellZ = Mth.floor(v);
		double tx = u - cellX;
		double tz = v - cellZ;

		double north = Mth.lerp(tx, value.at(cellX, cellZ), value.at(cellX + 1, cellZ));
		double south = Mth.lerp(tx, value.at(cellX, cellZ + 1), value.at(cellX + 1, cellZ + 1));
		return Mth.lerp(tz, north, south);
	}

	/**
	 * The corners of one column: which terrain it leans on, and how much.
	 *
	 * <p>The weights are summed per distinct terrain, so each terrain is computed only once.
	 */
	public static final class Corners {
		private final List<BiomeTerrainParameters.Terrain> terrains = new ArrayList<>(4);
		private final List<Double> weights = new ArrayList<>(4);

		private void add(BiomeTerrainParameters.Terrain terrain, double weight) {
			// Terrains are matched with equals. The first occurrence keeps its slot, and later
			// equal ones add their weight to it.
			int index = terrains.indexOf(terrain);
			if (index < 0) {
				terrains.add(terrain);
				weights.add(weight);
			} else
				weights.set(index, weights.get(index) + weight);
		}

		public int size() {
			return terrains.size();
		}

		public BiomeTerrainParameters.Terrain terrain(int index) {
			return terrains.get(index);
		}

		public double weight(int index) {
			return weights.get(index);
		}
	}

	@FunctionalInterface
	private interface CellValue {
		double at(int cellX, int cellZ);
	}
}

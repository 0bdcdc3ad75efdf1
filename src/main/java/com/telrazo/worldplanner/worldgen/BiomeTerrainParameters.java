package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.worldgen.compat.BiomeMods;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.data.worldgen.TerrainProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.util.ToFloatFunction;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouterData;

/**
 * A fitted answer to "roughly what terrain does this biome produce?".
 *
 * <p>For each biome the surface climate boxes it is placed in are collected, the terrain height
 * is measured at each box's centre, and the box closest to the average height becomes the
 * biome's representative terrain, together with the average half-width of its boxes on each
 * axis, clamped to {@link #MAX_SPREAD}.
 */
public final class BiomeTerrainParameters {
	/** Climate quantisation: a plan value of {@code 0.4125} is stored as {@code 4125}. */
	private static final double QUANTISATION = 10000.0;

	/** Blocks of height per unit of terrain offset. */
	private static final float BLOCKS_PER_OFFSET = 128f;

	/** The most any one axis may spread. */
	private static final double MAX_SPREAD = 0.25;

	/** From this continentalness on a box counts as inland. */
	private static final double INLAND = -0.11;

	/**
	 * Fitted terrain per biome. It stays null until table() or use() first runs, and install()
	 * replaces it whole.
	 */
	private static Map<ResourceKey<Biome>, Terrain> table;
	/** Terrain for a biome with no points and no lookalike. */
	private static Terrain fallback;
	/**
	 * The inputs of the last use() call. They are compared by identity, so passing the same
	 * objects again skips the refit.
	 */
	private static Object source;
	private static Object sourceOffset;
	private static Object sourceBiomes;

	/** The climate axes that shape terrain. */
	public enum Channel {
		CONTINENTALNESS,
		EROSION,
		WEIRDNESS
	}

	/** What a biome's points imply about the ground it sits on. */
	public record Terrain(
			/** Vanilla continentalness, -1 = deep ocean ... +1 = far inland. */
			double continentalness,
			/** Vanilla erosion. */
			double erosion,
			/** Vanilla weirdness. Drives which spline ridge the cell follows. */
			double weirdness,
			/** Average half-width of the biome's boxes on each axis, clamped. */
			double continentalnessSpread,
			double erosionSpread,
			double weirdnessSpread,
			/** The measured terrain height at those values, in blocks. */
			double elevation
	) {
		public double centre(Channel channel) {
			return switch (channel) {
				case CONTINENTALNESS -> continentalness;
				case EROSION -> erosion;
				case WEIRDNESS -> weirdness;
			};
		}

		public double spread(Channel channel) {
			return switch (channel) {
				case CONTINENTALNESS -> continentalnessSpread;
				case EROSION -> erosionSpread;
				case WEIRDNESS -> weirdnessSpread;
			};
		}
	}

	/**
	 * Path fragments of biomes with no points of their own, mapped to the vanilla biome whose
	 * terrain they borrow. The first fragment contained in the path wins.
	 */
	private static final List<Pair<String, ResourceKey<Biome>>> LOOKALIKES = List.of(
			Pair.of("deep_ocean", Biomes.DEEP_OCEAN),
			Pair.of("ocean", Biomes.OCEAN),
			Pair.of("river", Biomes.RIVER),
			Pair.of("beach", Biomes.BEACH),
			Pair.of("shore", Biomes.STONY_SHORE),
			Pair.of("peak", Biomes.JAGGED_PEAKS),
			Pair.of("mountain", Biomes.STONY_PEAKS),
			Pair.of("cliff", Biomes.STONY_PEAKS),
			Pair.of("spire", Biomes.STONY_PEAKS),
			Pair.of("highland", Biomes.MEADOW),
			Pair.of("plateau", Biomes.SAVANNA_PLATEAU),
			Pair.of("hill", Biomes.WINDSWEPT_HILLS),
			Pair.of("swamp", Biomes.SWAMP),
			Pair.of("marsh", Biomes.SWAMP),
			Pair.of("bog", Biomes.SWAMP),
			Pair.of("mangrove", Biomes.MANGROVE_SWAMP),
			Pair.of("badlands", Biomes.BADLANDS),
			Pair.of("mesa", Biomes.BADLANDS),
			Pair.of("desert", Biomes.DESERT),
			Pair.of("dune", Biomes.DESERT),
			Pair.of("sand", Biomes.DESERT),
			Pair.of("savanna", Biomes.SAVANNA),
			Pair.of("jungle", Biomes.JUNGLE),
			Pair.of("taiga", Biomes.TAIGA),
			Pair.of("snow", Biomes.SNOWY_PLAINS),
			Pair.of("frozen", Biomes.SNOWY_PLAINS),
			Pair.of("glacier", Biomes.ICE_SPIKES),
			Pair.of("ice_", Biomes.ICE_SPIKES),
			Pair.of("tundra", Biomes.SNOWY_PLAINS),
			Pair.of("grove", Biomes.GROVE),
			Pair.of("meadow", Biomes.MEADOW),
			Pair.of("forest", Biomes.FOREST),
			Pair.of("wood", Biomes.FOREST),
			Pair.of("mushroom", Biomes.MUSHROOM_FIELDS)
	);

	private static CubicSpline<BiomeTerrainParameters.SplinePoint, ToFloatFunction<BiomeTerrainParameters.SplinePoint>> offsetSpline;

	private BiomeTerrainParameters() {
	}

	/** The fitted terrain a biome places - its own points first, then name-alike stand-ins. */
	public static Terrain forBiome(ResourceKey<Biome> biome) {
		// The first call builds the vanilla table when use() has not run yet.
		Map<ResourceKey<Biome>, Terrain> terrains = table();
		Terrain terrain = terrains.get(biome);
		if (terrain != null) return terrain;
		String path = biome.location().getPath();
		// The first contained fragment wins, so order matters. "deep_ocean" must stay before
		// "ocean", which it contains.
		for (Pair<String, ResourceKey<Biome>> lookalike : LOOKALIKES) {
			if (path.contains(lookalike.getFirst())) {
				return terrains.getOrDefault(lookalike.getSecond(), fallback);
			}
		}
		return fallback;
	}

	/**
	 * Refits from the given climate parameters, falling back to vanilla's overworld preset when
	 * they yield no entries. Does nothing if the same inputs were already used.
	 *
	 * @param offset the offset density function to measure heights with, or {@code null} to use
	 *               vanilla's spline
	 */
	public static synchronized void use(@Nullable Climate.ParameterList<Holder<Biome>> parameters,
	                                    @Nullable DensityFunction offset, @Nullable Registry<Biome> biomes) {
		// This is an identity check. An equal but new parameter list still refits. The table check
		// makes a first call with all nulls still build.
		if (parameters == source && offset == sourceOffset && biomes == sourceBiomes && table != null) return;
		List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> entries = new ArrayList<>();
		if (parameters != null) {
			for (Pair<Climate.ParameterPoint, Holder<Biome>> entry : parameters.values()) {
				// Holders without a registry key are skipped.
				entry.getSecond().unwrapKey().ifPresent(key -> entries.add(Pair.of(entry.getFirst(), key)));
			}
		}
		// This also covers a null list or one whose holders all lack keys.
		if (entries.isEmpty()) entries.addAll(vanillaEntries());
		source = parameters;
		sourceOffset = offset;
		sourceBiomes = biomes;
		// Without an offset function, the vanilla spline is used, which folds weirdness.
		install(build(entries, BiomeMods.overworld(biomes), offset == null ? SPLINE : new OffsetProbe(offset)));
	}

	/** The fitted ground height of a biome, in blocks, rounded. */
	public static int naturalElevation(ResourceKey<Biome> biome) {
		// Math.round on a double returns a long, and it is narrowed here.
		return (int) Math.round(forBiome(biome).elevation());
	}

	/** The terrain height, in blocks, at the three climate axes. */
	@FunctionalInterface
	private interface Height {
		double at(double continentalness, double erosion, double weirdness);

		/**
		 * Whether this height only responds to weirdness through its ridges term, so weirdness may
		 * be folded to a canonical value with the same ridges.
		 */
		default boolean folds() {
			// Off by default, since a custom offset function may respond to weirdness beyond its
			// ridges term.
			return false;
		}
	}

	private static final Height SPLINE = new Height() {
		@Override
		public double at(double continentalness, double erosion, double weirdness) {
			float ridges = NoiseRouterData.peaksAndValleys((float) weirdness);
			// The spline returns offset units. For example, an offset of 0.5 becomes 64 blocks.
			return spline().apply(new SplinePoint((float) continentalness, (float) erosion, ridges)) * BLOCKS_PER_OFFSET;
		}

		@Override
		public boolean folds() {
			return true;
		}
	};

	/**
	 * Measures height on a given offset density function by replacing its continentalness, erosion
	 * and weirdness noises with pinned values.
	 */
	private static final class OffsetProbe implements Height {
		private final Pinned continentalness = new Pinned();
		private final Pinned erosion = new Pinned();
		private final Pinned weirdness = new Pinned();
		private final DensityFunction offset;

		OffsetProbe(DensityFunction offset) {
			// Only shifted noises whose channel is recognised are swapped for the shared Pinned
			// nodes. Writing those nodes' values then feeds the next compute.
			this.offset = offset.mapAll(function -> {
				if (function instanceof DensityFunctions.ShiftedNoise shifted) {
					Channel channel = PlanNoiseRouter.channelOf(shifted);
					if (channel != null) {
						return switch (channel) {
							case CONTINENTALNESS -> continentalness;
							case EROSION -> erosion;
							case WEIRDNESS -> weirdness;
						};
					}
				}
				return function;
			});
		}

		@Override
		public double at(double continentalness, double erosion, double weirdness) {
			// This mutates shared state. Probes are only sampled inside build(), which runs under
			// use()'s class lock.
			this.continentalness.value = continentalness;
			this.erosion.value = erosion;
			this.weirdness.value = weirdness;
			// Position is fixed at the origin, and the three climate inputs come from the pinned
			// values.
			double value = offset.compute(new DensityFunction.SinglePointContext(0, 0, 0));
			// Remove the constant shift the offset function adds on top of the spline.
			return (value - -0.5037500262260437) * BLOCKS_PER_OFFSET;
		}
	}

	/** A terrain axis held at a fixed value while the probe samples. */
	private static final class Pinned implements DensityFunction.SimpleFunction {
		private double value;

		@Override
		public double compute(FunctionContext context) {
			return value;
		}

		@Override
		public double minValue() {
			// toTerrain only passes values within [-1, 1], inside these bounds.
			return -2;
		}

		@Override
		public double maxValue() {
			return 2;
		}

		@Override
		public KeyDispatchDataCodec<? extends DensityFunction> codec() {
			// The probe's rewired function tree must never be encoded.
			throw new UnsupportedOperationException("WorldPlanner density functions are never serialised");
		}
	}

	/**
	 * Synchronized so the spline is built only once.
	 */
	private static synchronized CubicSpline<SplinePoint, ToFloatFunction<SplinePoint>> spline() {
		if (offsetSpline == null) {
			offsetSpline = TerrainProvider.overworldOffset(SplinePoint.CONTINENTS, SplinePoint.EROSION,
					SplinePoint.RIDGES, false);
		}
		return offsetSpline;
	}

	/** Vanilla's terrain spline keys on the ridges term of weirdness, not weirdness itself. */
	private record SplinePoint(float continents, float erosion, float ridges) {
		/**
		 * Each spline coordinate reports the range [-1, 1].
		 */
		private static final ToFloatFunction<SplinePoint> CONTINENTS = axis(SplinePoint::continents);
		private static final ToFloatFunction<SplinePoint> EROSION = axis(SplinePoint::erosion);
		private static final ToFloatFunction<SplinePoint> RIDGES = axis(SplinePoint::ridges);

		private static ToFloatFunction<SplinePoint> axis(Axis read) {
			return new ToFloatFunction<>() {
				@Override
				public float apply(SplinePoint point) {
					return read.read(point);
				}

				@Override
				public float minValue() {
					return -1;
				}

				@Override
				public float maxValue() {
					return 1;
				}
			};
		}

		@FunctionalInterface
		private interface Axis {
			float read(SplinePoint point);
		}
	}

	/**
	 * The lazy default fits vanilla entries with no biome registry.
	 */
	private static synchronized Map<ResourceKey<Biome>, Terrain> table() {
		if (table == null) {
			install(build(vanillaEntries(), BiomeMods.overworld(null), SPLINE));
		}
		return table;
	}

	private static List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> vanillaEntries() {
		return MultiNoiseBiomeSourceParameterList.knownPresets()
				.get(MultiNoiseBiomeSourceParameterList.Preset.OVERWORLD).values();
	}

	private static void install(Map<ResourceKey<Biome>, Terrain> built) {
		// Fallback is recomputed with every table so the two always match.
		table = built;
		// Unknown biomes fall back to plains, or to a flat default when plains is missing.
		fallback = built.getOrDefault(Biomes.PLAINS, new Terrain(0, 0, 0, 0.1, 0.1, 0.1, 0));
	}

	private static Map<ResourceKey<Biome>, Terrain> build(List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> parameters,
	                                                      BiomeMods.Placements mods, Height height) {
		Map<ResourceKey<Biome>, Accumulator> accumulators = new HashMap<>();
		// Copied so that appending mod points leaves the caller's list untouched.
		List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> all = new ArrayList<>(parameters);
		all.addAll(mods.points());
		for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> entry : all) {
			Climate.ParameterPoint point = entry.getFirst();
			// Boxes that start below the surface belong to cave biomes.
			if (point.depth().min() > 0) continue;
			// Duplicate points for a biome are all kept, so they weigh more in the averages.
			accumulators.computeIfAbsent(entry.getSecond(), key -> new Accumulator()).add(point);
		}
		// Biomes with no points of their own borrow the boxes of the biomes they stand in for.
		Map<ResourceKey<Biome>, Accumulator> swapped = new HashMap<>();
		for (Map.Entry<ResourceKey<Biome>, Set<ResourceKey<Biome>>> entry : mods.standsIn().entrySet()) {
			if (accumulators.containsKey(entry.getKey())) continue;
			Accumulator accumulator = new Accumulator();
			for (ResourceKey<Biome> target : entry.getValue()) {
				Accumulator targetBoxes = accumulators.get(target);
				if (targetBoxes != null) targetBoxes.boxes.forEach(accumulator::add);
			}
			// When no target has surface boxes, there is no entry, and forBiome's lookalike path
			// applies.
			if (!accumulator.boxes.isEmpty()) swapped.put(entry.getKey(), accumulator);
		}
		accumulators.putAll(swapped);
		Map<ResourceKey<Biome>, Terrain> built = new HashMap<>(accumulators.size());
		accumulators.forEach((biome, accumulator) -> built.put(biome, accumulator.toTerrain(height)));
		return Map.copyOf(built);
	}

	private static final class Accumulator {
		private final List<Climate.ParameterPoint> boxes = new ArrayList<>();

		void add(Climate.ParameterPoint point) {
			boxes.add(point);
		}

		Terrain toTerrain(Height height) {
			List<Climate.ParameterPoint> boxes = inlandOrAll();
			double[] heights = new double[boxes.size()];
			double average = 0;
			double continentalnessSpread = 0;
			double erosionSpread = 0;
			double weirdnessSpread = 0;
			for (int i = 0; i < heights.length; i++) {
				Climate.ParameterPoint box = boxes.get(i);
				heights[i] = height.at(centreOf(box.continentalness()), centreOf(box.erosion()), weirdnessOf(box, height));
				average += heights[i];
				continentalnessSpread += halfWidthOf(box.continentalness());
				erosionSpread += halfWidthOf(box.erosion());
				weirdnessSpread += halfWidthOf(box.weirdness());
			}
			double n = Math.max(1, heights.length);
			average /= n;
			// The representative is the real box whose height lands closest to the average.
			int picked = 0;
			for (int i = 1; i < heights.length; i++) {
				// Strict comparison keeps the earliest box on ties.
				if (Math.abs(heights[i] - average) < Math.abs(heights[picked] - average)) picked = i;
			}
			Climate.ParameterPoint box = boxes.get(picked);
			// Spreads average over all used boxes, not just the picked one. For example,
			// half-widths of 0.1 and 0.5 average 0.3, which clamps to 0.25.
			return new Terrain(
					centreOf(box.continentalness()), centreOf(box.erosion()), weirdnessOf(box, height),
					Math.min(MAX_SPREAD, continentalnessSpread / n),
					Math.min(MAX_SPREAD, erosionSpread / n),
					Math.min(MAX_SPREAD, weirdnessSpread / n),
					heights[picked]);
		}

		/** The inland boxes of a biome, falling back to all of its boxes when it has none. */
		private List<Climate.ParameterPoint> inlandOrAll() {
			List<Climate.ParameterPoint> inland = boxes.stream()
					.filter(box -> centreOf(box.continentalness()) >= INLAND)
					.toList();
			// Biomes whose every box sits below INLAND, such as oceans, keep all their boxes.
			return inland.isEmpty() ? boxes : inland;
		}

		/** The box's centre weirdness, folded to its canonical value when the height allows it. */
		private static double weirdnessOf(Climate.ParameterPoint box, Height height) {
			double weirdness = centreOf(box.weirdness());
			// The stored Terrain weirdness is this folded value too.
			return height.folds() ? canonicalWeirdness(weirdness) : weirdness;
		}

		/** A weirdness with the same ridges value as the given one. */
		private static double canonicalWeirdness(double weirdness) {
			// For example, ridges 0.5 gives (0.5 + 1) / 3 = 0.5.
			return (NoiseRouterData.peaksAndValleys((float) weirdness) + 1) / 3;
		}

		private static double centreOf(Climate.Parameter parameter) {
			// For example, bounds 4000..5000 give 4500 / 10000 = 0.45. The clamp keeps centres
			// within the spline's [-1, 1] range.
			return Mth.clamp((parameter.min() + parameter.max()) / 2.0 / QUANTISATION, -1, 1);
		}

		private static double halfWidthOf(Climate.Parameter parameter) {
			// For example, bounds 4000..5000 give 1000 / 2 / 10000 = 0.05.
			return Math.abs(parameter.max() - parameter.min()) / 2.0 / QUANTISATION;
		}
	}
}

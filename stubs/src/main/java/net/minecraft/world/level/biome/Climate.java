/** Stand-in for Minecraft's {@code Climate} (net.minecraft.world.level.biome): climate points, boxes and a nearest-box lookup. */
package net.minecraft.world.level.biome;

import java.util.Comparator;
import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
	private Climate() {}

	public static long quantizeCoord(float value) {
		return (long) (value * 10000F);
	}

	public static ParameterPoint parameters(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
			Parameter depth, Parameter weirdness, float offset) {
		return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, quantizeCoord(offset));
	}

	public record Parameter(long min, long max) {
		public static Parameter point(float value) {
			return span(value, value);
		}

		public static Parameter span(float min, float max) {
			return new Parameter(quantizeCoord(min), quantizeCoord(max));
		}

		/** How far a value lies outside this range; 0 inside. */
		public long distance(long value) {
			return value > max ? value - max : Math.max(min - value, 0);
		}
	}

	public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {}

	public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion, Parameter depth,
			Parameter weirdness, long offset) {
		long fitness(TargetPoint p) {
			return sq(temperature.distance(p.temperature())) + sq(humidity.distance(p.humidity())) + sq(continentalness.distance(p.continentalness()))
					+ sq(erosion.distance(p.erosion())) + sq(depth.distance(p.depth())) + sq(weirdness.distance(p.weirdness())) + sq(offset);
		}

		private static long sq(long value) {
			return value * value;
		}
	}

	/** The climate density functions of a router, sampled at quart positions. */
	public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness, DensityFunction erosion,
			DensityFunction depth, DensityFunction weirdness) {
		public TargetPoint sample(int quartX, int quartY, int quartZ) {
			var at = new DensityFunction.SinglePointContext(QuartPos.toBlock(quartX), QuartPos.toBlock(quartY), QuartPos.toBlock(quartZ));
			return new TargetPoint(quantizeCoord((float) temperature.compute(at)), quantizeCoord((float) humidity.compute(at)),
					quantizeCoord((float) continentalness.compute(at)), quantizeCoord((float) erosion.compute(at)),
					quantizeCoord((float) depth.compute(at)), quantizeCoord((float) weirdness.compute(at)));
		}
	}

	/**
	 * Accepts an empty list, and findValue then throws NoSuchElementException; Minecraft instead
	 * rejects an empty list when the list is built.
	 */
	public record ParameterList<T>(List<Pair<ParameterPoint, T>> values) {
		/** The value of the box nearest the target; the first on ties. */
		public T findValue(TargetPoint target) {
			return values.stream().min(Comparator.comparingLong(entry -> entry.getFirst().fitness(target))).orElseThrow().getSecond();
		}
	}
}

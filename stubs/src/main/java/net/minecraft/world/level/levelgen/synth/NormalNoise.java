/** Stand-in for Minecraft's {@code NormalNoise} (net.minecraft.world.level.levelgen.synth): plain octaves of seeded lattice noise in [-1, 1]. */
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

import net.minecraft.util.RandomSource;

public final class NormalNoise {
	public static final double MAX = 1;
	private final long seed;
	private final NoiseParameters parameters;

	private NormalNoise(long seed, NoiseParameters parameters) {
		this.seed = seed;
		this.parameters = parameters;
	}

	public static NormalNoise create(RandomSource random, int firstOctave, double... amplitudes) {
		return create(random, new NoiseParameters(firstOctave, amplitudes[0], java.util.Arrays.copyOfRange(amplitudes, 1, amplitudes.length)));
	}

	public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
		return new NormalNoise(random.nextLong(), parameters);
	}

	public double getValue(double x, double y, double z) {
		double sum = 0, total = 0;
		List<Double> amplitudes = parameters.amplitudes();
		for (int i = 0; i < amplitudes.size(); i++) {
			double amplitude = amplitudes.get(i), frequency = Math.pow(2, parameters.firstOctave() + i);
			sum += amplitude * lattice(x * frequency, y * frequency, z * frequency, seed + i * 0x9E3779B97F4A7C15L);
			total += Math.abs(amplitude);
		}
		// Dividing by total amplitude bounds the result to [-1, 1]; Minecraft's instead scales two
		// offset Perlin samplers by an expected deviation.
		return total == 0 ? 0 : sum / total;
	}

	/**
	 * Value noise, a smoothed blend of hashed corner values, not Minecraft's gradient (Perlin)
	 * noise.
	 */
	private static double lattice(double x, double y, double z, long seed) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		double tx = smooth(x - x0), ty = smooth(y - y0), tz = smooth(z - z0);
		double result = 0;
		for (int corner = 0; corner < 8; corner++) {
			int dx = corner & 1, dy = corner >> 1 & 1, dz = corner >> 2;
			result += (dx == 1 ? tx : 1 - tx) * (dy == 1 ? ty : 1 - ty) * (dz == 1 ? tz : 1 - tz) * hash(x0 + dx, y0 + dy, z0 + dz, seed);
		}
		return result;
	}

	private static double smooth(double t) {
		return t * t * (3 - 2 * t);
	}

	private static double hash(int x, int y, int z, long seed) {
		long h = seed ^ x * 0x632BE59BD9B4E019L ^ y * 0x85157AF5L ^ z * 0x9E3779B97F4A7C15L;
		h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		return (h >>> 11) * 0x1.0p-52 - 1;
	}

	public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
		public NoiseParameters(int firstOctave, double first, double... rest) {
			this(firstOctave, java.util.stream.DoubleStream.concat(java.util.stream.DoubleStream.of(first), java.util.Arrays.stream(rest)).boxed().toList());
		}
	}
}

/** Stand-in for Minecraft's {@code RandomSource}: a seeded random; the built-in one is {@link LegacyRandomSource}, over java.util.Random's (thread-safe) generator. */
package net.minecraft.util;

import java.util.Random;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
	static RandomSource create() { return create(new Random().nextLong()); }
	static RandomSource create(long seed) { return new LegacyRandomSource(seed); }
	static RandomSource createThreadSafe() { return create(); }

	RandomSource fork();
	void setSeed(long seed);
	int nextInt();
	int nextInt(int bound);
	long nextLong();
	boolean nextBoolean();
	float nextFloat();
	double nextDouble();
	double nextGaussian();

	default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
}

/** Stand-in for Minecraft's {@code WorldgenRandom} (net.minecraft.world.level.levelgen): a random reseeded per chunk, feature and carver. */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
	public WorldgenRandom(RandomSource random) {
		super(random.nextLong());
	}

	/** Seeds from the level seed and a chunk corner; returns the seed for {@link #setFeatureSeed}. */
	public long setDecorationSeed(long levelSeed, int x, int z) {
		long seed = levelSeed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
		setSeed(seed);
		return seed;
	}

	public void setFeatureSeed(long decorationSeed, int index, int step) {
		setSeed(decorationSeed + index + 10000L * step);
	}

	public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
		setSeed(seed ^ chunkX * 0x632BE59BD9B4E019L ^ chunkZ * 0x85157AF5L);
	}
}

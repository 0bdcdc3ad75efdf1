/** Stand-in for Minecraft's {@code BiomeManager} (net.minecraft.world.level.biome): the biome at a block, read from its quart. */
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class BiomeManager {
	private final NoiseBiomeSource source;
	private final long seed;

	public BiomeManager(NoiseBiomeSource source, long seed) {
		this.source = source;
		this.seed = seed;
	}

	public static long obfuscateSeed(long seed) {
		long h = seed * 0x9E3779B97F4A7C15L;
		return h ^ h >>> 31;
	}

	public BiomeManager withDifferentSource(NoiseBiomeSource source) {
		return new BiomeManager(source, seed);
	}

	public Holder<Biome> getBiome(BlockPos pos) {
		// Reads only the containing quart and ignores the seed, unlike Minecraft's seeded pick
		// among neighbouring quarts.
		return source.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
	}

	@FunctionalInterface
	public interface NoiseBiomeSource {
		Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
	}
}

/** Stand-in for Minecraft's {@code BiomeResolver} (net.minecraft.world.level.biome): a biome per quart position. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
	Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}

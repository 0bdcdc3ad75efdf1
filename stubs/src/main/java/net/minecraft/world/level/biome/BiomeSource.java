/** Stand-in for Minecraft's {@code BiomeSource} (net.minecraft.world.level.biome): biomes per quart position, and the set it can produce. */
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public abstract class BiomeSource implements BiomeResolver {
	private Set<Holder<Biome>> possible;

	protected abstract MapCodec<? extends BiomeSource> codec();

	protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

	public Set<Holder<Biome>> possibleBiomes() {
		if (possible == null) possible = collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new));
		return possible;
	}

	@Override
	public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

	/** Every biome at the quarts within {@code radius} blocks of a block. */
	public Set<Holder<Biome>> getBiomesWithin(int x, int y, int z, int radius, Climate.Sampler sampler) {
		Set<Holder<Biome>> found = new LinkedHashSet<>();
		for (int qx = QuartPos.fromBlock(x - radius); qx <= QuartPos.fromBlock(x + radius); qx++)
			for (int qy = QuartPos.fromBlock(y - radius); qy <= QuartPos.fromBlock(y + radius); qy++)
				for (int qz = QuartPos.fromBlock(z - radius); qz <= QuartPos.fromBlock(z + radius); qz++)
					found.add(getNoiseBiome(qx, qy, qz, sampler));
		return found;
	}
}

/** Stand-in for Minecraft's {@code MultiNoiseBiomeSource} (net.minecraft.world.level.biome): the biome whose climate box is nearest the sampled climate. */
package net.minecraft.world.level.biome;

import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
	private final Holder<MultiNoiseBiomeSourceParameterList> preset;

	private MultiNoiseBiomeSource(Holder<MultiNoiseBiomeSourceParameterList> preset) {
		this.preset = preset;
	}

	public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) {
		return new MultiNoiseBiomeSource(preset);
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		// Returns null, whereas Minecraft returns the source's codec.
		return null;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return preset.value().parameters().values().stream().map(Pair::getSecond);
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		return preset.value().parameters().findValue(sampler.sample(quartX, quartY, quartZ));
	}
}

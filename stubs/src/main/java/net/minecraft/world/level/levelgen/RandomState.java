/** Stand-in for Minecraft's {@code RandomState} (net.minecraft.world.level.levelgen): a router with its noises seeded, and its climate sampler. */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
	private final NoiseRouter router;
	private final Climate.Sampler sampler;

	private RandomState(NoiseRouter router) {
		this.router = router;
		this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(), router.erosion(), router.depth(), router.ridges());
	}

	public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
		// Binds every noise of the router to an instance seeded from the level seed and the noise's name.
		return new RandomState(settings.noiseRouter().mapAll(new DensityFunction.Visitor() {
			@Override
			public DensityFunction apply(DensityFunction function) {
				return function;
			}

			@Override
			public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
				long salt = noise.noiseData().unwrapKey().map(key -> key.location().hashCode()).orElse(noise.noiseData().value().hashCode());
				return new DensityFunction.NoiseHolder(noise.noiseData(), NormalNoise.create(RandomSource.create(seed ^ salt * 0x9E3779B97F4A7C15L), noise.noiseData().value()));
			}
		}));
	}

	public NoiseRouter router() {
		return router;
	}

	public Climate.Sampler sampler() {
		return sampler;
	}
}

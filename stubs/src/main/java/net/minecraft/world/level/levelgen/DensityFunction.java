/** Stand-in for Minecraft's {@code DensityFunction} (net.minecraft.world.level.levelgen): a value per block, rebuilt node by node through {@link #mapAll}. */
package net.minecraft.world.level.levelgen;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
	double compute(FunctionContext context);

	void fillArray(double[] array, ContextProvider provider);

	DensityFunction mapAll(Visitor visitor);

	double minValue();

	double maxValue();

	KeyDispatchDataCodec<? extends DensityFunction> codec();

	interface FunctionContext {
		int blockX();

		int blockY();

		int blockZ();
	}

	interface ContextProvider {
		FunctionContext forIndex(int index);

		void fillAllDirectly(double[] array, DensityFunction function);
	}

	interface Visitor {
		DensityFunction apply(DensityFunction function);

		default NoiseHolder visitNoise(NoiseHolder noise) {
			return noise;
		}
	}

	/** A leaf: no children to map. */
	interface SimpleFunction extends DensityFunction {
		@Override
		default void fillArray(double[] array, ContextProvider provider) {
			provider.fillAllDirectly(array, this);
		}

		@Override
		default DensityFunction mapAll(Visitor visitor) {
			return visitor.apply(this);
		}
	}

	record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {}

	/** A noise by its parameters, with the instance a {@link RandomState} bound to it (null before). */
	record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, @Nullable NormalNoise noise) {
		public NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData) {
			this(noiseData, null);
		}

		public double getValue(double x, double y, double z) {
			return noise == null ? 0 : noise.getValue(x, y, z);
		}
	}
}

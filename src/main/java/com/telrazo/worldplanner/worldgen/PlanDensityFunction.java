package com.telrazo.worldplanner.worldgen;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A density function whose value is a pure function of the two horizontal
 * block coordinates, handed to a caller-supplied sampler.
 */
public final class PlanDensityFunction implements DensityFunction.SimpleFunction {
	@FunctionalInterface
	public interface Sampler {
		/**
		 * The value depends only on X and Z; the Y of the context is ignored.
		 */
		double sample(int blockX, int blockZ);
	}

	private final Sampler sampler;
	private final double minValue;
	private final double maxValue;

	/**
	 * The bounds are reported as given and never checked against the sampler. Callers must pass a
	 * range that contains every sample.
	 */
	public PlanDensityFunction(Sampler sampler, double minValue, double maxValue) {
		this.sampler = sampler;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public double compute(FunctionContext context) {
		return sampler.sample(context.blockX(), context.blockZ());
	}

	@Override
	public double minValue() {
		return minValue;
	}

	@Override
	public double maxValue() {
		return maxValue;
	}

	/**
	 * Never serialised: the sampler is a lambda with nothing to write.
	 */
	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		throw new UnsupportedOperationException("WorldPlanner density functions are never serialised");
	}
}

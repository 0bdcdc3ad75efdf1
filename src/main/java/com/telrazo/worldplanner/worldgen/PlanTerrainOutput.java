package com.telrazo.worldplanner.worldgen;

import java.util.function.Supplier;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Wraps a density function so that, between cells of different terrain, it is computed once per
 * distinct corner terrain (with that terrain pinned in the {@link PlanTerrainSampler}) and the
 * results are blended by the corners' bilinear weights.
 */
final class PlanTerrainOutput implements DensityFunction {

	private final DensityFunction shaper;
	private final Supplier<PlanTerrainSampler> sampler;

	PlanTerrainOutput(DensityFunction shaper, Supplier<PlanTerrainSampler> sampler) {
		this.shaper = shaper;
		this.sampler = sampler;
	}

	@Override
	public double compute(FunctionContext context) {
		PlanTerrainSampler terrain = sampler.get();
		PlanTerrainSampler.Corners corners = terrain.corners(context.blockX(), context.blockZ());
		if (corners == null) return shaper.compute(context); // one terrain: nothing to blend

		double blended = 0;
		for (int i = 0; i < corners.size(); i++)
			blended += corners.weight(i) * terrain.pinnedTo(corners.terrain(i), () -> shaper.compute(context));

		return blended;
	}

	@Override
	public void fillArray(double[] array, ContextProvider provider) {
		// Per block, because the blend is per block.
		provider.fillAllDirectly(array, this);
	}

	@Override
	public DensityFunction mapAll(Visitor visitor) {
		// Rewraps the mapped shaper, so the blend survives visitor rewrites and keeps the same
		// sampler supplier.
		return visitor.apply(new PlanTerrainOutput(shaper.mapAll(visitor), sampler));
	}

	@Override
	public double minValue() {
		// The bounds come from the shaper, since the blend averages its values with weights
		// summing to 1.
		return shaper.minValue();
	}

	@Override
	public double maxValue() {
		return shaper.maxValue();
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		throw new UnsupportedOperationException("WorldPlanner density functions are never serialised");
	}
}

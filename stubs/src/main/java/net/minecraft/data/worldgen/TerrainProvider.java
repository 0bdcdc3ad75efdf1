/** Stand-in for Minecraft's {@code TerrainProvider} (net.minecraft.data.worldgen): the stand-in overworld's terrain offset, plain and linear. */
package net.minecraft.data.worldgen;

import net.minecraft.util.CubicSpline;
import net.minecraft.util.ToFloatFunction;

public final class TerrainProvider {
	/** Offset gained per unit of continentalness, and lost per unit of erosion: the stand-in terrain ignores ridges. */
	static final float CONTINENTS = 0.35F, EROSION = -0.15F;

	private TerrainProvider() {}

	public static <C, I extends ToFloatFunction<C>> CubicSpline<C, I> overworldOffset(I continents, I erosion, I ridges, boolean amplified) {
		return new CubicSpline<>() {
			@Override public float apply(C context) { return CONTINENTS * continents.apply(context) + EROSION * erosion.apply(context); }
			@Override public float minValue() { return -CONTINENTS + EROSION; }
			@Override public float maxValue() { return CONTINENTS - EROSION; }
		};
	}
}

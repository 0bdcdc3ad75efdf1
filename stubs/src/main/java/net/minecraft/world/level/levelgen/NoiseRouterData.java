/** Stand-in for Minecraft's {@code NoiseRouterData} (net.minecraft.world.level.levelgen): the weirdness fold. */
package net.minecraft.world.level.levelgen;

public final class NoiseRouterData {
	private NoiseRouterData() {}

	/** Folds weirdness into ridges: -1 in valleys, 1 on peaks. */
	public static float peaksAndValleys(float weirdness) {
		return -(Math.abs(Math.abs(weirdness) - 2 / 3F) - 1 / 3F) * 3;
	}
}

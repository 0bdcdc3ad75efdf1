/** Stand-in for Minecraft's {@code VerticalAnchor} (net.minecraft.world.level.levelgen): a height, here always absolute. */
package net.minecraft.world.level.levelgen;

public record VerticalAnchor(int y) {
	public static VerticalAnchor absolute(int y) {
		return new VerticalAnchor(y);
	}
}

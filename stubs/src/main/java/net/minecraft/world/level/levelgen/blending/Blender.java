/** Stand-in for Minecraft's {@code Blender} (net.minecraft.world.level.levelgen.blending): the stand-in blends nothing. */
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
	private static final Blender EMPTY = new Blender();

	public static Blender empty() {
		return EMPTY;
	}
}

/** Stand-in for Minecraft's {@code FogRenderer}: the plain renderer has no fog. */
package net.minecraft.client.renderer;

public final class FogRenderer {
	private FogRenderer() {}

	public static void setupNoFog() {}
}

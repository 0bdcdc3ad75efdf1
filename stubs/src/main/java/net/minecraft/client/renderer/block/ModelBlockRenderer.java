/** Stand-in for Minecraft's {@code ModelBlockRenderer}: the plain renderer caches nothing. */
package net.minecraft.client.renderer.block;

public final class ModelBlockRenderer {
	private ModelBlockRenderer() {}

	public static void enableCaching() {}
	public static void clearCache() {}
}

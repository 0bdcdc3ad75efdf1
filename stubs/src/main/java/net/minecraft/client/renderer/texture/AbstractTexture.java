/** Stand-in for Minecraft's {@code AbstractTexture}: a GL texture id. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
	public abstract int getId();
}

/** Stand-in for Minecraft's {@code TextureManager}: the plain client has one texture, the block atlas. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
	public final TextureAtlas blocks = new TextureAtlas();

	public AbstractTexture getTexture(ResourceLocation location) { return blocks; }
}

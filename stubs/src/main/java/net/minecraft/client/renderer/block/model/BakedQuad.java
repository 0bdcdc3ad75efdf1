/** Stand-in for Minecraft's {@code BakedQuad}: one untinted face of a plain cube model. */
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record BakedQuad(TextureAtlasSprite getSprite) {
	public boolean isTinted() { return false; }
	public int getTintIndex() { return -1; }
}

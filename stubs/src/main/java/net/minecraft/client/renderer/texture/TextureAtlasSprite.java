/** Stand-in for Minecraft's {@code TextureAtlasSprite}: a 16 x 16 single-colour slot of the plain block atlas. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
	private static final SpriteContents CONTENTS = new SpriteContents(16, 16);
	private final int slot;
	/** ARGB. */
	public final int colour;

	TextureAtlasSprite(int slot, int colour) {
		this.slot = slot;
		this.colour = colour;
	}

	public ResourceLocation atlasLocation() { return TextureAtlas.LOCATION_BLOCKS; }
	public float getU0() { return (slot % TextureAtlas.SLOTS) / (float) TextureAtlas.SLOTS; }
	public float getV0() { return (slot / TextureAtlas.SLOTS) / (float) TextureAtlas.SLOTS; }
	public float getU1() { return getU0() + 1f / TextureAtlas.SLOTS; }
	public float getV1() { return getV0() + 1f / TextureAtlas.SLOTS; }
	public SpriteContents contents() { return CONTENTS; }

	/** ABGR, as NeoForge gives it. */
	public int getPixelRGBA(int frame, int x, int y) {
		// Frame, x and y are ignored, unlike the game, which reads that pixel of the sprite's
		// image.
		return colour & 0xFF00FF00 | (colour & 0xFF) << 16 | (colour >> 16) & 0xFF;
	}

	int slot() { return slot; }
}

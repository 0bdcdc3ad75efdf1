/** Stand-in for Minecraft's {@code TextureAtlas}: the block atlas, one flat-coloured 16 x 16 slot per sprite name, uploaded to GL on demand. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class TextureAtlas extends AbstractTexture {
	public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
	static final int SLOTS = 64;
	/** Stand-in texture colours, by a word of the sprite's path; other sprites get a colour from their name. */
	private static final String[] COLOURS = ("water 3F76E4 lava D96415 grass 5D9B3B leaves 3D7A27 log 6B5233 planks A2834F "
			+ "sand DBCFA3 gravel 857F7E dirt 866043 snow F0FBFB ice 9DB9F5 deepslate 4D4D51 bedrock 555555 stone 7D7D7D").split(" ");
	private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
	private final List<TextureAtlasSprite> pending = new ArrayList<>();
	private int id;

	public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
		// Unknown names get a new slot here, whereas the game's atlas returns its missing-texture
		// sprite for them.
		return sprites.computeIfAbsent(name, key -> {
			TextureAtlasSprite sprite = new TextureAtlasSprite(sprites.size(), 0xFF000000 | colour(key.getPath()));
			pending.add(sprite);
			return sprite;
		});
	}

	private static int colour(String path) {
		for (int i = 0; i < COLOURS.length; i += 2)
			if (path.contains(COLOURS[i])) return Integer.parseInt(COLOURS[i + 1], 16);
		return path.hashCode() & 0x7F7F7F | 0x404040;
	}

	/**
	 * Unlike the game's atlas, which uploads at resource reload, this allocates the texture on the
	 * first call and uploads the sprites queued since.
	 */
	@Override public synchronized int getId() {
		if (!RenderSystem.gl()) return id;
		if (id == 0) {
			id = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SLOTS * 16, SLOTS * 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		}
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
		for (TextureAtlasSprite sprite : pending) {
			ByteBuffer pixels = BufferUtils.createByteBuffer(16 * 16 * 4).order(ByteOrder.BIG_ENDIAN);
			while (pixels.hasRemaining()) pixels.putInt(Integer.reverseBytes(sprite.getPixelRGBA(0, 0, 0)));
			GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, sprite.slot() % SLOTS * 16, sprite.slot() / SLOTS * 16, 16, 16,
					GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels.flip());
		}
		pending.clear();
		return id;
	}
}

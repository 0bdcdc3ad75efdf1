/** Stand-in for Minecraft's {@code Font}: draws text as GL textures rendered once per string through AWT. */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class Font {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Minecraft draws glyphs from its font resources, while here each string is drawn with this
	 * fixed AWT sans-serif font into its own GL texture per colour.
	 */
	private static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 11);
	private final Map<String, int[]> textures = new HashMap<>();

	/** The GL texture of {@code text} in {@code argb}, with its width and height. Render thread only. */
	int[] texture(String text, int argb) {
		return textures.computeIfAbsent(argb + ":" + text, key -> {
			FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(AWT);
			int width = Math.max(1, metrics.stringWidth(text)), height = metrics.getHeight();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = image.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.setFont(AWT);
			graphics.setColor(new Color(argb, true));
			graphics.drawString(text, 0, metrics.getAscent());
			graphics.dispose();
			ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4).order(ByteOrder.BIG_ENDIAN);
			for (int pixel : image.getRGB(0, 0, width, height, null, 0, width))
				pixels.putInt(pixel << 8 | pixel >>> 24);
			int id = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels.flip());
			return new int[] {id, width, height};
		});
	}
}

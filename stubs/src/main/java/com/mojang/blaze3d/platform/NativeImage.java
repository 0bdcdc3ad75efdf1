/** Stand-in for blaze3d's {@code NativeImage}: ARGB pixels on the heap, written out as a real PNG. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] argb;

	public NativeImage(int width, int height, int[] argb) {
		this.width = width;
		this.height = height;
		this.argb = argb;
	}

	public void writeToFile(Path file) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, argb, 0, width);
		if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("No PNG writer");
	}

	@Override public void close() {}
}

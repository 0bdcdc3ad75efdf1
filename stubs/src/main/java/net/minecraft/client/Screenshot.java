/** Stand-in for Minecraft's {@code Screenshot}: reads a render target's pixels back from GL (black without a GL context). */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public final class Screenshot {
	private Screenshot() {}

	public static NativeImage takeScreenshot(RenderTarget target) {
		int width = target.width, height = target.height;
		int[] argb = new int[width * height];
		if (RenderSystem.gl()) {
			target.bindWrite(false);
			ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4).order(ByteOrder.BIG_ENDIAN);
			GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
			// GL rows run bottom-up; image rows top-down.
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					argb[y * width + x] = 0xFF000000 | pixels.getInt(((height - 1 - y) * width + x) * 4) >>> 8;
		}
		return new NativeImage(width, height, argb);
	}
}

/** Stand-in for blaze3d's {@code RenderTarget}: a GL framebuffer (0 is the window's own). */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
	public int width;
	public int height;
	public int frameBufferId;

	public RenderTarget(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void bindWrite(boolean setViewport) {
		if (!RenderSystem.gl()) return;
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
		if (setViewport) GL11.glViewport(0, 0, width, height);
	}

	/**
	 * Empty here; blaze3d's version deletes the target's GL buffers.
	 */
	public void destroyBuffers() {}
}

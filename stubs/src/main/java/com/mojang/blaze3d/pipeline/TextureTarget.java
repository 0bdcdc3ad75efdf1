/** Stand-in for blaze3d's {@code TextureTarget}: an off-screen framebuffer with a colour texture and a depth buffer. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class TextureTarget extends RenderTarget {
	private int colour;
	private int depth;

	/**
	 * clearError is ignored, unlike blaze3d, which uses it when clearing the new target; off the
	 * render thread nothing is created.
	 */
	public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
		super(width, height);
		if (!RenderSystem.gl()) return;
		frameBufferId = GL30.glGenFramebuffers();
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
		colour = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, colour);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colour, 0);
		if (useDepth) {
			depth = GL30.glGenRenderbuffers();
			GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
			GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH_COMPONENT24, width, height);
			GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depth);
		}
	}

	@Override public void destroyBuffers() {
		if (!RenderSystem.gl() || frameBufferId == 0) return;
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
		GL30.glDeleteFramebuffers(frameBufferId);
		GL11.glDeleteTextures(colour);
		GL30.glDeleteRenderbuffers(depth);
		frameBufferId = 0;
	}
}

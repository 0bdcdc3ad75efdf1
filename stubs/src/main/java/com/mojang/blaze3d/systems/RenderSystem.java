/** Stand-in for blaze3d's {@code RenderSystem}: state calls go straight to GL11 on the render thread (while a window exists), else do nothing. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class RenderSystem {
	/** The thread owning the GL context; set by {@code Minecraft} when it has a window. */
	public static Thread renderThread;
	private static ShaderInstance shader;
	private static float fogStart;

	private RenderSystem() {}

	public static boolean gl() { return Thread.currentThread() == renderThread; }

	private static void toggle(int cap, boolean on) {
		if (gl()) {
			if (on) GL11.glEnable(cap);
			else GL11.glDisable(cap);
		}
	}

	public static void viewport(int x, int y, int width, int height) { if (gl()) GL11.glViewport(x, y, width, height); }

	public static void enableScissor(int x, int y, int width, int height) {
		toggle(GL11.GL_SCISSOR_TEST, true);
		if (gl()) GL11.glScissor(x, y, width, height);
	}

	public static void disableScissor() { toggle(GL11.GL_SCISSOR_TEST, false); }
	public static void clearDepth(double depth) { if (gl()) GL11.glClearDepth(depth); }
	public static void clearColor(float r, float g, float b, float a) { if (gl()) GL11.glClearColor(r, g, b, a); }
	/**
	 * checkError is ignored here; blaze3d reads the GL error after the clear when it is true.
	 */
	public static void clear(int mask, boolean checkError) { if (gl()) GL11.glClear(mask); }
	/**
	 * The three projection calls keep no matrix, unlike blaze3d, which stores the projection for
	 * shaders.
	 */
	public static void backupProjectionMatrix() {}
	public static void setProjectionMatrix(Matrix4f projection, VertexSorting sorting) {}
	public static void restoreProjectionMatrix() {}
	public static float getShaderFogStart() { return fogStart; }
	public static void setShaderFogStart(float start) { fogStart = start; }
	public static ShaderInstance getShader() { return shader; }
	public static void setShader(ShaderInstance instance) { shader = instance; }
	public static void setShaderColor(float r, float g, float b, float a) { if (gl()) GL11.glColor4f(r, g, b, a); }
	public static void enableDepthTest() { toggle(GL11.GL_DEPTH_TEST, true); }
	public static void disableDepthTest() { toggle(GL11.GL_DEPTH_TEST, false); }
	public static void depthFunc(int func) { if (gl()) GL11.glDepthFunc(func); }
	public static void depthMask(boolean mask) { if (gl()) GL11.glDepthMask(mask); }
	public static void enableCull() { toggle(GL11.GL_CULL_FACE, true); }
	/**
	 * Records no texture, unlike blaze3d, which sets the shader texture for that unit.
	 */
	public static void setShaderTexture(int unit, ResourceLocation texture) {}
	public static void enableBlend() { toggle(GL11.GL_BLEND, true); }
	public static void disableBlend() { toggle(GL11.GL_BLEND, false); }
	public static void blendFuncSeparate(int srcColor, int dstColor, int srcAlpha, int dstAlpha) { if (gl()) GL14.glBlendFuncSeparate(srcColor, dstColor, srcAlpha, dstAlpha); }
	public static void defaultBlendFunc() { blendFuncSeparate(770, 771, 1, 0); }
	public static int maxSupportedTextureSize() { return gl() ? GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE) : 4096; }
}

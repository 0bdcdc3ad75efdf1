/** Stand-in for blaze3d's {@code VertexBuffer}: keeps the uploaded vertices and draws them with GL11 quads on the render thread. */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class VertexBuffer implements AutoCloseable {
	private float[] vertices = new float[0];

	public VertexBuffer(Usage usage) {}

	public void bind() {}
	public static void unbind() {}

	public void upload(MeshData mesh) {
		vertices = mesh.vertices;
		mesh.close();
	}

	/** Draws with the matrices the current shader was given. */
	public void draw() {
		if (!RenderSystem.gl()) return;
		GL11.glBegin(GL11.GL_QUADS);
		for (int i = 0; i < vertices.length; i += 4) {
			int argb = Float.floatToRawIntBits(vertices[i + 3]);
			GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24));
			GL11.glVertex3f(vertices[i], vertices[i + 1], vertices[i + 2]);
		}
		GL11.glEnd();
		GL11.glColor4f(1, 1, 1, 1);
	}

	public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
		shader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, null);
		shader.apply();
		draw();
		shader.clear();
	}

	@Override public void close() { vertices = new float[0]; }

	public enum Usage { STATIC }
}

/** Stand-in for Minecraft's {@code ShaderInstance}: the plain renderer's only "shader" loads its matrices into fixed-function GL. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class ShaderInstance {
	/** The plain shader has no chunk offset. */
	@Nullable public final Uniform CHUNK_OFFSET = null;
	private final Matrix4f modelView = new Matrix4f();
	private final Matrix4f projection = new Matrix4f();

	public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, @Nullable Window window) {
		this.modelView.set(modelView);
		this.projection.set(projection);
	}

	public void apply() {
		if (!RenderSystem.gl()) return;
		GL20.glUseProgram(0);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadMatrixf(projection.get(new float[16]));
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadMatrixf(modelView.get(new float[16]));
	}

	public void clear() {}
}

/** Stand-in for Minecraft's {@code GuiGraphics}: immediate-mode GL11 drawing in GUI coordinates on the render thread; nothing elsewhere. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class GuiGraphics {
	private final Minecraft minecraft;
	private final PoseStack pose = new PoseStack();

	public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

	public PoseStack pose() { return pose; }

	/**
	 * Does nothing because each call here draws at once, while Minecraft's GuiGraphics batches
	 * draws and flush sends them out.
	 */
	public void flush() {}

	private boolean begin() {
		if (!RenderSystem.gl()) return false;
		Window window = minecraft.getWindow();
		GL20.glUseProgram(0);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glOrtho(0, window.getWidth() / window.getGuiScale(), window.getHeight() / window.getGuiScale(), 0, -1000, 1000);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadMatrixf(pose.last().pose().get(new float[16]));
		return true;
	}

	private static void quad(float x0, float y0, float x1, float y1) {
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0, 0);
		GL11.glVertex2f(x0, y0);
		GL11.glTexCoord2f(0, 1);
		GL11.glVertex2f(x0, y1);
		GL11.glTexCoord2f(1, 1);
		GL11.glVertex2f(x1, y1);
		GL11.glTexCoord2f(1, 0);
		GL11.glVertex2f(x1, y0);
		GL11.glEnd();
	}

	public void fill(int x0, int y0, int x1, int y1, int argb) {
		if (!begin()) return;
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24));
		quad(x0, y0, x1, y1);
		GL11.glColor4f(1, 1, 1, 1);
	}

	/**
	 * Draws without the drop shadow that Minecraft's drawCenteredString adds.
	 */
	public void drawCenteredString(Font font, Component text, int x, int y, int color) {
		if (!begin()) return;
		int[] texture = font.texture(text.getString(), (color & 0xFC000000) == 0 ? color | 0xFF000000 : color);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture[0]);
		quad(x - texture[1] / 2, y - 2, x - texture[1] / 2 + texture[1], y - 2 + texture[2]);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}

	public void enableScissor(int x0, int y0, int x1, int y1) {
		double scale = minecraft.getWindow().getGuiScale();
		RenderSystem.enableScissor((int) (x0 * scale), (int) (minecraft.getWindow().getHeight() - y1 * scale),
				(int) ((x1 - x0) * scale), (int) ((y1 - y0) * scale));
	}

	/**
	 * Turns scissoring off entirely, while Minecraft keeps a stack and restores the enclosing
	 * area.
	 */
	public void disableScissor() { RenderSystem.disableScissor(); }

	/** A plain item icon: a 16 x 16 square in the item sprite's colour. */
	public void renderFakeItem(ItemStack stack, int x, int y) {
		fill(x, y, x + 16, y + 16, minecraft.getItemRenderer().getModel(stack, null, null, 0).getParticleIcon(ModelData.EMPTY).colour);
	}
}

/** Stand-in for blaze3d's {@code Window}: the host's GLFW window (handle 0 when there is none); the GUI scale is 1. */
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {
	private final long handle;

	public Window(long handle) { this.handle = handle; }

	public long getWindow() { return handle; }
	public double getGuiScale() { return 1; }
	public int getWidth() { return size()[0]; }
	public int getHeight() { return size()[1]; }

	private int[] size() {
		int[] width = {854}, height = {480};
		if (handle != 0) GLFW.glfwGetFramebufferSize(handle, width, height);
		return new int[] {width[0], height[0]};
	}
}

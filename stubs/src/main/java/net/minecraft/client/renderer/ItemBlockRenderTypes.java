/** Stand-in for Minecraft's {@code ItemBlockRenderTypes}: every fluid draws in the translucent layer. */
package net.minecraft.client.renderer;

import net.minecraft.world.level.material.FluidState;

public final class ItemBlockRenderTypes {
	private ItemBlockRenderTypes() {}

	public static RenderType getRenderLayer(FluidState fluid) { return RenderType.translucent(); }
}

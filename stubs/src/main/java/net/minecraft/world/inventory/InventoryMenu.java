/** Stand-in for Minecraft's {@code InventoryMenu}: only the block atlas id. */
package net.minecraft.world.inventory;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public final class InventoryMenu {
	public static final ResourceLocation BLOCK_ATLAS = TextureAtlas.LOCATION_BLOCKS;

	private InventoryMenu() {}
}

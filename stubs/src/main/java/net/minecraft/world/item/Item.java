/** Stand-in for Minecraft's {@code Item}: a registered item, maybe the item form of a block. */
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
	@Nullable public final Block block;

	public Item() { this(null); }
	/**
	 * Built without Item.Properties, and the block sits on Item itself, which Minecraft leaves to
	 * BlockItem.
	 */
	public Item(@Nullable Block block) { this.block = block; }

	@Override public Item asItem() { return this; }
	public String getDescriptionId() { return block != null ? block.getDescriptionId() : Util.makeDescriptionId("item", BuiltInRegistries.ITEM.getKey(this)); }
	public Component getDescription() { return Component.translatable(getDescriptionId()); }
	@Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}

/** Stand-in for Minecraft's {@code ItemLike}: anything with an item form. */
package net.minecraft.world.item;

public interface ItemLike {
	Item asItem();
}

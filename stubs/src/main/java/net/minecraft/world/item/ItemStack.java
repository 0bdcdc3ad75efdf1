/** Stand-in for Minecraft's {@code ItemStack}: an item to show (one of it). */
package net.minecraft.world.item;

public final class ItemStack {
	private final Item item;

	public ItemStack(ItemLike item) { this.item = item.asItem(); }

	public Item getItem() { return item; }
	@Override public String toString() { return item.toString(); }
}

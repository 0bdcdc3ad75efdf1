/** Stand-in for Minecraft's {@code Items}: the items World Planner names (all block items here). */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

public final class Items {
	private Items() { }

	/**
	 * Each constant here is read from its block's asItem(), whereas Minecraft's Items creates and
	 * registers these items itself.
	 */
	public static final Item AIR = Blocks.AIR.asItem();
	public static final Item STONE = Blocks.STONE.asItem();
	public static final Item NETHER_BRICKS = Blocks.NETHER_BRICKS.asItem();
	public static final Item NETHER_BRICK_FENCE = Blocks.NETHER_BRICK_FENCE.asItem();
	public static final Item NETHER_BRICK_STAIRS = Blocks.NETHER_BRICK_STAIRS.asItem();
	public static final Item SOUL_SAND = Blocks.SOUL_SAND.asItem();
	public static final Item STONE_BRICKS = Blocks.STONE_BRICKS.asItem();
	public static final Item MOSSY_STONE_BRICKS = Blocks.MOSSY_STONE_BRICKS.asItem();
	public static final Item CRACKED_STONE_BRICKS = Blocks.CRACKED_STONE_BRICKS.asItem();
	public static final Item END_PORTAL_FRAME = Blocks.END_PORTAL_FRAME.asItem();
	public static final Item OAK_PLANKS = Blocks.OAK_PLANKS.asItem();
	public static final Item OAK_FENCE = Blocks.OAK_FENCE.asItem();
	public static final Item RAIL = Blocks.RAIL.asItem();
	public static final Item COBWEB = Blocks.COBWEB.asItem();
	public static final Item PRISMARINE_BRICKS = Blocks.PRISMARINE_BRICKS.asItem();
	public static final Item PRISMARINE = Blocks.PRISMARINE.asItem();
	public static final Item DARK_PRISMARINE = Blocks.DARK_PRISMARINE.asItem();
	public static final Item SEA_LANTERN = Blocks.SEA_LANTERN.asItem();
	public static final Item SANDSTONE = Blocks.SANDSTONE.asItem();
	public static final Item CUT_SANDSTONE = Blocks.CUT_SANDSTONE.asItem();
	public static final Item ORANGE_TERRACOTTA = Blocks.ORANGE_TERRACOTTA.asItem();
	public static final Item CHISELED_SANDSTONE = Blocks.CHISELED_SANDSTONE.asItem();
	public static final Item COBBLESTONE = Blocks.COBBLESTONE.asItem();
	public static final Item MOSSY_COBBLESTONE = Blocks.MOSSY_COBBLESTONE.asItem();
	public static final Item CHISELED_STONE_BRICKS = Blocks.CHISELED_STONE_BRICKS.asItem();
	public static final Item VINE = Blocks.VINE.asItem();
	public static final Item SPRUCE_PLANKS = Blocks.SPRUCE_PLANKS.asItem();
	public static final Item OAK_LOG = Blocks.OAK_LOG.asItem();
	public static final Item SPRUCE_STAIRS = Blocks.SPRUCE_STAIRS.asItem();
	public static final Item CAULDRON = Blocks.CAULDRON.asItem();
	public static final Item CHEST = Blocks.CHEST.asItem();
	public static final Item BARRIER = Blocks.BARRIER.asItem();
}

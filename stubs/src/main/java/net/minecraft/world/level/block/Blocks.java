/** Stand-in for Minecraft's {@code Blocks}: the blocks World Planner names, plus common terrain blocks, registered with their items. */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

public final class Blocks {
	private Blocks() { }

	public static final Block AIR = register("air", Properties.of().air());
	public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().air()), false);
	public static final Block VOID_AIR = register("void_air", new Block(Properties.of().air()), false);
	public static final Block STONE = register("stone", Properties.of());
	public static final Block DEEPSLATE = register("deepslate", Properties.of());
	public static final Block BEDROCK = register("bedrock", Properties.of());
	public static final Block DIRT = register("dirt", Properties.of().mapColor(MapColor.DIRT));
	public static final Block GRASS_BLOCK = register("grass_block", Properties.of().mapColor(MapColor.GRASS));
	public static final Block SAND = register("sand", Properties.of().mapColor(MapColor.SAND));
	/**
	 * Minecraft gives red sand the orange map colour; deepslate, clay, ice and spruce planks also
	 * get their own colours there, but here they keep the STONE default.
	 */
	public static final Block RED_SAND = register("red_sand", Properties.of().mapColor(MapColor.DIRT));
	public static final Block DIRT_PATH = register("dirt_path", Properties.of().noOcclusion().mapColor(MapColor.DIRT));
	public static final Block GRAVEL = register("gravel", Properties.of());
	public static final Block CLAY = register("clay", Properties.of());
	public static final Block SNOW_BLOCK = register("snow_block", Properties.of().mapColor(MapColor.SNOW));
	public static final Block ICE = register("ice", Properties.of().noOcclusion());
	public static final Block TERRACOTTA = register("terracotta", Properties.of());
	public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", Properties.of());
	public static final Block COBBLESTONE = register("cobblestone", Properties.of());
	public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Properties.of());
	public static final Block STONE_BRICKS = register("stone_bricks", Properties.of());
	public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Properties.of());
	public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Properties.of());
	public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Properties.of());
	public static final Block SANDSTONE = register("sandstone", Properties.of().mapColor(MapColor.SAND));
	public static final Block CUT_SANDSTONE = register("cut_sandstone", Properties.of().mapColor(MapColor.SAND));
	public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone", Properties.of().mapColor(MapColor.SAND));
	public static final Block OAK_LOG = register("oak_log", Properties.of().mapColor(MapColor.WOOD));
	public static final Block OAK_PLANKS = register("oak_planks", Properties.of().mapColor(MapColor.WOOD));
	public static final Block SPRUCE_PLANKS = register("spruce_planks", Properties.of().mapColor(MapColor.WOOD));
	public static final Block NETHER_BRICKS = register("nether_bricks", Properties.of());
	public static final Block SOUL_SAND = register("soul_sand", Properties.of());
	public static final Block PRISMARINE = register("prismarine", Properties.of());
	public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", Properties.of());
	public static final Block DARK_PRISMARINE = register("dark_prismarine", Properties.of());
	public static final Block SEA_LANTERN = register("sea_lantern", Properties.of());
	/**
	 * Lacks the eye property of Minecraft's frame.
	 */
	public static final Block END_PORTAL_FRAME = register("end_portal_frame", Properties.of().noOcclusion().with(HORIZONTAL_FACING));
	public static final Block OAK_FENCE = register("oak_fence", Properties.of().mapColor(MapColor.WOOD).noOcclusion().with(NORTH, EAST, SOUTH, WEST, WATERLOGGED));
	public static final Block NETHER_BRICK_FENCE = register("nether_brick_fence", Properties.of().noOcclusion().with(NORTH, EAST, SOUTH, WEST, WATERLOGGED));
	/**
	 * Both stairs lack Minecraft's half and shape properties.
	 */
	public static final Block NETHER_BRICK_STAIRS = register("nether_brick_stairs", Properties.of().noOcclusion().with(HORIZONTAL_FACING, WATERLOGGED));
	public static final Block SPRUCE_STAIRS = register("spruce_stairs", Properties.of().mapColor(MapColor.WOOD).noOcclusion().with(HORIZONTAL_FACING, WATERLOGGED));
	/**
	 * Lacks Minecraft's rail shape property.
	 */
	public static final Block RAIL = register("rail", Properties.of().noCollission().with(WATERLOGGED));
	public static final Block COBWEB = register("cobweb", Properties.of().noCollission());
	/**
	 * Lacks Minecraft's up property.
	 */
	public static final Block VINE = register("vine", Properties.of().noCollission().with(NORTH, EAST, SOUTH, WEST));
	public static final Block CAULDRON = register("cauldron", Properties.of().noOcclusion());
	/**
	 * Lacks Minecraft's chest type property, so a double chest cannot be expressed.
	 */
	public static final Block CHEST = register("chest", Properties.of().mapColor(MapColor.WOOD).noOcclusion().render(RenderShape.ENTITYBLOCK_ANIMATED).blockEntity(BlockEntity::new).with(HORIZONTAL_FACING, WATERLOGGED));
	public static final Block SPAWNER = register("spawner", Properties.of().noOcclusion().blockEntity(SpawnerBlockEntity::new));
	public static final Block BARRIER = register("barrier", Properties.of().noOcclusion().render(RenderShape.INVISIBLE).with(WATERLOGGED));
	public static final Block STRUCTURE_VOID = register("structure_void", Properties.of().noCollission().render(RenderShape.INVISIBLE));
	/**
	 * Lacks Minecraft's mode property.
	 */
	public static final Block STRUCTURE_BLOCK = register("structure_block", Properties.of());
	/**
	 * Uses a horizontal facing where Minecraft's jigsaw has an orientation property.
	 */
	public static final Block JIGSAW = register("jigsaw", Properties.of().with(HORIZONTAL_FACING));
	public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER)), false);
	/**
	 * Minecraft gives lava the fire map colour, but here it keeps STONE.
	 */
	public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of()), false);

	private static Block register(String id, Properties properties) { return register(id, new Block(properties), true); }

	private static Block register(String id, Block block, boolean withItem) {
		ResourceLocation location = ResourceLocation.withDefaultNamespace(id);
		Registry.register(BuiltInRegistries.BLOCK, location, block);
		if (withItem) block.item = Registry.register(BuiltInRegistries.ITEM, location, new Item(block));
		return block;
	}
}

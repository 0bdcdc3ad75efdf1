/** Stand-in for Minecraft's {@code Block}: a registered block type with its states and item form. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public class Block implements ItemLike {
	public static final int UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_KNOWN_SHAPE = 16;

	public final Properties properties;
	private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();
	private final BlockState defaultState;
	/** The item form, set when the block is registered with one. */
	public Item item;

	public Block(Properties properties) {
		this.properties = properties;
		Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
		for (Property<?> property : properties.stateProperties) defaults.put(property, property.getPossibleValues().get(0));
		this.defaultState = stateOf(defaults);
	}

	public final BlockState defaultBlockState() { return defaultState; }

	/** The one shared state with these property values. */
	public BlockState stateOf(Map<Property<?>, Comparable<?>> values) { return states.computeIfAbsent(values, v -> new BlockState(this, v)); }

	@Override public Item asItem() { return item != null ? item : Blocks.AIR.item; }

	public static Block byItem(@Nullable Item item) { return item != null && item.block != null ? item.block : Blocks.AIR; }

	public String getDescriptionId() { return Util.makeDescriptionId("block", BuiltInRegistries.BLOCK.getKey(this)); }

	public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

	@Nullable public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return properties.blockEntity == null ? null : properties.blockEntity.apply(pos, state); }

	public MapColor defaultMapColor() { return properties.mapColor; }

	/**
	 * Returns the state unchanged, whereas Minecraft recomputes it from each neighbour, for
	 * example fence connections.
	 */
	public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) { return state; }

	@Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

	public static class Properties {
		public boolean air, collides = true, occludes = true;
		public RenderShape renderShape = RenderShape.MODEL;
		/**
		 * Defaults to STONE, whereas Minecraft's properties default to NONE.
		 */
		public MapColor mapColor = MapColor.STONE;
		@Nullable public BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;
		final List<Property<?>> stateProperties = new ArrayList<>();

		public static Properties of() { return new Properties(); }

		public Properties mapColor(MapColor color) { mapColor = color; return this; }
		/**
		 * Also removes collision and occlusion, hides rendering and sets the NONE colour, whereas
		 * Minecraft's air() only marks the block as air.
		 */
		public Properties air() { air = true; mapColor = MapColor.NONE; return noCollission().noOcclusion().render(RenderShape.INVISIBLE); }
		public Properties noCollission() { collides = false; return noOcclusion(); }
		public Properties noOcclusion() { occludes = false; return this; }
		public Properties render(RenderShape shape) { renderShape = shape; return this; }
		public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) { blockEntity = factory; return this; }
		public Properties with(Property<?>... properties) { stateProperties.addAll(List.of(properties)); return this; }
	}
}

/** Stand-in for Minecraft's {@code BlockState}: a block with property values; one shared instance per combination. */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
	/** {@code {"Name": "minecraft:water", "Properties": {"level": "0"}}}; unknown properties are skipped. */
	public static final Codec<BlockState> CODEC = Codec.of((ops, in) -> ops.getMap(in).flatMap(map -> {
		ResourceLocation id = map.containsKey("Name") ? ResourceLocation.tryParse(ops.getStringValue(map.get("Name")).result().orElse("")) : null;
		Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
		if (block == null) return DataResult.error(() -> "Unknown block: " + id);
		BlockState state = block.defaultBlockState();
		Map<String, Object> properties = map.containsKey("Properties") ? ops.getMap(map.get("Properties")).result().orElse(Map.of()) : Map.of();
		for (Property<?> property : block.defaultBlockState().getProperties()) {
			Object value = properties.get(property.getName());
			if (value != null) state = state.with(property, ops.getStringValue(value).result().orElse(""));
		}
		return DataResult.success(state);
	}), (ops, state) -> {
		Map<String, Object> map = new LinkedHashMap<>(), properties = new LinkedHashMap<>();
		map.put("Name", ops.createString(BuiltInRegistries.BLOCK.getKey(state.owner).toString()));
		state.values.forEach((property, value) -> properties.put(property.getName(), ops.createString(name(property, value))));
		if (!properties.isEmpty()) map.put("Properties", ops.createMap(properties));
		return DataResult.success(ops.createMap(map));
	});

	private final Block owner;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

	public Block getBlock() { return owner; }
	public boolean is(Block block) { return owner == block; }
	public boolean isAir() { return owner.properties.air; }
	public boolean hasBlockEntity() { return owner.properties.blockEntity != null; }
	public boolean canOcclude() { return owner.properties.occludes; }
	/**
	 * These two just echo the occlusion flag, whereas Minecraft derives them from the shape; for
	 * example, the bottom face of stairs is sturdy there but not here.
	 */
	public boolean isSolidRender(BlockGetter level, BlockPos pos) { return owner.properties.occludes; }
	public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return owner.properties.occludes; }
	/**
	 * Only a full cube or nothing, whereas Minecraft returns the block's actual shape, such as a
	 * fence post or a stair step.
	 */
	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.properties.collides ? VoxelShape.BLOCK : VoxelShape.EMPTY; }
	public RenderShape getRenderShape() { return owner.properties.renderShape; }
	public long getSeed(BlockPos pos) { return Mth.getSeed(pos.getX(), pos.getY(), pos.getZ()); }

	public FluidState getFluidState() {
		// Gives the source fluid whatever the level property holds, whereas Minecraft's liquid
		// block maps its level to a flowing fluid state.
		if (owner instanceof LiquidBlock liquid) return liquid.fluid.defaultFluidState();
		return values.get(BlockStateProperties.WATERLOGGED) == Boolean.TRUE ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
	}

	public Collection<Property<?>> getProperties() { return values.keySet(); }
	public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Comparable<?> value = values.get(property);
		if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
		return (T) value;
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
		// Takes any value without checking that it is among the property's allowed values, which
		// Minecraft rejects with an exception.
		Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
		changed.put(property, value);
		return owner.stateOf(changed);
	}

	private <T extends Comparable<T>> BlockState with(Property<T> property, String text) { return property.getValue(text).map(v -> setValue(property, v)).orElse(this); }

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static String name(Property property, Comparable value) { return property.getName(value); }

	@Override public String toString() {
		String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
		return values.isEmpty() ? "Block{" + id + "}" : "Block{" + id + "}[" + values.entrySet().stream()
				.map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue())).collect(Collectors.joining(",")) + "]";
	}
}

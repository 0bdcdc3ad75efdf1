/** Stand-in for Minecraft's {@code BlockStateProperties}: the few properties the stand-in blocks carry. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
	private BlockStateProperties() { }

	public static final Property<Boolean> WATERLOGGED = Property.bool("waterlogged");
	public static final Property<Integer> LEVEL = Property.integer("level", 0, 15);
	public static final Property<Direction> HORIZONTAL_FACING = Property.enumeration("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
	public static final Property<Boolean> NORTH = Property.bool("north"), EAST = Property.bool("east"), SOUTH = Property.bool("south"), WEST = Property.bool("west");
}

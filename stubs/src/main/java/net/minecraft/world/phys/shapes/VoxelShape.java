/** Stand-in for Minecraft's {@code VoxelShape}: only empty or a full block here. */
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
	public static final VoxelShape EMPTY = new VoxelShape(true), BLOCK = new VoxelShape(false);
	private final boolean empty;

	private VoxelShape(boolean empty) { this.empty = empty; }

	public boolean isEmpty() { return empty; }
}

/** Stand-in for Minecraft's {@code BoundingBox} (net.minecraft.world.level.levelgen.structure): an inclusive block box. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * Keeps inverted bounds as given, while Minecraft's constructor logs them and sorts each axis.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
	public BoundingBox(BlockPos pos) {
		this(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
	}

	public boolean intersects(BoundingBox other) {
		return maxX >= other.minX && minX <= other.maxX && maxZ >= other.minZ && minZ <= other.maxZ && maxY >= other.minY && minY <= other.maxY;
	}

	public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
		return this.maxX >= minX && this.minX <= maxX && this.maxZ >= minZ && this.minZ <= maxZ;
	}

	public boolean isInside(Vec3i pos) {
		return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ && pos.getY() >= minY && pos.getY() <= maxY;
	}

	public int getXSpan() {
		return maxX - minX + 1;
	}

	public int getYSpan() {
		return maxY - minY + 1;
	}

	public int getZSpan() {
		return maxZ - minZ + 1;
	}

	public BlockPos getCenter() {
		return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
	}

	/**
	 * Returns a new box and leaves this one unchanged, while Minecraft's version widens the box in
	 * place and returns it.
	 */
	public BoundingBox encapsulate(BlockPos pos) {
		return new BoundingBox(Math.min(minX, pos.getX()), Math.min(minY, pos.getY()), Math.min(minZ, pos.getZ()),
				Math.max(maxX, pos.getX()), Math.max(maxY, pos.getY()), Math.max(maxZ, pos.getZ()));
	}

	public BoundingBox encapsulate(BoundingBox box) {
		return encapsulate(new BlockPos(box.minX, box.minY, box.minZ)).encapsulate(new BlockPos(box.maxX, box.maxY, box.maxZ));
	}
}

/** Stand-in for Minecraft's {@code CollisionGetter}: whether a box overlaps solid blocks. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public interface CollisionGetter extends BlockGetter {
	default boolean noCollision(Entity entity) { return noCollision(entity.getBoundingBox()); }

	/**
	 * Only block collision shapes count here, whereas Minecraft also checks entity collisions and
	 * the world border.
	 */
	default boolean noCollision(AABB box) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
			for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
				for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
					if (!getBlockState(pos.set(x, y, z)).getCollisionShape(this, pos).isEmpty()) return false;
		return true;
	}
}

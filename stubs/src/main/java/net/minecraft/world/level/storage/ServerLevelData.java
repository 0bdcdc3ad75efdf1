/** Stand-in for Minecraft's {@code ServerLevelData}: level data the server may change. */
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface ServerLevelData extends LevelData {
	void setSpawn(BlockPos pos, float angle);
}

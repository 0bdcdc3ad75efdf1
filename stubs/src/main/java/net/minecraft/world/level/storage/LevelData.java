/** Stand-in for Minecraft's {@code LevelData}: what a level knows of its world's settings. */
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
	BlockPos getSpawnPos();
}

/** Stand-in for Minecraft's {@code WorldData}: a world's saved settings. */
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
	WorldOptions worldGenOptions();

	ServerLevelData overworldData();
}

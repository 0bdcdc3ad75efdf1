/** Stand-in for Minecraft's {@code PrimaryLevelData}: the world's settings and the overworld's data, held in memory. */
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.WorldOptions;

public class PrimaryLevelData implements WorldData, ServerLevelData {
	private final WorldOptions options;
	private BlockPos spawn = new BlockPos(0, 64, 0);

	public PrimaryLevelData(WorldOptions options) {
		this.options = options;
	}

	@Override
	public WorldOptions worldGenOptions() {
		return options;
	}

	@Override
	public ServerLevelData overworldData() {
		return this;
	}

	@Override
	public BlockPos getSpawnPos() {
		return spawn;
	}

	@Override
	public void setSpawn(BlockPos pos, float angle) {
		spawn = pos.immutable();
	}
}

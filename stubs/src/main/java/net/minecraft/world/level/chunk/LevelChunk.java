/** Stand-in for Minecraft's {@code LevelChunk} (net.minecraft.world.level.chunk): a finished chunk of a level. */
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
	/** Takes over a generated chunk's sections, structures and block entities. */
	public LevelChunk(Level level, ProtoChunk proto) {
		super(proto);
		setPersistedStatus(ChunkStatus.FULL);
	}

	public Map<BlockPos, BlockEntity> getBlockEntities() {
		return blockEntities;
	}
}

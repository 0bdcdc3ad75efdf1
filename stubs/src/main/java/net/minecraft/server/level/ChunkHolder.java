/** Stand-in for Minecraft's {@code ChunkHolder}: one loaded chunk position and its most advanced chunk. */
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkHolder {
	private final ChunkPos pos;
	volatile ChunkAccess chunk;

	ChunkHolder(ChunkPos pos, ChunkAccess chunk) {
		this.pos = pos;
		this.chunk = chunk;
	}

	public ChunkPos getPos() {
		return pos;
	}

	public ChunkAccess getLatestChunk() {
		return chunk;
	}
}

/** Stand-in for Minecraft's {@code ThreadedLevelLightEngine}: plain; the stand-in computes no light, so lighting completes at once. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
	public void updateChunkStatus(ChunkPos pos) {
	}

	public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lighted) {
		return CompletableFuture.completedFuture(chunk);
	}

	public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) {
		return CompletableFuture.completedFuture(chunk);
	}

	public void tryScheduleUpdate() {
	}
}

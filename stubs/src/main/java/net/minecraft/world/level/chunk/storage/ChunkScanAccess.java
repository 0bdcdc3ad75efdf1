/** Stand-in for Minecraft's {@code ChunkScanAccess}: reads a stored chunk's tag through a visitor. */
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

public interface ChunkScanAccess {
	CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor);
}

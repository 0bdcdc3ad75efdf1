/** Stand-in for Minecraft's {@code ChunkProgressListener}: the type passed to level creation; reports nothing. */
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
}

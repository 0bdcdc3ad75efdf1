/** Stand-in for Minecraft's {@code StructurePlacement} (net.minecraft.world.level.levelgen.structure.placement): which chunks a structure set starts in. */
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
	public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}

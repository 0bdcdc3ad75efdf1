/** Stand-in for Minecraft's {@code ConcentricRingsStructurePlacement} (net.minecraft.world.level.levelgen.structure.placement): chunks evenly spaced on one ring around the origin. */
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
	private final int distance;
	private final int count;

	public ConcentricRingsStructurePlacement(int distance, int count) {
		this.distance = distance;
		this.count = count;
	}

	/**
	 * Ignores state and seed; Minecraft's ring positions vary with the world seed.
	 */
	@Override
	public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
		for (int i = 0; i < count; i++) {
			double angle = i * 2 * Math.PI / count;
			if (Math.round(Math.cos(angle) * distance) == chunkX && Math.round(Math.sin(angle) * distance) == chunkZ) return true;
		}
		return false;
	}
}

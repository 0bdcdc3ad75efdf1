/** Stand-in for Minecraft's {@code RandomSpreadStructurePlacement} (net.minecraft.world.level.levelgen.structure.placement): one seeded chunk per square region. */
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
	private final int spacing;
	private final int salt;

	public RandomSpreadStructurePlacement(int spacing, int salt) {
		this.spacing = spacing;
		this.salt = salt;
	}

	@Override
	public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
		int regionX = Math.floorDiv(chunkX, spacing), regionZ = Math.floorDiv(chunkZ, spacing);
		long hash = (state.getLevelSeed() + salt) ^ regionX * 0x9E3779B97F4A7C15L ^ regionZ * 0xC2B2AE3D27D4EB4FL;
		hash = (hash ^ hash >>> 29) * 0xBF58476D1CE4E5B9L;
		// Picks any chunk of the region; Minecraft's keeps it within spacing minus separation.
		return Math.floorMod(hash, spacing) == chunkX - regionX * spacing && Math.floorMod(hash >>> 32, spacing) == chunkZ - regionZ * spacing;
	}
}

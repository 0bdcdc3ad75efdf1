/** Stand-in for Minecraft's {@code StructurePiece} (net.minecraft.world.level.levelgen.structure): a box the stand-in builds as a hollow cobblestone shell. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructurePiece {
	private final BoundingBox boundingBox;

	public StructurePiece(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	/** Sets the floor and walls of the box, where they fall inside {@code writable}. */
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox writable,
			ChunkPos chunk, BlockPos pivot) {
		BoundingBox b = boundingBox;
		for (int x = Math.max(b.minX(), writable.minX()); x <= Math.min(b.maxX(), writable.maxX()); x++)
			for (int z = Math.max(b.minZ(), writable.minZ()); z <= Math.min(b.maxZ(), writable.maxZ()); z++)
				for (int y = b.minY(); y <= b.maxY(); y++)
					if (y == b.minY() || x == b.minX() || x == b.maxX() || z == b.minZ() || z == b.maxZ())
						level.setBlock(new BlockPos(x, y, z), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
	}
}

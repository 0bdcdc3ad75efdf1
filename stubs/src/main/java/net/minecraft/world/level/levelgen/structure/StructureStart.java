/** Stand-in for Minecraft's {@code StructureStart} (net.minecraft.world.level.levelgen.structure): a structure begun in a chunk, with its pieces. */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public final class StructureStart {
	public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
	private final Structure structure;
	private final ChunkPos chunkPos;
	private final PiecesContainer pieces;

	/**
	 * The reference count is dropped here, while Minecraft stores it.
	 */
	public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
		this.structure = structure;
		this.chunkPos = chunkPos;
		this.pieces = pieces;
	}

	public boolean isValid() {
		return !pieces.isEmpty();
	}

	/**
	 * Computed again on each call, while Minecraft caches the box after the structure adjusts it.
	 */
	public BoundingBox getBoundingBox() {
		return pieces.calculateBoundingBox();
	}

	public ChunkPos getChunkPos() {
		return chunkPos;
	}

	public Structure getStructure() {
		return structure;
	}

	public List<StructurePiece> getPieces() {
		return pieces.pieces();
	}

	/** Builds the pieces that reach into {@code writable}, pivoting on the first piece's bottom centre. */
	public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox writable,
			ChunkPos chunk) {
		if (pieces.isEmpty()) return;
		BoundingBox first = getPieces().get(0).getBoundingBox();
		BlockPos pivot = new BlockPos(first.getCenter().getX(), first.minY(), first.getCenter().getZ());
		for (StructurePiece piece : getPieces())
			if (piece.getBoundingBox().intersects(writable)) piece.postProcess(level, structures, generator, random, writable, chunk, pivot);
		structure.afterPlace(level, structures, generator, random, writable, chunk, pieces);
	}
}

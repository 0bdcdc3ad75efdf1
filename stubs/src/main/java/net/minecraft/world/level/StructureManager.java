/** Stand-in for Minecraft's {@code StructureManager} (net.minecraft.world.level): structure starts and references read through a level's chunks. */
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureAccess;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
	private final LevelAccessor level;
	private final WorldOptions options;

	/**
	 * The StructureCheck argument is ignored here, whereas Minecraft keeps it for its
	 * structure-presence checks.
	 */
	public StructureManager(LevelAccessor level, WorldOptions options, @Nullable StructureCheck check) {
		this.level = level;
		this.options = options;
	}

	public boolean shouldGenerateStructures() {
		return options.generateStructures();
	}

	public RegistryAccess registryAccess() {
		return level.registryAccess();
	}

	/** The starts of the structures this chunk references, as their start chunks hold them. */
	public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> predicate) {
		List<StructureStart> starts = new ArrayList<>();
		// The chunk is asked for with create false, and a missing chunk gives no starts, whereas
		// Minecraft requires the chunk.
		ChunkAccess access = level.getChunk(chunk.x, chunk.z, ChunkStatus.STRUCTURE_REFERENCES, false);
		if (access != null)
			for (Map.Entry<Structure, LongSet> entry : access.getAllReferences().entrySet())
				if (predicate.test(entry.getKey())) fillStartsForStructure(entry.getKey(), entry.getValue(), starts::add);
		return starts;
	}

	public List<StructureStart> startsForStructure(SectionPos section, Structure structure) {
		List<StructureStart> starts = new ArrayList<>();
		// Likewise, an absent chunk gives an empty list instead of a required load.
		ChunkAccess access = level.getChunk(section.getX(), section.getZ(), ChunkStatus.STRUCTURE_REFERENCES, false);
		if (access != null) fillStartsForStructure(structure, access.getReferencesForStructure(structure), starts::add);
		return starts;
	}

	public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
		ChunkAccess access = level.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()), ChunkStatus.STRUCTURE_REFERENCES, false);
		return access == null ? Map.of() : access.getAllReferences();
	}

	public void fillStartsForStructure(Structure structure, LongSet references, Consumer<StructureStart> consumer) {
		for (LongIterator it = references.iterator(); it.hasNext(); ) {
			long key = it.nextLong();
			// An absent start chunk is skipped here, rather than loaded as Minecraft does.
			ChunkAccess start = level.getChunk(ChunkPos.getX(key), ChunkPos.getZ(key), ChunkStatus.STRUCTURE_STARTS, false);
			StructureStart found = start == null ? null : start.getStartForStructure(structure);
			if (found != null && found.isValid()) consumer.accept(found);
		}
	}

	public boolean structureHasPieceAt(BlockPos pos, StructureStart start) {
		for (StructurePiece piece : start.getPieces()) if (piece.getBoundingBox().isInside(pos)) return true;
		return false;
	}

	public void setStartForStructure(SectionPos section, Structure structure, StructureStart start, StructureAccess access) {
		access.setStartForStructure(structure, start);
	}

	public void addReferenceForStructure(SectionPos section, Structure structure, long reference, StructureAccess access) {
		access.addReferenceForStructure(structure, reference);
	}
}

/** Stand-in for Minecraft's {@code StructureAccess} (net.minecraft.world.level.levelgen.structure): where a chunk keeps its structure starts and references. */
package net.minecraft.world.level.levelgen.structure;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import javax.annotation.Nullable;

public interface StructureAccess {
	@Nullable
	StructureStart getStartForStructure(Structure structure);

	void setStartForStructure(Structure structure, StructureStart start);

	LongSet getReferencesForStructure(Structure structure);

	void addReferenceForStructure(Structure structure, long reference);

	Map<Structure, LongSet> getAllReferences();

	void setAllReferences(Map<Structure, LongSet> references);
}

/** Stand-in for Minecraft's {@code ChunkGeneratorStructureState} (net.minecraft.world.level.chunk): the structure sets and seed a level starts structures with. */
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
	private final RandomState randomState;
	private final long seed;
	private final List<Holder<StructureSet>> sets;

	private ChunkGeneratorStructureState(RandomState randomState, long seed, List<Holder<StructureSet>> sets) {
		this.randomState = randomState;
		this.seed = seed;
		this.sets = sets;
	}

	public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long seed, BiomeSource biomes, Stream<Holder<StructureSet>> sets) {
		return new ChunkGeneratorStructureState(randomState, seed, sets.toList());
	}

	public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomes, HolderLookup<StructureSet> sets) {
		// Every set in the lookup is kept here, whereas Minecraft drops sets whose structures
		// cannot occur in the biome source's biomes.
		return new ChunkGeneratorStructureState(randomState, seed, sets.listElements().<Holder<StructureSet>>map(set -> set).toList());
	}

	public RandomState randomState() {
		return randomState;
	}

	public long getLevelSeed() {
		return seed;
	}

	public List<Holder<StructureSet>> possibleStructureSets() {
		return sets;
	}

	/**
	 * This is empty here, whereas Minecraft's version works out the ring positions of
	 * concentric-ring placements.
	 */
	public void ensureStructuresGenerated() {}
}

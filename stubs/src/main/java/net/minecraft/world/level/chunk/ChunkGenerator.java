/** Stand-in for Minecraft's {@code ChunkGenerator} (net.minecraft.world.level.chunk): the generation hooks, each plain. */
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
	protected final BiomeSource biomeSource;
	public Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

	protected ChunkGenerator(BiomeSource biomeSource) {
		this.biomeSource = biomeSource;
		refreshFeaturesPerStep();
	}

	/** Re-sorts the features of the biome source's biomes on next use. */
	public void refreshFeaturesPerStep() {
		Object[] sorted = new Object[1];
		featuresPerStep = () -> {
			if (sorted[0] == null) sorted[0] = FeatureSorter.buildFeaturesPerStep(List.copyOf(biomeSource.possibleBiomes()), b -> getBiomeGenerationSettings(b).features(), true);
			@SuppressWarnings("unchecked")
			List<FeatureSorter.StepFeatureData> steps = (List<FeatureSorter.StepFeatureData>) sorted[0];
			return steps;
		};
	}

	protected abstract MapCodec<? extends ChunkGenerator> codec();

	public BiomeSource getBiomeSource() {
		return biomeSource;
	}

	public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
		return biome.value().getGenerationSettings();
	}

	public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState randomState, long seed) {
		return ChunkGeneratorStructureState.createForNormal(randomState, seed, biomeSource, sets);
	}

	/** Starts, in this chunk, the first structure of each set whose placement picks the chunk. */
	public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures, ChunkAccess chunk,
			StructureTemplateManager templates) {
		ChunkPos pos = chunk.getPos();
		for (Holder<StructureSet> set : state.possibleStructureSets()) {
			if (!set.value().placement().isStructureChunk(state, pos.x, pos.z)) continue;
			for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
				// Here every biome passes the check and the entries are tried in list order,
				// whereas Minecraft tests each structure's own biomes and draws the entry of a
				// multi-entry set by weight.
				StructureStart start = entry.structure().value().generate(registries, this, biomeSource, state.randomState(), templates,
						state.getLevelSeed(), pos, 0, chunk, biome -> true);
				if (start.isValid()) {
					structures.setStartForStructure(SectionPos.bottomOf(chunk), entry.structure().value(), start, chunk);
					break;
				}
			}
		}
	}

	/** Records in this chunk the starts within eight chunks whose bounds reach it. */
	public void createReferences(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
		ChunkPos pos = chunk.getPos();
		for (int x = pos.x - 8; x <= pos.x + 8; x++)
			for (int z = pos.z - 8; z <= pos.z + 8; z++) {
				ChunkAccess from = level.getChunk(x, z, ChunkStatus.STRUCTURE_STARTS, false);
				if (from == null) continue;
				long key = ChunkPos.asLong(x, z);
				for (StructureStart start : from.getAllStarts().values())
					if (start.isValid() && start.getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX(), pos.getMaxBlockZ()))
						structures.addReferenceForStructure(SectionPos.bottomOf(chunk), start.getStructure(), key, chunk);
			}
	}

	/** Places the structure pieces reaching this chunk, then the features of the biomes it holds, step by step. */
	public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
		ChunkPos pos = chunk.getPos();
		BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ());
		WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
		long seed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
		BoundingBox box = new BoundingBox(origin.getX(), level.getMinBuildHeight(), origin.getZ(), origin.getX() + 15, level.getMaxBuildHeight() - 1, origin.getZ() + 15);
		// Here all structure pieces go in before any feature, whereas Minecraft places each
		// structure within its own decoration step, ahead of that step's features.
		if (structures.shouldGenerateStructures())
			for (StructureStart start : structures.startsForStructure(pos, structure -> true)) start.placeInChunk(level, structures, this, random, box, pos);
		Set<Holder<Biome>> biomes = new HashSet<>();
		// Only this chunk's own biomes count here, whereas Minecraft also takes the biomes of the
		// eight chunks around it.
		for (LevelChunkSection section : chunk.getSections()) section.getBiomes().getAll(biomes::add);
		List<FeatureSorter.StepFeatureData> steps = featuresPerStep.get();
		for (int step = 0; step < steps.size(); step++) {
			Set<PlacedFeature> present = new HashSet<>();
			for (Holder<Biome> biome : biomes) {
				List<HolderSet<PlacedFeature>> features = getBiomeGenerationSettings(biome).features();
				if (step < features.size()) for (Holder<PlacedFeature> feature : features.get(step)) present.add(feature.value());
			}
			List<PlacedFeature> features = steps.get(step).features();
			for (int index = 0; index < features.size(); index++) {
				if (!present.contains(features.get(index))) continue;
				random.setFeatureSeed(seed, index, step);
				features.get(index).placeWithBiomeCheck(level, this, random, origin);
			}
		}
	}

	public WeightedRandomList<MobSpawnSettings.SpawnerData> getMobsAt(Holder<Biome> biome, StructureManager structures, MobCategory category, BlockPos pos) {
		return biome.value().getMobSettings().getMobs(category);
	}

	public abstract void spawnOriginalMobs(WorldGenRegion region);

	public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structures, ChunkAccess chunk);

	public abstract int getSeaLevel();

	public abstract int getMinY();

	public abstract int getGenDepth();

	public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState randomState);
}

/*
 * Decorates one chunk in place of the usual biome decoration step. `decorate` gathers the biomes
 * of the surrounding 3×3 chunks. It then walks every decoration step: first it places that step's
 * structure starts through `placeStructure`, then it places the step's features through
 * `placeStep`. `placeStep` places the features those biomes contribute, routing any the rules
 * mention through the rules. It then places the rule-named features the biomes left out. One
 * `WorldgenRandom` is shared throughout and reseeded before each placement, from the decoration
 * seed plus a feature index and step index. Any failure is rethrown as a `ReportedException` that
 * carries a crash report.
 */
package com.telrazo.worldplanner.worldgen;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Replacement for {@link ChunkGenerator#applyBiomeDecoration} that additionally
 * places any features the plan names that the sampled biomes did not contribute.
 */
public final class PlanDecoration {
	private PlanDecoration() {}

	/**
	 * Lets `placeStep` wrap each placement in `decorate`'s crash reporting without needing the
	 * level or the registry itself.
	 */
	@FunctionalInterface
	public interface Attempt {
		/**
		 * Runs {@code place} with the generating state set for crash reports.
		 */
		void place(PlacedFeature feature, Runnable place);
	}

	/**
	 * Drop-in for {@link ChunkGenerator#applyBiomeDecoration}, routing structures
	 * and features through the plan's rules.
	 */
	public static void decorate(ChunkGenerator self, WorldGenLevel level, ChunkAccess chunk,
			StructureManager structureManager,
			List<FeatureSorter.StepFeatureData> steps, @Nullable PlanRules.Features rules, PlanRules plan) {
		ChunkPos chunkPos = chunk.getPos();
		// Built at the level's lowest section, so `origin()` is the chunk's minimum-X, minimum-Z
		// corner at the bottom of the world. That corner seeds decoration and is the origin passed
		// to every placement.
		SectionPos sectionPos = SectionPos.of(chunkPos, level.getMinSection());
		BlockPos blockPos = sectionPos.origin();
		Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
		Registry<PlacedFeature> features = level.registryAccess().registryOrThrow(Registries.PLACED_FEATURE);
		// Keys are step ordinals; a step with no structures has no key, which is why the loop
		// below falls back to an empty list.
		Map<Integer, List<Structure>> byStep = structures.stream().collect(Collectors.groupingBy(s -> s.step().ordinal()));
		WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
		// The unique seed is replaced here, so placement depends only on the world seed and the
		// chunk corner; the returned value is the base for every `setFeatureSeed` call.
		long seed = random.setDecorationSeed(level.getSeed(), blockPos.getX(), blockPos.getZ());

		Set<Holder<Biome>> biomes = new ObjectArraySet<>();
		// Samples every section of this chunk and its eight neighbours; the array set drops
		// duplicate biomes.
		ChunkPos.rangeClosed(sectionPos.chunk(), 1)
				.forEach(p -> Arrays.stream(level.getChunk(p.x, p.z).getSections())
						.forEach(s -> s.getBiomes().getAll(biomes::add)));
		// Drops biomes the generator's biome source cannot produce.
		biomes.retainAll(self.getBiomeSource().possibleBiomes());

		BoundingBox usable = writableArea(chunk);
		Attempt attempt = (feature, place) -> {
			Supplier<String> describe = () -> features.getResourceKey(feature).map(Object::toString).orElseGet(feature::toString);
			try {
				level.setCurrentlyGenerating(describe);
				place.run();
			} catch (Exception e) {
				CrashReport report = CrashReport.forThrowable(e, "Feature placement");
				report.addCategory("Feature").setDetail("Description", describe::get);
				throw new ReportedException(report);
			}
		};

		try {
			// Covers every vanilla step even when `steps` is shorter, so structures and rule-named
			// features still run in those steps; `placeStep` skips biome features past the end of
			// `steps`.
			int stepCount = Math.max(GenerationStep.Decoration.values().length, steps.size());
			for (int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
				// Counts structures within this step, so each gets its own (index, step) feature
				// seed.
				int index = 0;
				if (structureManager.shouldGenerateStructures()) {
					for (Structure structure : byStep.getOrDefault(stepIndex, List.of())) {
						// Reseeded before looking up starts, so a structure's seed does not depend
						// on whether earlier structures had starts here.
						random.setFeatureSeed(seed, index++, stepIndex);
						Supplier<String> describe = () -> structures.getResourceKey(structure).map(Object::toString).orElseGet(structure::toString);
						try {
							level.setCurrentlyGenerating(describe);
							structureManager.startsForStructure(sectionPos, structure)
									.forEach(start -> placeStructure(plan, structures, start, level, structureManager,
											self, random, usable, chunkPos));
						} catch (Exception e) {
							CrashReport report = CrashReport.forThrowable(e, "Feature placement");
							report.addCategory("Feature").setDetail("Description", describe::get);
							throw new ReportedException(report);
						}
					}
				}
				// Features come after the step's structures, matching the usual decoration order.
				placeStep(self, level, blockPos, stepIndex, steps, biomes, rules, random, seed, attempt);
			}
			// Clears the crash-report description once all steps finish.
			level.setCurrentlyGenerating(null);
		} catch (Exception e) {
			// Reports thrown inside the loop are also caught here and wrapped again with the chunk
			// coordinates and decoration seed.
			CrashReport report = CrashReport.forThrowable(e, "Biome decoration");
			report.addCategory("Generation").setDetail("CenterX", chunkPos.x).setDetail("CenterZ", chunkPos.z).setDetail("Decoration Seed", seed);
			throw new ReportedException(report);
		}
	}

	/**
	 * One decoration step's feature placement: the features the sampled biomes
	 * contribute, then anything the rules name that those biomes did not cover.
	 */
	public static void placeStep(ChunkGenerator self, WorldGenLevel level, BlockPos blockPos, int stepIndex,
			List<FeatureSorter.StepFeatureData> steps, Set<Holder<Biome>> biomes,
			@Nullable PlanRules.Features rules, WorldgenRandom random, long seed, Attempt attempt) {
		// The biome-covered indices also serve as the exclusion set for the
		// named placements below.
		int[] covered = new int[0];
		// Past the end of `steps`, `covered` stays empty, so every entry `rules.named` returns for
		// this step is placed.
		if (stepIndex < steps.size()) {
			FeatureSorter.StepFeatureData step = steps.get(stepIndex);
			IntArraySet indices = new IntArraySet();
			for (Holder<Biome> biome : biomes) {
				List<HolderSet<PlacedFeature>> featuresByStep = self.getBiomeGenerationSettings(biome).features();
				if (stepIndex < featuresByStep.size()) {
					featuresByStep.get(stepIndex).stream()
							.map(Holder::value)
							.forEach(f -> indices.add(step.indexMapping().applyAsInt(f)));
				}
			}
			covered = indices.toIntArray();
			// Sorting makes placement follow the step's order and lets `binarySearch` work below.
			// For example, indices 5, 2, 5 become the set {5, 2} and then the array [2, 5].
			Arrays.sort(covered);
			for (int index : covered) {
				PlacedFeature placed = step.features().get(index);
				if (rules != null && rules.mentions(placed)) {
					// The rules receive the seed and both indices and pass back positions to place
					// at; the shared random is not reseeded here first.
					rules.place(placed, index, stepIndex, seed, random,
							pos -> attempt.place(placed, () -> pos.place(level, self, random, blockPos)));
				} else {
					random.setFeatureSeed(seed, index, stepIndex);
					attempt.place(placed, () -> placed.placeWithBiomeCheck(level, self, random, blockPos));
				}
			}
		}
		if (rules == null) return;
		for (var entry : rules.named(stepIndex)) {
			// Skips features already placed from the biomes, so no feature runs twice in one step.
			if (Arrays.binarySearch(covered, entry.getValue()) >= 0) continue;
			PlacedFeature placed = entry.getKey();
			rules.place(placed, entry.getValue(), stepIndex, seed, random,
					pos -> attempt.place(placed, () -> pos.place(level, self, random, blockPos)));
		}
	}

	/**
	 * Places a structure start in this chunk, through the plan's
	 * {@link StructureEdits#place} when edits are recorded for it and straight
	 * through {@link StructureStart#placeInChunk} otherwise.
	 */
	public static void placeStructure(PlanRules plan, Registry<Structure> structures, StructureStart start,
			WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
			RandomSource random, BoundingBox usable, ChunkPos home) {
		// Looked up per structure and start chunk; a null result means no edits, and the start is
		// placed unchanged.
		StructureEdits edits = plan.structureEdits(start.getStructure(), start.getChunkPos(), structures);
		if (edits == null) {
			start.placeInChunk(level, structureManager, chunkGenerator, random, usable, home);
		} else {
			edits.place(start, level, structureManager, chunkGenerator, random, usable, home);
		}
	}

	/**
	 * Covers the chunk's 16×16 columns, from one block above the minimum build height to one below
	 * the maximum. For example, a minimum of -64 and a maximum of 320 give Y from -63 to 319.
	 */
	private static BoundingBox writableArea(ChunkAccess chunk) {
		ChunkPos pos = chunk.getPos();
		int minX = pos.getMinBlockX();
		int minZ = pos.getMinBlockZ();
		int minY = chunk.getHeightAccessorForGeneration().getMinBuildHeight() + 1;
		int maxY = chunk.getHeightAccessorForGeneration().getMaxBuildHeight() - 1;
		return new BoundingBox(minX, minY, minZ, minX + 15, maxY, minZ + 15);
	}
}

/*
 * A noise-based chunk generator that steers terrain, biomes, decoration, mob spawns and structures
 * by a WorldPlan, and falls back to the inherited vanilla behaviour wherever the plan has nothing
 * to say. The constructor wraps the plan in a PlanBiomeSource, adds the mods' surface rules to the
 * settings and registers terrain parameters. The plan, its terrain sampler and the lazily built
 * rules, paths and planned settings are shared worldgen state: applyPlan swaps them under the
 * object's lock and clears the caches, and the generation hooks read them without locking. A
 * planned structure that its biome check turns down is tried again through AnyBiomeNearby.
 */
package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.compat.BiomeMods;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSpawnOverride;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A noise-based generator whose terrain, biomes, decoration, spawns and structures follow a {@link WorldPlan}.
 */
public class PlanChunkGenerator extends NoiseBasedChunkGenerator {
	/**
	 * Only the plan and the configured settings are written; the three getters come from
	 * RegistryOps, so decoding needs registry-aware ops. Decoding goes through the public
	 * constructor, so the mods' surface rules are added again on every load and never stored.
	 */
	public static final MapCodec<PlanChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
			WorldPlan.CODEC.fieldOf("plan").forGetter(g -> g.plan),
			RegistryOps.retrieveGetter(Registries.BIOME),
			RegistryOps.retrieveGetter(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST),
			RegistryOps.retrieveGetter(Registries.DENSITY_FUNCTION),
			NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(g -> g.noiseSettings)
	).apply(inst, (plan, biomes, mbsp, densityFunctions, settings) ->
			new PlanChunkGenerator(plan, biomes, mbsp, densityFunctions, settings)));

	/**
	 * Volatile so worldgen threads see the plan that applyPlan swapped in without taking the lock.
	 */
	private volatile WorldPlan plan;
	/**
	 * Replaced together with the plan; the planned noise router reads it through a supplier, so
	 * the router follows swaps without being rebuilt.
	 */
	private volatile PlanTerrainSampler terrain;
	/** The settings as configured; this is what the codec writes. */
	private final Holder<NoiseGeneratorSettings> noiseSettings;
	/** What the terrain is built from: {@link #noiseSettings} with the loaded mods' surface rules added. */
	private final Holder<NoiseGeneratorSettings> builtSettings;
	/**
	 * Kept so that generatorSettings can build the planned router on first use.
	 */
	private final HolderGetter<DensityFunction> densityFunctions;

	/** Built lazily. */
	@Nullable
	private volatile Holder<NoiseGeneratorSettings> plannedSettings;
	/** Built lazily. */
	@Nullable
	private volatile PlanPaths paths;
	/** Built lazily. */
	@Nullable
	private volatile PlanRules rules;

	/**
	 * Works out the mod-extended settings once and passes both holders on, since the private
	 * constructor needs the configured one for the codec and the built one for the terrain.
	 */
	public PlanChunkGenerator(WorldPlan plan, HolderGetter<Biome> biomes,
							  HolderGetter<MultiNoiseBiomeSourceParameterList> mbsp, HolderGetter<DensityFunction> densityFunctions,
							  Holder<NoiseGeneratorSettings> settings) {
		this(plan, biomes, mbsp, densityFunctions, settings, withModSurfaces(settings));
	}

	private PlanChunkGenerator(WorldPlan plan, HolderGetter<Biome> biomes,
							   HolderGetter<MultiNoiseBiomeSourceParameterList> mbsp, HolderGetter<DensityFunction> densityFunctions,
							   Holder<NoiseGeneratorSettings> settings, Holder<NoiseGeneratorSettings> built) {
		// The superclass builds its terrain from the built settings, so the mods' surface rules
		// take effect.
		super(new PlanBiomeSource(plan, biomes, mbsp), built);

		// Terrain parameters come from the overworld parameter list, the offset density function and the running biomes.
		Climate.ParameterList<Holder<Biome>> parameters = mbsp.get(MultiNoiseBiomeSourceParameterLists.OVERWORLD)
				.map(holder -> holder.value().parameters()).orElse(null);
		// Either value may be null when the registry lacks the entry; both are passed on as they
		// are.
		DensityFunction offset = densityFunctions.get(PlanNoiseRouter.OFFSET).map(Holder::value).orElse(null);
		// Called with a null biome registry when no server is running.
		BiomeTerrainParameters.use(parameters, offset, runningBiomeRegistry());

		this.plan = plan;
		this.terrain = new PlanTerrainSampler(plan);
		this.noiseSettings = settings;
		this.builtSettings = built;
		this.densityFunctions = densityFunctions;
	}

	/**
	 * Adds the loaded biome mods' overworld surface rules, or returns the settings unchanged when they add nothing.
	 */
	private static Holder<NoiseGeneratorSettings> withModSurfaces(Holder<NoiseGeneratorSettings> settings) {
		NoiseGeneratorSettings noise = settings.value();
		SurfaceRules.RuleSource surface = BiomeMods.overworldSurface(noise.surfaceRule());
		// The identity check relies on overworldSurface handing back the very rule it was given
		// when no mod adds anything; the original holder is then kept as it is.
		if (surface == noise.surfaceRule()) return settings;
		// Copies every field of the settings and replaces only the surface rule, wrapped in a
		// direct holder.
		return Holder.direct(new NoiseGeneratorSettings(noise.noiseSettings(), noise.defaultBlock(),
				noise.defaultFluid(), noise.noiseRouter(), surface, noise.spawnTarget(), noise.seaLevel(),
				noise.disableMobGeneration(), noise.aquifersEnabled(), noise.oreVeinsEnabled(),
				noise.useLegacyRandomSource()));
	}

	@Nullable
	private static Registry<Biome> runningBiomeRegistry() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Null both when no server is running and when the server has no biome registry.
		return server == null ? null : server.registryAccess().registry(Registries.BIOME).orElse(null);
	}

	/** The surface rule of the built settings, mod surfaces included. */
	public SurfaceRules.RuleSource surfaceRule() {
		return builtSettings.value().surfaceRule();
	}

	/**
	 * Whether the configured settings are the ones under the given key.
	 */
	public boolean stable(ResourceKey<NoiseGeneratorSettings> settings) {
		// Compares the holder against the key, so settings given inline rather than by registry
		// key do not match.
		return noiseSettings.is(settings);
	}

	public WorldPlan plan() {
		return plan;
	}

	/** Swaps in an edited plan. Paths and rules are rebuilt lazily on next use. */
	public void applyPlan(WorldPlan edited) {
		// Taking the same lock as the lazy getters means a rebuild cannot run halfway across the
		// reset; whatever they build after it comes from the edited plan.
		synchronized (this) {
			this.plan = edited;
			this.terrain = new PlanTerrainSampler(edited);
			this.paths = null;
			this.rules = null;
		}
		// Feature steps are refreshed only when the biome source reports a change.
		if (((PlanBiomeSource) getBiomeSource()).setPlan(edited)) refreshFeaturesPerStep();
	}

	@Override
	public Holder<NoiseGeneratorSettings> generatorSettings() {
		// Double-checked lazy build: the volatile read lets the common path skip the lock, and the
		// second read inside it stops two threads both building. This cache is not cleared by
		// applyPlan, because the router below reads the terrain through the supplier each time.
		Holder<NoiseGeneratorSettings> cached = plannedSettings;
		if (cached == null) {
			synchronized (this) {
				cached = plannedSettings;
				if (cached == null) {
					cached = Holder.direct(PlanNoiseRouter.apply(builtSettings.value(),
							() -> terrain, this.densityFunctions));
					this.plannedSettings = cached;
				}
			}
		}
		return cached;
	}

	private PlanPaths paths() {
		// Same double-checked pattern as generatorSettings; after applyPlan clears the field, the
		// next call builds paths from the edited plan.
		PlanPaths cached = paths;
		if (cached == null) {
			synchronized (this) {
				cached = paths;
				if (cached == null) {
					cached = new PlanPaths(plan);
					paths = cached;
				}
			}
		}
		return cached;
	}

	/** The rule resolver for the current plan. */
	public PlanRules rules() {
		// Same pattern again; every spawn, decoration and swap hook gets its resolver from here.
		PlanRules cached = rules;
		if (cached == null) {
			synchronized (this) {
				cached = rules;
				if (cached == null) {
					cached = new PlanRules(plan);
					rules = cached;
				}
			}
		}
		return cached;
	}

	@Override
	public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager sm) {
		PlanRules rules = rules();
		PlanRules.Resolved resolved = rules.forChunk(chunk);
		// A chunk the resolver returns null for counts as having no planned features.
		boolean features = resolved != null && resolved.hasFeatures();
		// Nothing planned here: vanilla decoration.
		if (!features && !rules.hasStructureEdits()) {
			super.applyBiomeDecoration(level, chunk, sm);
			return;
		}
		// featuresPerStep is the inherited per-step feature list, which applyPlan refreshes when
		// the biome source changes.
		List<FeatureSorter.StepFeatureData> steps = featuresPerStep.get();
		// With structure edits alone the feature list is null, so PlanDecoration receives only the
		// step data and the rules.
		PlanDecoration.decorate(this, level, chunk, sm, steps,
				features ? resolved.features(level.registryAccess().registryOrThrow(Registries.PLACED_FEATURE), steps)
						: null, rules);
	}

	/**
	 * The mobs at a position, with the plan's spawn edits and any structure spawn edits applied.
	 */
	@Override
	public WeightedRandomList<MobSpawnSettings.SpawnerData> getMobsAt(Holder<Biome> biome, StructureManager structures,
																	  MobCategory category, BlockPos pos) {
		PlanRules rules = rules();
		// Block to chunk coordinates by arithmetic shift: x = 17 gives 1, x = -1 gives -1, because
		// it rounds down, not toward zero.
		PlanRules.Resolved resolved = rules.at(SectionPos.blockToSectionCoord(pos.getX()),
				SectionPos.blockToSectionCoord(pos.getZ()), biome);
		if (!rules.hasStructureEdits()) {
			// The inherited lookup already handles the vanilla structure spawn overrides; the
			// plan's edits are then applied to its result.
			var base = super.getMobsAt(biome, structures, category, pos);
			return resolved == null ? base : resolved.spawns(category, base);
		}
		Registry<Structure> registry = structures.registryAccess().registryOrThrow(Registries.STRUCTURE);
		// The first structure here that has its own list for this category, or a matching edit,
		// decides the mobs; the others are skipped.
		for (Map.Entry<Structure, LongSet> entry : structures.getAllStructuresAt(pos).entrySet()) {
			Structure structure = entry.getKey();
			StructureSpawnOverride override = structure.spawnOverrides().get(category);
			if (override == null && !rules.targets(structure, registry)) continue;
			// With no override the structure is tested by its pieces; with one, its bounding box
			// type picks pieces or the whole box.
			boolean asPiece = override == null
					|| override.boundingBox() == StructureSpawnOverride.BoundingBoxType.PIECE;
			// A one-element array so the lambda can record the first start that covers the
			// position.
			StructureStart[] found = new StructureStart[1];
			structures.fillStartsForStructure(structure, entry.getValue(), candidate -> {
				if (found[0] == null && (asPiece ? structures.structureHasPieceAt(pos, candidate)
						: candidate.getBoundingBox().isInside(pos))) found[0] = candidate;
			});
			if (found[0] == null) continue;
			// Edits are looked up by the start's own chunk, so every chunk a structure covers gets
			// the same edits.
			StructureEdits edits = rules.structureEdits(structure, found[0].getChunkPos(), registry);
			boolean editsSpawns = edits != null && edits.changesSpawns(category);
			// Neither an own spawn list nor an edit: the structure does not decide the mobs here.
			if (override == null && !editsSpawns) continue;
			// Layers in order: the structure's own list or the biome's, then the plan's spawn
			// edits, then the structure's edits on top.
			var baseSpawns = override != null ? override.spawns() : biome.value().getMobSettings().getMobs(category);
			var spawnable = resolved == null ? baseSpawns : resolved.spawns(category, baseSpawns);
			return editsSpawns ? edits.spawns(category, spawnable) : spawnable;
		}
		// No structure decided the mobs, so this is the biome's list with only the plan's edits
		// applied.
		var base = biome.value().getMobSettings().getMobs(category);
		return resolved == null ? base : resolved.spawns(category, base);
	}

	/**
	 * Applies the plan's swaps to the centre chunk, then runs the generation-time mob spawn the way vanilla seeds it.
	 */
	public void spawnOriginalMobs(WorldGenRegion region) {
		ChunkPos center = region.getCenter();
		ChunkAccess chunk = region.getChunk(center.x, center.z);
		// Swaps run before the check below, so they still happen when mob generation is turned
		// off.
		applySwaps(chunk, region.getSeed());
		if (builtSettings.value().disableMobGeneration()) return;
		// The biome is read at the chunk's minimum corner, one block below the build limit.
		Holder<Biome> biome = region.getBiome(center.getWorldPosition().atY(region.getMaxBuildHeight() - 1));
		WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
		// setDecorationSeed reseeds from the level seed and the chunk corner, replacing the unique
		// seed, so the spawn is the same for every run with that seed.
		random.setDecorationSeed(region.getSeed(), center.getMinBlockX(), center.getMinBlockZ());
		spawnGenerationMobs(region, biome, center, random);
	}

	/**
	 * Applies the plan's swaps to the chunk.
	 */
	public int applySwaps(ChunkAccess chunk, long seed) {
		// Hands back the int that the resolver's applySwaps reports.
		return rules().applySwaps(chunk, seed);
	}

	/** The generation-time spawn, through the plan's edits only where they change creature spawns. */
	public void spawnGenerationMobs(ServerLevelAccessor level, Holder<Biome> defaultBiome, ChunkPos chunkPos,
									RandomSource random) {
		var resolved = rules().at(chunkPos.x, chunkPos.z, defaultBiome);
		// Only the creature list is checked, because these spawns draw only on creatures.
		if (resolved == null || !resolved.changesSpawns(MobCategory.CREATURE)) {
			NaturalSpawner.spawnMobsForChunkGeneration(level, defaultBiome, chunkPos, random);
			return;
		}
		MobSpawnSettings settings = defaultBiome.value().getMobSettings();
		// Keeps the biome's creature probability; only the creature list is replaced with the
		// plan's.
		PlanSpawning.spawnForChunkGeneration(level, chunkPos, random, settings.getCreatureProbability(),
				resolved.spawns(MobCategory.CREATURE, settings.getMobs(MobCategory.CREATURE)));
	}

	@Override
	public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState,
							 StructureManager structureManager, BiomeManager biomeManager,
							 Registry<Biome> biomes, Blender blender) {
		// Vanilla surface first, so the rivers, lakes and paths that follow are laid over it.
		super.buildSurface(chunk, context, randomState, structureManager, biomeManager, biomes, blender);
		// Read once so the rivers and lakes of this chunk come from one sampler even if applyPlan
		// swaps it during the call.
		PlanTerrainSampler terrain = this.terrain;
		// Rivers first, then lakes.
		terrain.rivers().fill(chunk);
		PlanLakes.Levels lakeLevels = PlanNoiseRouter.lakeLevels(randomState);
		// Lakes need levels from the random state; when there are none, or the plan has no lakes,
		// no lakes are filled.
		if (lakeLevels != null && !terrain.lakes().isEmpty()) {
			terrain.lakes().fill(chunk, lakeLevels);
		}
		// Building the paths is skipped for plans with none.
		if (!plan.paths().isEmpty()) paths().pave(chunk);
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	/**
	 * Vanilla structures when the plan allows them, then the structure the plan put in this chunk's cell, if any.
	 */
	@Override
	public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState structureState,
								 StructureManager structureManager, ChunkAccess chunk,
								 StructureTemplateManager templates) {
		// A local copy so both lookups below use the same plan.
		WorldPlan plan = this.plan;
		if (plan.vanillaStructures()) super.createStructures(registries, structureState, structureManager, chunk, templates);

		ChunkPos pos = chunk.getPos();
		// The plan stores structures per cell; each chunk is mapped to its cell before the lookup.
		ResourceKey<Structure> planned = plan.structureAt(plan.chunkToCell(pos.x), plan.chunkToCell(pos.z));
		if (planned == null) return;
		Structure structure = registries.registryOrThrow(Registries.STRUCTURE).get(planned);
		if (structure == null) return; // not in the loaded registry

		// First try with the real biome source.
		StructureStart start = structure.generate(registries, this, getBiomeSource(), structureState.randomState(),
				templates, structureState.getLevelSeed(), pos, 0, chunk, b -> true);
		// An invalid start means the structure's own placement refused the chunk; the retry only
		// widens the nearby-biome answer.
		if (!start.isValid()) {
			// Retry with every biome counted as nearby, so only the structure's other placement checks can refuse it.
			start = structure.generate(registries, this, new AnyBiomeNearby(getBiomeSource(), registries.registryOrThrow(Registries.BIOME)),
					structureState.randomState(), templates, structureState.getLevelSeed(), pos, 0, chunk, b -> true);
		}
		// A valid start is stored at the chunk's bottom section; an invalid one is never stored,
		// only logged.
		if (start.isValid()) structureManager.setStartForStructure(SectionPos.bottomOf(chunk), structure, start, chunk);
		else {
			WorldPlanner.LOGGER.warn("Planned structure {} in chunk {} found no spot it accepts and was not generated. Its own placement rules (terrain height, water, nearby biomes) turned the chunk down.",
					planned.location(), pos);
		}
	}

	/**
	 * Wraps a biome source so that every registered biome counts as within any area; point lookups still go to the real
	 * source.
	 */
	private static final class AnyBiomeNearby extends BiomeSource {
		/**
		 * Every lookup goes here except the area query below.
		 */
		private final BiomeSource real;
		private final Registry<Biome> biomes;

		AnyBiomeNearby(BiomeSource real, Registry<Biome> biomes) {
			this.real = real;
			this.biomes = biomes;
		}

		@Override
		protected MapCodec<? extends BiomeSource> codec() {
			// Instances live only for one generate call and are never encoded.
			throw new UnsupportedOperationException("Only used while starting a planned structure");
		}

		@Override
		protected Stream<Holder<Biome>> collectPossibleBiomes() {
			// Possible biomes stay those of the real source; only the area query is widened.
			return real.possibleBiomes().stream();
		}

		@Override
		public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
			return real.getNoiseBiome(x, y, z, sampler);
		}

		@Override
		public Set<Holder<Biome>> getBiomesWithin(int x, int y, int z, int radius, Climate.Sampler sampler) {
			// The real answer comes first; the linked set keeps that order and drops biomes that
			// are then added again from the registry.
			Set<Holder<Biome>> answers = new LinkedHashSet<>(real.getBiomesWithin(x, y, z, radius, sampler));
			biomes.holders().forEach(answers::add);
			return answers;
		}
	}
}

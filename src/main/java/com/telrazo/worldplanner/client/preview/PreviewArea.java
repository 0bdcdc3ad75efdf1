/*
 * Generates a small preview of a planned world off the main thread and keeps the result for the
 * renderer to query. generate() makes proto-chunks for the shown chunks, a one-chunk terrain ring
 * around them and, when structures are on, a further STRUCTURE_REACH ring for structure starts. It
 * then runs structure starts, terrain and surface, optional carving, phased decoration and the
 * plan's block swaps in that order on the background executor. Each stage waits for all of its
 * jobs before the next begins, because later stages read neighbours written by earlier ones. Only
 * the shown chunks are kept afterwards, and they answer block, height and biome queries and report
 * counts.
 */
package com.telrazo.worldplanner.client.preview;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.ChanceRoll;
import com.telrazo.worldplanner.plan.PlannedStructure;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.PlanChunkGenerator;
import com.telrazo.worldplanner.worldgen.PlanDecoration;
import com.telrazo.worldplanner.worldgen.PlanRules;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A generated piece of one planned world: the shown chunks, plus a ring of surrounding chunks so terrain and
 * structures reaching over the border come out right. Only the shown chunks are kept once generation is done.
 */
public final class PreviewArea
{
	/**
	 * Returned for any query above or below the height range or outside the kept chunks.
	 */
	private static final BlockState AIR = Blocks.AIR.defaultBlockState();
	// Heightmaps primed after terrain so decoration can read them.
	private static final EnumSet<Heightmap.Types> FEATURE_HEIGHTMAPS = EnumSet.of(
		Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
		Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE);

	/** Chunk radius searched for structure starts. */
	private static final int STRUCTURE_REACH = 8;
	/** Chunk radius whose carvers may carve into a chunk. */
	private static final int CARVER_REACH = 8;

	/** Progress units: how one chunk of work of each kind counts towards the loading screen. */
	private static final int UNITS_STARTS = 1;
	/**
	 * With every option on, one chunk's work adds to the progress total as its share of these
	 * units, so terrain dominates for the ring while starts dominate for large structure padding.
	 */
	private static final int UNITS_TERRAIN = 6;
	private static final int UNITS_CARVERS = 3;
	private static final int UNITS_DECORATION = 4;
	/** Counted per shown chunk for mesh building. */
	static final int UNITS_MESH = 3;

	/** The generation steps that live underground - the features check decides whether they run. */
	private static final Set<GenerationStep.Decoration> UNDERGROUND_STEPS = EnumSet.of(
		GenerationStep.Decoration.UNDERGROUND_STRUCTURES,
		GenerationStep.Decoration.UNDERGROUND_ORES,
		GenerationStep.Decoration.UNDERGROUND_DECORATION,
		GenerationStep.Decoration.FLUID_SPRINGS);

	/**
	 * Keyed by ChunkPos long keys; after generation holds exactly the shown chunks.
	 */
	private final Long2ObjectOpenHashMap<ProtoChunk> chunks;
	private final LongSet shown;
	/**
	 * Block bounds of the shown chunks: the minimums are inclusive, the maximums exclusive, one
	 * past the last block.
	 */
	private final int minBlockX;
	private final int minBlockZ;
	private final int maxBlockX;
	private final int maxBlockZ;
	/**
	 * Inclusive world height range; maxY is minY + height - 1.
	 */
	private final int minY;
	private final int maxY;
	/**
	 * Lowest OCEAN_FLOOR height over every column of the shown chunks, or minY when there are
	 * none.
	 */
	private final int lowestSurface;
	/**
	 * Count of structure or feature placements that threw during decoration and were skipped.
	 */
	private final int skippedFeatures;
	private final int structureCount;
	private final int refusedPlanned;

	/**
	 * Every key in shown must be present in chunks, since the loop below reads each chunk's
	 * heightmap without a null check.
	 */
	private PreviewArea(Long2ObjectOpenHashMap<ProtoChunk> chunks, LongSet shown, int minY, int maxY,
		int skippedFeatures, int structureCount, int refusedPlanned)
	{
		this.chunks = chunks;
		this.shown = shown;
		this.minY = minY;
		this.maxY = maxY;
		this.skippedFeatures = skippedFeatures;
		this.structureCount = structureCount;
		this.refusedPlanned = refusedPlanned;

		// Sentinels, so the first shown chunk always replaces them.
		int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		int lowest = Integer.MAX_VALUE;
		for (LongIterator it = shown.iterator(); it.hasNext(); )
		{
			long key = it.nextLong();
			int cx = ChunkPos.getX(key);
			int cz = ChunkPos.getZ(key);
			minX = Math.min(minX, cx);
			minZ = Math.min(minZ, cz);
			maxX = Math.max(maxX, cx);
			maxZ = Math.max(maxZ, cz);

			ProtoChunk chunk = chunks.get(key);
			// Visits all 256 columns of each shown chunk to find the lowest floor.
			for (int x = 0; x < 16; x++)
				for (int z = 0; z < 16; z++)
					lowest = Math.min(lowest, chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z));
		}
		// Chunk bounds become block bounds: shown chunks with x from -2 to 1 give minBlockX -32
		// and maxBlockX 32, so blocks -32..31 are inside.
		this.minBlockX = minX * 16;
		this.minBlockZ = minZ * 16;
		this.maxBlockX = (maxX + 1) * 16;
		this.maxBlockZ = (maxZ + 1) * 16;
		this.lowestSurface = lowest == Integer.MAX_VALUE ? minY : lowest;
	}

	/**
	 * The seed feeds both the plan's chance roll and all noise, so the same inputs give the same
	 * preview; progress receives stage names and unit steps, and its checkCancelled is polled
	 * inside every background job.
	 */
	public static PreviewArea generate(WorldgenRegistries.Contents contents, WorldPlan source,
		Collection<Long> shownChunks, PreviewOptions options, long seed, PreviewProgress progress)
	{
		// From here on the resolved plan is what generation uses and what the next lines edit;
		// source is read only for its vanilla-structures flag.
		WorldPlan plan = ChanceRoll.resolve(source, seed);
		// Structures are generated when planned structures are wanted and any remain after the
		// roll, or when vanilla structures are wanted by both the options and the source plan.
		boolean structures = (options.plannedStructures() && plan.structureCount() > 0)
			|| (options.vanillaStructures() && source.vanillaStructures());

		progress.stage(structures ? "Opening structure templates" : "Starting");
		// The sampler, when present, supplies both the registries and the template manager;
		// without structures templates stay null and the plain registries are used.
		StructureSampler sampler = structures ? StructurePreviews.sampler(contents) : null;
		RegistryAccess registries = sampler != null ? sampler.registries() : contents.registries();
		@Nullable StructureTemplateManager templates = sampler != null ? sampler.templates() : null;

		plan.setVanillaStructures(source.vanillaStructures() && options.vanillaStructures());
		// With planned structures switched off, each one is removed from the resolved plan by its
		// cell so neither placement nor the refused count sees it.
		if (!options.plannedStructures())
			for (PlannedStructure structure : plan.structureList())
				plan.removeStructure(structure.cellX(), structure.cellZ());

		Registry<Biome> biomeRegistry = registries.registryOrThrow(Registries.BIOME);
		// The generator is always built on the overworld noise settings, whatever the plan.
		PlanChunkGenerator generator = new PlanChunkGenerator(plan,
			biomeRegistry.asLookup(),
			registries.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST),
			registries.lookupOrThrow(Registries.DENSITY_FUNCTION),
			registries.registryOrThrow(Registries.NOISE_SETTINGS).getHolderOrThrow(NoiseGeneratorSettings.OVERWORLD));

		NoiseGeneratorSettings settings = generator.generatorSettings().value();
		// One RandomState is shared by every job of every stage.
		RandomState randomState = RandomState.create(settings, registries.lookupOrThrow(Registries.NOISE), seed);
		NoiseSettings noise = settings.noiseSettings();
		LevelHeightAccessor heights = LevelHeightAccessor.create(noise.minY(), noise.height());
		BiomeSource biomeSource = generator.getBiomeSource();
		// Biome lookup through the shared noise sampler, used by the level, the biome manager and
		// carving.
		BiomeManager.NoiseBiomeSource biomeLookup = (x, y, z) -> biomeSource.getNoiseBiome(x, y, z, randomState.sampler());

		LongSet shown = new LongOpenHashSet();
		shownChunks.forEach(shown::add);
		// A single shown chunk gives a terrain set of 3 x 3 = 9 chunks and, with structures, an
		// everything set of 19 x 19 = 361 chunks, since the structure ring is added around the
		// terrain ring.
		LongSet terrain = expand(shown, 1);
		LongSet everything = structures ? expand(terrain, STRUCTURE_REACH) : terrain;

		// All proto-chunks are created before any job starts, so the concurrent stages only read
		// this map and never insert into it.
		Long2ObjectOpenHashMap<ProtoChunk> chunks = new Long2ObjectOpenHashMap<>(everything.size());
		for (LongIterator it = everything.iterator(); it.hasNext(); )
		{
			ChunkPos pos = new ChunkPos(it.nextLong());
			chunks.put(pos.toLong(), new ProtoChunk(pos, UpgradeData.EMPTY, heights, biomeRegistry, null));
		}

		// Structures alone also turn decoration on, because structure pieces are placed in the
		// decoration steps.
		boolean decorate = structures || options.surfaceFeatures() || options.undergroundFeatures();
		// Example with a 2 x 2 shown square and every option on: terrain is 16 chunks, everything
		// 400, so the total is 400 + 96 + 12 + 16 + 12 = 536 units.
		progress.addTotal(
			(structures ? everything.size() * UNITS_STARTS : 0)
				+ terrain.size() * UNITS_TERRAIN
				+ (options.carvers() ? shown.size() * UNITS_CARVERS : 0)
				+ (decorate ? shown.size() * UNITS_DECORATION : 0)
				+ shown.size() * UNITS_MESH);

		PreviewLevel level = PreviewLevel.create(chunks, terrain, registries, biomeLookup,
			seed, noise.minY(), noise.height(), settings.seaLevel());

		// The WorldOptions flag for generating structures follows whether structures are on.
		StructureManager structureManager = new StructureManager(level.asLevel(),
			new WorldOptions(seed, structures, false), null);

		StageTimer timer = new StageTimer();
		int refused = 0;
		// Starts and references come before terrain because the noise fill below is handed the
		// structure manager and reads what they placed.
		if (structures)
		{
			placeStructureStarts(generator, registries, randomState, structureManager, templates, chunks, terrain, seed, progress);
			// Counted straight after placement, while the start data of the shown chunks is fresh
			// and before decoration.
			refused = countRefusedPlanned(plan, registries, chunks, shown);
			timer.lap("structure starts");
		}

		progress.stage("Shaping terrain");
		BiomeManager biomeManager = new BiomeManager(biomeLookup, BiomeManager.obfuscateSeed(seed));
		WorldGenerationContext context = new WorldGenerationContext(generator, heights);
		Executor background = Util.backgroundExecutor();
		List<CompletableFuture<?>> jobs = new ArrayList<>(terrain.size());
		// Each terrain chunk gets one chained job: biomes, then noise, then surface, optional
		// carving and heightmaps.
		for (LongIterator it = terrain.iterator(); it.hasNext(); )
		{
			long key = it.nextLong();
			ProtoChunk chunk = chunks.get(key);
			// Only shown chunks are carved; ring chunks just need terrain so decoration of their
			// neighbours can read them.
			boolean carve = options.carvers() && shown.contains(key);
			// The noise fill returns its own future, hence thenCompose, and the last step is
			// pushed back onto the background executor.
			jobs.add(CompletableFuture
				.supplyAsync(() -> { progress.checkCancelled(); chunk.fillBiomesFromNoise(biomeSource, randomState.sampler()); return chunk; }, background)
				.thenCompose(filled -> generator.fillFromNoise(Blender.empty(), randomState, structureManager, filled))
				.thenAcceptAsync(filled ->
				{
					progress.checkCancelled();
					generator.buildSurface(chunk, context, randomState, structureManager, biomeManager, biomeRegistry, Blender.empty());
					progress.step(UNITS_TERRAIN);
					// Carving has to run before noiseChunk is cleared, since carve reads it and
					// returns early when it is null.
					if (carve)
					{
						carve(generator, registries, randomState, biomeManager, biomeLookup, chunk, seed);
						progress.step(UNITS_CARVERS);
					}
					// The noise chunk is no longer needed; the heightmaps are primed for decoration to read.
					chunk.noiseChunk = null;
					// Primed after carving so decoration reads heights of the carved terrain.
					Heightmap.primeHeightmaps(chunk, FEATURE_HEIGHTMAPS);
					chunk.setPersistedStatus(ChunkStatus.FEATURES);
				}, background));
		}
		// Throws if any terrain job failed, which ends generation.
		joinAll(jobs, progress);
		timer.lap(options.carvers() ? "terrain and carvers" : "terrain");

		// Shared by all decoration threads, hence atomic; its final value becomes skippedFeatures.
		AtomicInteger skipped = new AtomicInteger();
		if (decorate)
		{
			progress.stage("Decorating");
			Decorator decorator = new Decorator(generator, level, structureManager, chunks, options, structures, seed, registries, skipped);
			// Decoration reaches one chunk out, so chunks are grouped by their coordinates modulo 3: chunks decorated
			// in the same phase are three apart and never write into each other's neighbourhood.
			for (int phase = 0; phase < 9; phase++)
			{
				// Phase 5, for example, gives px 2 and pz 1, and chunk (-1, 4) falls into it
				// because floorMod keeps negative coordinates in 0..2: floorMod(-1, 3) is 2 and
				// floorMod(4, 3) is 1.
				int px = phase % 3;
				int pz = phase / 3;
				jobs.clear();
				for (LongIterator it = shown.iterator(); it.hasNext(); )
				{
					long key = it.nextLong();
					ChunkPos pos = new ChunkPos(key);
					if (Math.floorMod(pos.x, 3) == px && Math.floorMod(pos.z, 3) == pz)
						jobs.add(CompletableFuture.runAsync(() ->
						{
							progress.checkCancelled();
							// The chunk under decoration is set on the level before and cleared in
							// finally, so a thrown placement leaves no stale mark.
							level.decorating(pos);
							try { decorator.decorate(chunks.get(key)); }
							finally { level.decorating(null); }
							progress.step(UNITS_DECORATION);
						}, background));
				}
				// Each phase is fully joined before the next starts, so only chunks of one phase
				// ever run together.
				joinAll(jobs, progress);
			}
			timer.lap("decoration");
		}

		// Block swaps from the plan's rules, applied to each shown chunk once.
		if (!generator.rules().isEmpty())
		{
			// Swaps run after decoration and only on shown chunks, one at a time on this thread.
			for (LongIterator it = shown.iterator(); it.hasNext(); )
				generator.applySwaps(chunks.get(it.nextLong()), seed);
			timer.lap("block swaps");
		}

		WorldPlanner.LOGGER.debug("Preview of {} chunks ({} with padding): {}",
			shown.size(), everything.size(), timer);

		// Reads references of the shown chunks, so it does not depend on the padding being kept.
		int structureCount = countStructures(chunks, shown);

		// Only the shown chunks outlive generation; the padding is dropped.
		Long2ObjectOpenHashMap<ProtoChunk> kept = new Long2ObjectOpenHashMap<>(shown.size());
		for (LongIterator it = shown.iterator(); it.hasNext(); )
		{
			long key = it.nextLong();
			kept.put(key, chunks.get(key));
		}
		// With a noise minY of -64 and height 384, for instance, maxY comes out as 319.
		return new PreviewArea(kept, shown, noise.minY(), noise.minY() + noise.height() - 1,
			skipped.get(), structureCount, refused);
	}

	/**
	 * Union of squares of side 2 * radius + 1 around each chunk; overlapping squares add nothing
	 * twice. Two neighbouring chunks (0,0) and (1,0) with radius 1 give x -1..2 by z -1..1, 12
	 * chunks.
	 */
	private static LongSet expand(LongSet chunks, int radius)
	{
		LongSet expanded = new LongOpenHashSet(chunks.size() * 2);
		for (LongIterator it = chunks.iterator(); it.hasNext(); )
		{
			long key = it.nextLong();
			int x = ChunkPos.getX(key);
			int z = ChunkPos.getZ(key);
			for (int dx = -radius; dx <= radius; dx++)
				for (int dz = -radius; dz <= radius; dz++)
					expanded.add(ChunkPos.asLong(x + dx, z + dz));
		}
		return expanded;
	}

	/** Waits for a batch of background work, then checks for cancellation. */
	private static void joinAll(List<CompletableFuture<?>> jobs, PreviewProgress progress)
	{
		// allOf.join rethrows when any job failed; the finally still empties the list, so callers
		// can refill it for the next batch.
		try { CompletableFuture.allOf(jobs.toArray(CompletableFuture[]::new)).join(); }
		finally { jobs.clear(); }
		progress.checkCancelled();
	}

	/**
	 * Places structure starts in every generated chunk, then writes structure references into the terrain chunks.
	 */
	private static void placeStructureStarts(PlanChunkGenerator generator, RegistryAccess registries,
		RandomState randomState, StructureManager structureManager, @Nullable StructureTemplateManager templates,
		Long2ObjectOpenHashMap<ProtoChunk> chunks, LongSet terrain, long seed, PreviewProgress progress)
	{
		progress.stage("Placing structures");
		ChunkGeneratorStructureState state;
		// With vanilla structures off, the flat state gets an empty stream, so no structure set
		// from the registry is placed.
		if (!generator.plan().vanillaStructures())
			state = ChunkGeneratorStructureState.createForFlat(randomState, seed, generator.getBiomeSource(), Stream.empty());
		else
		{
			// ensureStructuresGenerated may throw for ring placements; the catch rebuilds the
			// state from every other structure set.
			state = generator.createState(registries.lookupOrThrow(Registries.STRUCTURE_SET), randomState, seed);
			try
			{
				state.ensureStructuresGenerated();
			}
			catch (RuntimeException error)
			{
				// Fall back to every structure set except the ring-placed ones.
				WorldPlanner.LOGGER.warn("Ring-placed structures (like strongholds) are left out of this preview", error);
				state = ChunkGeneratorStructureState.createForFlat(randomState, seed, generator.getBiomeSource(),
					registries.lookupOrThrow(Registries.STRUCTURE_SET).listElements()
						.filter(set -> !(set.value().placement() instanceof ConcentricRingsStructurePlacement))
						.map(set -> (Holder<StructureSet>) set));
				// This second call is not guarded, so a failure here propagates out of generate.
				state.ensureStructuresGenerated();
			}
		}
		// Effectively final copy, since state is reassigned above and lambdas need a fixed
		// reference.
		final ChunkGeneratorStructureState finalState = state;
		// Only the first failure is logged; the rest are counted silently, and the chunk still
		// steps progress.
		AtomicInteger failed = new AtomicInteger();
		Executor background = Util.backgroundExecutor();
		List<CompletableFuture<?>> jobs = new ArrayList<>(chunks.size());
		// Starts are placed in every created chunk, padding included, so structures reaching into
		// the terrain ring from outside are known.
		for (ProtoChunk chunk : chunks.values())
			jobs.add(CompletableFuture.runAsync(() ->
			{
				progress.checkCancelled();
				try { generator.createStructures(registries, finalState, structureManager, chunk, templates); }
				catch (RuntimeException error)
				{
					// One broken structure must not sink the preview: leave its start unplaced.
					if (failed.getAndIncrement() == 0)
						WorldPlanner.LOGGER.warn("A structure could not start in the preview at {}", chunk.getPos(), error);
				}
				progress.step(UNITS_STARTS);
			}, background));
		// References read starts of chunks up to STRUCTURE_REACH away, so every start must be
		// placed first.
		joinAll(jobs, progress);

		AtomicInteger unreferenced = new AtomicInteger();
		// References are written only into terrain chunks; the jobs list was emptied by joinAll
		// and is reused here.
		for (LongIterator it = terrain.iterator(); it.hasNext(); )
		{
			long key = it.nextLong();
			jobs.add(CompletableFuture.runAsync(() ->
			{
				try { createReferences(structureManager, chunks, chunks.get(key)); }
				catch (RuntimeException error)
				{
					if (unreferenced.getAndIncrement() == 0)
						WorldPlanner.LOGGER.warn("Structure references could not be written in the preview at {}", new ChunkPos(key), error);
				}
			}, background));
		}
		joinAll(jobs, progress);
	}

	/** How many planned structures in the shown chunks ended without a valid start. */
	private static int countRefusedPlanned(WorldPlan plan, RegistryAccess registries,
		Long2ObjectOpenHashMap<ProtoChunk> chunks, LongSet shown)
	{
		// Planned structures whose id is not in the registry or whose chunk is not shown are
		// skipped rather than counted.
		Registry<Structure> structures = registries.registryOrThrow(Registries.STRUCTURE);
		int refused = 0;
		for (PlannedStructure planned : plan.structureList())
		{
			// The structure's cell is converted to chunk coordinates on both axes to find the
			// chunk that should hold its start.
			long key = ChunkPos.asLong(plan.cellToChunk(planned.cellX()), plan.cellToChunk(planned.cellZ()));
			Structure structure = structures.get(planned.structure());
			if (structure == null || !shown.contains(key))
				continue;
			StructureStart start = chunks.get(key).getStartForStructure(structure);
			if (start == null || !start.isValid())
				refused++;
		}
		return refused;
	}

	/** Every valid start within reach whose box overlaps this chunk gets a reference in it. */
	private static void createReferences(StructureManager structureManager, Long2ObjectOpenHashMap<ProtoChunk> chunks,
		ProtoChunk chunk)
	{
		ChunkPos pos = chunk.getPos();
		int minX = pos.getMinBlockX();
		int minZ = pos.getMinBlockZ();
		// The bottom section of the chunk is the position under which the references are stored.
		SectionPos section = SectionPos.bottomOf(chunk);
		// Scans the 17 x 17 square of chunks around this one; keys missing from the map are
		// skipped.
		for (int x = pos.x - STRUCTURE_REACH; x <= pos.x + STRUCTURE_REACH; x++)
			for (int z = pos.z - STRUCTURE_REACH; z <= pos.z + STRUCTURE_REACH; z++)
			{
				long key = ChunkPos.asLong(x, z);
				ProtoChunk from = chunks.get(key);
				if (from == null)
					continue;
				// The box is tested against this chunk's 16 block columns, minX..minX + 15, and
				// the reference records the key of the chunk holding the start.
				for (StructureStart start : from.getAllStarts().values())
					if (start.isValid() && start.getBoundingBox().intersects(minX, minZ, minX + 15, minZ + 15))
						structureManager.addReferenceForStructure(section, start.getStructure(), key, chunk);
			}
	}

	/**
	 * Cave and canyon carving: the air carvers of every chunk within reach carve into this chunk, through a carving
	 * context so the surface rules apply.
	 */
	private static void carve(PlanChunkGenerator generator, RegistryAccess registries, RandomState randomState,
		BiomeManager biomeManager, BiomeManager.NoiseBiomeSource biomes, ProtoChunk chunk, long seed)
	{
		// Without a noise chunk the carvers have no aquifer or context, so the chunk is left
		// uncarved.
		NoiseChunk noiseChunk = chunk.noiseChunk;
		if (noiseChunk == null)
			return; // no noise chunk to carve with
		Aquifer aquifer = noiseChunk.aquifer();
		CarvingContext context = new CarvingContext(generator, registries, chunk.getHeightAccessorForGeneration(),
			noiseChunk, randomState, generator.surfaceRule());
		// One mask is shared across all source chunks, recording every carved position in this
		// chunk.
		CarvingMask mask = new CarvingMask(chunk.getHeight(), chunk.getMinBuildHeight());
		// The unique starting seed is overwritten before each carver runs, so results depend only
		// on seed, carver index and source chunk.
		WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
		ChunkPos centre = chunk.getPos();
		// Carvers from each of the 17 x 17 = 289 chunks around and including this one are tried.
		for (int dx = -CARVER_REACH; dx <= CARVER_REACH; dx++)
			for (int dz = -CARVER_REACH; dz <= CARVER_REACH; dz++)
			{
				ChunkPos from = new ChunkPos(centre.x + dx, centre.z + dz);
				// The source chunk's biome is sampled at its minimum corner and quart Y 0;
				// QuartPos.fromBlock divides by four, so block x 32 becomes quart 8.
				Holder<Biome> biome = biomes.getNoiseBiome(QuartPos.fromBlock(from.getMinBlockX()), 0, QuartPos.fromBlock(from.getMinBlockZ()));
				Iterable<Holder<ConfiguredWorldCarver<?>>> carvers = generator.getBiomeGenerationSettings(biome)
					.getCarvers(GenerationStep.Carving.AIR);
				int index = 0;
				for (Holder<ConfiguredWorldCarver<?>> holder : carvers)
				{
					ConfiguredWorldCarver<?> carver = holder.value();
					// Seeded per carver index and source chunk.
					random.setLargeFeatureSeed(seed + index, from.x, from.z);
					// isStartChunk decides from the reseeded random whether this carver starts in
					// the source chunk; only then does it carve into this chunk.
					if (carver.isStartChunk(random))
						carver.carve(context, chunk, biomeManager::getBiome, random, aquifer, from, mask);
					index++;
				}
			}
	}

	/** How many distinct structure starts the shown chunks reference. */
	private static int countStructures(Long2ObjectOpenHashMap<ProtoChunk> chunks, LongSet shown)
	{
		// Keys pair a structure with the chunk key of a start, so a start referenced by three
		// shown chunks counts once.
		Set<Object> seen = new HashSet<>();
		for (LongIterator it = shown.iterator(); it.hasNext(); )
		{
			ProtoChunk chunk = chunks.get(it.nextLong());
			chunk.getAllReferences().forEach((structure, starts) ->
				starts.forEach(start -> seen.add(List.of(structure, start))));
		}
		return seen.size();
	}

	/**
	 * Structure and feature placement for one chunk at a time, step by step, using the sorted feature list of the
	 * chunk's biome neighbourhood.
	 */
	private static final class Decorator
	{
		private final PlanChunkGenerator generator;
		private final PreviewLevel level;
		private final StructureManager structureManager;
		private final Long2ObjectOpenHashMap<ProtoChunk> chunks;
		private final PreviewOptions options;
		private final boolean structures;
		private final long seed;
		private final AtomicInteger skipped;
		/**
		 * Feature steps sorted once across every possible biome; decorate and the plan rules index
		 * into it by step.
		 */
		private final List<FeatureSorter.StepFeatureData> steps;
		private final Map<Integer, List<Structure>> structuresByStep;
		private final Set<Holder<Biome>> possibleBiomes;
		private final Registry<PlacedFeature> featureRegistry;
		private final Registry<Structure> structureRegistry;

		Decorator(PlanChunkGenerator generator, PreviewLevel level, StructureManager structureManager,
			Long2ObjectOpenHashMap<ProtoChunk> chunks, PreviewOptions options, boolean structures, long seed,
			RegistryAccess registries, AtomicInteger skipped)
		{
			this.generator = generator;
			this.level = level;
			this.structureManager = structureManager;
			this.chunks = chunks;
			this.options = options;
			this.structures = structures;
			this.seed = seed;
			this.skipped = skipped;
			this.possibleBiomes = generator.getBiomeSource().possibleBiomes();
			this.featureRegistry = registries.registryOrThrow(Registries.PLACED_FEATURE);
			this.structureRegistry = registries.registryOrThrow(Registries.STRUCTURE);
			// Sorted once for all possible biomes rather than per chunk.
			this.steps = FeatureSorter.buildFeaturesPerStep(List.copyOf(this.possibleBiomes),
				biome -> generator.getBiomeGenerationSettings(biome).features(), true);
			// Every registry structure grouped by the ordinal of its decoration step; empty when
			// structures are off, so the lookup below finds nothing.
			this.structuresByStep = structures
				? registries.registryOrThrow(Registries.STRUCTURE).stream()
					.collect(Collectors.groupingBy(structure -> structure.step().ordinal()))
				: Map.of();
		}

		/**
		 * Steps past the end of the Decoration enum are treated as surface steps, since they
		 * cannot be underground ones.
		 */
		private boolean featuresEnabled(int step)
		{
			GenerationStep.Decoration[] all = GenerationStep.Decoration.values();
			boolean underground = step < all.length && UNDERGROUND_STEPS.contains(all[step]);
			return underground ? options.undergroundFeatures() : options.surfaceFeatures();
		}

		/**
		 * Within each step, structures are placed before features, matching the step order of the
		 * Decoration enum.
		 */
		void decorate(ProtoChunk chunk)
		{
			ChunkPos pos = chunk.getPos();
			SectionPos section = SectionPos.of(pos, chunk.getMinSection());
			BlockPos origin = section.origin();

			// The random's unique starting seed is replaced at once by the decoration seed and
			// then reseeded per structure and feature.
			WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
			long decorationSeed = random.setDecorationSeed(seed, origin.getX(), origin.getZ());

			// Biomes come from the 3 x 3 chunks around, skipping missing neighbours, and are cut
			// to those the sorted steps know.
			Set<Holder<Biome>> biomes = new ObjectArraySet<>();
			for (int dx = -1; dx <= 1; dx++)
				for (int dz = -1; dz <= 1; dz++)
				{
					ProtoChunk neighbour = chunks.get(ChunkPos.asLong(pos.x + dx, pos.z + dz));
					if (neighbour != null)
						for (LevelChunkSection levelSection : neighbour.getSections())
							levelSection.getBiomes().getAll(biomes::add);
				}
			biomes.retainAll(possibleBiomes);

			// Per-chunk feature rules, resolved only when the chunk's rules have any.
			PlanRules.Resolved resolved = generator.rules().forChunk(chunk);
			// Null when the chunk has no feature rules, in which case placeStep gets no rules.
			PlanRules.Features rules = resolved != null && resolved.hasFeatures()
				? resolved.features(featureRegistry, steps)
				: null;

			// Writes are limited to this chunk's columns and to heights one inside the build
			// limits at each end.
			BoundingBox writable = new BoundingBox(pos.getMinBlockX(), chunk.getMinBuildHeight() + 1,
				pos.getMinBlockZ(), pos.getMaxBlockX(), chunk.getMaxBuildHeight() - 1, pos.getMaxBlockZ());

			// Covers every enum step and any extra steps the sorter produced, whichever count is
			// larger.
			int stepCount = Math.max(GenerationStep.Decoration.values().length, steps.size());
			for (int step = 0; step < stepCount; step++)
			{
				if (structures)
				{
					int index = 0;
					for (Structure structure : structuresByStep.getOrDefault(step, List.of()))
					{
						// The index counts structures within the step, so each structure gets its
						// own seed from the decoration seed and step.
						random.setFeatureSeed(decorationSeed, index++, step);
						attempt(() -> structureManager.startsForStructure(section, structure)
								.forEach(start -> PlanDecoration.placeStructure(generator.rules(), structureRegistry,
									start, level.asLevel(), structureManager, generator, random, writable, pos)),
							structure);
					}
				}
				// Each feature's placement goes through attempt, so one failing feature is skipped
				// without stopping the step.
				if (featuresEnabled(step))
					PlanDecoration.placeStep(generator, level.asLevel(), origin, step, steps, biomes, rules,
						random, decorationSeed, (feature, placement) -> attempt(placement, feature));
			}
		}

		/**
		 * Catches Exception and LinkageError only; other errors still escape and fail the
		 * decoration job.
		 */
		private void attempt(Runnable placement, Object what)
		{
			try { placement.run(); }
			catch (Exception | LinkageError error)
			{
				// A mis-behaving modded feature must not break the preview.
				skipped.incrementAndGet();
				WorldPlanner.LOGGER.debug("Preview skipped {}", what, error);
			}
		}
	}

	/** The block at a position; air outside the height range or over ungenerated void. */
	public BlockState getBlockState(int x, int y, int z)
	{
		// Outside minY..maxY inclusive the answer is air without touching a chunk.
		if (y < minY || y > maxY)
			return AIR;
		// x >> 4 floors for negatives, so block x -1 lands in chunk -1.
		ProtoChunk chunk = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
		return chunk == null ? AIR : chunk.getBlockState(new BlockPos(x, y, z));
	}

	@Nullable
	ProtoChunk shownChunk(int chunkX, int chunkZ) { return chunks.get(ChunkPos.asLong(chunkX, chunkZ)); }

	/**
	 * Takes block coordinates and tests the chunk that contains them.
	 */
	public boolean isShown(int x, int z) { return shown.contains(ChunkPos.asLong(x >> 4, z >> 4)); }

	public int topOf(int x, int z)
	{
		ProtoChunk chunk = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
		// Missing chunks answer minY - 1, below any block; x & 15 gives local columns, so block x
		// -1 maps to column 15.
		return chunk == null ? minY - 1 : chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
	}

	public Holder<Biome> biomeAt(int x, int y, int z)
	{
		ProtoChunk chunk = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
		// Outside the kept chunks the position is still looked up, just in the first kept chunk
		// the map yields.
		if (chunk == null)
			chunk = chunks.values().iterator().next(); // outside the kept chunks, sample any kept one
		// Chunk biomes are stored per quart, so block coordinates are divided by four first.
		return chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
	}

	public void forEachShownChunk(Consumer<ChunkPos> visitor)
	{
		// Visits in hash set order, which carries no spatial order.
		for (LongIterator it = shown.iterator(); it.hasNext(); )
			visitor.accept(new ChunkPos(it.nextLong()));
	}

	public int shownChunkCount() { return shown.size(); }

	public int minBlockX() { return minBlockX; }

	public int minBlockZ() { return minBlockZ; }

	public int maxBlockX() { return maxBlockX; }

	public int maxBlockZ() { return maxBlockZ; }

	public int minY() { return minY; }

	public int maxY() { return maxY; }

	/**
	 * Lowest ocean floor among the shown columns, minY when none were shown.
	 */
	public int lowestSurface() { return lowestSurface; }

	/**
	 * Decoration placements that threw and were skipped.
	 */
	public int skippedFeatures() { return skippedFeatures; }

	/** How many distinct structure starts the shown chunks reference. */
	public int structureCount() { return structureCount; }

	/** How many planned structures in the shown chunks did not start. */
	public int refusedPlanned() { return refusedPlanned; }

	/** Stage timings for the debug log. */
	private static final class StageTimer
	{
		/**
		 * Each lap records the time since the previous lap, or since construction for the first.
		 */
		private final StringBuilder laps = new StringBuilder();
		private long last = System.nanoTime();

		void lap(String stage)
		{
			long now = System.nanoTime();
			if (!laps.isEmpty())
				laps.append(", ");
			// Whole milliseconds, truncated by integer division, e.g. "terrain 1234 ms", joined
			// with commas.
			laps.append(stage).append(' ').append((now - last) / 1_000_000).append(" ms");
			last = now;
		}

		@Override
		public String toString() { return laps.toString(); }
	}
}

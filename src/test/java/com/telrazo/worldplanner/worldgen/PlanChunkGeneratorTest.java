/*
 * Builds PlanChunkGenerator from the vanilla worldgen registries and calls its steps on
 * ProtoChunks by hand: biome fill, noise fill, surface building, structure creation, mob lookup
 * and block swaps. The tests then inspect the chunks' biomes, blocks and heightmaps. All tests
 * share one frozen registry set, one seed and one StructureManager. The terrain helper runs biome
 * fill, noise fill and surface in that order. Other tests round-trip the generator through its
 * codec, run a server until the pregenerator has loaded the plan's chunks, and check that
 * BiomeMods returns its inputs unchanged when only this mod is marked loaded.
 */
package com.telrazo.worldplanner.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.telrazo.worldplanner.plan.PathBlock;
import com.telrazo.worldplanner.plan.PlanRule;
import com.telrazo.worldplanner.plan.PlannedLake;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.compat.BiomeMods;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.VanillaWorldgen;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generator's hooks called on stand-in chunks as the game calls them (J15), pregeneration (J16), biome-mod compatibility (J18) and the codec (J19). */
class PlanChunkGeneratorTest {
	static final RegistryAccess.Frozen REGISTRIES = VanillaWorldgen.registries();
	static final Registry<Biome> BIOMES = REGISTRIES.registryOrThrow(Registries.BIOME);
	/**
	 * The same seed feeds the RandomState, the BiomeManager, both WorldOptions and the server, so
	 * every step works from one world seed.
	 */
	static final long SEED = 42;
	/**
	 * Uses the shared seed with structure generation on (the second WorldOptions argument) and
	 * bonus chest off.
	 */
	static final StructureManager STRUCTURES = new StructureManager(null, new WorldOptions(SEED, true, false), null);

	static {
		// Runs once when the class loads, before any test, and marks only this mod as loaded.
		ModList.setLoaded("worldplanner");
	}

	/** As client/PlanWorldGenerator builds it from the new world's registries. */
	static PlanChunkGenerator generator(WorldPlan plan) {
		// Arguments in order: the plan, the biome lookup, the multi-noise parameter lists, the
		// density functions and the overworld noise settings holder.
		return new PlanChunkGenerator(plan, REGISTRIES.lookupOrThrow(Registries.BIOME),
				REGISTRIES.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST), REGISTRIES.lookupOrThrow(Registries.DENSITY_FUNCTION),
				REGISTRIES.registryOrThrow(Registries.NOISE_SETTINGS).getHolderOrThrow(NoiseGeneratorSettings.OVERWORLD));
	}

	static RandomState randomState(PlanChunkGenerator generator) {
		// Built from the generator's own settings, the noise registry and SEED. Each call makes a
		// new but equal state.
		return RandomState.create(generator.generatorSettings().value(), REGISTRIES.lookupOrThrow(Registries.NOISE), SEED);
	}

	static ProtoChunk chunk(int x, int z) {
		// A height accessor with minimum -64 and height 384 gives the overworld's build range, y
		// -64 to 319.
		return new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, LevelHeightAccessor.create(-64, 384), BIOMES, null);
	}

	/** Biomes, noise fill, then surface. */
	static ProtoChunk terrain(PlanChunkGenerator generator, int x, int z) {
		RandomState random = randomState(generator);
		ProtoChunk chunk = chunk(x, z);
		chunk.fillBiomesFromNoise(generator.getBiomeSource(), random.sampler());
		// join waits for the noise fill, so the surface pass below sees the finished terrain.
		generator.fillFromNoise(Blender.empty(), random, STRUCTURES, chunk).join();
		BiomeManager biomes = new BiomeManager((qx, qy, qz) -> generator.getBiomeSource().getNoiseBiome(qx, qy, qz, random.sampler()), BiomeManager.obfuscateSeed(SEED));
		generator.buildSurface(chunk, new WorldGenerationContext(generator, chunk), random, STRUCTURES, biomes, BIOMES, Blender.empty());
		return chunk;
	}

	static boolean biomeIs(ProtoChunk chunk, ResourceKey<Biome> biome) {
		// Reads the quart column at block 8,8 of the chunk; the y value 16 is already in quarts,
		// which is block 64.
		return chunk.getNoiseBiome(QuartPos.fromBlock(chunk.getPos().getMinBlockX() + 8), 16, QuartPos.fromBlock(chunk.getPos().getMinBlockZ() + 8)).is(biome);
	}

	@Test
	void paintedCellsGiveTheirBiomeUntilAnotherPlanIsApplied() {
		WorldPlan plan = WorldPlan.create("biomes", 8);
		// chunkToCell maps chunk 1,0 to its cell, so only that chunk is painted desert.
		plan.paintBiome(plan.chunkToCell(1), plan.chunkToCell(0), Biomes.DESERT);
		PlanChunkGenerator generator = generator(plan);
		RandomState random = randomState(generator);
		ProtoChunk painted = chunk(1, 0), unpainted = chunk(-1, 0);
		painted.fillBiomesFromNoise(generator.getBiomeSource(), random.sampler());
		unpainted.fillBiomesFromNoise(generator.getBiomeSource(), random.sampler());
		assertTrue(biomeIs(painted, Biomes.DESERT));
		// An unpainted chunk falls back to plains.
		assertTrue(biomeIs(unpainted, Biomes.PLAINS));

		WorldPlan edited = plan.copy();
		edited.paintBiome(plan.chunkToCell(-1), plan.chunkToCell(0), Biomes.FOREST);
		// The same generator and the same chunk object are reused, so forest shows that applyPlan
		// replaced the biomes the first plan gave.
		generator.applyPlan(edited);
		unpainted.fillBiomesFromNoise(generator.getBiomeSource(), random.sampler());
		assertTrue(biomeIs(unpainted, Biomes.FOREST));
	}

	@Test
	void riversLakesAndPathsAreLaidBySurfaceBuilding() {
		WorldPlan plan = WorldPlan.create("water", 8);
		// The river runs along block z 8 and so crosses chunk 0,0 at column 8,8. The road at z 56
		// lies in chunk z 3 (blocks 48..63), and the lake at z -24 lies in chunk z -2 (blocks
		// -32..-17).
		plan.addPath(PlannedPath.createRiver("river").withNodes(List.of(new PlannedPath.Node(-40, 8), new PlannedPath.Node(40, 8))));
		plan.addPath(PlannedPath.create("road").withWidth(5).withNodes(List.of(new PlannedPath.Node(-40, 56), new PlannedPath.Node(40, 56))));
		plan.addLake(new PlannedLake(8, -24, 6, 3, 0));
		PlanChunkGenerator generator = generator(plan);

		ProtoChunk river = terrain(generator, 0, 0);
		assertTrue(biomeIs(river, Biomes.RIVER));
		// y 61 lies below the overworld sea level of 63, where the river's water must stand.
		assertTrue(river.getBlockState(new BlockPos(8, 61, 8)).is(Blocks.WATER));

		ProtoChunk lake = terrain(generator, 0, -2);
		int top = lake.getHeight(Heightmap.Types.WORLD_SURFACE, 8, -24);
		// The top surface block must be above 62 and be water, so the lake stands above sea level.
		assertTrue(top > 62 && lake.getBlockState(new BlockPos(8, top, -24)).is(Blocks.WATER), "lake water above sea level at " + top);

		ProtoChunk road = terrain(generator, 0, 3);
		BlockPos paved = new BlockPos(8, road.getHeight(Heightmap.Types.WORLD_SURFACE, 8, 56), 56);
		// Any of the three path blocks is accepted on the road's top block.
		assertTrue(List.of(Blocks.DIRT_PATH, Blocks.COBBLESTONE, Blocks.GRAVEL).contains(road.getBlockState(paved).getBlock()));
	}

	@Test
	void thePlannedStructureStartsOnItsCellOnly() {
		WorldPlan plan = WorldPlan.create("structures", 8);
		ResourceKey<Structure> pyramid = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("desert_pyramid"));
		plan.placeStructure(plan.chunkToCell(2), plan.chunkToCell(2), pyramid);
		PlanChunkGenerator generator = generator(plan);
		// The structure state is built from the structure-set registry with the shared random
		// state and seed.
		var state = generator.createState(REGISTRIES.lookupOrThrow(Registries.STRUCTURE_SET), randomState(generator), SEED);
		ProtoChunk cell = chunk(2, 2), beside = chunk(2, 3);
		generator.createStructures(REGISTRIES, state, STRUCTURES, cell, null);
		generator.createStructures(REGISTRIES, state, STRUCTURES, beside, null);

		StructureStart start = cell.getStartForStructure(REGISTRIES.registryOrThrow(Registries.STRUCTURE).get(pyramid));
		// Chunk 2,2 covers blocks 32..47 on both axes (2 times 16 is 32), so the pyramid's box
		// must meet that area.
		assertTrue(start != null && start.isValid() && start.getBoundingBox().intersects(32, 32, 47, 47));
		// The neighbouring chunk 2,3 gets no start at all.
		assertTrue(beside.getAllStarts().isEmpty());
	}

	@Test
	void aRaisedTargetHeightGivesHigherGroundThanALoweredOne() {
		WorldPlan plan = WorldPlan.create("heights", 8);
		plan.setTargetHeight(plan.chunkToCell(-2), plan.chunkToCell(0), 110);
		plan.setTargetHeight(plan.chunkToCell(2), plan.chunkToCell(0), 40);
		PlanChunkGenerator generator = generator(plan);
		// OCEAN_FLOOR ignores water, so a lowered cell that floods still reports its ground. The
		// test asks for more than 40 of the 70 blocks between the two targets.
		int raised = terrain(generator, -2, 0).getHeight(Heightmap.Types.OCEAN_FLOOR, 8, 8);
		int lowered = terrain(generator, 2, 0).getHeight(Heightmap.Types.OCEAN_FLOOR, 8, 8);
		assertTrue(raised > lowered + 40, raised + " over " + lowered);
	}

	@Test
	void rulesChangeTheMobsAndSwapBlocks() {
		WorldPlan plan = WorldPlan.create("rules", 8);
		// An area marked everywhere makes both rules apply in every chunk.
		PlanRule.Area everywhere = PlanRule.Area.EMPTY.withEverywhere(true);
		plan.addRule(PlanRule.create("wolves").withArea(everywhere)
				.withSpawns(List.of(new PlanRule.Spawn(MobCategory.CREATURE, ResourceLocation.withDefaultNamespace("wolf"), 5, 1, 2))));
		plan.addRule(PlanRule.create("cobbles").withArea(everywhere).withSwaps(List.of(new PlanRule.Swap(List.of("minecraft:stone"),
				List.of(PathBlock.of(ResourceLocation.withDefaultNamespace("cobblestone"))), PlanRule.Swap.ANY_MIN, PlanRule.Swap.ANY_MAX))));
		PlanChunkGenerator generator = generator(plan);

		var mobs = generator.getMobsAt(BIOMES.getHolderOrThrow(Biomes.PLAINS), STRUCTURES, MobCategory.CREATURE, BlockPos.ZERO).unwrap();
		// Wolves from the rule appear alongside the pigs plains already spawns, so the rule adds
		// to the biome's list rather than replacing it.
		assertTrue(mobs.stream().anyMatch(data -> data.type == EntityType.WOLF) && mobs.stream().anyMatch(data -> data.type == EntityType.PIG));

		ProtoChunk chunk = terrain(generator, 0, 0);
		// applySwaps returns a count that must be positive once the chunk's terrain exists.
		assertTrue(generator.applySwaps(chunk, SEED) > 0);
		// The block at local 8,8 and y 0 must have been swapped to cobblestone.
		assertTrue(chunk.getBlockState(new BlockPos(8, 0, 8)).is(Blocks.COBBLESTONE));
	}

	@Test
	void theCodecReadsBackTheSamePlan() {
		WorldPlan plan = WorldPlan.create("saved", 8);
		plan.paintBiome(1, 2, Biomes.SWAMP);
		plan.setTargetHeight(3, 3, 90);
		RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, REGISTRIES);
		Codec<PlanChunkGenerator> codec = PlanChunkGenerator.CODEC.codec();
		// Encoded through registry ops, so keys in the plan are written against the same
		// registries used to read them back.
		JsonElement written = codec.encodeStart(ops, generator(plan)).getOrThrow();
		PlanChunkGenerator read = codec.parse(ops, written).getOrThrow();
		assertEquals(Biomes.SWAMP, read.plan().biomeAt(1, 2));
		assertEquals(90, read.plan().targetHeightAt(3, 3));
		// Re-encoding the parsed generator gives identical JSON, so the round trip neither loses
		// nor adds anything.
		assertEquals(written, codec.encodeStart(ops, read).getOrThrow());
	}

	@Test
	void pregenerationAtFullGeneratesExactlyThePlansChunks(@TempDir Path dir) throws Exception {
		WorldPlan plan = WorldPlan.create("pregen", 8);
		plan.setPregen(true, 100);
		// MinecraftServer is abstract, hence the empty anonymous subclass; the server is given the
		// plan generator directly.
		MinecraftServer server = new MinecraftServer(LevelStorageSource.createDefault(dir).createAccess("pregen"), REGISTRIES,
				new PrimaryLevelData(new WorldOptions(SEED, false, false)), generator(plan), null) {};
		// The pregenerator's static listeners are registered, and the request is made, before the
		// server starts.
		NeoForge.EVENT_BUS.register(PlanPregenerator.class);
		PlanPregenerator.request(plan.pregenChunkCount());
		server.start();
		try {
			Set<ChunkPos> generated;
			do {
				// Polls every 50 ms until at least the 64 chunks of the 8 by 8 plan are loaded and
				// the pregenerator is no longer active.
				Thread.sleep(50);
				// Runs on the server's own executor, so chunk lookups happen on the server thread.
				// Radius 5 spans chunks -5..5, wider than the plan, so any extra chunk would show
				// up in the set.
				generated = CompletableFuture.supplyAsync(() -> ChunkPos.rangeClosed(new ChunkPos(0, 0), 5)
						.filter(pos -> server.overworld().getChunkSource().getChunkNow(pos.x, pos.z) != null).collect(Collectors.toSet()), server).join();
			} while (generated.size() < 64 || PlanPregenerator.active() != null);
			// A plan of size 8 covers chunks -4..3 on both axes.
			assertEquals(ChunkPos.rangeClosed(new ChunkPos(0, 0), 4).filter(pos -> pos.x < 4 && pos.z < 4).collect(Collectors.toSet()), generated);
		} finally {
			// In a finally block, so the server is halted even when an assertion fails.
			server.halt(true);
		}
	}

	@Test
	void withoutBiomeModsTheOverworldIsLeftAsGiven() {
		// An empty sequence whose identity can be checked on the way out.
		SurfaceRules.RuleSource surface = SurfaceRules.sequence();
		assertSame(BiomeMods.Placements.NONE, BiomeMods.overworld(BIOMES));
		assertSame(surface, BiomeMods.overworldSurface(surface));
		// Given a null biome registry, the placements still come back with an empty mapping.
		assertEquals(Map.of(), BiomeMods.overworld(null).standsIn());
	}
}

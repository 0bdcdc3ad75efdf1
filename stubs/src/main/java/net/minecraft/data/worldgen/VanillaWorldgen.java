/**
 * Stands in for the game's built-in data packs (net.minecraft.data.worldgen): the overworld's worldgen registries with plain
 * content of the stand-in's own: biomes with a few mobs and ores, the ocean and river tags, a few structures with their sets and a
 * village pool, the noises and density functions of a plain overworld router, its noise settings, climate table and dimension type.
 */
package net.minecraft.data.worldgen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureSpawnOverride;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.structures.OceanRuinStructure;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class VanillaWorldgen {
	/** The constant the overworld offset adds to its terrain term: it puts ground of offset zero at sea level. */
	private static final double OFFSET_SHIFT = -0.50375F;

	private VanillaWorldgen() {}

	/** Fresh registries holding the stand-in's vanilla worldgen content, tags bound. */
	public static RegistryAccess.Frozen registries() {
		List<Registry<?>> all = new ArrayList<>();
		MappedRegistry<NormalNoise.NoiseParameters> noises = add(all, Registries.NOISE);
		// All five share one set of parameters here; the game gives each overworld noise its own
		// first octave and amplitudes.
		for (ResourceKey<NormalNoise.NoiseParameters> key : List.of(Noises.TEMPERATURE, Noises.VEGETATION, Noises.CONTINENTALNESS, Noises.EROSION, Noises.RIDGE))
			noises.register(key, new NormalNoise.NoiseParameters(-7, 1, 1, 0.5));

		MappedRegistry<DensityFunction> functions = add(all, Registries.DENSITY_FUNCTION);
		Holder<DensityFunction> continents = function(functions, "overworld/continents", noises.getHolderOrThrow(Noises.CONTINENTALNESS));
		Holder<DensityFunction> erosion = function(functions, "overworld/erosion", noises.getHolderOrThrow(Noises.EROSION));
		Holder<DensityFunction> ridges = function(functions, "overworld/ridges", noises.getHolderOrThrow(Noises.RIDGE));
		Holder<DensityFunction> offset = functions.register(key(Registries.DENSITY_FUNCTION, "overworld/offset"), DensityFunctions.flatCache(DensityFunctions.cache2d(
				DensityFunctions.add(DensityFunctions.constant(OFFSET_SHIFT), DensityFunctions.add(
						DensityFunctions.mul(DensityFunctions.constant(TerrainProvider.CONTINENTS), new DensityFunctions.HolderHolder(continents)),
						DensityFunctions.mul(DensityFunctions.constant(TerrainProvider.EROSION), new DensityFunctions.HolderHolder(erosion)))))));
		// Falls by 1/128 a block with height and rises with the offset: positive below the ground, zero at it.
		DensityFunction depth = DensityFunctions.add(DensityFunctions.yClampedGradient(-64, 320, 1.5, -1.5), new DensityFunctions.HolderHolder(offset));
		DensityFunction zero = DensityFunctions.zero();
		// Both densities are the depth alone and the aquifer and vein inputs zero; the game's
		// overworld router adds caves and those noises.
		NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, DensityFunctions.shiftedNoise2d(0.25, noises.getHolderOrThrow(Noises.TEMPERATURE)),
				DensityFunctions.shiftedNoise2d(0.25, noises.getHolderOrThrow(Noises.VEGETATION)), new DensityFunctions.HolderHolder(continents),
				new DensityFunctions.HolderHolder(erosion), depth, new DensityFunctions.HolderHolder(ridges), depth, depth, zero, zero, zero);
		// The surface rule is an empty sequence and no spawn targets are listed, whereas the
		// game's overworld has a full surface rule and spawn climate points.
		add(all, Registries.NOISE_SETTINGS).register(NoiseGeneratorSettings.OVERWORLD, new NoiseGeneratorSettings(new NoiseSettings(-64, 384),
				Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, SurfaceRules.sequence(), List.of(), 63, false, true, true, false));
		add(all, Registries.DIMENSION_TYPE).register(BuiltinDimensionTypes.OVERWORLD, new DimensionType(-64, 384));

		MappedRegistry<PlacedFeature> placed = add(all, Registries.PLACED_FEATURE);
		// The game's dirt and gravel ores both have vein size 33 and their own counts and heights.
		List<Holder<PlacedFeature>> ores = List.of(ore(placed, "ore_dirt", Blocks.DIRT, 7), ore(placed, "ore_gravel", Blocks.GRAVEL, 5));

		MappedRegistry<Biome> biomes = add(all, Registries.BIOME);
		List<HolderSet<PlacedFeature>> features = new ArrayList<>();
		for (GenerationStep.Decoration step : GenerationStep.Decoration.values())
			features.add(HolderSet.direct(step == GenerationStep.Decoration.UNDERGROUND_ORES ? ores : List.of()));
		// Every biome shares these settings, so unlike the game's biomes each holds only the two
		// ores.
		BiomeGenerationSettings generation = new BiomeGenerationSettings(Map.of(), List.copyOf(features));
		for (ResourceKey<Biome> key : List.of(Biomes.PLAINS, Biomes.DEEP_OCEAN, Biomes.OCEAN, Biomes.RIVER, Biomes.BEACH, Biomes.STONY_SHORE,
				Biomes.JAGGED_PEAKS, Biomes.STONY_PEAKS, Biomes.MEADOW, Biomes.SAVANNA_PLATEAU, Biomes.WINDSWEPT_HILLS, Biomes.SWAMP,
				Biomes.MANGROVE_SWAMP, Biomes.BADLANDS, Biomes.DESERT, Biomes.SAVANNA, Biomes.JUNGLE, Biomes.TAIGA, Biomes.SNOWY_PLAINS,
				Biomes.ICE_SPIKES, Biomes.GROVE, Biomes.FOREST, Biomes.MUSHROOM_FIELDS)) {
			boolean water = key == Biomes.OCEAN || key == Biomes.DEEP_OCEAN || key == Biomes.RIVER;
			Map<MobCategory, WeightedRandomList<MobSpawnSettings.SpawnerData>> mobs = new EnumMap<>(MobCategory.class);
			mobs.put(MobCategory.CREATURE, water ? WeightedRandomList.create() : key == Biomes.DESERT ? spawns(EntityType.RABBIT)
					: spawns(EntityType.PIG, EntityType.COW, EntityType.SHEEP, EntityType.CHICKEN));
			mobs.put(MobCategory.MONSTER, spawns(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER));
			if (water) mobs.put(MobCategory.WATER_CREATURE, spawns(EntityType.SQUID));
			biomes.register(key, new Biome(new MobSpawnSettings(0.1F, mobs), generation));
		}
		// The game's ocean tag also takes the cold, frozen, lukewarm and warm oceans, and its
		// river tag the frozen river.
		biomes.bindTags(Map.of(BiomeTags.IS_OCEAN, List.of(biomes.getHolderOrThrow(Biomes.OCEAN), biomes.getHolderOrThrow(Biomes.DEEP_OCEAN)),
				BiomeTags.IS_RIVER, List.of(biomes.getHolderOrThrow(Biomes.RIVER))));
		add(all, Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).register(MultiNoiseBiomeSourceParameterLists.OVERWORLD,
				new MultiNoiseBiomeSourceParameterList(MultiNoiseBiomeSourceParameterList.Preset.OVERWORLD, biomes.asLookup()));

		MappedRegistry<StructureTemplatePool> pools = add(all, Registries.TEMPLATE_POOL);
		Holder<StructureTemplatePool> townCentres = pools.register(key(Registries.TEMPLATE_POOL, "village/plains/town_centers"), new StructureTemplatePool(
				List.of(new SinglePoolElement(Either.left(ResourceLocation.withDefaultNamespace("village/plains/town_centers/plains_fountain_01"))))));
		MappedRegistry<Structure> structures = add(all, Registries.STRUCTURE);
		MappedRegistry<StructureSet> sets = add(all, Registries.STRUCTURE_SET);
		// The game places plains villages through one set shared with four other village kinds,
		// with a separation of 8 chunks.
		structure(structures, sets, "village_plains", new JigsawStructure(settings(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES, Map.of(), Biomes.PLAINS, Biomes.MEADOW), townCentres, List.of()),
				new RandomSpreadStructurePlacement(34, 10387312));
		structure(structures, sets, "desert_pyramid", new Structure(settings(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES, Map.of(), Biomes.DESERT), StructureType.DESERT_PYRAMID),
				new RandomSpreadStructurePlacement(32, 14357617));
		// The game's swamp hut also overrides creatures with cats, and spawns witches singly
		// rather than in groups of 2 to 4.
		structure(structures, sets, "swamp_hut", new Structure(settings(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES,
				Map.of(MobCategory.MONSTER, new StructureSpawnOverride(StructureSpawnOverride.BoundingBoxType.PIECE, spawns(EntityType.WITCH))), Biomes.SWAMP),
				StructureType.SWAMP_HUT), new RandomSpreadStructurePlacement(32, 14357620));
		structure(structures, sets, "ocean_ruin_cold", new OceanRuinStructure(settings(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES, Map.of(), Biomes.OCEAN, Biomes.DEEP_OCEAN),
				OceanRuinStructure.Type.COLD), new RandomSpreadStructurePlacement(20, 14357621));
		// The game allows strongholds in every overworld biome, not only these five.
		structure(structures, sets, "stronghold", new Structure(settings(biomes, GenerationStep.Decoration.STRONGHOLDS, Map.of(), Biomes.PLAINS, Biomes.FOREST,
				Biomes.TAIGA, Biomes.DESERT, Biomes.SAVANNA), StructureType.STRONGHOLD), new ConcentricRingsStructurePlacement(40, 3));
		return new RegistryAccess.ImmutableRegistryAccess(all);
	}

	private static <T> MappedRegistry<T> add(List<Registry<?>> all, ResourceKey<? extends Registry<T>> key) {
		MappedRegistry<T> registry = new MappedRegistry<>(key);
		all.add(registry);
		return registry;
	}

	private static <T> ResourceKey<T> key(ResourceKey<? extends Registry<T>> registry, String path) {
		return ResourceKey.create(registry, ResourceLocation.withDefaultNamespace(path));
	}

	private static Holder<DensityFunction> function(MappedRegistry<DensityFunction> functions, String path, Holder<NormalNoise.NoiseParameters> noise) {
		return functions.register(key(Registries.DENSITY_FUNCTION, path), DensityFunctions.flatCache(DensityFunctions.shiftedNoise2d(0.25, noise)));
	}

	private static Holder<PlacedFeature> ore(MappedRegistry<PlacedFeature> placed, String path, net.minecraft.world.level.block.Block block, int size) {
		Holder<ConfiguredFeature<?, ?>> feature = Holder.direct(new ConfiguredFeature<>(Feature.ORE,
				new OreConfiguration(List.of(new OreConfiguration.TargetBlockState(Blocks.STONE, block.defaultBlockState())), size, 0F)));
		return placed.register(key(Registries.PLACED_FEATURE, path), new PlacedFeature(feature, List.of(CountPlacement.of(ConstantInt.of(7)),
				InSquarePlacement.spread(), HeightRangePlacement.uniform(VerticalAnchor.absolute(0), VerticalAnchor.absolute(160)), BiomeFilter.biome())));
	}

	private static WeightedRandomList<MobSpawnSettings.SpawnerData> spawns(EntityType<?>... types) {
		List<MobSpawnSettings.SpawnerData> list = new ArrayList<>();
		// Every spawn gets weight 10 and groups of 2 to 4; the game sets them per mob, as sheep 12
		// and zombies 95.
		for (EntityType<?> type : types) list.add(new MobSpawnSettings.SpawnerData(type, 10, 2, 4));
		return WeightedRandomList.create(list);
	}

	@SafeVarargs
	private static Structure.StructureSettings settings(MappedRegistry<Biome> biomes, GenerationStep.Decoration step,
			Map<MobCategory, StructureSpawnOverride> overrides, ResourceKey<Biome>... allowed) {
		List<Holder<Biome>> holders = new ArrayList<>();
		for (ResourceKey<Biome> key : allowed) holders.add(biomes.getHolderOrThrow(key));
		return new Structure.StructureSettings(HolderSet.direct(holders), overrides, step);
	}

	private static void structure(MappedRegistry<Structure> structures, MappedRegistry<StructureSet> sets, String path, Structure structure, StructurePlacement placement) {
		Holder<Structure> holder = structures.register(key(Registries.STRUCTURE, path), structure);
		sets.register(key(Registries.STRUCTURE_SET, path), new StructureSet(List.of(new StructureSet.StructureSelectionEntry(holder, 1)), placement));
	}
}

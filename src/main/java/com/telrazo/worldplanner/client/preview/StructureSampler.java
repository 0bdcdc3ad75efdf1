/*
 * Generates a structure the way world generation would, then records the blocks it places. The
 * constructor builds a full registry access around the given worldgen registries and a template
 * manager reading the given resources. sample builds a flat generator in the structure's first
 * allowed biome and tries up to a fixed number of derived seeds at chunk 0,0. The first valid
 * start is placed into a SampleLevel, and its non-air blocks and their bounds become the Sample
 * that StructurePreviewMesh tesselates.
 */
package com.telrazo.worldplanner.client.preview;

import com.telrazo.worldplanner.WorldPlanner;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Generates a structure the way the world would, on flat ground, and keeps the blocks it places.
 */
public final class StructureSampler {
    /** The y flat terrain is generated at */
    public static final int GROUND_Y = 64;
    /**
     * Number of seeds tried before giving up on a structure.
     */
    private static final int ATTEMPTS = 16;
    /**
     * Blocks added around the structure's box on the x and z axes within which pieces may write.
     */
    private static final int PLACEMENT_MARGIN = 16;
    private final RegistryAccess registries;
    private final StructureTemplateManager templates;

    /** A structure placed on open flat ground */
    public record Sample(Long2ObjectMap<BlockState> blocks, BoundingBox bounds, Holder<Biome> biome, int pieces) {
    }

    /**
     * Reads the structure templates from the resources, using the storage for the template manager.
     */
    public StructureSampler(RegistryAccess.Frozen worldgen, ResourceManager resources, LevelStorageSource.LevelStorageAccess storage) {
        // The worldgen layer of a fresh layered registry access is replaced with the loaded
        // registries, so structures, biomes and noise settings come from the current datapacks.
        this.registries = RegistryLayer.createRegistryAccess().replaceFrom(RegistryLayer.WORLDGEN, worldgen).compositeAccess();
        // Templates are read from the given resources, and the storage gives the manager its level
        // directory; data fixing upgrades older template data.
        this.templates = new StructureTemplateManager(resources, storage, DataFixers.getDataFixer(), BuiltInRegistries.BLOCK.asLookup());
    }

    RegistryAccess registries() {
        return registries;
    }

    StructureTemplateManager templates() {
        return templates;
    }

    /** Tries a few seeds until the structure generates, and places the first one that does */
    public Optional<Sample> sample(ResourceKey<Structure> key, long seed) {
        // Throws when the key is not in the loaded structure registry; build turns that into an
        // error Result.
        Structure structure = registries.registryOrThrow(Registries.STRUCTURE).getOrThrow(key);
        //Generate in the first biome the structure allows, or plains when it names none
        Holder<Biome> biome = structure.biomes().stream().findFirst()
                .orElseGet(() -> registries.registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS));

        // 128 layers of flat terrain, stone below dirt with grass on top, in the chosen biome, so
        // every biome check and height lookup sees open level ground.
        FlatLevelSource generator = new FlatLevelSource(new FlatLevelGeneratorSettings(Optional.empty(), biome, List.of())
                .withBiomeAndLayers(List.of(
                        new FlatLayerInfo(124, Blocks.STONE),
                        new FlatLayerInfo(3, Blocks.DIRT),
                        new FlatLayerInfo(1, Blocks.GRASS_BLOCK)
                ), Optional.empty(), biome));

        // The height range matches the SampleLevel the pieces are later placed into.
        LevelHeightAccessor height = LevelHeightAccessor.create(SampleLevel.MIN_Y, SampleLevel.HEIGHT);
        // The structure is always started at chunk 0,0; seeds, not positions, vary between
        // attempts.
        ChunkPos chunk = new ChunkPos(0, 0);
        NoiseGeneratorSettings noise = registries.registryOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD);

        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            // Attempt 0 uses the given seed unchanged; each later attempt adds the same fixed
            // 64-bit constant once more, with long arithmetic wrapping silently on overflow.
            long attemptSeed = seed + attempt * 0x9E3779B97F4A7C15L;
            RandomState randomState = RandomState.create(noise, registries.lookupOrThrow(Registries.NOISE), attemptSeed);
            StructureStart start = structure.generate(registries, generator, generator.getBiomeSource(), randomState,
                    templates, attemptSeed, chunk, 0, height, candidate -> true);
            if (start.isValid()) {
                // The attempt's own seed is passed on so that piece placement uses the same
                // randomness that laid the pieces out.
                return Optional.of(place(key, start, generator, biome, attemptSeed));
            }
        }
        return Optional.empty();
    }

    private Sample place(ResourceKey<Structure> key, StructureStart start, FlatLevelSource generator, Holder<Biome> biome, long seed) {
        SampleLevel level = new SampleLevel(registries, biome, seed);
        WorldGenLevel world = level.asLevel();
        // Seeded from the attempt seed, so the same structure and seed place the same blocks each
        // time.
        RandomSource random = RandomSource.create(seed);

        //A margin past the bounds, so pieces whose placement overflows one of them still land on the ground they rest upon
        BoundingBox startBox = start.getBoundingBox();
        // The box spans the level's full height and extends 16 blocks on x and z; a start box from
        // x 0 to 31 allows writes from -16 to 47.
        BoundingBox writable = new BoundingBox(
                startBox.minX() - PLACEMENT_MARGIN, SampleLevel.MIN_Y, startBox.minZ() - PLACEMENT_MARGIN,
                startBox.maxX() + PLACEMENT_MARGIN, SampleLevel.MIN_Y + SampleLevel.HEIGHT - 1, startBox.maxZ() + PLACEMENT_MARGIN);
        List<StructurePiece> pieces = start.getPieces();
        ChunkPos chunk = start.getChunkPos();
        //The pivot is the bottom centre of the first piece
        BoundingBox first = pieces.get(0).getBoundingBox();
        // A valid start has at least one piece; its bottom centre is the pivot passed to every
        // piece and to afterPlace.
        BlockPos pivot = new BlockPos(first.getCenter().getX(), first.minY(), first.getCenter().getZ());

        //One broken piece must not leave the rest of the structure unplaced, so each one gets its own chance
        int failed = 0;
        for (StructurePiece piece : pieces) {
            try {
                piece.postProcess(world, null, generator, random, writable, chunk, pivot);
            } catch (RuntimeException error) {
                if (failed++ == 0) {
                    WorldPlanner.LOGGER.debug("A piece of {} could not be placed in the preview", key.location(), error);
                }
            }
        }
        try {
            // The structure's after-placement step runs once on all pieces together; if it throws,
            // the blocks already placed are still kept.
            start.getStructure().afterPlace(world, null, generator, random, writable, chunk, new PiecesContainer(pieces));
        } catch (RuntimeException error) {
            WorldPlanner.LOGGER.debug("{} failed its after-placement step in the preview", key.location(), error);
        }
        if (failed > 0) {
            WorldPlanner.LOGGER.warn("{} of {} pieces of {} could not be placed in the preview", failed, pieces.size(), key.location());
        }

        Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
        BoundingBox bounds = null;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Reads what placement wrote into the level; blocks set to air are dropped, and the bounds
        // grow to enclose each kept position.
        for (var entry : level.placed().long2ObjectEntrySet()) {
            if (entry.getValue().isAir()) {
                continue; //Air is left out of the sample
            }
            blocks.put(entry.getLongKey(), entry.getValue());
            cursor.set(entry.getLongKey());
            bounds = bounds == null ? new BoundingBox(cursor) : bounds.encapsulate(cursor);
        }
        // If every placed block was air, the blocks map is empty and the start's own box stands in
        // as the bounds; build then reports that nothing visible was placed.
        return new Sample(blocks, bounds == null ? start.getBoundingBox() : bounds, biome, pieces.size());
    }
}

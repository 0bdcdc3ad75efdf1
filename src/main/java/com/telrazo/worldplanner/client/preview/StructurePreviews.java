/*
 * Builds structure previews on background threads and caches the sampler that generates them.
 * build waits for the worldgen registries to load, then samples the structure on the background
 * executor. Sampling holds the class lock because the sampler is shared; tesselation runs after
 * the lock is released. Every outcome, including a thrown error, becomes a Result whose message
 * explains a missing sample or mesh. sampler rebuilds itself whenever different registry contents
 * arrive, closing and deleting the resources, level storage and temporary directory of the
 * previous sampler.
 */
package com.telrazo.worldplanner.client.preview;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.client.WorldgenRegistries;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Turns a structure into the data a preview is drawn from.
 * Everything is built on worker threads, the sampler shared between them, so only uploads and drawing happen
 * on the render thread.
 */
public final class StructurePreviews {
    /** A built preview and the reason it exists, or doesn't */
    public record Result(@Nullable StructureSampler.Sample sample, @Nullable StructurePreviewMesh.Geometry geometry,
                         String message) {
        /**
         * A result's geometry that is never uploaded must be discarded to free its vertex memory;
         * the sample itself holds no native resources.
         */
        public void discard() {
            if (geometry != null) {
                geometry.close();
            }
        }
    }

    /**
     * The cached sampler and the contents, resources, storage and temporary directory it was built
     * with. These fields change only together, inside the synchronized sampler method.
     */
    @Nullable
    private static StructureSampler sampler;
    @Nullable
    private static WorldgenRegistries.Contents samplerContents;
    @Nullable
    private static CloseableResourceManager samplerResources;
    @Nullable
    private static LevelStorageSource.LevelStorageAccess samplerStorage;
    @Nullable
    private static Path samplerDirectory;

    private StructurePreviews() {
    }

    /**
     * Samples the structure and tesselates it, off the render thread.
     */
    public static CompletableFuture<Result> build(ResourceKey<Structure> structure, long seed) {
        // The sampling and tesselation work runs on the background executor, never on the render
        // thread.
        return WorldgenRegistries.load().thenApplyAsync(contents -> {
            if (contents.isEmpty()) {
                return new Result(null, null, "The datapacks could not be read, so there is nothing to preview.");
            }
            StructureSampler.Sample sample;
            // The same lock as the static synchronized sampler method, so only one thread samples
            // at a time with the shared sampler and template manager.
            synchronized (StructurePreviews.class) {
                sample = sampler(contents).sample(structure, seed).orElse(null);
            }
            if (sample == null) {
                return new Result(null, null, "This structure found nowhere to generate on flat ground. Try another sample.");
            }
            if (sample.blocks().isEmpty()) {
                return new Result(sample, null, "This sample placed no visible blocks. Try another sample.");
            }
            // An empty message marks success; tesselation runs outside the lock, so other builds
            // can start sampling meanwhile.
            return new Result(sample, StructurePreviewMesh.tesselate(sample), "");
        }, Util.backgroundExecutor()).exceptionally(error -> {
            WorldPlanner.LOGGER.error("Could not build a preview of {}", structure.location(), error);
            return new Result(null, null, "The preview failed to build: " + rootMessage(error));
        });
    }

    /**
     * Returns the cached sampler while the same contents object is passed in; any other instance,
     * even with equal data, rebuilds it.
     */
    static synchronized StructureSampler sampler(WorldgenRegistries.Contents contents) {
        // Contents are compared by identity. New contents replace the sampler and close the
        // resources and storage of the previous one.
        if (sampler == null || samplerContents != contents) {
            if (samplerResources != null) {
                samplerResources.close();
            }
            try {
                // The field is cleared before deletion starts, so a failure while deleting never
                // leaves a reference to storage that is already closed.
                LevelStorageSource.LevelStorageAccess previousStorage = samplerStorage;
                samplerStorage = null;
                if (previousStorage != null) {
                    try {
                        previousStorage.deleteLevel();
                    } finally {
                        previousStorage.close();
                    }
                    // The empty temporary directory is removed last; if anything is still inside
                    // it, the IOException surfaces as an UncheckedIOException.
                    Files.deleteIfExists(samplerDirectory);
                }
                CloseableResourceManager resources = WorldgenRegistries.openResources(WorldgenRegistries.clientPacks());
                // Each sampler gets a fresh temporary directory as the home of its level storage.
                Path directory = Files.createTempDirectory("worldplanner-preview");
                LevelStorageSource.LevelStorageAccess storage = LevelStorageSource.createDefault(directory)
                        .createAccess("preview");
                sampler = new StructureSampler(contents.registries(), resources, storage);
                samplerContents = contents;
                samplerResources = resources;
                samplerStorage = storage;
                samplerDirectory = directory;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sampler;
    }

    /**
     * Follows the cause chain to its end, so a CompletionException wrapping an
     * UncheckedIOException wrapping an IOException reports the IOException's message, or its class
     * name when that message is null.
     */
    private static String rootMessage(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
    }
}

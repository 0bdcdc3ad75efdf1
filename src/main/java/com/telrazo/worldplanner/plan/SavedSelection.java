package com.telrazo.worldplanner.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.stream.LongStream;

import net.minecraft.nbt.CompoundTag;

/**
 * A named set of chunks kept so the same selection can be worked on again later.
 *
 * <p>{@link #randomizeState} holds the randomize settings that went with the selection, stored
 * as a tag.
 */
public record SavedSelection(String name, long[] chunks, CompoundTag randomizeState) {
    /**
     * Only chunks is required. A missing name becomes "Selection", and missing randomize settings
     * become an empty tag.
     */
    public static final Codec<SavedSelection> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.optionalFieldOf("name", "Selection").forGetter(SavedSelection::name),
            Codec.LONG_STREAM.fieldOf("chunks").forGetter(selection -> Arrays.stream(selection.chunks)),
            CompoundTag.CODEC.optionalFieldOf("randomize", new CompoundTag()).forGetter(SavedSelection::randomizeState)
    ).apply(inst, (name, chunks, randomize) -> new SavedSelection(name, chunks.toArray(), randomize)));

    /**
     * Chunk keys use the same packing as plan cell keys, so WorldPlan's key helpers unpack them
     * too.
     */
    public static long packChunk(int chunkX, int chunkZ) {
        return WorldPlan.cellKey(chunkX, chunkZ);
    }

    public SavedSelection withName(String newName) {
        return new SavedSelection(newName, chunks, randomizeState);
    }

    /**
     * The stream is consumed here.
     */
    public SavedSelection withChunks(LongStream newChunks) {
        return new SavedSelection(name, newChunks.toArray(), randomizeState);
    }

    public SavedSelection withRandomizeState(CompoundTag newState) {
        return new SavedSelection(name, chunks, newState);
    }
}

/*
 * Ties one structure, identified by its registry key, to one cell of the plan grid, with a codec
 * that stores the cell coordinates as "x" and "z" and the key as "id".
 */
package com.telrazo.worldplanner.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * A single structure placement: one structure at one grid cell of the plan.
 */
public record PlannedStructure(
        int cellX,
        int cellZ,
        ResourceKey<Structure> structure
) {
    /**
     * Every field uses fieldOf, so a tag missing x, z or id fails to decode, unlike the lake and
     * path codecs that fill in defaults.
     */
    public static final Codec<PlannedStructure> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.fieldOf("x").forGetter(PlannedStructure::cellX),
            Codec.INT.fieldOf("z").forGetter(PlannedStructure::cellZ),
            ResourceKey.codec(Registries.STRUCTURE).fieldOf("id").forGetter(PlannedStructure::structure)
    ).apply(inst, PlannedStructure::new));
}

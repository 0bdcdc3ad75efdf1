/*
 * Holds the randomizer's options as nested records: one each for biomes, structures and terrain,
 * plus a per-element Limit shared by biome shares and structure limits. The shorter constructors
 * chain into the full canonical ones, filling in an empty share or limit map and a false
 * all-must-appear flag, so callers may leave out those fields. The with methods return a copy with
 * one aspect replaced. The defaults and only factories build whole settings from the nested
 * DEFAULT constants.
 */
package com.telrazo.worldplanner.client;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * What a random world may vary: whole aspects can be switched off, and allowlists narrow which elements may
 * be used. Null allowlists mean everything is allowed. All fields are immutable.
 */
public record RandomizerSettings(Biomes biomes, Structures structures, Terrain terrain) {
    /**
     * @param shares per-biome share targets
     */
    public record Biomes(boolean enabled, @Nullable Set<ResourceKey<Biome>> allowed, boolean useTemperature,
                         boolean useDepth, Map<ResourceKey<Biome>, Limit> shares, boolean allMustAppear) {
        /**
         * Everything enabled and allowed, with temperature and depth used; through the chained
         * constructors it has no shares and allMustAppear is false.
         */
        public static final Biomes DEFAULT = new Biomes(true, null, true, true);

        public Biomes(boolean enabled, @Nullable Set<ResourceKey<Biome>> allowed, boolean useTemperature, boolean useDepth) {
            this(enabled, allowed, useTemperature, useDepth, Map.of());
        }

        public Biomes(boolean enabled, @Nullable Set<ResourceKey<Biome>> allowed, boolean useTemperature, boolean useDepth, Map<ResourceKey<Biome>, Limit> shares) {
            this(enabled, allowed, useTemperature, useDepth, shares, false);
        }

        public boolean isAllowed(ResourceKey<Biome> biome) {
            // A null allowlist admits every biome, while an empty set admits none.
            return allowed == null || allowed.contains(biome);
        }

        /** The share target for a biome, or {@link Limit#NONE} when it has none. */
        public Limit share(ResourceKey<Biome> biome) {
            return shares.getOrDefault(biome, Limit.NONE);
        }
    }

    /**
     * @param limits at-least and at-most targets for individual structures
     */
    public record Structures(boolean enabled, int density, @Nullable Set<ResourceKey<Structure>> allowed,
                             boolean followBiomes, Map<ResourceKey<Structure>, Limit> limits, boolean allMustAppear) {
        /**
         * Density 50, all structures allowed, following biomes, with no per-structure limits and
         * allMustAppear false.
         */
        public static final Structures DEFAULT = new Structures(true, 50, null, true);

        public Structures(boolean enabled, int density, @Nullable Set<ResourceKey<Structure>> allowed, boolean followBiomes) {
            this(enabled, density, allowed, followBiomes, Map.of());
        }

        public Structures(boolean enabled, int density, @Nullable Set<ResourceKey<Structure>> allowed, boolean followBiomes, Map<ResourceKey<Structure>, Limit> limits) {
            this(enabled, density, allowed, followBiomes, limits, false);
        }

        public Limit limit(ResourceKey<Structure> structure) {
            // A structure without an entry gets Limit.NONE, which neither requires nor caps
            // placements.
            return limits.getOrDefault(structure, Limit.NONE);
        }
    }

    public record Terrain(boolean enabled, int offset, int amplitude, int max, boolean followBiome) {
        /**
         * Terrain is the only aspect switched off by default: offset 0, amplitude 48, max 128,
         * following the biome.
         */
        public static final Terrain DEFAULT = new Terrain(false, 0, 48, 128, true);
    }

    /**
     * A minimum and maximum for one element. {@link #UNSET} leaves a side free; a minimum only counts when
     * positive.
     */
    public record Limit(int min, int max) {
        public static final int UNSET = -1;
        public static final Limit NONE = new Limit(UNSET, UNSET);

        /**
         * A minimum of zero counts as no minimum, so Limit(0, -1) behaves like NONE; a maximum of
         * zero still counts and forbids any placement.
         */
        public boolean hasMin() { return min > 0; }
        public boolean hasMax() { return max >= 0; }
        /**
         * For example, with max 3, placed 2 allows more and placed 3 does not; without a max,
         * every count is allowed.
         */
        public boolean allowsMore(int placed) { return !hasMax() || placed < max; }
        public boolean isNone() { return !hasMin() && !hasMax(); }
    }

    public static RandomizerSettings defaults() {
        return new RandomizerSettings(Biomes.DEFAULT, Structures.DEFAULT, Terrain.DEFAULT);
    }

    public boolean isEmpty() {
        // True only when all three aspects are switched off; allowlists and limits are not
        // consulted.
        return !biomes.enabled() && !structures.enabled() && !terrain.enabled();
    }

    public RandomizerSettings withBiomes(Biomes value) {
        return new RandomizerSettings(value, structures, terrain);
    }

    public RandomizerSettings withStructures(Structures value) {
        return new RandomizerSettings(biomes, value, terrain);
    }

    public RandomizerSettings withTerrain(Terrain value) {
        return new RandomizerSettings(biomes, structures, value);
    }

    /** Exactly the named aspects enabled, with default values otherwise. */
    public static RandomizerSettings only(boolean biomeVariations, boolean structureCounts, boolean terrainValues) {
        // Allowlists are null, and density and terrain values copy the DEFAULT constants, so the
        // result differs from defaults() only in the three enabled flags.
        return new RandomizerSettings(
                new Biomes(biomeVariations, null, true, true),
                new Structures(structureCounts, Structures.DEFAULT.density(), null, true),
                new Terrain(terrainValues, Terrain.DEFAULT.offset(), Terrain.DEFAULT.amplitude(),
                        Terrain.DEFAULT.max(), Terrain.DEFAULT.followBiome()));
    }
}

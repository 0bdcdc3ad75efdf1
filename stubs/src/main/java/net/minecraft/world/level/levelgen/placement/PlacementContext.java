/** Stand-in for Minecraft's {@code PlacementContext} (net.minecraft.world.level.levelgen.placement): where a placed feature is being placed. */
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record PlacementContext(WorldGenLevel level, ChunkGenerator generator, PlacedFeature feature, boolean checkBiome) {}

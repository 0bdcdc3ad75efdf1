/** Stand-in for Minecraft's {@code CarvingContext} (net.minecraft.world.level.levelgen.carver): what a carver reads while carving. */
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * A record here; Minecraft's CarvingContext is a class extending WorldGenerationContext.
 */
public record CarvingContext(NoiseBasedChunkGenerator generator, RegistryAccess registries, LevelHeightAccessor heights, NoiseChunk noiseChunk,
		RandomState randomState, SurfaceRules.RuleSource surfaceRule) {}

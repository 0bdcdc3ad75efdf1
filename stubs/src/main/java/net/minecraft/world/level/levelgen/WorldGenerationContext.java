/** Stand-in for Minecraft's {@code WorldGenerationContext} (net.minecraft.world.level.levelgen): the height range generation runs in. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor heights) {}

/** Stand-in for Minecraft's {@code WorldDimensions} (net.minecraft.world.level.levelgen): the dimensions a new world is made with. */
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
	public WorldDimensions replaceOverworldGenerator(RegistryAccess registries, ChunkGenerator generator) {
		Map<ResourceKey<LevelStem>, LevelStem> replaced = new LinkedHashMap<>(dimensions);
		// Fails without an overworld stem; Minecraft falls back to the overworld dimension type.
		replaced.put(LevelStem.OVERWORLD, new LevelStem(dimensions.get(LevelStem.OVERWORLD).type(), generator));
		return new WorldDimensions(replaced);
	}
}

/** Stand-in for Minecraft's {@code WorldPresets} (net.minecraft.world.level.levelgen.presets): the normal preset, an overworld only. */
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
	private WorldPresets() {}

	public static WorldDimensions createNormalWorldDimensions(RegistryAccess registries) {
		var biomes = MultiNoiseBiomeSource.createFromPreset(registries.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD));
		var generator = new NoiseBasedChunkGenerator(biomes, registries.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD));
		// The map holds only the overworld stem, built straight from the biome, noise and
		// dimension type registries, whereas Minecraft's normal preset also gives the nether and
		// the end.
		return new WorldDimensions(Map.of(LevelStem.OVERWORLD, new LevelStem(registries.lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(BuiltinDimensionTypes.OVERWORLD), generator)));
	}
}

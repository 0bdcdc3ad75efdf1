/** Stand-in for Minecraft's {@code MultiNoiseBiomeSourceParameterList} (net.minecraft.world.level.biome): a preset's climate table with its biomes resolved. */
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;

public class MultiNoiseBiomeSourceParameterList {
	private final Climate.ParameterList<Holder<Biome>> parameters;

	public MultiNoiseBiomeSourceParameterList(Preset preset, HolderGetter<Biome> biomes) {
		this.parameters = new Climate.ParameterList<>(preset.table().values().stream()
				.map(entry -> Pair.<Climate.ParameterPoint, Holder<Biome>>of(entry.getFirst(), biomes.getOrThrow(entry.getSecond()))).toList());
	}

	public Climate.ParameterList<Holder<Biome>> parameters() {
		return parameters;
	}

	public static Map<Preset, Climate.ParameterList<ResourceKey<Biome>>> knownPresets() {
		// Gives only the overworld preset, whereas Minecraft's map also holds the nether one.
		return Map.of(Preset.OVERWORLD, Preset.OVERWORLD.table());
	}

	/** A named climate table; the overworld one is the stand-in's own plain layout of its biomes. */
	public record Preset(String id, Climate.ParameterList<ResourceKey<Biome>> table) {
		public static final Preset OVERWORLD = new Preset("overworld", overworld());

		private static Climate.ParameterList<ResourceKey<Biome>> overworld() {
			List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> table = new ArrayList<>();
			// temperature, humidity, continentalness, erosion and weirdness ranges; every box sits at the surface
			Object[] rows = {
					Biomes.MUSHROOM_FIELDS, -1, 1, -1, 1, -1.2, -1.05, -1, 1, -1, 1,
					Biomes.DEEP_OCEAN, -1, 1, -1, 1, -1.05, -0.455, -1, 1, -1, 1,
					Biomes.OCEAN, -1, 1, -1, 1, -0.455, -0.19, -1, 1, -1, 1,
					Biomes.STONY_SHORE, -1, 1, -1, 1, -0.19, -0.11, -1, -0.2, -1, 1,
					Biomes.BEACH, -1, 1, -1, 1, -0.19, -0.11, -0.2, 1, -1, 1,
					Biomes.RIVER, -1, 1, -1, 1, -0.11, 0.55, -1, 0.55, -0.05, 0.05,
					Biomes.JAGGED_PEAKS, -1, -0.15, -1, 1, 0.3, 1, -1, -0.375, -1, 1,
					Biomes.STONY_PEAKS, -0.15, 1, -1, 1, 0.3, 1, -1, -0.375, -1, 1,
					Biomes.GROVE, -1, -0.15, -1, 1, 0.3, 1, -0.375, -0.2, -1, 1,
					Biomes.MEADOW, -0.15, 0.2, -1, 1, 0.3, 1, -0.375, -0.2, -1, 1,
					Biomes.SAVANNA_PLATEAU, 0.2, 1, -1, 1, 0.3, 1, -0.375, -0.2, -1, 1,
					Biomes.WINDSWEPT_HILLS, -1, 0.2, -1, 1, 0.03, 1, 0.45, 0.55, -1, 1,
					Biomes.SNOWY_PLAINS, -1, -0.45, -1, 1, -0.11, 1, -0.2, 0.45, -1, 1,
					Biomes.ICE_SPIKES, -1, -0.45, -1, 1, -0.11, 1, 0.45, 1, -1, 1,
					Biomes.TAIGA, -0.45, -0.15, -1, 1, -0.11, 1, -0.2, 1, -1, 1,
					Biomes.PLAINS, -0.15, 0.2, -1, 0.1, -0.11, 1, -0.2, 1, -1, 1,
					Biomes.FOREST, -0.15, 0.2, 0.1, 1, -0.11, 1, -0.2, 0.55, -1, 1,
					Biomes.SWAMP, -0.15, 0.2, 0.1, 1, -0.11, 1, 0.55, 1, -1, 1,
					Biomes.SAVANNA, 0.2, 0.55, -1, 0.1, -0.11, 1, -0.2, 1, -1, 1,
					Biomes.JUNGLE, 0.2, 0.55, 0.1, 1, -0.11, 1, -0.2, 0.55, -1, 1,
					Biomes.MANGROVE_SWAMP, 0.2, 0.55, 0.1, 1, -0.11, 1, 0.55, 1, -1, 1,
					Biomes.DESERT, 0.55, 1, -1, 0.1, -0.11, 1, -0.2, 1, -1, 1,
					Biomes.BADLANDS, 0.55, 1, 0.1, 1, -0.11, 1, -0.2, 1, -1, 1};
			for (int i = 0; i < rows.length; i += 11) {
				Climate.Parameter[] axes = new Climate.Parameter[5];
				for (int a = 0; a < 5; a++)
					axes[a] = Climate.Parameter.span(((Number) rows[i + 1 + 2 * a]).floatValue(), ((Number) rows[i + 2 + 2 * a]).floatValue());
				@SuppressWarnings("unchecked")
				ResourceKey<Biome> biome = (ResourceKey<Biome>) rows[i];
				// Minecraft's overworld table also holds underground boxes for lush caves,
				// dripstone caves and the deep dark, which have no counterpart here, so deep
				// samples still resolve to a surface biome.
				table.add(Pair.of(Climate.parameters(axes[0], axes[1], axes[2], axes[3], Climate.Parameter.point(0), axes[4], 0), biome));
			}
			return new Climate.ParameterList<>(List.copyOf(table));
		}
	}
}

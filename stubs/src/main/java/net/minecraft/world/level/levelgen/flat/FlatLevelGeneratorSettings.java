/** Stand-in for Minecraft's {@code FlatLevelGeneratorSettings} (net.minecraft.world.level.levelgen.flat): a flat world's layers and biome. */
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class FlatLevelGeneratorSettings {
	private final Holder<Biome> biome;
	private final List<FlatLayerInfo> layers;

	/**
	 * Drops the structure overrides and lakes, which Minecraft keeps, and starts with no layers.
	 */
	public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome, List<Holder<PlacedFeature>> lakes) {
		this(biome, List.of());
	}

	private FlatLevelGeneratorSettings(Holder<Biome> biome, List<FlatLayerInfo> layers) {
		this.biome = biome;
		this.layers = layers;
	}

	/**
	 * The structureOverrides argument is ignored here, while Minecraft's version carries it into
	 * the new settings.
	 */
	public FlatLevelGeneratorSettings withBiomeAndLayers(List<FlatLayerInfo> layers, Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome) {
		return new FlatLevelGeneratorSettings(biome, List.copyOf(layers));
	}

	public Holder<Biome> getBiome() {
		return biome;
	}

	public List<FlatLayerInfo> getLayersInfo() {
		return layers;
	}
}

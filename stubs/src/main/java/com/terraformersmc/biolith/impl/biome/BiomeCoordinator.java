/** Stand-in for Biolith's {@code BiomeCoordinator}: the placement of each dimension. */
package com.terraformersmc.biolith.impl.biome;

public final class BiomeCoordinator {
	public static final OverworldBiomePlacement OVERWORLD = new OverworldBiomePlacement();

	private BiomeCoordinator() {}
}

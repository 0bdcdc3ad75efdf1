/** Stand-in for Biolith's {@code OverworldBiomePlacement}: the overworld's placement requests. */
package com.terraformersmc.biolith.impl.biome;

public class OverworldBiomePlacement extends DimensionBiomePlacement {}

/** Stand-in for Biolith's {@code DimensionBiomePlacement}: a dimension's biome placement requests (none in the stand-in), in the fields World Planner reads by name. */
package com.terraformersmc.biolith.impl.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

public abstract class DimensionBiomePlacement {
	/** Stands for "the biome vanilla would put here". */
	public static final ResourceKey<Biome> VANILLA_PLACEHOLDER = ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("biolith", "vanilla"));
	private final List<PlacementRequest> placementRequests = List.of();
	private final Map<ResourceKey<Biome>, RequestSet> replacementRequests = Map.of();
	private final Map<ResourceKey<Biome>, RequestSet> subBiomeRequests = Map.of();

	record PlacementRequest(ResourceKey<Biome> biome, Climate.ParameterPoint hypercube) {}

	record Request(ResourceKey<Biome> biome) {}

	static final class RequestSet {
		private final List<Request> requests = List.of();
	}
}

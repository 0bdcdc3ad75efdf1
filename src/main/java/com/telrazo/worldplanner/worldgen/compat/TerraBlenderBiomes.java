package com.telrazo.worldplanner.worldgen.compat;

import com.telrazo.worldplanner.WorldPlanner;
import com.mojang.datafixers.util.Pair;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.SurfaceRules;

import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;
import terrablender.api.SurfaceRuleManager;
import terrablender.worldgen.surface.NamespacedSurfaceRuleSource;

/**
 * The TerraBlender code that goes behind the optional-dependency wall:
 * reading what its regions hold and handing over its surface rules.
 */
final class TerraBlenderBiomes {
	private TerraBlenderBiomes() {}

	static void overworld(@Nullable Registry<Biome> biomes, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> points) {
		// The biome registry may be null, and it is handed to each region unchanged.
		for (Region region : Regions.get(RegionType.OVERWORLD)) {
			// The region at index 0 is skipped: only the other regions'
			// points are collected.
			if (Regions.getIndex(RegionType.OVERWORLD, region.getName()) == 0)
				continue;
			try {
				// Points from a region that throws partway through stay collected.
				region.addBiomes(biomes, entry -> {
					// The deferred placeholder is not a biome of its own.
					if (!entry.getSecond().equals(Region.DEFERRED_PLACEHOLDER))
						points.accept(entry);
				});
			} catch (RuntimeException e) {
				// A region that fails to fill loses its biomes rather than
				// failing the whole read.
				WorldPlanner.LOGGER.warn("Could not read TerraBlender region {}; its biomes will get guessed terrain", region.getName(), e);
			}
		}
	}

	static SurfaceRules.RuleSource withSurfaceRules(SurfaceRules.RuleSource base) {
		// Rules that are already namespaced are returned as they are, so they are never wrapped
		// twice.
		if (base instanceof NamespacedSurfaceRuleSource)
			return base;
		return SurfaceRuleManager.getNamespacedRules(SurfaceRuleManager.RuleCategory.OVERWORLD, base);
	}
}

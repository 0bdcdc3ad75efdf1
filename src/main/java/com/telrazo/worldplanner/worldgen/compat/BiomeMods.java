package com.telrazo.worldplanner.worldgen.compat;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.neoforged.fml.ModList;

/**
 * Reads what the TerraBlender and Biolith biome mods add to the overworld,
 * when they are loaded.
 */
public final class BiomeMods {
	/**
	 * These flags are read once, when the class loads. A null ModList at that point counts as not
	 * loaded, for good.
	 */
	private static final boolean TERRABLENDER = isLoaded("terrablender");
	private static final boolean BIOLITH = isLoaded("biolith");

	private BiomeMods() {}

	/** What the two mods add to the overworld. */
	public record Placements(List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> points,
			Map<ResourceKey<Biome>, Set<ResourceKey<Biome>>> standsIn) {
		public static final Placements NONE = new Placements(List.of(), Map.of());
	}

	/**
	 * Collects the contributions of whichever of the two mods is loaded.
	 *
	 * @param biomes the biome registry, or null
	 */
	public static Placements overworld(@Nullable Registry<Biome> biomes) {
		// Mod-specific classes are only touched behind these flags, so an absent mod's classes
		// never load.
		if (!TERRABLENDER && !BIOLITH)
			return Placements.NONE;

		List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> points = new ArrayList<>();
		Map<ResourceKey<Biome>, Set<ResourceKey<Biome>>> standsIn = new HashMap<>();

		if (TERRABLENDER)
			TerraBlenderBiomes.overworld(biomes, points::add);
		if (BIOLITH)
			BiolithBiomes.overworld(points::add, (biome, target) -> standsIn.computeIfAbsent(biome, key -> new LinkedHashSet<>()).add(target));

		// Callers get lists and maps that cannot be changed.
		return new Placements(List.copyOf(points), Map.copyOf(standsIn));
	}

	/** Combines the loaded mods' own surface rules with a noise settings' rules. */
	public static SurfaceRules.RuleSource overworldSurface(SurfaceRules.RuleSource base) {
		SurfaceRules.RuleSource rule = base;
		// Biolith wraps first and TerraBlender wraps its result, so TerraBlender's rules are
		// outermost.
		if (BIOLITH)
			rule = BiolithBiomes.withSurfaceRules(rule);
		if (TERRABLENDER)
			rule = TerraBlenderBiomes.withSurfaceRules(rule);
		return rule;
	}

	private static boolean isLoaded(String modId) {
		var mods = ModList.get();
		return mods != null && mods.isLoaded(modId);
	}
}

/*
 * Reads Biolith's overworld biome placements through reflection and puts its overworld surface
 * rules ahead of a base rule. overworld passes each placement request's climate hypercube and
 * biome to points. It then walks the replacement and sub-biome request maps, pairing each
 * requested biome with the target biome it is keyed under and passing the pair to standsIn, except
 * for the vanilla placeholder. read and call do the field and accessor lookups, making each
 * accessible first.
 */
package com.telrazo.worldplanner.worldgen.compat;

import com.telrazo.worldplanner.WorldPlanner;
import com.mojang.datafixers.util.Pair;
import com.terraformersmc.biolith.impl.biome.BiomeCoordinator;
import com.terraformersmc.biolith.impl.biome.DimensionBiomePlacement;
import com.terraformersmc.biolith.impl.biome.OverworldBiomePlacement;
import com.terraformersmc.biolith.impl.surface.SurfaceRuleCollector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * The Biolith code that knows where its biomes sit: its placement requests
 * are read from its fields by name.
 */
final class BiolithBiomes {
	private BiolithBiomes() {}

	static void overworld(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> points,
			BiConsumer<ResourceKey<Biome>, ResourceKey<Biome>> standsIn) {
		OverworldBiomePlacement placement = BiomeCoordinator.OVERWORLD;
		try {
			// Fields are looked up on DimensionBiomePlacement rather than on the instance's class,
			// because getDeclaredField finds only fields declared by the named class itself.
			for (Object request : (Collection<?>) read(DimensionBiomePlacement.class, "placementRequests", placement))
				points.accept(Pair.of((Climate.ParameterPoint) call(request, "hypercube"), (ResourceKey<Biome>) call(request, "biome")));

			for (String fieldName : List.of("replacementRequests", "subBiomeRequests")) {
				Map<ResourceKey<Biome>, ?> byTarget = (Map<ResourceKey<Biome>, ?>) read(DimensionBiomePlacement.class, fieldName, placement);
				for (Map.Entry<ResourceKey<Biome>, ?> entry : byTarget.entrySet()) {
					// Each value keeps its request list in a field named
					// requests.
					Object set = entry.getValue();
					for (Object request : (Collection<?>) read(set.getClass(), "requests", set)) {
						ResourceKey<Biome> biome = (ResourceKey<Biome>) call(request, "biome");
						if (!biome.equals(DimensionBiomePlacement.VANILLA_PLACEHOLDER))
							standsIn.accept(biome, entry.getKey());
					}
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A failure ends the read where it happens: pairs already handed to the consumers stay
			// handed over, and the rest are skipped.
			WorldPlanner.LOGGER.warn("Could not read Biolith's biome placements; its biomes will get guessed terrain", e);
		}
	}

	static SurfaceRules.RuleSource withSurfaceRules(SurfaceRules.RuleSource base) {
		SurfaceRules.RuleSource[] rules = SurfaceRuleCollector.OVERWORLD.getAll();
		if (rules.length == 0)
			return base;
		// Biolith's rules come first and base comes last, so the sequence tries them before base;
		// two Biolith rules give a sequence of three.
		SurfaceRules.RuleSource[] sequence = Arrays.copyOf(rules, rules.length + 1);
		sequence[rules.length] = base;
		return SurfaceRules.sequence(sequence);
	}

	private static Object read(Class<?> owner, String name, Object instance) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(instance);
	}

	private static Object call(Object record, String accessor) throws ReflectiveOperationException {
		// The method must be a no-argument method declared on the record's own runtime class.
		Method method = record.getClass().getDeclaredMethod(accessor);
		method.setAccessible(true);
		return method.invoke(record);
	}
}

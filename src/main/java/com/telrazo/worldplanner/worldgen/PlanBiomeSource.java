package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

/**
 * A biome source that paints a {@link WorldPlan} over the world: each position
 * takes the biome the plan puts on its cell or river, while the overworld's
 * cave biomes are kept underground.
 */
public class PlanBiomeSource extends BiomeSource {
	/**
	 * The two getters come from RegistryOps, so this codec only decodes with registry-aware ops.
	 */
	public static final MapCodec<PlanBiomeSource> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
			WorldPlan.CODEC.fieldOf("plan").forGetter(PlanBiomeSource::plan),
			RegistryOps.retrieveGetter(Registries.BIOME),
			RegistryOps.retrieveGetter(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
	).apply(inst, PlanBiomeSource::new));

	private final HolderGetter<Biome> biomes;
	/** The painting of one plan: everything derived from it, swapped as a whole. */
	private record Painted(WorldPlan plan, Holder<Biome> defaultBiome, List<Holder<Biome>> palette,
			PlanRivers rivers, List<Holder<Biome>> riverBiomes, Set<Holder<Biome>> possible) {}
	/**
	 * Readers take one snapshot of this field, so the plan, rivers and palettes always come from
	 * the same painting.
	 */
	private volatile Painted painted;
	/** The vanilla overworld source, consulted for cave biomes; null when the preset is missing. */
	@Nullable
	private final MultiNoiseBiomeSource overworld;
	/** The biomes that only occur underground; these are taken from the vanilla source. */
	private final Set<Holder<Biome>> caveBiomes;

	public PlanBiomeSource(WorldPlan plan, HolderGetter<Biome> biomes, HolderGetter<MultiNoiseBiomeSourceParameterList> parameterLists) {
		this.biomes = biomes;
		Holder<MultiNoiseBiomeSourceParameterList> preset = parameterLists.get(MultiNoiseBiomeSourceParameterLists.OVERWORLD)
				.map(Holder.class::cast).orElse(null);
		if (preset == null) {
			WorldPlanner.LOGGER.warn("The overworld biome preset is missing, planned worlds will have no cave biomes");
			this.overworld = null;
			// Without the preset, getNoiseBiome answers from the plan alone.
			this.caveBiomes = Set.of();
		} else {
			this.overworld = MultiNoiseBiomeSource.createFromPreset(preset);
			this.caveBiomes = caveBiomesOf(preset.value().parameters());
		}
		this.painted = paint(plan);
	}

	/** Resolves everything the source needs from a plan. */
	private Painted paint(WorldPlan plan) {
		// The default biome falls back to plains. Every other planned biome falls back to the
		// default.
		Holder<Biome> defaultBiome = resolve(biomes, plan.defaultBiome(), null);
		List<Holder<Biome>> palette = plan.palette().stream()
				.map(key -> resolve(biomes, key, defaultBiome)).toList();
		PlanRivers rivers = new PlanRivers(plan);
		List<Holder<Biome>> riverBiomes = rivers.biomes().stream()
				.map(key -> resolve(biomes, key, defaultBiome)).toList();
		// Insertion order is kept: default, palette, cave biomes, then river biomes.
		Set<Holder<Biome>> possible = new LinkedHashSet<>();
		possible.add(defaultBiome);
		possible.addAll(palette);
		possible.addAll(caveBiomes);
		possible.addAll(riverBiomes);
		return new Painted(plan, defaultBiome, palette, rivers, riverBiomes, Collections.unmodifiableSet(possible));
	}

	public WorldPlan plan() {
		return painted.plan();
	}

	/**
	 * Swaps the painted plan. Returns true when the possible set grew; the
	 * possible set never shrinks.
	 */
	public boolean setPlan(WorldPlan plan) {
		Painted previous = painted;
		Painted next = paint(plan);
		// This is true only when the new painting adds a biome missing from the old set.
		boolean grew = !previous.possible().containsAll(next.possible());
		if (grew) {
			// Keep the biomes already reported as possible.
			Set<Holder<Biome>> union = new LinkedHashSet<>(previous.possible());
			union.addAll(next.possible());
			next = new Painted(next.plan(), next.defaultBiome(), next.palette(), next.rivers(), next.riverBiomes(), Collections.unmodifiableSet(union));
		} else {
			// The old set is reused, so biomes the new plan drops stay listed as possible.
			next = new Painted(next.plan(), next.defaultBiome(), next.palette(), next.rivers(), next.riverBiomes(), previous.possible());
		}
		painted = next;
		return grew;
	}

	/** The overworld biomes whose climate points never reach depth zero: underground-only biomes. */
	private static Set<Holder<Biome>> caveBiomesOf(Climate.ParameterList<Holder<Biome>> parameters) {
		Set<Holder<Biome>> candidates = new LinkedHashSet<>();
		Set<Holder<Biome>> surface = new HashSet<>();
		for (Pair<Climate.ParameterPoint, Holder<Biome>> entry : parameters.values()) {
			Climate.Parameter depth = entry.getFirst().depth();
			(depth.min() <= 0L && depth.max() >= 0L ? surface : candidates).add(entry.getSecond());
		}
		// a biome that owns any point at the surface is not a cave biome
		candidates.removeAll(surface);
		return candidates;
	}

	/** Resolves a planned biome, substituting when the world lacks it. */
	private static Holder<Biome> resolve(HolderGetter<Biome> biomes, ResourceKey<Biome> key, Holder<Biome> fallback) {
		return biomes.get(key).map(Holder.class::cast).orElseGet(() -> {
			WorldPlanner.LOGGER.warn("Planned biome {} is not present in this world, substituting", key.location());
			// This throws when plains is also absent.
			return fallback != null ? fallback : biomes.getOrThrow(Biomes.PLAINS);
		});
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	/**
	 * Includes the cave biomes even when the plan uses none of them, since the
	 * vanilla noise can still place them underground.
	 */
	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return painted.possible().stream();
	}

	@Override
	public Set<Holder<Biome>> possibleBiomes() {
		// This returns the current painting's set, so growth from setPlan is visible.
		return painted.possible();
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		// Underground-only biomes come straight from the vanilla source.
		if (overworld != null && sampler != null) {
			Holder<Biome> vanilla = overworld.getNoiseBiome(quartX, quartY, quartZ, sampler);
			// Surface results from vanilla are ignored; the plan decides them.
			if (caveBiomes.contains(vanilla)) {
				return vanilla;
			}
		}
		// Sample at the centre of the quart.
		Painted painted = this.painted;
		// A quart is 4 blocks, so quartX 3 samples block 14. A negative result means no river
		// here.
		int river = painted.rivers().riverAt(QuartPos.toBlock(quartX) + 2, QuartPos.toBlock(quartZ) + 2);
		if (river >= 0) {
			return painted.riverBiomes().get(river);
		}
		WorldPlan plan = painted.plan();
		// Block to chunk uses an arithmetic shift. For example, quartX -1 gives block -4 and chunk
		// -1.
		int cellX = plan.chunkToCell(QuartPos.toBlock(quartX) >> 4);
		int cellZ = plan.chunkToCell(QuartPos.toBlock(quartZ) >> 4);
		int index = plan.paletteIndexAt(cellX, cellZ);
		// An index of -1 means the cell has no palette entry.
		return index == -1 ? painted.defaultBiome() : painted.palette().get(index);
	}
}

/** Stand-in for Minecraft's {@code FeatureSorter} (net.minecraft.world.level.biome): each step's features in first-seen order, with their indexes. */
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {
	private FeatureSorter() {}

	/**
	 * Ignores retry and keeps first-seen order, whereas Minecraft sorts features topologically
	 * across biomes and throws on a conflicting order.
	 */
	public static List<StepFeatureData> buildFeaturesPerStep(List<Holder<Biome>> biomes, Function<Holder<Biome>, List<HolderSet<PlacedFeature>>> features, boolean retry) {
		List<StepFeatureData> steps = new ArrayList<>();
		for (int step = 0; ; step++) {
			List<PlacedFeature> list = new ArrayList<>();
			Map<PlacedFeature, Integer> index = new IdentityHashMap<>();
			boolean any = false;
			for (Holder<Biome> biome : biomes) {
				List<HolderSet<PlacedFeature>> perStep = features.apply(biome);
				if (step >= perStep.size()) continue;
				any = true;
				for (Holder<PlacedFeature> feature : perStep.get(step))
					if (index.putIfAbsent(feature.value(), list.size()) == null) list.add(feature.value());
			}
			if (!any) return steps;
			steps.add(new StepFeatureData(List.copyOf(list), feature -> index.getOrDefault(feature, -1)));
		}
	}

	public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {}
}

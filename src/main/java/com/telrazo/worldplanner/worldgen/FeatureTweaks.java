package com.telrazo.worldplanner.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telrazo.worldplanner.plan.PlanRule;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;

/**
 * Reads and reshapes the placement of a placed feature.
 *
 * <p>Count, rarity, height band and ore settings are read out of a placed feature, and tweaks
 * are applied to a new copy rather than to the original.
 */
public final class FeatureTweaks {
	/** Overworld height bounds used to resolve relative anchors. */
	public static final int WORLD_BOTTOM = -64;
	/**
	 * Relative anchors resolve against these fixed values in any dimension. For example,
	 * above_bottom 10 becomes -54, and below_top 5 becomes 314.
	 */
	public static final int WORLD_TOP = 319;

	/**
	 * What a feature asks for - each value {@code @Nullable}, absent where it could not be read,
	 * and {@code size} present exactly when the feature is ore. {@code height} holds the numbers
	 * a tweak edits; the text values describe count and height for display.
	 */
	public record Shape(
			@Nullable PlanRule.IntRange count,
			@Nullable String countText,
			@Nullable Integer rarity,
			@Nullable Integer size,
			@Nullable Float airDiscard,
			@Nullable PlanRule.Height height,
			@Nullable String heightText
	) {
		public boolean isOre() {
			return size != null;
		}
	}

	private FeatureTweaks() {
	}

	/**
	 * Reads a placed feature's count, rarity, height band and ore settings through the modifiers'
	 * codecs. Anything that cannot be read is left absent.
	 */
	public static Shape describe(PlacedFeature feature) {
		PlanRule.IntRange count = null;
		String countText = null;
		Integer rarity = null;
		PlanRule.Height height = null;
		String heightText = null;
		// When several modifiers of one kind appear, the last readable one wins.
		for (PlacementModifier modifier : feature.placement()) {
			if (modifier instanceof CountPlacement) {
				JsonObject json = encode(modifier);
				IntProvider provider = json == null ? null
						: IntProvider.CODEC.parse(JsonOps.INSTANCE, json.get("count")).result().orElse(null);
				if (provider != null) {
					count = new PlanRule.IntRange(provider.getMinValue(), provider.getMaxValue());
					// Shown as "3" for a constant or "2-5" for a range.
					countText = provider.getMinValue() == provider.getMaxValue()
							? String.valueOf(provider.getMinValue())
							: provider.getMinValue() + "-" + provider.getMaxValue();
				}
			} else if (modifier instanceof RarityFilter) {
				JsonObject json = encode(modifier);
				if (json != null && json.has("chance")) rarity = json.get("chance").getAsInt();
			} else if (modifier instanceof HeightRangePlacement) {
				JsonObject json = encode(modifier);
				// The pattern match also rejects a missing height or one that is not an object.
				if (json != null && json.get("height") instanceof JsonObject provider) {
					height = readHeight(provider);
					// Text is built even when the bounds are unreadable, and then it shows only
					// the type.
					heightText = describeHeight(provider, height);
				}
			}
		}
		Integer size = null;
		Float airDiscard = null;
		// Only ore features get size, which is what isOre() relies on.
		if (feature.feature().value().config() instanceof OreConfiguration ore) {
			size = ore.size;
			airDiscard = ore.discardChanceOnAirExposure;
		}
		return new Shape(count, countText, rarity, size, airDiscard, height, heightText);
	}

	/** The modifier encoded as JSON, or {@code null} if it does not encode to an object. */
	@Nullable
	private static JsonObject encode(PlacementModifier modifier) {
		// Encoded through the dispatch codec. Encode errors yield null.
		return PlacementModifier.CODEC.encodeStart(JsonOps.INSTANCE, modifier)
				.result()
				.filter(JsonElement::isJsonObject)
				.map(JsonElement::getAsJsonObject)
				.orElse(null);
	}

	/**
	 * Absent rather than guessed: both ends must reduce to absolute heights, and a provider
	 * whose bounds are not anchors we recognise contributes nothing.
	 */
	@Nullable
	private static PlanRule.Height readHeight(JsonObject provider) {
		// A missing type is read as uniform.
		String type = provider.has("type") ? provider.get("type").getAsString() : "";
		Integer min = anchor(provider.get("min_inclusive"));
		Integer max = anchor(provider.get("max_inclusive"));
		if (min == null || max == null) return null;
		// endsWith matches namespaced names such as "minecraft:trapezoid".
		if (type.endsWith("trapezoid")) {
			int plateau = provider.has("plateau") ? provider.get("plateau").getAsInt() : 0;
			return new PlanRule.Height(PlanRule.Height.Shape.TRAPEZOID, min, max, plateau);
		}
		// Every other provider is read as uniform over its bounds.
		return new PlanRule.Height(PlanRule.Height.Shape.UNIFORM, min, max, 0);
	}

	/**
	 * A readable description of a height provider: trapezoid and uniform shapes are named, any
	 * other type is shown by its name, followed by the range when it is known.
	 */
	private static String describeHeight(JsonObject provider, @Nullable PlanRule.Height height) {
		String type = provider.has("type") ? provider.get("type").getAsString() : "?";
		String range = height == null ? ""
				: " from y " + height.minY() + " to " + height.maxY();
		if (type.endsWith("trapezoid")) {
			boolean flat = height != null && height.plateau() > 0;
			// For example: "Peaked, flat over 8 blocks, from y -16 to 112".
			return (flat ? "Peaked, flat over " + height.plateau() + " blocks," : "Peaked in the middle,") + range;
		}
		if (type.endsWith("uniform")) return "Even" + range;
		// The namespace is stripped and underscores become spaces. For example,
		// "minecraft:very_biased_to_bottom" becomes "very biased to bottom". A type without ':' is
		// kept whole.
		return type.substring(type.indexOf(':') + 1).replace('_', ' ') + range;
	}

	@Nullable
	private static Integer anchor(@Nullable JsonElement element) {
		// Only object anchors with one of the three known keys resolve.
		if (element == null || !element.isJsonObject()) return null;
		JsonObject anchor = element.getAsJsonObject();
		if (anchor.has("absolute")) return anchor.get("absolute").getAsInt();
		if (anchor.has("above_bottom")) return WORLD_BOTTOM + anchor.get("above_bottom").getAsInt();
		if (anchor.has("below_top")) return WORLD_TOP - anchor.get("below_top").getAsInt();
		return null;
	}

	/**
	 * Returns a copy of the feature with the tweak applied. Biome filters are dropped, matching
	 * modifiers are replaced, a missing height goes right after the last {@code InSquarePlacement},
	 * and a missing count or rarity goes first.
	 */
	public static PlacedFeature apply(PlacedFeature feature, PlanRule.FeatureTweak tweak) {
		List<PlacementModifier> placement = new ArrayList<>(feature.placement().size() + 2);
		boolean counted = false;
		boolean rare = false;
		boolean ranged = false;
		for (PlacementModifier modifier : feature.placement()) {
			// Biome filters are dropped from every copy, even when the tweak sets nothing.
			if (modifier instanceof BiomeFilter) {
				continue;
			}
			// A modifier is replaced only when the tweak sets that value. Otherwise the original
			// is kept.
			if (modifier instanceof CountPlacement && tweak.count().isPresent()) {
				placement.add(count(tweak.count().get()));
				counted = true;
			} else if (modifier instanceof RarityFilter && tweak.rarity().isPresent()) {
				placement.add(RarityFilter.onAverageOnceEvery(tweak.rarity().get()));
				rare = true;
			} else if (modifier instanceof HeightRangePlacement && tweak.height().isPresent()) {
				placement.add(height(tweak.height().get()));
				ranged = true;
			} else {
				placement.add(modifier);
			}
		}
		if (!ranged && tweak.height().isPresent()) {
			int after = -1;
			for (int i = 0; i < placement.size(); i++) {
				// Tracks the last InSquarePlacement. With none, after stays -1 and the height goes
				// first.
				if (placement.get(i) instanceof InSquarePlacement) after = i;
			}
			// This is inserted before the prepends below, so count and rarity still end up ahead
			// of it.
			placement.add(after + 1, height(tweak.height().get()));
		}
		if (!counted && tweak.count().isPresent()) placement.add(0, count(tweak.count().get()));
		// Prepended after count, so rarity ends up first and runs before the count.
		if (!rare && tweak.rarity().isPresent()) placement.add(0, RarityFilter.onAverageOnceEvery(tweak.rarity().get()));
		// A new feature with an immutable list, so the original feature's list is untouched.
		return new PlacedFeature(reshape(feature.feature(), tweak), List.copyOf(placement));
	}

	private static CountPlacement count(PlanRule.IntRange range) {
		// Equal bounds give a constant. For example, 4..4 becomes ConstantInt 4.
		IntProvider provider = range.min() == range.max()
				? ConstantInt.of(range.min())
				: UniformInt.of(range.min(), range.max());
		return CountPlacement.of(provider);
	}

	/** Builds a trapezoid or uniform height placement from a plan height. */
	private static HeightRangePlacement height(PlanRule.Height height) {
		// The bounds are always absolute, so relative anchors in the original become absolute
		// here.
		VerticalAnchor min = VerticalAnchor.absolute(height.minY());
		VerticalAnchor max = VerticalAnchor.absolute(height.maxY());
		return height.shape() == PlanRule.Height.Shape.TRAPEZOID
				? HeightRangePlacement.of(TrapezoidHeight.of(min, max, height.plateau()))
				: HeightRangePlacement.uniform(min, max);
	}

	private static Holder<ConfiguredFeature<?, ?>> reshape(Holder<ConfiguredFeature<?, ?>> configured,
	                                                       PlanRule.FeatureTweak tweak) {
		// Without ore settings in the tweak, the same holder is returned.
		if (tweak.size().isEmpty() && tweak.airDiscard().isEmpty()) return configured;
		// Non-ore features ignore size and air discard.
		if (!(configured.value().config() instanceof OreConfiguration ore)) return configured;
		OreConfiguration changed = new OreConfiguration(
				ore.targetStates,
				tweak.size().orElse(ore.size),
				tweak.airDiscard().orElse(ore.discardChanceOnAirExposure));
		// A direct holder, so the registered configured feature itself is not changed.
		return Holder.direct(new ConfiguredFeature(configured.value().feature(), changed));
	}
}

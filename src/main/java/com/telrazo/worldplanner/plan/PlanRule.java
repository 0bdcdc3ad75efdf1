package com.telrazo.worldplanner.plan;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.LongStream;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * A group of alterations scoped to part of the world: which biomes and chunks
 * it applies to, the mobs that can spawn there, and the placed features that are
 * tweaked there.
 *
 * A rule without both an area and at least one alteration does nothing.
 */
public record PlanRule(String name,
					   boolean enabled,
					   Area area,
					   List<Spawn> spawns,
					   Map<ResourceKey<PlacedFeature>, FeatureTweak> features,
					   List<Swap> swaps,
					   List<StructureEdit> structures)
{
	public static final int MAX_RULES = 64;
	/**
	 * This is the ceiling FeatureTweak clamps every amount to.
	 */
	public static final float MAX_MULTIPLIER = 16;

	public static final Codec<PlanRule> CODEC = RecordCodecBuilder.create(inst -> inst.group(
			Codec.STRING.optionalFieldOf("name", "Rule").forGetter(PlanRule::name),
			Codec.BOOL.optionalFieldOf("enabled", Boolean.TRUE).forGetter(PlanRule::enabled),
			Area.CODEC.optionalFieldOf("area", Area.EMPTY).forGetter(PlanRule::area),
			Spawn.CODEC.listOf().optionalFieldOf("spawns", List.of()).forGetter(PlanRule::spawns),
			Codec.unboundedMap(ResourceKey.codec(Registries.PLACED_FEATURE), FeatureTweak.VALUE_CODEC)
			     .optionalFieldOf("features", Map.of()).forGetter(PlanRule::features),
			Swap.CODEC.listOf().optionalFieldOf("swaps", List.of()).forGetter(PlanRule::swaps),
			StructureEdit.CODEC.listOf().optionalFieldOf("structures", List.of()).forGetter(PlanRule::structures)
	).apply(inst, PlanRule::new));

	/** Canonical immutable, insertion-ordered features, so equality and re-serialisation are stable. */
	public PlanRule
	{
		// Every wither comes back through here, so each rule holds its own immutable lists.
		// List.copyOf also refuses null elements.
		spawns = List.copyOf(spawns);
		// The LinkedHashMap keeps the given map's iteration order, which Map.of leaves
		// unspecified.
		features = Collections.unmodifiableMap(new LinkedHashMap<>(features));
		swaps = List.copyOf(swaps);
		structures = List.copyOf(structures);
	}

	/**
	 * A fresh rule: enabled, no area and nothing to do - the blank state every
	 * add starts from.
	 */
	public static PlanRule create(String name)
	{
		return new PlanRule(name, true, Area.EMPTY, List.of(), Map.of(), List.of(), List.of());
	}

	/**
	 * A zero-weight spawn still counts, because removing a mob is a change. A feature tweak with
	 * amount 1 counts too.
	 */
	public boolean hasChanges()
	{
		// a swap only counts once it says both what to take and what to put there,
		// and a structure edit only once it carries at least one real edit
		return !spawns.isEmpty()
				|| !features.isEmpty()
				|| swaps.stream().anyMatch(Swap::isUsable)
				|| structures.stream().anyMatch(StructureEdit::hasChanges);
	}

	/** Whether this rule can do anything. Anywhere counts as an area. */
	public boolean isActive()
	{
		// A rule that is disabled, has an empty area, or has nothing usable does nothing, whatever
		// else it holds.
		return enabled && !area.isEmpty() && hasChanges();
	}

	public PlanRule withName(String name)
	{
		return new PlanRule(name, enabled, area, spawns, features, swaps, structures);
	}

	public PlanRule withEnabled(boolean enabled)
	{
		return new PlanRule(name, enabled, area, spawns, features, swaps, structures);
	}

	public PlanRule withArea(Area area)
	{
		return new PlanRule(name, enabled, area, spawns, features, swaps, structures);
	}

	public PlanRule withSpawns(List<Spawn> spawns)
	{
		return new PlanRule(name, enabled, area, spawns, features, swaps, structures);
	}

	public PlanRule withFeatures(Map<ResourceKey<PlacedFeature>, FeatureTweak> features)
	{
		return new PlanRule(name, enabled, area, spawns, features, swaps, structures);
	}

	public PlanRule withSwaps(List<Swap> swaps)
	{
		return new PlanRule(name, enabled, area, spawns, features, swaps, structures);
	}

	public PlanRule withStructures(List<StructureEdit> structures)
	{
		return new PlanRule(name, enabled, area, spawns, features, swaps, structures);
	}

	/** The spawn overridden for {@code entity} in {@code category}, if there is one. */
	@Nullable
	public Spawn spawnFor(MobCategory category, ResourceLocation entity)
	{
		// When a mob has duplicate entries, the first one is returned.
		return Spawn.find(spawns, category, entity);
	}

	/** Sets the override, replacing another for the same mob. A null spawn removes it. */
	public PlanRule withSpawn(MobCategory category, ResourceLocation entity, @Nullable Spawn spawn)
	{
		return withSpawns(Spawn.set(spawns, category, entity, spawn));
	}

	/**
	 * Sets {@code feature} to be multiplied by {@code amount} here, keeping whatever
	 * else its tweak already carried. Null drops it.
	 */
	public PlanRule withFeature(ResourceKey<PlacedFeature> feature, @Nullable Float amount)
	{
		FeatureTweak existing = features.get(feature);

		// A null amount drops the whole tweak, including its count, rarity, size, air discard and
		// height. Otherwise only the amount is replaced.
		return withFeatureTweak(feature, amount == null ? null :
				existing == null ? FeatureTweak.of(amount) : existing.withAmount(amount));
	}

	/** Sets the whole tweak for {@code feature}. A null tweak drops it. */
	public PlanRule withFeatureTweak(ResourceKey<PlacedFeature> feature, @Nullable FeatureTweak tweak)
	{
		// The copy is needed because features is unmodifiable. Putting an existing key keeps its
		// place in the LinkedHashMap, and removing an absent key changes nothing.
		Map<ResourceKey<PlacedFeature>, FeatureTweak> next = new LinkedHashMap<>(features);

		if (tweak == null)
			next.remove(feature);
		else
			next.put(feature, tweak);

		return withFeatures(next);
	}

	/**
	 * Where a rule applies. Everywhere means every chunk.
	 */
	public record Area(boolean everywhere, List<ResourceKey<Biome>> biomes, long[] chunks)
	{
		public static final Area EMPTY = new Area(false, List.of(), new long[0]);

		/**
		 * Chunks are always written, even when the array is empty. A missing field reads back as
		 * an empty array.
		 */
		public static final Codec<Area> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.BOOL.optionalFieldOf("everywhere", Boolean.FALSE).forGetter(Area::everywhere),
				ResourceKey.codec(Registries.BIOME).listOf().optionalFieldOf("biomes", List.of()).forGetter(Area::biomes),
				Codec.LONG_STREAM.optionalFieldOf("chunks").forGetter(a -> Optional.of(Arrays.stream(a.chunks)))
		).apply(inst, (everywhere, biomes, chunks) -> new Area(everywhere, biomes,
				chunks.map(LongStream::toArray).orElseGet(() -> new long[0]))));

		public Area
		{
			biomes = List.copyOf(biomes);
		}

		public boolean isEmpty()
		{
			// Everywhere alone makes the area non-empty, even with no biomes or chunks.
			return !everywhere && biomes.isEmpty() && chunks.length == 0;
		}

		public Area withEverywhere(boolean everywhere)
		{
			return new Area(everywhere, biomes, chunks);
		}

		public Area withBiomes(List<ResourceKey<Biome>> biomes)
		{
			return new Area(everywhere, biomes, chunks);
		}

		public Area withChunks(long[] chunks)
		{
			return new Area(everywhere, biomes, chunks);
		}

		@Override
		public boolean equals(Object o)
		{
			// the record equals would be an identity check on its array
			return o instanceof Area area && area.everywhere == everywhere && area.biomes.equals(biomes)
					&& Arrays.equals(area.chunks, chunks);
		}

		@Override
		public int hashCode()
		{
			// This hashes the array contents to match equals, so equal areas give equal hashes.
			return (Boolean.hashCode(everywhere) * 31 + biomes.hashCode()) * 31 + Arrays.hashCode(chunks);
		}

		@Override
		public String toString()
		{
			// It prints only the chunk count, because a position array can be long.
			return "Area[everywhere=" + everywhere + ", biomes=" + biomes + ", chunks=" + chunks.length + "]";
		}
	}

	/**
	 * A spawn override for one mob in one category. A zero weight removes the mob.
	 */
	public record Spawn(MobCategory category, ResourceLocation entity, int weight, int minCount, int maxCount)
	{
		public static final int MAX_WEIGHT = 1000;
		public static final int MAX_GROUP = 64;

		/**
		 * A missing weight decodes as 0, which makes the entry a removal and not an override.
		 */
		public static final Codec<Spawn> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				MobCategory.CODEC.fieldOf("category").forGetter(Spawn::category),
				ResourceLocation.CODEC.fieldOf("entity").forGetter(Spawn::entity),
				Codec.INT.optionalFieldOf("weight", 0).forGetter(Spawn::weight),
				Codec.INT.optionalFieldOf("min", 1).forGetter(Spawn::minCount),
				Codec.INT.optionalFieldOf("max", 1).forGetter(Spawn::maxCount)
		).apply(inst, Spawn::new));

		public Spawn
		{
			weight = Mth.clamp(weight, 0, MAX_WEIGHT);
			minCount = Mth.clamp(minCount, 1, MAX_GROUP);
			// minCount is clamped first, so it becomes maxCount's floor. Min 5 with max 2 stores
			// 5..5, and min 0 becomes 1.
			maxCount = Mth.clamp(maxCount, minCount, MAX_GROUP);
		}

		/**
		 * Whether this suppresses the mob rather than overriding it, which is
		 * {@code weight == 0}.
		 */
		public boolean removes()
		{
			return weight == 0;
		}

		/** The entry for {@code entity} in {@code category}, if the list names it. */
		@Nullable
		public static Spawn find(List<Spawn> spawns, MobCategory category, ResourceLocation entity)
		{
			for (Spawn spawn : spawns)
				if (spawn.category() == category && spawn.entity().equals(entity))
					return spawn;

			return null;
		}

		/**
		 * Returns a list with {@code spawn} standing for {@code entity} in {@code category},
		 * replacing whatever stood there. Null removes it.
		 *
		 * The replacement keeps the position it replaces, because the list is read with
		 * its first match winning - appending a second entry for a mob would leave the
		 * old one in charge.
		 */
		public static List<Spawn> set(List<Spawn> spawns, MobCategory category, ResourceLocation entity, @Nullable Spawn spawn)
		{
			// The extra slot covers the case where the spawn is appended at the end.
			List<Spawn> next = new ArrayList<>(spawns.size() + 1);
			boolean placed = false;

			for (Spawn existing : spawns)
			{
				if (existing.category() != category || !existing.entity().equals(entity))
				{
					next.add(existing);
					continue;
				}

				// the first duplicate takes the place, any later one disappears into it
				if (spawn != null && !placed)
				{
					next.add(spawn);
					placed = true;
				}
			}

			// With no existing entry, the spawn goes at the end. A null spawn with no match
			// returns an equal copy.
			if (spawn != null && !placed)
				next.add(spawn);

			return next;
		}
	}

	/**
	 * Blocks to turn one way into another, optionally only within a height band.
	 */
	public record Swap(List<String> from, List<PathBlock> to, int minY, int maxY)
	{
		/** Bounds that mean no height limit. */
		public static final int ANY_MIN = -2048;
		public static final int ANY_MAX = 2047;

		/**
		 * This has no from and no to, so isUsable is false. It also has no height limit.
		 */
		public static final Swap EMPTY = new Swap(List.of(), List.of(), ANY_MIN, ANY_MAX);

		public static final Codec<Swap> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.listOf().optionalFieldOf("from", List.of()).forGetter(Swap::from),
				PathBlock.CODEC.listOf().optionalFieldOf("to", List.of()).forGetter(Swap::to),
				Codec.INT.optionalFieldOf("min_y", ANY_MIN).forGetter(Swap::minY),
				Codec.INT.optionalFieldOf("max_y", ANY_MAX).forGetter(Swap::maxY)
		).apply(inst, Swap::new));

		public Swap
		{
			from = List.copyOf(from);
			to = List.copyOf(to);
			minY = Mth.clamp(minY, ANY_MIN, ANY_MAX);
			// Both bounds are clamped before they are ordered. For example, min 100 and max -50
			// are stored as -50..100, and -5000 becomes -2048.
			maxY = Mth.clamp(maxY, ANY_MIN, ANY_MAX);

			if (minY > maxY)
			{
				// a band the wrong way round means nothing, so it is read the right way
				int swap = minY;
				minY = maxY;
				maxY = swap;
			}
		}

		/** Whether this does anything at all. */
		public boolean isUsable()
		{
			// Both lists must be non-empty. A swap with only a from or only a to is ignored by
			// hasChanges.
			return !from.isEmpty() && !to.isEmpty();
		}

		/** Whether the match is limited to a band of the column rather than all of it. */
		public boolean limitsHeight()
		{
			// An explicit -2048..2047, or bounds clamped to it, counts the same as no limit.
			return minY != ANY_MIN || maxY != ANY_MAX;
		}

		public Swap withFrom(List<String> from)
		{
			return new Swap(from, to, minY, maxY);
		}

		public Swap withTo(List<PathBlock> to)
		{
			return new Swap(from, to, minY, maxY);
		}

		public Swap withHeights(int minY, int maxY)
		{
			return new Swap(from, to, minY, maxY);
		}

		/**
		 * Whether a {@code from} entry names a block tag rather than one block.
		 */
		public static boolean isTag(String entry)
		{
			// An empty entry has no '#' and is read as a plain block.
			return entry.startsWith("#");
		}
	}

	/**
	 * Edits inside the placed copies of one structure, or of every structure in a tag.
	 */
	public record StructureEdit(String target, List<Swap> swaps, List<Spawn> spawns, List<MobChange> mobs, List<MobAdd> adds)
	{
		public static final Codec<StructureEdit> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.fieldOf("target").forGetter(StructureEdit::target),
				Swap.CODEC.listOf().optionalFieldOf("swaps", List.of()).forGetter(StructureEdit::swaps),
				Spawn.CODEC.listOf().optionalFieldOf("spawns", List.of()).forGetter(StructureEdit::spawns),
				MobChange.CODEC.listOf().optionalFieldOf("mobs", List.of()).forGetter(StructureEdit::mobs),
				MobAdd.CODEC.listOf().optionalFieldOf("adds", List.of()).forGetter(StructureEdit::adds)
		).apply(inst, StructureEdit::new));

		public StructureEdit
		{
			swaps = List.copyOf(swaps);
			spawns = List.copyOf(spawns);
			mobs = List.copyOf(mobs);
			adds = List.copyOf(adds);
		}

		/** An empty edit against {@code target}. */
		public static StructureEdit of(String target)
		{
			return new StructureEdit(target, List.of(), List.of(), List.of(), List.of());
		}

		/** Whether the target names a structure tag rather than one structure. */
		public boolean isTag()
		{
			return target.startsWith("#");
		}

		/** Whether it would change anything. */
		public boolean hasChanges()
		{
			// Unlike the rule itself, this ignores spawns. Here, unusable swaps are the only
			// entries that do not count.
			return swaps.stream().anyMatch(Swap::isUsable) || !spawns.isEmpty() || !mobs.isEmpty() || !adds.isEmpty();
		}

		public StructureEdit withSwaps(List<Swap> swaps)
		{
			return new StructureEdit(target, swaps, spawns, mobs, adds);
		}

		public StructureEdit withSpawns(List<Spawn> spawns)
		{
			return new StructureEdit(target, swaps, spawns, mobs, adds);
		}

		public StructureEdit withMobs(List<MobChange> mobs)
		{
			return new StructureEdit(target, swaps, spawns, mobs, adds);
		}

		public StructureEdit withAdds(List<MobAdd> adds)
		{
			return new StructureEdit(target, swaps, spawns, mobs, adds);
		}

		/** The change the edit makes to occurrences of {@code from}, if any names them. */
		@Nullable
		public MobChange mobChange(ResourceLocation from)
		{
			// The first change that names the mob wins.
			for (MobChange change : mobs)
				if (change.from().equals(from))
					return change;

			return null;
		}

		/**
		 * Returns a copy with {@code change} standing on {@code from}, replacing whatever
		 * stood there. Null drops the change and leaves the mob as it was.
		 */
		public StructureEdit withMobChange(ResourceLocation from, @Nullable MobChange change)
		{
			// This follows Spawn.set, so a replacement keeps its position and later duplicates are
			// dropped.
			List<MobChange> next = new ArrayList<>(mobs.size() + 1);
			boolean placed = false;

			for (MobChange existing : mobs)
			{
				if (!existing.from().equals(from))
				{
					next.add(existing);
					continue;
				}

				// the first duplicate takes the place, any later one disappears into it
				if (change != null && !placed)
				{
					next.add(change);
					placed = true;
				}
			}

			if (change != null && !placed)
				next.add(change);

			return withMobs(next);
		}
	}

	/**
	 * Replaces one mob with another. An absent {@code to} removes the mob.
	 */
	public record MobChange(ResourceLocation from, Optional<ResourceLocation> to)
	{
		/**
		 * Encoding a removal leaves out the "to" field. Decoding a missing "to" gives a removal.
		 */
		public static final Codec<MobChange> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				ResourceLocation.CODEC.fieldOf("from").forGetter(MobChange::from),
				ResourceLocation.CODEC.optionalFieldOf("to").forGetter(MobChange::to)
		).apply(inst, MobChange::new));

		/** Removing {@code from} rather than putting something in its place. */
		public static MobChange remove(ResourceLocation from)
		{
			return new MobChange(from, Optional.empty());
		}

		/** Whether the mob is taken out rather than swapped. */
		public boolean removes()
		{
			return to.isEmpty();
		}
	}

	/** A mob to add, and how many of it. */
	public record MobAdd(ResourceLocation entity, int count)
	{
		public static final int MAX_COUNT = 32;

		public static final Codec<MobAdd> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				ResourceLocation.CODEC.fieldOf("entity").forGetter(MobAdd::entity),
				Codec.INT.optionalFieldOf("count", 1).forGetter(MobAdd::count)
		).apply(inst, MobAdd::new));

		public MobAdd
		{
			// A count of 0 or less becomes 1, so an add always adds at least one mob. Counts above
			// 32 become 32.
			count = Mth.clamp(count, 1, MAX_COUNT);
		}
	}

	/**
	 * What happens to one placed feature in an area. A tweak that only carries an
	 * amount serialises as a bare number.
	 */
	public record FeatureTweak(float amount, Optional<IntRange> count, Optional<Integer> rarity,
							   Optional<Integer> size, Optional<Float> airDiscard, Optional<Height> height)
	{
		public static final int MAX_COUNT = 256;
		public static final int MAX_RARITY = 10000;
		public static final int MAX_SIZE = 64;

		/**
		 * A missing amount reads as 1, which leaves how many roll unscaled.
		 */
		public static final Codec<FeatureTweak> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.FLOAT.optionalFieldOf("amount", 1F).forGetter(FeatureTweak::amount),
				IntRange.CODEC.optionalFieldOf("count").forGetter(FeatureTweak::count),
				Codec.INT.optionalFieldOf("rarity").forGetter(FeatureTweak::rarity),
				Codec.INT.optionalFieldOf("size").forGetter(FeatureTweak::size),
				Codec.FLOAT.optionalFieldOf("air_discard").forGetter(FeatureTweak::airDiscard),
				Height.CODEC.optionalFieldOf("height").forGetter(FeatureTweak::height)
		).apply(inst, FeatureTweak::new));

		/**
		 * Two forms, one value: a float reads back as {@link #of} the same float, and a
		 * tweak with nothing but an amount writes back as that float.
		 */
		public static final Codec<FeatureTweak> VALUE_CODEC = Codec.either(Codec.FLOAT, CODEC).xmap(
				either -> either.map(FeatureTweak::of, tweak -> tweak),
				tweak -> tweak.onlyAmount() ? Either.left(tweak.amount) : Either.right(tweak));

		public FeatureTweak
		{
			// Amounts are kept within 0..MAX_MULTIPLIER. For example, 20 becomes 16 and -1 becomes
			// 0, which turns the feature off.
			amount = Mth.clamp(amount, 0F, MAX_MULTIPLIER);

			// Rarity is at least 1 and air discard is a 0..1 fraction. Count and height clamp
			// themselves in their own records.
			rarity = rarity.map(v -> Mth.clamp(v, 1, MAX_RARITY));
			size = size.map(v -> Mth.clamp(v, 0, MAX_SIZE));
			airDiscard = airDiscard.map(v -> Mth.clamp(v, 0F, 1F));
		}

		/** A tweak that only scales. */
		public static FeatureTweak of(float amount)
		{
			return new FeatureTweak(amount, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
		}

		/** Whether it changes nothing but how many roll. Those save as a bare number. */
		public boolean onlyAmount()
		{
			return count.isEmpty() && rarity.isEmpty() && size.isEmpty() && airDiscard.isEmpty() && height.isEmpty();
		}

		/**
		 * Whether the feature is scaled to nothing, which is an amount of exactly 0.
		 */
		public boolean turnsOff()
		{
			// An exact comparison works because every negative amount has already been clamped to
			// 0.
			return amount == 0F;
		}

		public FeatureTweak withAmount(float amount)
		{
			return new FeatureTweak(amount, count, rarity, size, airDiscard, height);
		}

		public FeatureTweak withCount(Optional<IntRange> count)
		{
			return new FeatureTweak(amount, count, rarity, size, airDiscard, height);
		}

		public FeatureTweak withRarity(Optional<Integer> rarity)
		{
			return new FeatureTweak(amount, count, rarity, size, airDiscard, height);
		}

		public FeatureTweak withSize(Optional<Integer> size)
		{
			return new FeatureTweak(amount, count, rarity, size, airDiscard, height);
		}

		public FeatureTweak withAirDiscard(Optional<Float> airDiscard)
		{
			return new FeatureTweak(amount, count, rarity, size, airDiscard, height);
		}

		public FeatureTweak withHeight(Optional<Height> height)
		{
			return new FeatureTweak(amount, count, rarity, size, airDiscard, height);
		}
	}

	/** A count range that cannot be stored backwards. */
	public record IntRange(int min, int max)
	{
		public static final Codec<IntRange> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.INT.fieldOf("min").forGetter(IntRange::min),
				Codec.INT.fieldOf("max").forGetter(IntRange::max)
		).apply(inst, IntRange::new));

		public IntRange
		{
			// min is clamped to 0..256 and max to min..256, so a backward (10, 3) is stored as
			// (10, 10).
			min = Mth.clamp(min, 0, FeatureTweak.MAX_COUNT);
			// the maximum never falls below the minimum
			max = Mth.clamp(max, min, FeatureTweak.MAX_COUNT);
		}
	}

	/**
	 * A placed feature's vertical range, overriding the one it would place from.
	 */
	public record Height(Shape shape, int minY, int maxY, int plateau)
	{
		/** How the rolls spread across {@code [minY, maxY]}. */
		public enum Shape
		{
			/** Uniform - a flat band. */
			UNIFORM("uniform", "Even"),
			/** A trapezoid the rolls weight towards its middle, which it holds flat. */
			TRAPEZOID("trapezoid", "Peaked in the middle");

			public final String id;
			public final String label;

			Shape(String id, String label)
			{
				this.id = id;
				this.label = label;
			}

			/**
			 * An unknown id decodes as UNIFORM and does not fail. Encoding it again writes
			 * "uniform".
			 */
			static Shape byId(String id)
			{
				for (Shape shape : values())
					if (shape.id.equals(id))
						return shape;

				return UNIFORM;
			}
		}

		public static final int LOWEST = -2032;
		public static final int HIGHEST = 2031;

		public static final Codec<Height> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.xmap(Shape::byId, shape -> shape.id).optionalFieldOf("shape", Shape.UNIFORM).forGetter(Height::shape),
				Codec.INT.fieldOf("min_y").forGetter(Height::minY),
				Codec.INT.fieldOf("max_y").forGetter(Height::maxY),
				Codec.INT.optionalFieldOf("plateau", 0).forGetter(Height::plateau)
		).apply(inst, Height::new));

		public Height
		{
			minY = Mth.clamp(minY, LOWEST, HIGHEST);
			// Unlike Swap, a reversed band is not flipped but collapsed. Min 40 with max 10
			// becomes 40..40, with plateau 0.
			maxY = Mth.clamp(maxY, minY, HIGHEST);
			// a plateau has to fit inside the band
			plateau = Mth.clamp(plateau, 0, maxY - minY);
		}
	}
}

package com.telrazo.worldplanner.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.LongStream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

/**
 * A group of spots of which between minSpots and maxSpots are rolled, each getting one weighted
 * option: a structure or a biome depending on the kind, or "none".
 *
 * @param noRepeat once an option appears in some spot of this group, it is gone for the other spots too
 */
public record ChanceGroup(
		String name,
		boolean enabled,
		ChanceGroup.Kind kind,
		List<ChanceGroup.Spot> spots,
		List<ChanceGroup.Option> options,
		int minSpots,
		int maxSpots,
		boolean noRepeat
) {
	public static final int MAX_SPOTS = 256;
	public static final int MAX_OPTIONS = 128;
	public static final int MAX_WEIGHT = 1000;

	/**
	 * Missing fields fall back to an enabled structure group named "Chance" that rolls exactly one
	 * spot, with repeats allowed.
	 */
	public static final Codec<ChanceGroup> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.optionalFieldOf("name", "Chance").forGetter(ChanceGroup::name),
			Codec.BOOL.optionalFieldOf("enabled", Boolean.TRUE).forGetter(ChanceGroup::enabled),
			ChanceGroup.Kind.CODEC.optionalFieldOf("kind", ChanceGroup.Kind.STRUCTURE).forGetter(ChanceGroup::kind),
			ChanceGroup.Spot.CODEC.listOf().optionalFieldOf("spots", List.of()).forGetter(ChanceGroup::spots),
			ChanceGroup.Option.CODEC.listOf().optionalFieldOf("options", List.of()).forGetter(ChanceGroup::options),
			Codec.INT.optionalFieldOf("min_spots", 1).forGetter(ChanceGroup::minSpots),
			Codec.INT.optionalFieldOf("max_spots", 1).forGetter(ChanceGroup::maxSpots),
			Codec.BOOL.optionalFieldOf("no_repeat", Boolean.FALSE).forGetter(ChanceGroup::noRepeat)
	).apply(instance, ChanceGroup::new));

	public ChanceGroup {
		// Immutable copies, so a caller's later changes to its lists do not reach the group.
		spots = List.copyOf(spots);
		options = List.copyOf(options);
		// Spot counts are clamped to [0, MAX_SPOTS] and max never drops below min: min 5, max 2
		// becomes 5..5.
		minSpots = Mth.clamp(minSpots, 0, MAX_SPOTS);
		maxSpots = Mth.clamp(maxSpots, minSpots, MAX_SPOTS);
	}

	public static ChanceGroup create(String name, ChanceGroup.Kind kind) {
		return new ChanceGroup(name, true, kind, List.of(), List.of(), 1, 1, false);
	}

	/**
	 * Rolled only when the dice can actually pick: enabled, maxSpots above zero, at least one spot
	 * with chunks and at least one option that has an id and a weight
	 */
	public boolean isActive() {
		// "None" options do not make a group active, but they still take part in the weighted
		// draw.
		return this.enabled
				&& this.maxSpots > 0
				&& this.spots.stream().anyMatch(spot -> spot.chunks.length > 0)
				&& this.options.stream().anyMatch(option -> option.id.isPresent() && option.weight > 0);
	}

	/**
	 * Sum of all option weights
	 */
	public int totalWeight() {
		int total = 0;
		for (ChanceGroup.Option option : this.options) {
			total += Math.max(0, option.weight);
		}
		return total;
	}

	public ChanceGroup withName(String name) {
		return new ChanceGroup(name, this.enabled, this.kind, this.spots, this.options, this.minSpots, this.maxSpots, this.noRepeat);
	}

	public ChanceGroup withEnabled(boolean enabled) {
		return new ChanceGroup(this.name, enabled, this.kind, this.spots, this.options, this.minSpots, this.maxSpots, this.noRepeat);
	}

	public ChanceGroup withSpots(List<ChanceGroup.Spot> spots) {
		return new ChanceGroup(this.name, this.enabled, this.kind, spots, this.options, this.minSpots, this.maxSpots, this.noRepeat);
	}

	public ChanceGroup withOptions(List<ChanceGroup.Option> options) {
		return new ChanceGroup(this.name, this.enabled, this.kind, this.spots, options, this.minSpots, this.maxSpots, this.noRepeat);
	}

	public ChanceGroup withSpotCount(int min, int max) {
		// Max is raised to min here, then the constructor clamps both again.
		return new ChanceGroup(this.name, this.enabled, this.kind, this.spots, this.options, min, Math.max(min, max), this.noRepeat);
	}

	public ChanceGroup withNoRepeat(boolean noRepeat) {
		return new ChanceGroup(this.name, this.enabled, this.kind, this.spots, this.options, this.minSpots, this.maxSpots, noRepeat);
	}

	/**
	 * Spot carrying the chunk, -1 if the chunk belongs to no spot
	 */
	public int spotAt(long chunkKey) {
		// When a chunk lies in several spots, the lowest spot index wins.
		for (int spot = 0; spot < this.spots.size(); spot++) {
			if (this.spots.get(spot).contains(chunkKey)) {
				return spot;
			}
		}
		return -1;
	}

	/**
	 * @param chunks the keys of the chunks making up the spot
	 * */
	public record Spot(long[] chunks) {
		/**
		 * The chunk array is neither copied nor frozen; a spot shares the array it was built from.
		 */
		public static final Codec<ChanceGroup.Spot> CODEC = Codec.LONG_STREAM
				.xmap(stream -> new ChanceGroup.Spot(stream.toArray()), spot -> Arrays.stream(spot.chunks));

		public boolean contains(long chunkKey) {
			for (long chunk : this.chunks) {
				if (chunk == chunkKey) {
					return true;
				}
			}
			return false;
		}

		/**
		 * A spot made of the given chunks, in stream order
		 */
		public ChanceGroup.Spot with(LongStream chunks) {
			// This spot's own chunks are ignored; only the stream's keys end up in the result.
			return new ChanceGroup.Spot(chunks.toArray());
		}

		/**
		 * Value equality on the chunk keys
		 */
		@Override
		public boolean equals(Object other) {
			// Needed because the default record equality would compare the array by identity.
			return other instanceof ChanceGroup.Spot spot && Arrays.equals(spot.chunks, this.chunks);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(this.chunks);
		}

		@Override
		public String toString() {
			// Only the chunk count is printed, to keep large spots short in logs.
			return "Spot[chunks=" + this.chunks.length + "]";
		}
	}

	/**
	 * @param id empty id is the explicit "none", anything else is a structure or biome id depending on
	 *           the group kind; weight is the dice weight
	 */
	public record Option(Optional<ResourceLocation> id, int weight) {
		public static final Codec<ChanceGroup.Option> CODEC = RecordCodecBuilder.create(instance ->
				instance.group(
						ResourceLocation.CODEC.optionalFieldOf("id").forGetter(ChanceGroup.Option::id),
						Codec.INT.optionalFieldOf("weight", 1).forGetter(ChanceGroup.Option::weight)
				).apply(instance, ChanceGroup.Option::new)
		);

		public Option {
			// Weights are clamped to [0, MAX_WEIGHT]; a weight of 0 is never drawn.
			weight = Mth.clamp(weight, 0, MAX_WEIGHT);
		}

		public static ChanceGroup.Option of(@Nullable ResourceLocation id, int weight) {
			return new ChanceGroup.Option(Optional.ofNullable(id), weight);
		}

		public boolean isNothing() {
			return this.id.isEmpty();
		}

		public ChanceGroup.Option withWeight(int weight) {
			return new ChanceGroup.Option(this.id, weight);
		}
	}

	public enum Kind implements StringRepresentable {
		STRUCTURE("Structure"),
		BIOME("Biome");

		/**
		 * Serialized through getSerializedName, i.e. "structure" and "biome"; label is not used by
		 * the codec.
		 */
		public static final Codec<ChanceGroup.Kind> CODEC = StringRepresentable.fromEnum(ChanceGroup.Kind::values);

		public final String label;

		Kind(String label) {
			this.label = label;
		}

		@Override
		public String getSerializedName() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Copy of the list with the element at index replaced.
	 */
	public static <T> List<T> replaced(List<T> list, int index, T value) {
		List<T> copy = new ArrayList<>(list);
		// An index outside the list throws, and the input list is left untouched.
		copy.set(index, value);
		return copy;
	}
}

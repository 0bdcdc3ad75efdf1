/** Stand-in for Minecraft's {@code WeightedRandomList}: picks an entry with chance proportional to its weight. */
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public class WeightedRandomList<E extends WeightedEntry> {
	private final List<E> items;
	private final int totalWeight;

	WeightedRandomList(List<? extends E> items) {
		this.items = List.copyOf(items);
		// The sum is not checked for overflow; Minecraft throws when the weights add up past the
		// int range.
		this.totalWeight = this.items.stream().mapToInt(e -> e.getWeight().asInt()).sum();
	}

	public static <E extends WeightedEntry> WeightedRandomList<E> create() { return new WeightedRandomList<>(List.of()); }
	public static <E extends WeightedEntry> WeightedRandomList<E> create(List<E> items) { return new WeightedRandomList<>(items); }

	public boolean isEmpty() { return items.isEmpty(); }
	public List<E> unwrap() { return items; }

	public Optional<E> getRandom(RandomSource random) {
		if (totalWeight == 0) return Optional.empty();
		int roll = random.nextInt(totalWeight);
		for (E item : items) if ((roll -= item.getWeight().asInt()) < 0) return Optional.of(item);
		return Optional.empty();
	}

	@Override public String toString() { return items.toString(); }
}

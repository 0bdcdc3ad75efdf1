/** Stand-in for Minecraft's {@code Property} (block state properties): a name and its possible values. */
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.IntStream;

public class Property<T extends Comparable<T>> {
	private final String name;
	private final List<T> values;

	public Property(String name, List<T> values) { this.name = name; this.values = List.copyOf(values); }

	public static Property<Boolean> bool(String name) { return new Property<>(name, List.of(false, true)); }
	public static Property<Integer> integer(String name, int min, int max) { return new Property<>(name, IntStream.rangeClosed(min, max).boxed().toList()); }
	@SafeVarargs public static <E extends Enum<E>> Property<E> enumeration(String name, E... values) { return new Property<>(name, Arrays.asList(values)); }

	public String getName() { return name; }
	public List<T> getPossibleValues() { return values; }
	/**
	 * Enum values are named by lowercasing their name() here, whereas Minecraft's EnumProperty
	 * names each value by its getSerializedName().
	 */
	public String getName(T value) { return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : value.toString(); }
	public Optional<T> getValue(String text) { return values.stream().filter(v -> getName(v).equals(text)).findFirst(); }
	@Override public String toString() { return name; }
}

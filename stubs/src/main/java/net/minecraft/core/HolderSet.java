/** Stand-in for Minecraft's {@code HolderSet} (net.minecraft.core): a list of holders, or a named tag. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
	List<Holder<T>> contents();

	default Stream<Holder<T>> stream() { return contents().stream(); }
	/**
	 * The game's named sets ask the holder for their tag; here both kinds search the list.
	 */
	default boolean contains(Holder<T> holder) { return contents().contains(holder); }
	@Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

	static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { List<Holder<T>> copy = List.copyOf(holders); return () -> copy; }

	class Named<T> implements HolderSet<T> {
		private final TagKey<T> key;
		private List<Holder<T>> contents;

		public Named(TagKey<T> key, List<Holder<T>> contents) { this.key = key; this.contents = List.copyOf(contents); }

		public TagKey<T> key() { return key; }
		@Override public List<Holder<T>> contents() { return contents; }
		public void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }
		@Override public String toString() { return "NamedSet(" + key + ")" + contents; }
	}
}

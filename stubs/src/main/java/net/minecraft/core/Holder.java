/** Stand-in for Minecraft's {@code Holder} (net.minecraft.core): a value, maybe with its registry key and tags. */
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T value();

	Optional<ResourceKey<T>> unwrapKey();

	default boolean is(TagKey<T> tag) { return false; }

	default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

	static <T> Holder<T> direct(T value) { return new Direct<>(value); }

	record Direct<T>(T value) implements Holder<T> {
		@Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
	}

	/** A registry entry: compares by its key. */
	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;
		Set<TagKey<T>> tags = Set.of();

		/**
		 * The value is bound at once; in the game a reference can start unbound, and reading it
		 * then throws.
		 */
		public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

		public ResourceKey<T> key() { return key; }
		@Override public T value() { return value; }
		public void bindTags(Set<TagKey<T>> tags) { this.tags = new HashSet<>(tags); }
		@Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
		@Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
		@Override public boolean equals(Object o) { return o instanceof Reference<?> r && r.key.equals(key); }
		@Override public int hashCode() { return key.hashCode(); }
		@Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
	}
}

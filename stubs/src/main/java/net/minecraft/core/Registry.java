/** Stand-in for Minecraft's {@code Registry} (net.minecraft.core): only the members World Planner calls. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
	ResourceKey<? extends Registry<T>> key();
	Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
	Optional<ResourceKey<T>> getResourceKey(T value);
	Stream<Holder.Reference<T>> holders();
	int size();
	Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
	Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags();
	void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);

	@Nullable default T get(@Nullable ResourceKey<T> key) { return key == null ? null : getHolder(key).map(Holder.Reference::value).orElse(null); }
	@Nullable default T get(@Nullable ResourceLocation id) { return id == null ? null : get(ResourceKey.create(key(), id)); }
	default T getOrThrow(ResourceKey<T> key) { return getHolderOrThrow(key).value(); }
	default Optional<T> getOptional(@Nullable ResourceLocation id) { return id == null ? Optional.empty() : getHolder(id).map(Holder.Reference::value); }
	default Optional<T> getOptional(@Nullable ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
	default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }
	default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) { return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key)); }
	@Nullable default ResourceLocation getKey(T value) { return getResourceKey(value).map(ResourceKey::location).orElse(null); }
	default Holder<T> wrapAsHolder(T value) { return getResourceKey(value).<Holder<T>>flatMap(this::getHolder).orElseGet(() -> Holder.direct(value)); }
	default Set<ResourceKey<T>> registryKeySet() { return holders().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new)); }
	default Set<Map.Entry<ResourceKey<T>, T>> entrySet() { return holders().map(h -> Map.entry(h.key(), h.value())).collect(Collectors.toCollection(LinkedHashSet::new)); }
	default Stream<T> stream() { return holders().map(Holder.Reference::value); }
	@Override default Iterator<T> iterator() { return stream().iterator(); }
	default Stream<TagKey<T>> getTagNames() { return getTags().map(Pair::getFirst); }

	default HolderLookup.RegistryLookup<T> asLookup() {
		Registry<T> registry = this;
		return new HolderLookup.RegistryLookup<>() {
			@Override public ResourceKey<? extends Registry<? extends T>> key() { return registry.key(); }
			@Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return registry.getHolder(key); }
			@Override public Stream<Holder.Reference<T>> listElements() { return registry.holders(); }
		};
	}

	static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { return register(registry, ResourceKey.create(registry.key(), id), value); }

	/**
	 * Casts to MappedRegistry where the game casts to WritableRegistry, so any other writable
	 * registry throws ClassCastException here.
	 */
	@SuppressWarnings("unchecked")
	static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { ((MappedRegistry<V>) registry).register(key, value); return value; }
}

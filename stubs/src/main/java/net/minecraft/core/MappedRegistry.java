/** Stand-in for Minecraft's {@code MappedRegistry} (net.minecraft.core): an ordered id-to-entry registry with tags. */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
	/** Run once before the first read (BuiltInRegistries fills its registries lazily). */
	public Runnable bootstrap;

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

	private void ready() {
		Runnable run = bootstrap;
		if (run != null) { bootstrap = null; run.run(); }
	}

	/**
	 * No freeze check here: the game's registry throws on writes once frozen, while this one
	 * always writes, a repeated key replacing its entry.
	 */
	@Override public synchronized Holder.Reference<T> register(ResourceKey<T> key, T value) {
		Holder.Reference<T> holder = new Holder.Reference<>(key, value);
		byKey.put(key, holder);
		byValue.put(value, holder);
		return holder;
	}

	@Override public ResourceKey<? extends Registry<T>> key() { return key; }
	@Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { ready(); return Optional.ofNullable(byKey.get(key)); }
	@Override public Optional<ResourceKey<T>> getResourceKey(T value) { ready(); return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
	@Override public Stream<Holder.Reference<T>> holders() { ready(); return List.copyOf(byKey.values()).stream(); }
	@Override public int size() { ready(); return byKey.size(); }
	@Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { ready(); return Optional.ofNullable(tags.get(tag)); }
	@Override public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() { ready(); return tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())); }

	@Override public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
		ready();
		Map<TagKey<T>, HolderSet.Named<T>> bound = new LinkedHashMap<>();
		Map<Holder.Reference<T>, java.util.Set<TagKey<T>>> byHolder = new IdentityHashMap<>();
		newTags.forEach((tag, members) -> {
			bound.put(tag, new HolderSet.Named<>(tag, members));
			// Non-reference members stay in the set but get no tag; the game throws for them
			// instead.
			for (Holder<T> member : members)
				if (member instanceof Holder.Reference<T> ref) byHolder.computeIfAbsent(byKey.getOrDefault(ref.key(), ref), r -> new java.util.HashSet<>()).add(tag);
		});
		byKey.values().forEach(ref -> ref.bindTags(byHolder.getOrDefault(ref, java.util.Set.of())));
		tags = bound;
	}

	@Override public String toString() { return "Registry[" + key.location() + "]"; }
}

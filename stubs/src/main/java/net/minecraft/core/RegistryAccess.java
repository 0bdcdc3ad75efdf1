/** Stand-in for Minecraft's {@code RegistryAccess} (net.minecraft.core): a set of registries found by key. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
	Frozen EMPTY = new ImmutableRegistryAccess(List.of());

	<E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

	Stream<RegistryEntry<?>> registries();

	default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
	}

	@Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
		return this.<T>registry(key).map(Registry::asLookup);
	}

	static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) { return new ImmutableRegistryAccess(registries.stream().toList()); }

	interface Frozen extends RegistryAccess { }

	record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
		static <T> RegistryEntry<T> of(Registry<T> registry) { return new RegistryEntry<>(registry.key(), registry); }
	}

	/**
	 * Frozen from construction, whereas the game's immutable access becomes frozen only through
	 * freeze().
	 */
	class ImmutableRegistryAccess implements Frozen {
		private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

		public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
			for (Registry<?> registry : registries) this.registries.put(registry.key(), registry);
		}

		@SuppressWarnings("unchecked")
		@Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
			return Optional.ofNullable((Registry<E>) registries.get(key));
		}

		@Override public Stream<RegistryEntry<?>> registries() { return registries.values().stream().map(RegistryEntry::of); }
	}
}

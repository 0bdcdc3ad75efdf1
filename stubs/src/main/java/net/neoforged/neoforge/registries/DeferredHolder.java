/** Stand-in for NeoForge's {@code DeferredHolder}: an entry of a {@link DeferredRegister}, bound once registered. */
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
	private final ResourceKey<R> key;
	T value;

	DeferredHolder(ResourceKey<R> key) {
		this.key = key;
	}

	public ResourceKey<R> getKey() {
		return key;
	}

	@Override
	public T get() {
		return value;
	}
}

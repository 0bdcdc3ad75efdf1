/** Stand-in for Minecraft's {@code DefaultedRegistry} (net.minecraft.core): unknown ids give the default entry. */
package net.minecraft.core;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The game's DefaultedRegistry is an interface; in this stub it is a class.
 */
public class DefaultedRegistry<T> extends MappedRegistry<T> {
	private final ResourceLocation defaultKey;

	public DefaultedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
		super(key);
		this.defaultKey = ResourceLocation.withDefaultNamespace(defaultKey);
	}

	@Override public T get(@Nullable ResourceLocation id) {
		T found = id == null ? null : super.get(id);
		return found != null ? found : super.get(defaultKey);
	}

	@Override public ResourceLocation getKey(T value) {
		ResourceLocation id = super.getKey(value);
		return id != null ? id : defaultKey;
	}
}

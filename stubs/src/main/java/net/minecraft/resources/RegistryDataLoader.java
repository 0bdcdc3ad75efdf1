/** Stand-in for Minecraft's {@code RegistryDataLoader}: the worldgen registries come from the built-in content (no JSON is parsed). */
package net.minecraft.resources;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.VanillaWorldgen;
import net.minecraft.server.packs.resources.ResourceManager;

public final class RegistryDataLoader {
	private RegistryDataLoader() {}

	/** The built-in worldgen registries, plus an empty registry for each of {@code extra}. */
	public static RegistryAccess.Frozen load(ResourceManager resources, RegistryAccess base, List<RegistryData<?>> extra) {
		List<Registry<?>> registries = new ArrayList<>(VanillaWorldgen.registries().registries().<Registry<?>>map(RegistryAccess.RegistryEntry::value).toList());
		for (RegistryData<?> data : extra) registries.add(new MappedRegistry<>(data.key()));
		return new RegistryAccess.ImmutableRegistryAccess(registries);
	}

	public record RegistryData<T>(ResourceKey<? extends Registry<T>> key) {}
}

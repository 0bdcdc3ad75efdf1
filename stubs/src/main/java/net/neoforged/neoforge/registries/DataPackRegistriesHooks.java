/** Stand-in for NeoForge's {@code DataPackRegistriesHooks}: the datapack registries mods add (none here). */
package net.neoforged.neoforge.registries;

import java.util.List;

import net.minecraft.resources.RegistryDataLoader;

public final class DataPackRegistriesHooks {
	private DataPackRegistriesHooks() {}

	public static List<RegistryDataLoader.RegistryData<?>> getDataPackRegistries() {
		return List.of();
	}
}

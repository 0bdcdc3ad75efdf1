/** Stand-in for Minecraft's {@code RegistryLayer}: the built-in registries, then the worldgen ones read from data packs. */
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

public enum RegistryLayer {
	STATIC, WORLDGEN;

	/** The built-in registries, with an empty worldgen layer. */
	public static LayeredRegistryAccess<RegistryLayer> createRegistryAccess() {
		return new LayeredRegistryAccess<>(List.of(values()),
				List.of(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY), RegistryAccess.EMPTY));
	}
}

/** Stand-in for NeoForge's {@code RegisterEvent}: posted on the mod bus once per game registry, so mods add their entries. */
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class RegisterEvent extends Event {
	private final Registry<?> registry;

	public RegisterEvent(Registry<?> registry) {
		this.registry = registry;
	}

	/** Host side: posts one event for every registry of {@link BuiltInRegistries#REGISTRY} on the mod bus. */
	public static void postAll(IEventBus modBus) {
		for (Registry<?> registry : BuiltInRegistries.REGISTRY)
			modBus.post(new RegisterEvent(registry));
	}

	/** Registers the value when this event is for the registry named by {@code registryKey}. */
	@SuppressWarnings("unchecked")
	public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> value) {
		if (registryKey.equals(registry.key()))
			((MappedRegistry<T>) registry).register(ResourceKey.create(registryKey, name), value.get());
	}
}

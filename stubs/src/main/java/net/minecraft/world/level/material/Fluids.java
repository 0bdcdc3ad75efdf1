/** Stand-in for Minecraft's {@code Fluids}: the registered fluids. */
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
	private Fluids() { }

	/**
	 * Minecraft's flowing water and lava fluids have no entries here.
	 */
	public static final Fluid EMPTY = register("empty", new Fluid());
	public static final FlowingFluid WATER = register("water", new FlowingFluid());
	public static final FlowingFluid LAVA = register("lava", new FlowingFluid());

	private static <T extends Fluid> T register(String id, T fluid) { return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid); }
}

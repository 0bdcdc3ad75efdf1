/** Stand-in for NeoForge's {@code IClientFluidTypeExtensions}: a fluid's still texture and tint. */
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public interface IClientFluidTypeExtensions {
	static IClientFluidTypeExtensions of(FluidState state) {
		ResourceLocation still = ResourceLocation.withDefaultNamespace(state.is(Fluids.WATER) ? "block/water_still" : "block/lava_still");
		return () -> still;
	}

	ResourceLocation getStillTexture();

	/** -1: no tint of the fluid type's own. */
	default int getTintColor() {
		return -1;
	}
}

/** Stand-in for Minecraft's {@code Fluid}: a registered fluid type. */
package net.minecraft.world.level.material;

public class Fluid {
	private final FluidState defaultState = new FluidState(this);

	public FluidState defaultFluidState() { return defaultState; }
}

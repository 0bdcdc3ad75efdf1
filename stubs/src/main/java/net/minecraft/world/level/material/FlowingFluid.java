/** Stand-in for Minecraft's {@code FlowingFluid}: a fluid with a liquid block. */
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;

public class FlowingFluid extends Fluid {
	/** Set by the fluid's {@code LiquidBlock}. */
	public Block block;
}

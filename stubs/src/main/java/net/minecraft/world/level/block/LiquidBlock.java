/** Stand-in for Minecraft's {@code LiquidBlock}: a block made of a fluid. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FlowingFluid;

public class LiquidBlock extends Block {
	public final FlowingFluid fluid;

	public LiquidBlock(FlowingFluid fluid, Properties properties) {
		super(properties.noCollission().noOcclusion().render(RenderShape.INVISIBLE).with(BlockStateProperties.LEVEL));
		this.fluid = fluid;
		fluid.block = this;
	}
}

/** Stand-in for Minecraft's {@code BlockGetter}: reads blocks, fluids and block entities. */
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
	@Nullable BlockEntity getBlockEntity(BlockPos pos);

	BlockState getBlockState(BlockPos pos);

	FluidState getFluidState(BlockPos pos);
}

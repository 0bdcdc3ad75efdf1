/** Stand-in for Minecraft's {@code StructureTemplate} (net.minecraft.world.level.levelgen.structure.templatesystem): the block record a template places. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
	public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}
}

/** Stand-in for Minecraft's {@code CappedProcessor} (net.minecraft.world.level.levelgen.structure.templatesystem): its last processing pass, plain here. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;

public class CappedProcessor {
	public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos origin, BlockPos pivot,
			List<StructureTemplate.StructureBlockInfo> originalBlockInfos, List<StructureTemplate.StructureBlockInfo> blocks, StructurePlaceSettings settings) {
		// Returns blocks as given; Minecraft's processes a capped random subset.
		return blocks;
	}
}

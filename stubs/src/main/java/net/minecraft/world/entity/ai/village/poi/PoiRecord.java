/** Stand-in for Minecraft's {@code PoiRecord}: a point of interest at a position. */
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public record PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
	public BlockPos getPos() { return pos; }
}

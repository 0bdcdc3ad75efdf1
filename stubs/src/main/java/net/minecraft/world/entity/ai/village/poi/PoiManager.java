/** Stand-in for Minecraft's {@code PoiManager}: the stand-in world records no points of interest. */
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

public class PoiManager {
	public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> type, ChunkPos chunk, Occupancy occupancy) { return Stream.empty(); }

	public void remove(BlockPos pos) { }

	public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }
}

/** Stand-in for Minecraft's {@code PoiManager}: the points of interest of a level. */
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

public class PoiManager {
	private final Map<BlockPos, PoiRecord> records = new ConcurrentHashMap<>();

	public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), new PoiRecord(pos.immutable(), type)); }
	public void remove(BlockPos pos) { records.remove(pos); }

	public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> type, ChunkPos chunk, Occupancy occupancy) {
		return records.values().stream().filter(r -> new ChunkPos(r.pos()).equals(chunk) && type.test(r.poiType()));
	}

	public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }
}

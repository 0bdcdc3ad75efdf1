/** Stand-in for Minecraft's {@code ChunkStatus} (net.minecraft.world.level.chunk.status): the named generation stages, in order. */
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkStatus {
	private static final List<ChunkStatus> ALL = new ArrayList<>();
	public static final ChunkStatus EMPTY = new ChunkStatus("empty");
	public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
	public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
	public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
	public static final ChunkStatus NOISE = new ChunkStatus("noise");
	public static final ChunkStatus SURFACE = new ChunkStatus("surface");
	public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
	public static final ChunkStatus FEATURES = new ChunkStatus("features");
	public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light");
	public static final ChunkStatus LIGHT = new ChunkStatus("light");
	public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
	public static final ChunkStatus FULL = new ChunkStatus("full");

	private final String name;
	private final int index;

	private ChunkStatus(String name) {
		this.name = name;
		this.index = ALL.size();
		ALL.add(this);
	}

	public static ChunkStatus byName(String name) {
		return ALL.stream().filter(status -> status.name.equals(name)).findFirst().orElse(EMPTY);
	}

	public String getName() {
		return name;
	}

	public boolean isOrAfter(ChunkStatus other) {
		return index >= other.index;
	}

	public EnumSet<Heightmap.Types> heightmapsAfter() {
		// Only FULL gets the finished heightmaps here, whereas in Minecraft every status from
		// FEATURES on has them.
		return this == FULL ? EnumSet.of(Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE)
				: EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
	}

	@Override
	public String toString() {
		return name;
	}
}

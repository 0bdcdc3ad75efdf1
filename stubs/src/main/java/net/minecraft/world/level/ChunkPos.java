/** Stand-in for Minecraft's {@code ChunkPos}: a 16x16 column of blocks, packed into a long as x (low) and z (high). */
package net.minecraft.world.level;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class ChunkPos {
	public static final ChunkPos ZERO = new ChunkPos(0, 0);
	public final int x, z;

	public ChunkPos(int x, int z) { this.x = x; this.z = z; }
	public ChunkPos(long packed) { this(getX(packed), getZ(packed)); }
	public ChunkPos(BlockPos pos) { this(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())); }

	public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
	public static int getX(long packed) { return (int) packed; }
	public static int getZ(long packed) { return (int) (packed >>> 32); }
	public long toLong() { return asLong(x, z); }

	public int getMinBlockX() { return x << 4; }
	public int getMinBlockZ() { return z << 4; }
	public int getMaxBlockX() { return (x << 4) + 15; }
	public int getMaxBlockZ() { return (z << 4) + 15; }
	public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }

	/** The chunks within {@code radius} of {@code centre} on both axes, row by row. */
	public static Stream<ChunkPos> rangeClosed(ChunkPos centre, int radius) {
		return IntStream.rangeClosed(centre.z - radius, centre.z + radius).boxed()
				.flatMap(z -> IntStream.rangeClosed(centre.x - radius, centre.x + radius).mapToObj(x -> new ChunkPos(x, z)));
	}

	@Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.x == x && p.z == z; }
	@Override public int hashCode() { return 1664525 * x + 1013904223 ^ 1664525 * (z ^ -559038737) + 1013904223; }
	@Override public String toString() { return "[" + x + ", " + z + "]"; }
}

/** Stand-in for Minecraft's {@code BlockPos} (net.minecraft.core): only the members World Planner calls. */
package net.minecraft.core;

public class BlockPos extends Vec3i {
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);

	public BlockPos(int x, int y, int z) { super(x, y, z); }

	public static BlockPos containing(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

	/** 26 bits x, 26 bits z, 12 bits y. */
	public static long asLong(int x, int y, int z) { return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL; }
	public static int getX(long packed) { return (int) (packed << 0 >> 38); }
	public static int getY(long packed) { return (int) (packed << 52 >> 52); }
	public static int getZ(long packed) { return (int) (packed << 26 >> 38); }
	public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }
	public long asLong() { return asLong(x, y, z); }


	/**
	 * Always builds a new position, whereas the game's BlockPos returns itself when all three
	 * offsets are zero.
	 */
	public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
	public BlockPos above() { return offset(0, 1, 0); }
	public BlockPos below() { return offset(0, -1, 0); }
	public BlockPos atY(int y) { return new BlockPos(x, y, z); }
	public BlockPos immutable() { return this; }

	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() { super(0, 0, 0); }

		public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
		public MutableBlockPos set(long packed) { return set(getX(packed), getY(packed), getZ(packed)); }
		public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
		public MutableBlockPos setY(int y) { this.y = y; return this; }
		public MutableBlockPos setWithOffset(Vec3i v, Direction d) { return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ()); }
		@Override public BlockPos immutable() { return new BlockPos(x, y, z); }
	}
}

/** Stand-in for Minecraft's {@code CarvingMask} (net.minecraft.world.level.chunk): which blocks of a chunk were carved. */
package net.minecraft.world.level.chunk;

import java.util.BitSet;

public final class CarvingMask {
	private final int minY;
	private final BitSet mask;

	public CarvingMask(int height, int minY) {
		this.minY = minY;
		this.mask = new BitSet(256 * height);
	}

	public void set(int x, int y, int z) {
		mask.set(index(x, y, z));
	}

	public boolean get(int x, int y, int z) {
		return mask.get(index(x, y, z));
	}

	private int index(int x, int y, int z) {
		return (y - minY) << 8 | (z & 15) << 4 | x & 15;
	}
}

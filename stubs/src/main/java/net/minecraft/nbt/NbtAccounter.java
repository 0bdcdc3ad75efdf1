/** Stand-in for Minecraft's {@code NbtAccounter}: reads here have no size cap. */
package net.minecraft.nbt;

public final class NbtAccounter {
	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter();
	}
}

package net.minecraft.nbt;

/** Stand-in for Minecraft's {@code NbtAccounter}: reads here have no size cap. */
public final class NbtAccounter {
	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter();
	}
}

/** Stand-in for Minecraft's {@code IntArrayTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * toString prints the array reference, not Minecraft's SNBT.
 */
public record IntArrayTag(int[] value) implements Tag {
	public byte getId() {
		return TAG_INT_ARRAY;
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(value.length);
		for (int v : value) out.writeInt(v);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IntArrayTag tag && Arrays.equals(value, tag.value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}
}

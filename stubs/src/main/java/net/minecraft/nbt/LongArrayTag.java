/** Stand-in for Minecraft's {@code LongArrayTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * toString prints the array reference, not Minecraft's SNBT.
 */
public record LongArrayTag(long[] value) implements Tag {
	public long[] getAsLongArray() {
		return value;
	}

	public byte getId() {
		return TAG_LONG_ARRAY;
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(value.length);
		for (long v : value) out.writeLong(v);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LongArrayTag tag && Arrays.equals(value, tag.value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}
}

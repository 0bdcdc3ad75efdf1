/** Stand-in for Minecraft's {@code ByteArrayTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record ByteArrayTag(byte[] value) implements Tag {
	public byte getId() {
		return TAG_BYTE_ARRAY;
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(value.length);
		for (byte v : value) out.writeByte(v);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayTag tag && Arrays.equals(value, tag.value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}
}

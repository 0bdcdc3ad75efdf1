/** Stand-in for Minecraft's {@code ByteTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
	/**
	 * A new tag each call, where the game returns cached instances.
	 */
	public static ByteTag valueOf(byte value) {
		return new ByteTag(value);
	}

	public Number getAsNumber() {
		return value;
	}

	public byte getId() {
		return TAG_BYTE;
	}

	public void write(DataOutput out) throws IOException {
		out.writeByte(value);
	}
}

/** Stand-in for Minecraft's {@code IntTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
	/**
	 * Always new; Minecraft's caches small values.
	 */
	public static IntTag valueOf(int value) {
		return new IntTag(value);
	}

	public Number getAsNumber() {
		return value;
	}

	public byte getId() {
		return TAG_INT;
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(value);
	}
}

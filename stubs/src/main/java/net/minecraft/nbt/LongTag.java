/** Stand-in for Minecraft's {@code LongTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
	/**
	 * Always new; Minecraft's caches small values.
	 */
	public static LongTag valueOf(long value) {
		return new LongTag(value);
	}

	public Number getAsNumber() {
		return value;
	}

	public byte getId() {
		return TAG_LONG;
	}

	public void write(DataOutput out) throws IOException {
		out.writeLong(value);
	}
}

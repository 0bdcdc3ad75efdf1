/** Stand-in for Minecraft's {@code ShortTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
	/**
	 * Always new; Minecraft's caches small values.
	 */
	public static ShortTag valueOf(short value) {
		return new ShortTag(value);
	}

	public Number getAsNumber() {
		return value;
	}

	public byte getId() {
		return TAG_SHORT;
	}

	public void write(DataOutput out) throws IOException {
		out.writeShort(value);
	}
}

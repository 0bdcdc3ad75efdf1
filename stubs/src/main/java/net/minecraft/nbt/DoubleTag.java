/** Stand-in for Minecraft's {@code DoubleTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Always new; Minecraft's shares its zero tag.
 */
public record DoubleTag(double value) implements NumericTag {
	public static DoubleTag valueOf(double value) {
		return new DoubleTag(value);
	}

	public Number getAsNumber() {
		return value;
	}

	public byte getId() {
		return TAG_DOUBLE;
	}

	public void write(DataOutput out) throws IOException {
		out.writeDouble(value);
	}
}

/** Stand-in for Minecraft's {@code FloatTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
	/**
	 * Always new; Minecraft's shares its zero tag.
	 */
	public static FloatTag valueOf(float value) {
		return new FloatTag(value);
	}

	public Number getAsNumber() {
		return value;
	}

	public byte getId() {
		return TAG_FLOAT;
	}

	public void write(DataOutput out) throws IOException {
		out.writeFloat(value);
	}
}

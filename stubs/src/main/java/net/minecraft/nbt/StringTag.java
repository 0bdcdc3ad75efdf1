/** Stand-in for Minecraft's {@code StringTag}. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String getAsString) implements Tag {
	public static final TagType<StringTag> TYPE = new TagType<>(TAG_STRING);

	/**
	 * Accepts null; Minecraft's rejects it, reuses empty.
	 */
	public static StringTag valueOf(String value) {
		return new StringTag(value);
	}

	public byte getId() {
		return TAG_STRING;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(getAsString);
	}
}

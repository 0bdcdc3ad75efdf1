/** Stand-in for Minecraft's {@code NumericTag}: a tag holding one number. */
package net.minecraft.nbt;

public interface NumericTag extends Tag {
	Number getAsNumber();

	default int getAsInt() {
		return getAsNumber().intValue();
	}
}

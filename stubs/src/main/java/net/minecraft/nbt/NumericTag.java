package net.minecraft.nbt;

/** Stand-in for Minecraft's {@code NumericTag}: a tag holding one number. */
public interface NumericTag extends Tag {
	Number getAsNumber();

	default int getAsInt() {
		return getAsNumber().intValue();
	}

	default long getAsLong() {
		return getAsNumber().longValue();
	}

	default float getAsFloat() {
		return getAsNumber().floatValue();
	}

	default double getAsDouble() {
		return getAsNumber().doubleValue();
	}
}

/** Stand-in for Minecraft's {@code Component}: chat text, literal or translated through {@link net.minecraft.locale.Language}. */
package net.minecraft.network.chat;

public interface Component {
	/** The text as shown, with translation keys resolved. */
	String getString();

	static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
	static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }
	static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}

/** Stand-in for Minecraft's {@code MutableComponent}: literal text or a translation key with arguments. */
package net.minecraft.network.chat;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
	@Nullable private final String text, key;
	private final Object[] args;

	MutableComponent(@Nullable String text, @Nullable String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

	@Override public String getString() { return key == null ? text : Language.getInstance().format(key, args); }
	@Override public String toString() { return getString(); }
}

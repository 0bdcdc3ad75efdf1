/** Stand-in for Minecraft's {@code MutableComponent}: a component that more text can be appended to. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
	@Nullable private final String text, key;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();

	MutableComponent(@Nullable String text, @Nullable String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

	public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
	public MutableComponent append(String sibling) { return append(Component.literal(sibling)); }
	@Nullable public String getKey() { return key; }
	public Object[] getArgs() { return args; }

	@Override public String getString() {
		StringBuilder out = new StringBuilder(key == null ? text : Language.getInstance().format(key, args));
		siblings.forEach(sibling -> out.append(sibling.getString()));
		return out.toString();
	}

	@Override public String toString() { return getString(); }
}

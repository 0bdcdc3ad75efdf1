/** Stand-in for Minecraft's {@code I18n}: asks the loaded language. */
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
	private I18n() {}

	public static boolean exists(String key) { return Language.getInstance().has(key); }
}

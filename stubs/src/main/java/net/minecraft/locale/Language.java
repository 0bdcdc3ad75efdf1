/** Stand-in for Minecraft's {@code Language}: en_us translations of the game and the mod, read from the classpath. */
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

/**
 * Reads the en_us files of both namespaces from the classpath once, on the first getInstance, and
 * keeps that instance for good; a later file's key replaces an earlier one's. Minecraft's Language
 * is instead swapped out when the chosen language changes.
 */
public final class Language {
	/** The namespaces whose {@code assets/<namespace>/lang/en_us.json} are read. */
	public static final List<String> NAMESPACES = List.of("minecraft", "worldplanner");
	private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
	private static volatile Language instance;
	private final Map<String, String> entries;

	private Language(Map<String, String> entries) { this.entries = entries; }

	public static Language getInstance() {
		if (instance == null) {
			synchronized (Language.class) {
				if (instance == null) instance = new Language(load());
			}
		}
		return instance;
	}

	private static Map<String, String> load() {
		Map<String, String> entries = new HashMap<>();
		ClassLoader loader = Language.class.getClassLoader();
		for (String namespace : NAMESPACES) {
			try {
				for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
					try (InputStream in = url.openStream()) {
						for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
							entries.put(e.getKey(), e.getValue().getAsString());
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Could not read the " + namespace + " language file", e);
			}
		}
		return Map.copyOf(entries);
	}

	public boolean has(String key) { return entries.containsKey(key); }
	public String getOrDefault(String key) { return getOrDefault(key, key); }
	public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

	/** The translation of {@code key} with {@code %s}, {@code %d} and {@code %n$s} replaced by the arguments. */
	public String format(String key, Object... args) {
		Matcher m = ARGUMENT.matcher(getOrDefault(key));
		StringBuilder out = new StringBuilder();
		int next = 0;
		while (m.find()) {
			String replacement;
			if (m.group(2).equals("%")) replacement = "%";
			else {
				int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
				Object arg = index < args.length ? args[index] : "";
				replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
			}
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		return m.appendTail(out).toString();
	}
}

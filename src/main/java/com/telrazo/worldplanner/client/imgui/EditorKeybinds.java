package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlannerClientConfig;

import imgui.ImGui;
import imgui.flag.ImGuiKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The editor's layer and brush shortcuts, rebindable through {@link WorldPlannerClientConfig}.
 *
 * <p>Keys are the {@link ImGuiKey} constants by name, stored joined by commas so a
 * bind can hold two.
 */
public final class EditorKeybinds {
	/** How many keys one bind can hold. */
	public static final int SLOTS = 2;

	/** One rebindable editor shortcut. */
	public enum Action {
		LAYER_BIOMES("layerBiomes", "Biomes layer"),
		LAYER_STRUCTURES("layerStructures", "Structures layer"),
		LAYER_TERRAIN("layerTerrain", "Terrain layer"),
		LAYER_WATER("layerWater", "Water layer"),
		LAYER_PATHS("layerPaths", "Paths layer"),
		LAYER_RULES("layerRules", "Rules layer"),
		LAYER_CHANCE("layerChance", "Chance layer"),
		LAYER_SELECTION("layerSelection", "Selection layer"),
		BRUSH_1("brush1", "Brush 1 (Round)"),
		BRUSH_2("brush2", "Brush 2 (Square)"),
		BRUSH_3("brush3", "Brush 3 (Bucket)"),
		BRUSH_4("brush4", "Brush 4 (Spray)"),
		BRUSH_5("brush5", "Brush 5 (Smooth)"),
		BRUSH_SMALLER("brushSmaller", "Smaller brush"),
		BRUSH_BIGGER("brushBigger", "Bigger brush");

		public final String id;
		public final String label;

		Action(String id, String label) {
			this.id = id;
			this.label = label;
		}
	}

	/** How some key names are shown: as their symbol or a shorter word. */
	private static final Map<String, String> DISPLAY = Map.ofEntries(
			Map.entry("LeftBracket", "["), Map.entry("RightBracket", "]"),
			Map.entry("Apostrophe", "'"), Map.entry("Comma", ","),
			Map.entry("Minus", "-"), Map.entry("Period", "."),
			Map.entry("Slash", "/"), Map.entry("Semicolon", ";"),
			Map.entry("Equal", "="), Map.entry("Backslash", "\\"),
			Map.entry("GraveAccent", "`"),
			Map.entry("LeftArrow", "Left"), Map.entry("RightArrow", "Right"),
			Map.entry("UpArrow", "Up"), Map.entry("DownArrow", "Down"));

	/** Lower-cased key names to keys, for reading a config written by hand. */
	private static final Map<String, Integer> BY_NAME = new HashMap<>();
	private static final Map<Integer, String> NAMES = new HashMap<>();
	private static final List<Integer> BINDABLE;

	static {
		List<Integer> keys = new ArrayList<>();
		// Every public static int field of ImGuiKey is treated as a key code. Fields that cannot
		// be read are skipped, and so are the range markers (NamedKey_BEGIN...) and the old
		// KeyPadEnter alias, which share codes with real keys.
		for (Field field : ImGuiKey.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
				continue;
			}
			int key;
			try {
				key = field.getInt(null);
			} catch (IllegalAccessException ignored) {
				continue;
			}
			if (!isBindable(key) || field.getName().indexOf('_') > 0 || field.getName().equals("KeyPadEnter")) {
				continue;
			}
			// A Java field name cannot start with a digit, so the leading underscore is dropped;
			// the digit key is stored as "0", not "_0".
			String name = field.getName().startsWith("_") ? field.getName().substring(1) : field.getName();
			BY_NAME.put(name.toLowerCase(Locale.ROOT), key);
			NAMES.put(key, name);
			keys.add(key);
		}
		// Sorted by code, so the picker lists keys in a stable order.
		Collections.sort(keys);
		BINDABLE = List.copyOf(keys);
	}

	private EditorKeybinds() {
	}

	/** Whether a key code may be bound: Tab to KeypadEqual, leaving out Escape and LeftCtrl to Menu; gamepad keys follow. */
	private static boolean isBindable(int key) {
		// For example, Enter and 0 may be bound, while Escape and LeftSuper may not.
		return key >= ImGuiKey.Tab && key <= ImGuiKey.KeypadEqual
				&& !(key >= ImGuiKey.LeftCtrl && key <= ImGuiKey.Menu)
				&& key != ImGuiKey.Escape;
	}

	/** Every key that may be bound, in code order, for the rebinding picker. */
	public static List<Integer> bindableKeys() {
		return BINDABLE;
	}

	// region Reading and binding

	/** Memoized {@link #parse} for {@link #keys}, invalidated whenever the config string changes. */
	private static final java.util.Map<Action, String> parsedFrom = new java.util.EnumMap<>(Action.class);
	private static final java.util.Map<Action, int[]> parsed = new java.util.EnumMap<>(Action.class);

	/** The keys bound to {@code action}; empty slots are zero. */
	public static int[] keys(Action action) {
		String raw = WorldPlannerClientConfig.keybind(action.id);
		// On the first call parsedFrom has no entry, so equals is false and the string is always
		// parsed. The array returned is the cached one, so writes to it show up in later calls.
		if (!raw.equals(parsedFrom.get(action))) {
			parsed.put(action, parse(raw));
			parsedFrom.put(action, raw);
		}
		return parsed.get(action);
	}

	/** Whether any of the action's keys was pressed this frame (or repeated, if allowed). */
	public static boolean pressed(Action action, boolean repeat) {
		for (int key : keys(action)) {
			if (key != ImGuiKey.None && ImGui.isKeyPressed(key, repeat)) {
				return true;
			}
		}
		return false;
	}

	/** Decodes a stored bind; names it does not recognize are dropped. */
	public static int[] parse(String raw) {
		int[] keys = new int[SLOTS];
		int slot = 0;
		// Parts are trimmed and matched without regard to case. For example, "a, UpArrow, b" binds
		// A and UpArrow, and b is dropped because both slots are full. An empty string leaves both
		// slots zero.
		for (String part : raw.split(",")) {
			Integer key = BY_NAME.get(part.trim().toLowerCase(Locale.ROOT));
			if (key != null && slot < SLOTS) {
				keys[slot++] = key;
			}
		}
		return keys;
	}

	/** Encodes keys back to the stored form; zero slots are dropped, so a cleared bind writes empty. */
	public static String format(int[] keys) {
		StringBuilder out = new StringBuilder();
		for (int key : keys) {
			// Zero is never a bindable code, so it has no name and is skipped.
			String name = NAMES.get(key);
			if (name != null) {
				if (!out.isEmpty()) {
					out.append(',');
				}
				out.append(name);
			}
		}
		return out.toString();
	}

	/** How a key is shown: its name, with keypad keys and some others given shorter forms. */
	public static String display(int key) {
		String name = NAMES.get(key);
		if (name == null) {
			return "";
		}
		if (name.startsWith("Keypad")) {
			// For example, "Keypad7" is shown as "Num 7".
			return "Num " + name.substring("Keypad".length());
		}
		return DISPLAY.getOrDefault(name, name);
	}

	/** The bound keys as one menu-ready string, e.g. {@code 8 or Up}, or empty when nothing is bound. */
	public static String describe(Action action) {
		StringBuilder out = new StringBuilder();
		for (int key : keys(action)) {
			if (key != ImGuiKey.None) {
				if (!out.isEmpty()) {
					out.append(" or ");
				}
				out.append(display(key));
			}
		}
		return out.toString();
	}

	// endregion
}

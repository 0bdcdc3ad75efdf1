/*
 * Declares the client-side settings for the planner editor: overlay colours and opacities, the
 * brush size limit, map icon scale and zoom speed, image export size, and editor shortcuts. One
 * static initialiser defines them all on a builder and builds SPEC. Every accessor reads the live
 * value once SPEC is loaded and falls back to the declared default before that, so callers can
 * query early. Colours are checked to be six hex digits, with an optional leading '#'. They are
 * then packed into ImGui's ABGR int with opacity as alpha.
 */
package com.telrazo.worldplanner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class WorldPlannerClientConfig {
	public static final ModConfigSpec SPEC;

	public static final ModConfigSpec.ConfigValue<String> SELECTION_FILL_COLOR;
	public static final ModConfigSpec.DoubleValue SELECTION_FILL_OPACITY;
	public static final ModConfigSpec.ConfigValue<String> SELECTION_EDGE_COLOR;
	public static final ModConfigSpec.DoubleValue SELECTION_EDGE_OPACITY;

	public static final ModConfigSpec.ConfigValue<String> HEIGHT_RAISED_COLOR;
	public static final ModConfigSpec.ConfigValue<String> HEIGHT_LOWERED_COLOR;
	public static final ModConfigSpec.DoubleValue HEIGHT_OPACITY;

	public static final ModConfigSpec.ConfigValue<String> WATER_COLOR;
	public static final ModConfigSpec.DoubleValue WATER_OPACITY;

	public static final ModConfigSpec.IntValue MAX_BRUSH_SIZE;

	public static final ModConfigSpec.DoubleValue STRUCTURE_ICON_SCALE;
	public static final ModConfigSpec.DoubleValue ZOOM_SENSITIVITY;

	/**
	 * These bounds are shared by the width and height ranges below.
	 */
	public static final int MIN_EXPORT_SIZE = 16;
	public static final int MAX_EXPORT_SIZE = 16384;
	public static final ModConfigSpec.IntValue EXPORT_WIDTH;
	public static final ModConfigSpec.IntValue EXPORT_HEIGHT;

	/** Editor keyboard shortcuts, one list per action, in registration order. */
	public static final Map<String, ModConfigSpec.ConfigValue<String>> KEYBINDS = new LinkedHashMap<>();

	/** Comma separated list of ImGui key names. */
	private static final Pattern KEY_LIST = Pattern.compile("[A-Za-z0-9_, ]*");
	/**
	 * Both patterns and KEYBINDS are initialised before the static block because they appear
	 * earlier in the text, and the block needs them. KEY_LIST also matches the empty string, which
	 * is how a shortcut is left unbound.
	 */
	private static final Pattern HEX = Pattern.compile("#?[0-9a-fA-F]{6}");

	private WorldPlannerClientConfig() {}

	/**
	 * Records each defined value under its action name as it is built. The validator rejects
	 * non-strings and any character outside letters, digits, underscore, comma and space.
	 */
	private static void keybind(ModConfigSpec.Builder builder, String name, String defaultValue, String comment) {
		KEYBINDS.put(name, builder.comment(comment).define(name, defaultValue, value ->
			value instanceof String s && KEY_LIST.matcher(s).matches()));
	}

	/** The configured shortcut for an editor action, or an empty string if it is unbound or unknown. */
	public static String keybind(String name) {
		// An unknown action name gives the same empty result as an unbound one, so callers treat
		// both as having no shortcut.
		ModConfigSpec.ConfigValue<String> value = KEYBINDS.get(name);
		if (value == null)
			return "";
		return SPEC.isLoaded() ? value.get() : value.getDefault();
	}

	private static ModConfigSpec.ConfigValue<String> colour(ModConfigSpec.Builder builder, String name, String defaultValue, String comment) {
		return builder.comment(comment).define(name, defaultValue, value -> value instanceof String s && HEX.matcher(s.trim()).matches());
	}

	/**
	 * An overlay colour as ImGui expects it: packed ABGR with the configured opacity applied as alpha.
	 */
	public static int imguiColour(ModConfigSpec.ConfigValue<String> colour, ModConfigSpec.DoubleValue opacity) {
		// Colour and opacity switch to their defaults together, so a colour is never mixed with a
		// loaded opacity from another source.
		String hex = SPEC.isLoaded() ? colour.get() : colour.getDefault();
		double alpha = SPEC.isLoaded() ? opacity.get() : (double) opacity.getDefault();
		return imguiColour(hex, alpha);
	}

	/** An overlay colour with an explicit opacity. */
	public static int imguiColour(ModConfigSpec.ConfigValue<String> colour, double opacity) {
		// Only the colour comes from config. The caller's opacity is passed on unchanged and is
		// clamped to 0..1 in the private overload.
		return imguiColour(SPEC.isLoaded() ? colour.get() : colour.getDefault(), opacity);
	}

	public static double waterOpacity() {
		return SPEC.isLoaded() ? WATER_OPACITY.get() : WATER_OPACITY.getDefault();
	}

	public static double heightOpacity() {
		return SPEC.isLoaded() ? HEIGHT_OPACITY.get() : HEIGHT_OPACITY.getDefault();
	}

	/**
	 * The value is a radius r from 1 to 512. At the upper limit a brush paints 2r+1 = 1025 cells
	 * across.
	 */
	public static int maxBrushRadius() {
		return SPEC.isLoaded() ? MAX_BRUSH_SIZE.get() : MAX_BRUSH_SIZE.getDefault();
	}

	public static float structureIconScale() {
		// Both branches give a boxed Double, which is unboxed with doubleValue before it is
		// narrowed to float.
		return (float) (SPEC.isLoaded() ? STRUCTURE_ICON_SCALE.get() : STRUCTURE_ICON_SCALE.getDefault()).doubleValue();
	}

	public static float zoomSensitivity() {
		return (float) (SPEC.isLoaded() ? ZOOM_SENSITIVITY.get() : ZOOM_SENSITIVITY.getDefault()).doubleValue();
	}

	public static int exportWidth() {
		return SPEC.isLoaded() ? EXPORT_WIDTH.get() : EXPORT_WIDTH.getDefault();
	}

	public static int exportHeight() {
		return SPEC.isLoaded() ? EXPORT_HEIGHT.get() : EXPORT_HEIGHT.getDefault();
	}

	private static int imguiColour(String hex, double opacity) {
		String digits = hex.trim();
		if (digits.startsWith("#"))
			digits = digits.substring(1);
		// Six hex digits fit in 24 bits, so a validated colour parses to a non-negative int with
		// no overflow.
		int rgb = Integer.parseInt(digits, 16);
		// Clamping first means an explicit opacity outside 0..1 saturates to fully clear or fully
		// solid instead of spilling into the colour bits.
		int alpha = (int) Math.round(Math.clamp(opacity, 0, 1) * 255);
		// The red and blue bytes are swapped to give ABGR. For example, "#4C9AFF" at opacity 1
		// gives alpha 0xFF, then 0xFF, 0x9A and 0x4C, which is 0xFFFF9A4C.
		return alpha << 24 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
	}

	static {
		// Each push opens a nested section and the matching pop closes it. The resulting paths
		// look like overlays.selection.fillColor, and a missing pop would nest every later section
		// inside the open one.
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

		builder.comment("Colours of the overlays drawn on the planner map. Colours are #RRGGBB hex.").push("overlays");

		builder.comment("The tint over selected cells and the outline around the selected area.").push("selection");
		SELECTION_FILL_COLOR = colour(builder, "fillColor", "#4C9AFF", "Colour of the tint over selected cells.");
		SELECTION_FILL_OPACITY = builder.comment("Opacity of the selection tint, from 0 (invisible) to 1 (solid).")
			.defineInRange("fillOpacity", 0.30, 0.0, 1.0);
		SELECTION_EDGE_COLOR = colour(builder, "edgeColor", "#9ECBFF", "Colour of the selection outline.");
		SELECTION_EDGE_OPACITY = builder.comment("Opacity of the selection outline, from 0 (invisible) to 1 (solid).")
			.defineInRange("edgeOpacity", 0.94, 0.0, 1.0);
		builder.pop();

		builder.comment("The shading that shows raised and lowered terrain.").push("height");
		HEIGHT_RAISED_COLOR = colour(builder, "raisedColor", "#FFFFFF", "Colour of terrain above the natural height.");
		HEIGHT_LOWERED_COLOR = colour(builder, "loweredColor", "#000000", "Colour of terrain below the natural height.");
		// Stored under the key "intensity" but exposed as HEIGHT_OPACITY and heightOpacity(). It
		// does not clash with water.intensity because the two sit in different sections.
		HEIGHT_OPACITY = builder.comment("Opacity of the shading at the maximum height offset, from 0 (off) to 1 (solid).",
			"Smaller offsets fade proportionally.").defineInRange("intensity", 0.70, 0.0, 1.0);
		builder.pop();

		builder.comment("The tint over ground that ends up below sea level, and so under water.").push("water");
		WATER_COLOR = colour(builder, "color", "#2C6FC4", "Colour of the tint over submerged ground.");
		WATER_OPACITY = builder.comment("Opacity of the water tint, from 0 (off) to 1 (solid).")
			.defineInRange("intensity", 0.45, 0.0, 1.0);
		builder.pop();

		// This closes the outer overlays section, so brushes, map, imageExport and keybinds are
		// top-level sections.
		builder.pop();

		builder.push("brushes");

		MAX_BRUSH_SIZE = builder.comment("The largest brush radius the size slider allows, in cells.",
				"A radius of r paints a square of 2r+1 cells. Very large brushes can be slow.")
			.defineInRange("maxBrushRadius", 24, 1, 512);

		builder.pop();

		builder.push("map");

		STRUCTURE_ICON_SCALE = builder.comment("Multiplier for the size of structure icons on the map.",
				"1 draws them one cell wide (never smaller than 14 pixels).")
			.defineInRange("structureIconScale", 1.0, 0.25, 4.0);

		ZOOM_SENSITIVITY = builder.comment("How far each scroll wheel step zooms, on the map and in the 3D preview.",
				"1 is the default speed, 2 zooms twice as fast, 0.5 half as fast.")
			.defineInRange("zoomSensitivity", 1.0, 0.1, 5.0);

		builder.pop();

		builder.comment("The \"Export image\" buttons on the 3D previews. Images are rendered at this size",
				"whatever the size of the window, framed like the preview but widened or narrowed",
				"to fit the shape. Sizes above what the graphics card supports are capped.").push("imageExport");

		// Both sizes are limited to MIN_EXPORT_SIZE..MAX_EXPORT_SIZE, which is 16 to 16384 pixels.
		EXPORT_WIDTH = builder.comment("Width of exported images, in pixels.")
			.defineInRange("width", 1920, MIN_EXPORT_SIZE, MAX_EXPORT_SIZE);
		EXPORT_HEIGHT = builder.comment("Height of exported images, in pixels.")
			.defineInRange("height", 1080, MIN_EXPORT_SIZE, MAX_EXPORT_SIZE);

		builder.pop();

		builder.comment("Keyboard shortcuts in the plan editor. Each is a comma separated list of keys by",
				"ImGui key name: A-Z, 0-9, F1-F12, Keypad0-Keypad9, LeftBracket, RightBracket, Minus,",
				"Equal, Comma, Period, Slash, Semicolon, Apostrophe, Backslash, GraveAccent, Tab, Space...",
				"Leave one empty to unbind it. Shortcuts never fire with Ctrl or Alt held.").push("keybinds");

		// The order of these calls is the iteration order of KEYBINDS. A default such as "T,H"
		// binds one action to two keys.
		keybind(builder, "layerBiomes", "B", "Switch to the Biomes layer.");
		keybind(builder, "layerStructures", "S", "Switch to the Structures layer.");
		keybind(builder, "layerTerrain", "T,H", "Switch to the Terrain layer.");
		keybind(builder, "layerWater", "W", "Switch to the Water layer.");
		keybind(builder, "layerPaths", "P", "Switch to the Paths layer.");
		keybind(builder, "layerRules", "R", "Switch to the Rules layer (spawns, ores, block swaps).");
		keybind(builder, "layerChance", "C", "Switch to the Chance layer (spots and options the world seed picks from).");
		keybind(builder, "layerSelection", "M", "Switch to the Selection layer.");

		keybind(builder, "brush1", "1", "Pick the first brush (Round).");
		keybind(builder, "brush2", "2", "Pick the second brush (Square).");
		keybind(builder, "brush3", "3", "Pick the third brush (Bucket).");
		keybind(builder, "brush4", "4", "Pick the fourth brush (Spray).");
		keybind(builder, "brush5", "5", "Pick the fifth brush (Smooth, Terrain layer only).");
		keybind(builder, "brushSmaller", "LeftBracket", "Make the brush smaller.");
		keybind(builder, "brushBigger", "RightBracket", "Make the brush bigger.");

		builder.pop();

		// This runs after every define, so SPEC covers every value declared above. WorldPlanner
		// registers it as the CLIENT config.
		SPEC = builder.build();
	}
}

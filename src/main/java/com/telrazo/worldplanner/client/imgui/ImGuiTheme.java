/*
 * Defines the colours and layout sizes for the ImGui screens. The colour constants are packed
 * once, when the class loads, by rgba into the ABGR ints that the draw-list calls take. fromArgb
 * converts ARGB values into the same layout. apply writes rounding, padding, spacing and float
 * RGBA style colours into an ImGuiStyle. ImGuiRuntime calls it while starting the context, just
 * before loadFonts builds the font atlas at FONT_SIZE.
 */
package com.telrazo.worldplanner.client.imgui;

import imgui.ImGuiStyle;
import imgui.flag.ImGuiCol;

/**
 * Theme for the ImGui surfaces: the dark, cool-tinted palette the plan editors and
 * settings screens are drawn with.
 *
 * <p>Structural values (rounding, padding, spacing) live in {@link #apply}; colours
 * are returned as packed ABGR words because that is the layout {@link imgui.ImGui#getColorU32}
 * and the draw-list {@code *U32} calls expect.
 */
public final class ImGuiTheme {

    /**
     * Pixel height that ImGuiRuntime.loadFonts passes to ImFontConfig.setSizePixels; the atlas is
     * built once per context start, so a change takes effect only then.
     */
    public static final float FONT_SIZE = 18f;

    /**
     * Each constant is computed by rgba when the class loads; for example ACCENT, rgba(76, 154,
     * 255, 255), packs to 0xFFFF9A4C with red in the lowest byte.
     */
    public static final int TEXT = rgba(230, 230, 230, 255);
    public static final int TEXT_MUTED = rgba(150, 155, 163, 255);
    public static final int ACCENT = rgba(76, 154, 255, 255);
    public static final int WARNING = rgba(255, 179, 77, 255);
    public static final int DANGER = rgba(255, 107, 107, 255);
    public static final int CANVAS_VOID = rgba(14, 16, 20, 255);
    /**
     * An alpha of 26 out of 255 makes this roughly ten percent opaque white.
     */
    public static final int GRID_LINE = rgba(255, 255, 255, 26);
    public static final int PLAN_BORDER = rgba(255, 255, 255, 204);
    public static final int ORIGIN_MARK = rgba(255, 80, 80, 224);
    public static final int BRUSH_PREVIEW = rgba(255, 255, 255, 64);
    public static final int SELECTION_FILL = rgba(76, 154, 255, 77);
    public static final int WORLDPLANNER = rgba(195, 141, 255, 255);

    private ImGuiTheme() {}

    /** Packs a colour as the ABGR word ImGui's draw list takes for untinted drawing. */
    public static int rgba(int red, int green, int blue, int alpha) {
        // Components are not masked, so each must lie in 0 to 255 or it spills into the
        // neighbouring byte; an alpha of 128 or more sets the sign bit, which is harmless for a
        // packed word.
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /** Packs an ARGB colour the same way {@link #rgba} does; zero alpha counts as opaque. */
    public static int fromArgb(int argb) {
        // The unsigned shift isolates the top byte, and zero alpha maps to 255. A bare RGB such as
        // 0x4C9AFF therefore comes out opaque and equal to ACCENT rather than fully transparent.
        int alpha = (argb >>> 24) & 0xFF;
        return rgba((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, alpha == 0 ? 255 : alpha);
    }

    /**
     * Structural sizes here are in pixels, while the colours below are float RGBA in 0 to 1 rather
     * than the packed words above, because ImGuiStyle.setColor takes separate channels.
     */
    public static void apply(ImGuiStyle style) {
        style.setWindowRounding(6f);
        style.setChildRounding(6f);
        style.setFrameRounding(4f);
        style.setPopupRounding(6f);
        style.setScrollbarRounding(8f);
        style.setGrabRounding(4f);
        style.setTabRounding(4f);
        style.setWindowBorderSize(1f);
        style.setFrameBorderSize(0f);

        style.setWindowPadding(12f, 12f);
        style.setFramePadding(8f, 5f);
        style.setItemSpacing(8f, 7f);
        style.setItemInnerSpacing(6f, 5f);
        style.setScrollbarSize(13f);
        style.setGrabMinSize(11f);
        style.setWindowTitleAlign(0.5f, 0.5f);

        set(style, ImGuiCol.Text, 0.90f, 0.90f, 0.90f, 1f);
        set(style, ImGuiCol.TextDisabled, 0.48f, 0.50f, 0.54f, 1f);
        set(style, ImGuiCol.WindowBg, 0.09f, 0.10f, 0.12f, 1f);
        set(style, ImGuiCol.ChildBg, 0.11f, 0.12f, 0.15f, 1f);
        set(style, ImGuiCol.PopupBg, 0.10f, 0.11f, 0.13f, 0.98f);
        set(style, ImGuiCol.Border, 0.22f, 0.24f, 0.28f, 1f);
        set(style, ImGuiCol.FrameBg, 0.16f, 0.18f, 0.22f, 1f);
        set(style, ImGuiCol.FrameBgHovered, 0.22f, 0.25f, 0.30f, 1f);
        set(style, ImGuiCol.FrameBgActive, 0.26f, 0.30f, 0.36f, 1f);
        set(style, ImGuiCol.TitleBg, 0.08f, 0.09f, 0.11f, 1f);
        set(style, ImGuiCol.TitleBgActive, 0.12f, 0.14f, 0.18f, 1f);
        set(style, ImGuiCol.MenuBarBg, 0.12f, 0.13f, 0.16f, 1f);
        set(style, ImGuiCol.ScrollbarBg, 0.08f, 0.09f, 0.11f, 1f);
        set(style, ImGuiCol.ScrollbarGrab, 0.24f, 0.27f, 0.32f, 1f);
        set(style, ImGuiCol.ScrollbarGrabHovered, 0.30f, 0.34f, 0.40f, 1f);
        set(style, ImGuiCol.CheckMark, 0.30f, 0.60f, 1.0f, 1f);
        set(style, ImGuiCol.SliderGrab, 0.28f, 0.55f, 0.95f, 1f);
        set(style, ImGuiCol.SliderGrabActive, 0.36f, 0.64f, 1.0f, 1f);
        set(style, ImGuiCol.Button, 0.18f, 0.21f, 0.26f, 1f);
        set(style, ImGuiCol.ButtonHovered, 0.24f, 0.31f, 0.42f, 1f);
        set(style, ImGuiCol.ButtonActive, 0.28f, 0.42f, 0.62f, 1f);
        set(style, ImGuiCol.Header, 0.20f, 0.28f, 0.40f, 1f);
        set(style, ImGuiCol.HeaderHovered, 0.25f, 0.35f, 0.50f, 1f);
        set(style, ImGuiCol.HeaderActive, 0.28f, 0.42f, 0.62f, 1f);
        set(style, ImGuiCol.Separator, 0.20f, 0.22f, 0.26f, 1f);
        set(style, ImGuiCol.Tab, 0.14f, 0.16f, 0.20f, 1f);
        set(style, ImGuiCol.TabHovered, 0.25f, 0.35f, 0.50f, 1f);
        set(style, ImGuiCol.TabActive, 0.20f, 0.28f, 0.40f, 1f);
    }

    private static void set(ImGuiStyle style, int col, float r, float g, float b, float a) {
        style.setColor(col, r, g, b, a);
    }

    @SuppressWarnings("unused")
    public static float styleVarDummy() {
        return 0f;
    }
}

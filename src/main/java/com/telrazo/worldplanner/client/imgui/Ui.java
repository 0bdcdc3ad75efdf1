package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.client.BiomeTextures;
import com.telrazo.worldplanner.client.PlanVisuals;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.ImGuiViewport;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiCond;
import imgui.flag.ImGuiHoveredFlags;
import imgui.flag.ImGuiInputTextFlags;
import imgui.flag.ImGuiMouseButton;
import imgui.flag.ImGuiStyleVar;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImString;

import java.util.ArrayDeque;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;

/** Shared ImGui helpers for the planner screens. */
public final class Ui {
  /** Window flags for a fixed, undecorated window covering the viewport. */
  public static final int FULLSCREEN_FLAGS = ImGuiWindowFlags.NoTitleBar | ImGuiWindowFlags.NoResize | ImGuiWindowFlags.NoMove
      | ImGuiWindowFlags.NoCollapse | ImGuiWindowFlags.NoBringToFrontOnFocus | ImGuiWindowFlags.NoNavFocus;

  private Ui() {}

  /** Makes the next window cover the main viewport's work area. */
  public static void fillViewport() {
    ImGuiViewport viewport = ImGui.getMainViewport();
    ImGui.setNextWindowPos(viewport.getWorkPosX(), viewport.getWorkPosY(), ImGuiCond.Always);
    ImGui.setNextWindowSize(viewport.getWorkSizeX(), viewport.getWorkSizeY(), ImGuiCond.Always);
  }

  /** Queues an item icon, clipped to the draw list's current clip rectangle. */
  public static void drawItem(ImDrawList drawList, ItemStack stack, float x, float y, float size) {
    IconLayer.record(stack, x, y, size,
        drawList.getClipRectMinX(), drawList.getClipRectMinY(),
        drawList.getClipRectMaxX(), drawList.getClipRectMaxY());
  }

  /** Draws an item icon at the cursor and reserves the space. */
  public static void itemWidget(ItemStack stack, float size) {
    ImDrawList drawList = ImGui.getWindowDrawList();
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    drawItem(drawList, stack, x, y, size);
    // Drawing to the draw list does not move the cursor. dummy reserves the space in the layout.
    ImGui.dummy(size, size);
  }

  /** Draws a flat colour swatch at the cursor and reserves the space. */
  public static void swatchWidget(int argb, float size) {
    ImDrawList drawList = ImGui.getWindowDrawList();
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    drawList.addRectFilled(x, y, x + size, y + size, ImGuiTheme.fromArgb(argb), 3f);
    drawList.addRect(x, y, x + size, y + size, ImGuiTheme.rgba(0, 0, 0, 0x80), 3f);
    ImGui.dummy(size, size);
  }

  /** Paints a biome as its texture tile, or as a flat colour when it has none. */
  public static void biomeSwatch(ImDrawList drawList, ResourceKey<Biome> biome, float x, float y, float size, float rounding) {
    BiomeTextures.Tile tile = PlanVisuals.biomeTile(biome);
    if (tile == null) {
      drawList.addRectFilled(x, y, x + size, y + size, ImGuiTheme.fromArgb(PlanVisuals.biomeColor(biome)), rounding);
      return;
    }

    if (!tile.opaque()) {
      // A tile with transparency gets the biome's background colour underneath.
      drawList.addRectFilled(x, y, x + size, y + size, ImGuiTheme.fromArgb(PlanVisuals.biomeBackground(biome)), rounding);
    }
    drawList.addImageRounded(tile.atlas(), x, y, x + size, y + size, tile.u0(), tile.v0(), tile.u1(), tile.v1(), ImGuiTheme.fromArgb(tile.tint()), rounding);
  }

  /** A biome swatch with an outline at the cursor, reserving the space. */
  public static void biomeSwatchWidget(ResourceKey<Biome> biome, float size) {
    ImDrawList drawList = ImGui.getWindowDrawList();
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    biomeSwatch(drawList, biome, x, y, size, 3f);
    drawList.addRect(x, y, x + size, y + size, ImGuiTheme.rgba(0, 0, 0, 0x80), 3f);
    ImGui.dummy(size, size);
  }

  /** A wrapped tooltip for the previous item, shown even when the item is disabled. */
  public static void tip(String text) {
    if (!ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) return;
    beginTooltip();
    // Wraps at 24 times the font size, so tooltips stay narrow at any font scale.
    ImGui.pushTextWrapPos(ImGui.getFontSize() * 24);
    ImGui.textUnformatted(text);
    ImGui.popTextWrapPos();
    endTooltip();
  }

  /** Icon markers of the open tooltips, innermost first. */
  private static final ArrayDeque<Integer> TOOLTIP_ICONS = new ArrayDeque<>();

  /** Opens a tooltip whose content can contain item or biome icons. */
  public static void beginTooltip() {
    ImGui.beginTooltip();
    TOOLTIP_ICONS.push(IconLayer.beginTooltip());
  }

  /** Closes what {@link #beginTooltip} opened and lets its icons occlude those beneath. */
  public static void endTooltip() {
    // An unbalanced call falls back to 0 instead of failing on the empty stack.
    IconLayer.occludeTooltip(TOOLTIP_ICONS.isEmpty() ? 0 : TOOLTIP_ICONS.pop());
    ImGui.endTooltip();
  }

  /** A tooltip showing the given text. */
  public static void setTooltip(String text) {
    beginTooltip();
    ImGui.textUnformatted(text);
    endTooltip();
  }

  /** Renders a small "(?)" marker whose tooltip explains a setting. */
  public static void help(String text) {
    ImGui.sameLine();
    ImGui.textDisabled("(?)");
    tip(text);
  }

  /**
   * textColored treats the text as a format string. Each "%" is doubled, so "50%" is passed as
   * "50%%" and shows literally.
   */
  public static void mutedText(String text) {
    ImGui.textColored(ImGuiTheme.TEXT_MUTED, text.replace("%", "%%"));
  }

  /** Muted text that wraps. */
  public static void mutedWrapped(String text) {
    // As textColored above: %%-escape, since ImGui treats the text as a format string.
    ImGui.pushStyleColor(ImGuiCol.Text, 0.59f, 0.61f, 0.64f, 1f);
    ImGui.textWrapped(text.replace("%", "%%"));
    ImGui.popStyleColor();
  }

  /** Wrapped text in the warning colour. */
  public static void warningWrapped(String text) {
    ImGui.pushStyleColor(ImGuiCol.Text, ImGuiTheme.WARNING);
    ImGui.textWrapped(text.replace("%", "%%"));
    ImGui.popStyleColor();
  }

  /** A button in the accent color. */
  public static boolean primaryButton(String label, float width) {
    ImGui.pushStyleColor(ImGuiCol.Button, 0.16f, 0.42f, 0.72f, 1f);
    ImGui.pushStyleColor(ImGuiCol.ButtonHovered, 0.22f, 0.50f, 0.84f, 1f);
    ImGui.pushStyleColor(ImGuiCol.ButtonActive, 0.28f, 0.58f, 0.94f, 1f);
    boolean clicked = ImGui.button(label, width, 0);
    ImGui.popStyleColor(3);
    return clicked;
  }

  /** A button in a red danger color. */
  public static boolean dangerButton(String label, float width) {
    ImGui.pushStyleColor(ImGuiCol.Button, 0.52f, 0.18f, 0.18f, 1f);
    ImGui.pushStyleColor(ImGuiCol.ButtonHovered, 0.66f, 0.24f, 0.24f, 1f);
    ImGui.pushStyleColor(ImGuiCol.ButtonActive, 0.76f, 0.30f, 0.30f, 1f);
    boolean clicked = ImGui.button(label, width, 0);
    ImGui.popStyleColor(3);
    return clicked;
  }

  /** A row of tabs that wraps onto more lines instead of running off the side. */
  public static int wrappingTabs(String id, String[] labels, int selected) {
    // No tooltips: tips is null.
    return wrappingTabs(id, labels, null, selected);
  }

  /** As above, with an optional tooltip per tab. */
  public static int wrappingTabs(String id, String[] labels, String[] tips, int selected) {
    ImGui.pushID(id);
    ImGui.pushStyleVar(ImGuiStyleVar.ItemSpacing, 4f, 4f);
    ImGui.pushStyleVar(ImGuiStyleVar.FrameRounding, 4f);

    // Cursor X is relative to the window, so right is in the same coordinates.
    float left = ImGui.getCursorPosX();
    float right = left + ImGui.getContentRegionAvailX();
    float padding = ImGui.getStyle().getFramePaddingX();
    int result = selected;
    for (int i = 0; i < labels.length; i++) {
      // The same width is passed to the button below, so the wrap check predicts exactly where the
      // button ends.
      float width = ImGui.calcTextSize(labels[i]).x + padding * 2;
      if (i > 0) {
        ImGui.sameLine();
        // Checked after sameLine: a tab that would pass the right edge starts a new line instead.
        if (ImGui.getCursorPosX() + width > right) ImGui.newLine();
      }

      // The selected tab takes the active-tab colour, the others the plain tab colour.
      boolean active = i == selected;
      // Tab colours applied to the button colours.
      ImGui.pushStyleColor(ImGuiCol.Button, ImGui.getStyle().getColor(active ? ImGuiCol.TabActive : ImGuiCol.Tab));
      ImGui.pushStyleColor(ImGuiCol.ButtonHovered, ImGui.getStyle().getColor(ImGuiCol.TabHovered));
      ImGui.pushStyleColor(ImGuiCol.ButtonActive, ImGui.getStyle().getColor(ImGuiCol.TabActive));
      // The "##i" suffix keeps IDs unique even when two labels are equal. Clicking only changes
      // the returned index, not selected.
      if (ImGui.button(labels[i] + "##" + i, width, 0)) result = i;
      ImGui.popStyleColor(3);
      // tips runs parallel to labels. A null entry means that tab has no tooltip.
      if (tips != null && tips[i] != null) tip(tips[i]);
    }

    // Must match the two pushStyleVar calls above.
    ImGui.popStyleVar(2);
    ImGui.popID();
    ImGui.separator();
    return result;
  }

  /**
   * One buffer shared by every typable slider. It is refilled from the slider's value each time a
   * type-in popup opens.
   */
  private static final ImString SLIDER_TYPE_IN = new ImString(16);

  /** An int slider that can also be filled by typing an exact value after a right-click. */
  public static boolean sliderIntTypable(String id, int[] value, int min, int max, String format) {
    boolean changed = ImGui.sliderInt(id, value, min, max, format);
    boolean hovered = ImGui.isItemHovered();
    tip("Right-click to type an exact number.");

    String popup = id + "-typein";
    // Loads the current value, so the field starts from it instead of from another slider's
    // leftovers.
    if (hovered && ImGui.isMouseClicked(ImGuiMouseButton.Right)) {
      SLIDER_TYPE_IN.set(String.valueOf(value[0]));
      ImGui.openPopup(popup);
    }

    if (ImGui.beginPopup(popup)) {
      // Keeps keyboard focus in the field, so typing goes there directly.
      ImGui.setKeyboardFocusHere();
      if (ImGui.inputText("##value", SLIDER_TYPE_IN, ImGuiInputTextFlags.CharsDecimal | ImGuiInputTextFlags.EnterReturnsTrue | ImGuiInputTextFlags.AutoSelectAll)) {
        try {
          // Out-of-range input is clamped, e.g. 500 with max 256 gives 256. Unparsable text leaves
          // the value unchanged, but the popup still closes.
          value[0] = Mth.clamp(Integer.parseInt(SLIDER_TYPE_IN.get().trim()), min, max);
          changed = true;
        } catch (NumberFormatException ignored) {
        }
        ImGui.closeCurrentPopup();
      }
      ImGui.endPopup();
    }
    return changed;
  }

  public static ItemStack stackOf(ResourceLocation itemId) {
    return new ItemStack(BuiltInRegistries.ITEM.get(itemId));
  }
}

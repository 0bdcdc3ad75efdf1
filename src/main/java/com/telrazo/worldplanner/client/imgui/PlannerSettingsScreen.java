/*
 * Builds a full-screen ImGui settings screen whose four tabs edit overlay colours, map and brush
 * numbers, editor keybinds and the forced plan for new worlds. init copies each config value into
 * a working field, and drawUi redraws the tabs every frame from those fields. Each widget edits
 * its working copy, and when it reports a change the value is written straight into the config
 * value, setting clientDirty or commonDirty. Rebinding spans frames: a click stores the target in
 * listening, and captureKey consumes a later key press. onScreenClosed saves only the specs marked
 * dirty, and every write is skipped while its spec is not loaded.
 */
package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlannerClientConfig;
import com.telrazo.worldplanner.WorldPlannerConfig;
import com.telrazo.worldplanner.plan.PlanStorage;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.flag.ImGuiColorEditFlags;
import imgui.flag.ImGuiKey;
import imgui.flag.ImGuiMouseButton;
import imgui.type.ImInt;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * One place for every setting the mod offers: how the editor looks, the map's behaviour, the
 * editor's shortcuts, and which plan (if any) newly generated worlds always follow.
 * <p>
 * Appearance, map and keybind settings are written to the client config; the forced plan is
 * written to the common config. Each is saved to disk when the screen closes.
 */
public final class PlannerSettingsScreen extends ImGuiScreen {

    /**
     * Index order matters: drawUi and resetCurrentTab switch on the same index, with 0 to 2
     * handled explicitly and any other index falling to the world tab.
     */
    private static final String[] TABS = {"Overlays", "Map & brushes", "Keybinds", "World generation"};

    /** Fixed width of the key columns, so a rebind never shifts the rows around it. */
    private static final float KEY_SLOT_WIDTH = 130.0F;
    /**
     * X offset handed to sameLine on every row, so all controls start in one column whatever the
     * label length.
     */
    private static final float LABEL_WIDTH = 215.0F;

    /** Colour edits without text inputs and without an alpha channel. */
    private static final int COLOR_FLAGS = ImGuiColorEditFlags.NoAlpha | ImGuiColorEditFlags.NoInputs;

    /** A fixed little terrain scene for the appearance preview -- independent of the live map. */
    private static final int PREVIEW_LAND = ImGuiTheme.rgba(90, 143, 75, 255);
    private static final int PREVIEW_LAND_ALT = ImGuiTheme.rgba(107, 158, 85, 255);
    private static final int PREVIEW_SAND = ImGuiTheme.rgba(200, 187, 133, 255);

    /**
     * Current index into TABS, replaced each frame by the value Ui.wrappingTabs returns; starts at
     * 0, the overlays tab.
     */
    private int tab;

    // Working copies of the overlay colours; written to the client config on every change.
    private final float[] selectionFill = new float[3];
    /**
     * Single-element arrays because the ImGui float widgets write the edited value back through
     * the array.
     */
    private final float[] selectionFillOpacity = new float[1];
    private final float[] selectionEdge = new float[3];
    private final float[] selectionEdgeOpacity = new float[1];
    private final float[] heightRaised = new float[3];
    private final float[] heightLowered = new float[3];
    private final float[] heightIntensity = new float[1];
    private final float[] water = new float[3];
    private final float[] waterIntensity = new float[1];

    // The same working-copy pattern for the map's own numbers.
    private final int[] maxBrushRadius = new int[1];
    private final float[] iconScale = new float[1];
    private final float[] zoomSensitivity = new float[1];
    /**
     * ImInt plays the same write-back role for inputInt that the arrays play for sliders.
     */
    private final ImInt exportWidth = new ImInt();
    private final ImInt exportHeight = new ImInt();

    /** Name of the plan new worlds are forced to use; empty for none. */
    private String forcePlan = "";

    /** Non-null while waiting for the next key press to rebind it. */
    @Nullable
    private EditorKeybinds.Action listening;
    /**
     * 0 for the main key, 1 for the second; only read while listening is non-null.
     */
    private int listeningSlot;

    /** Tracked separately, so closing always writes out exactly the config that changed. */
    private boolean clientDirty;
    private boolean commonDirty;

    /**
     * The working copies stay zero until init fills them.
     */
    public PlannerSettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("worldplanner.settings.title"), parent);
    }

    /**
     * Every call overwrites the working copies from the config; nothing is lost, since each edit
     * was already written through when it was made.
     */
    @Override
    protected void init() {
        // Reads fall back to the defaults while a config is not loaded.
        readColour(WorldPlannerClientConfig.SELECTION_FILL_COLOR, selectionFill);
        readColour(WorldPlannerClientConfig.SELECTION_EDGE_COLOR, selectionEdge);
        readColour(WorldPlannerClientConfig.HEIGHT_RAISED_COLOR, heightRaised);
        readColour(WorldPlannerClientConfig.HEIGHT_LOWERED_COLOR, heightLowered);
        readColour(WorldPlannerClientConfig.WATER_COLOR, water);
        selectionFillOpacity[0] = readFloat(WorldPlannerClientConfig.SELECTION_FILL_OPACITY);
        selectionEdgeOpacity[0] = readFloat(WorldPlannerClientConfig.SELECTION_EDGE_OPACITY);
        heightIntensity[0] = readFloat(WorldPlannerClientConfig.HEIGHT_OPACITY);
        waterIntensity[0] = readFloat(WorldPlannerClientConfig.WATER_OPACITY);

        iconScale[0] = readFloat(WorldPlannerClientConfig.STRUCTURE_ICON_SCALE);
        zoomSensitivity[0] = readFloat(WorldPlannerClientConfig.ZOOM_SENSITIVITY);
        maxBrushRadius[0] = WorldPlannerClientConfig.maxBrushRadius();
        exportWidth.set(WorldPlannerClientConfig.exportWidth());
        exportHeight.set(WorldPlannerClientConfig.exportHeight());

        // A loaded value is trimmed, while the default is used as it stands.
        forcePlan = WorldPlannerConfig.SPEC.isLoaded()
                ? WorldPlannerConfig.FORCE_PLAN.get().trim()
                : WorldPlannerConfig.FORCE_PLAN.getDefault();
    }

    @Override
    protected void drawUi() {
        Ui.fillViewport();

        if (ImGui.begin("###wp-settings", Ui.FULLSCREEN_FLAGS)) {
            ImGui.text("Settings");
            ImGui.sameLine();
            Ui.mutedText("   how the planner looks and behaves");
            ImGui.separator();

            if (!WorldPlannerClientConfig.SPEC.isLoaded()) {
                ImGui.textColored(ImGuiTheme.DANGER, "The config has not loaded, so nothing can be changed here.");
                ImGui.separator();
            }

            tab = Ui.wrappingTabs("wp-settings-tabs", TABS, tab);

            // One child holds the body, so the footer below never scrolls away on a short window.
            float bodyHeight = ImGui.getContentRegionAvailY() - 44.0F;
            if (ImGui.beginChild("###wp-settings-body", 0.0F, bodyHeight, true)) {
                // Disabled while the config is unloaded: the values still render, but nothing
                // can be dragged into a write the spec cannot take.
                ImGui.beginDisabled(!WorldPlannerClientConfig.SPEC.isLoaded());
                // Every tab body is drawn inside the disabled block, so an unloaded client spec
                // greys out all four tabs.
                switch (tab) {
                    case 0 -> drawOverlaysTab();
                    case 1 -> drawMapTab();
                    case 2 -> drawKeybindsTab();
                    default -> drawWorldTab();
                }
                ImGui.endDisabled();
            }
            ImGui.endChild();

            ImGui.separator();
            drawFooter();
        }
        ImGui.end();
    }

    private void drawOverlaysTab() {
        drawOverlayPreview();

        ImGui.spacing();
        section("Selection");
        if (colourRow("Fill colour", selectionFill)) {
            writeColour(WorldPlannerClientConfig.SELECTION_FILL_COLOR, selectionFill);
        }
        if (sliderRow("Fill opacity", selectionFillOpacity, 0.0F, 1.0F, "%.2f")) {
            write(WorldPlannerClientConfig.SELECTION_FILL_OPACITY, selectionFillOpacity[0]);
        }
        if (colourRow("Outline colour", selectionEdge)) {
            writeColour(WorldPlannerClientConfig.SELECTION_EDGE_COLOR, selectionEdge);
        }
        if (sliderRow("Outline opacity", selectionEdgeOpacity, 0.0F, 1.0F, "%.2f")) {
            write(WorldPlannerClientConfig.SELECTION_EDGE_OPACITY, selectionEdgeOpacity[0]);
        }

        section("Terrain height");
        if (colourRow("Raised ground", heightRaised)) {
            writeColour(WorldPlannerClientConfig.HEIGHT_RAISED_COLOR, heightRaised);
        }
        if (colourRow("Lowered ground", heightLowered)) {
            writeColour(WorldPlannerClientConfig.HEIGHT_LOWERED_COLOR, heightLowered);
        }
        if (sliderRow("Shading strength", heightIntensity, 0.0F, 1.0F, "%.2f")) {
            write(WorldPlannerClientConfig.HEIGHT_OPACITY, heightIntensity[0]);
        }
        hint("Full strength is reached at the largest height offset; smaller ones fade towards it.");

        section("Water");
        if (colourRow("Tint colour", water)) {
            writeColour(WorldPlannerClientConfig.WATER_COLOR, water);
        }
        if (sliderRow("Tint strength", waterIntensity, 0.0F, 1.0F, "%.2f")) {
            write(WorldPlannerClientConfig.WATER_OPACITY, waterIntensity[0]);
        }
        hint("Shown over ground that ends up below sea level.");
    }

    private void drawMapTab() {
        section("Map");
        if (sliderRow("Structure icon size", iconScale, 0.25F, 4.0F, "%.2fx")) {
            write(WorldPlannerClientConfig.STRUCTURE_ICON_SCALE, iconScale[0]);
        }
        // The hint states the meaning of a scale of 1; the slider itself only bounds the value to
        // 0.25 to 4.
        hint("1 draws an icon one chunk wide, never smaller than 14 pixels.");

        if (sliderRow("Zoom speed", zoomSensitivity, 0.1F, 5.0F, "%.2fx")) {
            write(WorldPlannerClientConfig.ZOOM_SENSITIVITY, zoomSensitivity[0]);
        }
        hint("How far one scroll wheel step zooms, on the map and in the 3D preview.");

        section("Brushes");
        ImGui.text("Largest brush");
        ImGui.sameLine(LABEL_WIDTH);
        ImGui.setNextItemWidth(260.0F);
        if (ImGui.sliderInt("##wp-brush", maxBrushRadius, 1, 512, "Radius %d")) {
            write(WorldPlannerClientConfig.MAX_BRUSH_SIZE, maxBrushRadius[0]);
        }
        // A radius counts chunks on each side of the centre, so radius 4 gives 9 x 9 and the
        // slider's top of 512 gives 1025 x 1025.
        int side = maxBrushRadius[0] * 2 + 1;
        hint("The size slider in the editor stops here: " + side + " x " + side
                + " chunks in one stroke. Very large brushes can be slow.");

        section("Image export");
        ImGui.alignTextToFramePadding();
        ImGui.text("Image size");
        ImGui.sameLine(LABEL_WIDTH);
        if (sizeInput("##wp-export-width", exportWidth)) {
            write(WorldPlannerClientConfig.EXPORT_WIDTH, exportWidth.get());
        }
        ImGui.sameLine();
        ImGui.text("x");
        ImGui.sameLine();
        if (sizeInput("##wp-export-height", exportHeight)) {
            write(WorldPlannerClientConfig.EXPORT_HEIGHT, exportHeight.get());
        }
        ImGui.sameLine();
        Ui.mutedText("pixels");
        hint("The size of images saved with \"Export image\" in the 3D previews, whatever the size of"
                + " the window. The view is framed as on screen, widened or narrowed to this shape.");
    }

    /** Clamps as it edits, so an impossible size never reaches the config at all. */
    private static boolean sizeInput(String id, ImInt value) {
        // Arrow steps add 16, the fast step 256; the clamp then holds the result between 16 and
        // 16384, so typing 5 stores 16.
        ImGui.setNextItemWidth(125.0F);
        // False when the field did not change this frame, so the caller writes only on an edit.
        if (!ImGui.inputInt(id, value, 16, 256)) {
            return false;
        }
        value.set(Math.clamp(value.get(), 16, 16384));
        return true;
    }

    private void drawKeybindsTab() {
        section("Editor shortcuts",
                "Click a key to change it, then press the new one. Escape cancels, Backspace or Delete"
                        + " clears it, and right-clicking a key clears it too. Shortcuts never fire with"
                        + " Ctrl or Alt held, while typing in a text box, or while a dialog is open.");

        // Runs before the rows are drawn, so a key captured this frame already shows in the button
        // labels below.
        captureKey();

        for (EditorKeybinds.Action action : EditorKeybinds.Action.values()) {
            // Each action is read as exactly two slots, matching the two-slot loop below.
            int[] keys = EditorKeybinds.keys(action);
            // Scopes the "##slot0" and "##slot1" ids to this action, so identical button labels in
            // different rows stay distinct widgets.
            ImGui.pushID(action.id);
            ImGui.alignTextToFramePadding();
            ImGui.text(action.label);
            ImGui.sameLine(LABEL_WIDTH);

            for (int slot = 0; slot < 2; slot++) {
                if (slot > 0) {
                    ImGui.sameLine();
                }
                // Only one slot in the whole list can be waiting, since listening and
                // listeningSlot name a single pair.
                boolean waiting = action == listening && slot == listeningSlot;
                String label = waiting ? "Press a key..."
                        : keys[slot] == 0 ? "-" : EditorKeybinds.display(keys[slot]);

                // Clicking the waiting button again cancels the capture; clicking any other slot
                // moves the capture there.
                if (waiting ? Ui.primaryButton(label + "##slot" + slot, KEY_SLOT_WIDTH)
                        : ImGui.button(label + "##slot" + slot, KEY_SLOT_WIDTH, 0.0F)) {
                    listening = waiting ? null : action;
                    listeningSlot = slot;
                }
                // A right-click clears the slot at once, without entering capture mode.
                if (ImGui.isItemClicked(ImGuiMouseButton.Right)) {
                    setKey(action, slot, 0);
                }
                Ui.tip(slot == 0
                        ? "Main key. Right-click to clear."
                        : "Second key, doing the same. Right-click to clear.");
            }

            // Only the first clash found is shown, even when several actions share keys with this
            // one.
            String clash = clashWith(action);
            if (clash != null) {
                ImGui.sameLine();
                ImGui.textColored(ImGuiTheme.WARNING, "Also " + clash);
            }
            ImGui.popID();
        }

        hint("Brush 5 only exists on the Terrain layer.");
    }

    /** Turns the next key press into the new binding of whatever was last clicked. */
    private void captureKey() {
        // Called every frame; without a pending rebind it reads no keys.
        if (listening == null) {
            return;
        }
        // Escape is checked first, so it always cancels and can never itself be bound.
        if (ImGui.isKeyPressed(ImGuiKey.Escape, false)) {
            listening = null;
            return;
        }
        // Backspace and Delete store 0, the value drawn as "-" and treated as no key.
        if (ImGui.isKeyPressed(ImGuiKey.Backspace, false) || ImGui.isKeyPressed(ImGuiKey.Delete, false)) {
            setKey(listening, listeningSlot, 0);
            listening = null;
            return;
        }
        // Only keys in the bindable list are accepted, and the first pressed one in that list
        // wins; isKeyPressed with repeat off ignores a key still held from earlier frames.
        for (int key : EditorKeybinds.bindableKeys()) {
            if (ImGui.isKeyPressed(key, false)) {
                setKey(listening, listeningSlot, key);
                listening = null;
                return;
            }
        }
    }

    private void setKey(EditorKeybinds.Action action, int slot, int key) {
        // The edit is made on a copy; the new binding reaches the editor only through the
        // formatted string stored below.
        int[] keys = EditorKeybinds.keys(action).clone();
        keys[slot] = key;
        // No action ever keeps the same key twice.
        if (key != 0 && keys[1 - slot] == key) {
            keys[1 - slot] = 0;
        }
        // An action with no config entry gets null here, and then nothing is stored and the screen
        // is not marked dirty.
        ModConfigSpec.ConfigValue<String> value = WorldPlannerClientConfig.KEYBINDS.get(action.id);
        if (WorldPlannerClientConfig.SPEC.isLoaded() && value != null) {
            value.set(EditorKeybinds.format(keys));
            clientDirty = true;
        }
    }

    /** The first other action sharing one of this action's keys, or null, so a clash is never silent. */
    @Nullable
    private static String clashWith(EditorKeybinds.Action action) {
        // Slots holding 0 are unbound and never count as a clash.
        for (int key : EditorKeybinds.keys(action)) {
            if (key == 0) {
                continue;
            }
            for (EditorKeybinds.Action other : EditorKeybinds.Action.values()) {
                if (other == action) {
                    continue;
                }
                for (int otherKey : EditorKeybinds.keys(other)) {
                    if (otherKey == key) {
                        // Actions are searched in declaration order, and the label is lowercased
                        // to read as "Also <label>".
                        return other.label.toLowerCase(Locale.ROOT);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // While rebinding, Escape belongs to the key capture, not to the screen.
        return listening == null;
    }

    private void drawWorldTab() {
        section("Forced plan",
                "A modpack or server can nail every world to one plan. While a plan is chosen here,"
                        + " new worlds always generate from it and the \"Planned Worlds\" button is hidden"
                        + " from the main menu.");

        // True whenever a level is loaded; the combo is then disabled, matching the reset rule for
        // this tab.
        boolean inWorld = minecraft != null && minecraft.level != null;
        ImGui.beginDisabled(inWorld || !WorldPlannerConfig.SPEC.isLoaded());
        // The plan folder is listed anew on every frame this tab is shown, so plans added on disk
        // appear without reopening.
        List<String> plans = planNames();
        String label = forcePlan.isEmpty() ? "No forced plan" : forcePlan;
        ImGui.text("Plan");
        ImGui.sameLine(LABEL_WIDTH);
        ImGui.setNextItemWidth(320.0F);
        if (ImGui.beginCombo("##wp-force-plan", label)) {
            if (ImGui.selectable("No forced plan", forcePlan.isEmpty())) {
                setForcePlan("");
            }
            for (String plan : plans) {
                if (ImGui.selectable(plan, plan.equals(forcePlan))) {
                    setForcePlan(plan);
                }
            }
            ImGui.endCombo();
        }
        ImGui.endDisabled();

        if (inWorld) {
            ImGui.textColored(ImGuiTheme.WARNING, "Leave the world to change this.");
        } else if (!forcePlan.isEmpty() && !plans.contains(forcePlan.replaceFirst("\\.wplan$", ""))) {
            ImGui.textColored(ImGuiTheme.DANGER,
                    ("No plan named \"" + forcePlan + "\" in the worldplanner folder, so nothing is forced.").replace("%", "%%"));
        } else if (plans.isEmpty()) {
            hint("There are no plans to choose from yet.");
        } else {
            hint("Worlds already generated keep the plan they were made from.");
        }
    }

    /** A scene drawn from the working colour copies, so the preview reflects every change live. */
    private void drawOverlayPreview() {
        float width = Math.min(ImGui.getContentRegionAvailX(), 560.0F);
        float height = 104.0F;
        float left = ImGui.getCursorScreenPosX();
        float top = ImGui.getCursorScreenPosY();
        float right = left + width;
        float bottom = top + height;
        ImDrawList drawList = ImGui.getWindowDrawList();

        // At the full 560 pixels a cell is 35 wide; the row loop then draws rows at 0, 35 and 70,
        // and the last is cut off at the 104-pixel bottom.
        float cell = width / 16.0F;
        // Checkered land, with sand on the right.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y * cell < height; y++) {
                int base = ((x + y) % 2 == 0) ? PREVIEW_LAND : PREVIEW_LAND_ALT;
                // Columns 11 to 15 are sand whatever the checker would give, leaving room for the
                // water tint.
                if (x >= 11) {
                    base = PREVIEW_SAND;
                }
                drawList.addRectFilled(
                        left + x * cell, top + y * cell,
                        Math.min(right, left + (x + 1) * cell),
                        Math.min(bottom, top + (y + 1) * cell),
                        base);
            }
        }

        // Height shading: lowered columns first, then raised ones, stronger further from the middle.
        int maxAlpha = Math.round(heightIntensity[0] * 255.0F);
        // Opacity 0 gives these colours an alpha channel of zero, so OR-ing alpha << 24 below
        // supplies each column's own alpha.
        int raised = packed(heightRaised, 0.0F);
        int lowered = packed(heightLowered, 0.0F);
        // Columns 0 to 7 map to offsets -4 to 3; at full strength column 0 gets alpha 255 lowered,
        // column 4 gets 0 and is skipped, and column 7 gets 191 raised.
        for (int x = 0; x < 8; x++) {
            int offset = x - 4;
            int alpha = Math.abs(offset) * maxAlpha / 4;
            if (alpha <= 0) {
                continue;
            }
            drawList.addRectFilled(
                    left + x * cell, top, left + (x + 1) * cell, bottom,
                    (offset > 0 ? raised : lowered) | (alpha << 24));
        }

        // Water over the sand.
        drawList.addRectFilled(left + 11 * cell, top, right, bottom,
                packed(water, waterIntensity[0]));

        // A selection rectangle with its own fill, outline and opacities.
        float selLeft = left + 4 * cell;
        float selRight = left + 9 * cell;
        float selTop = top + cell;
        float selBottom = bottom - cell;
        drawList.addRectFilled(selLeft, selTop, selRight, selBottom,
                packed(selectionFill, selectionFillOpacity[0]));
        drawList.addRect(selLeft, selTop, selRight, selBottom,
                packed(selectionEdge, selectionEdgeOpacity[0]), 0.0F, 0, 2.0F);

        drawList.addRect(left, top, right, bottom, ImGuiTheme.PLAN_BORDER);

        // Draw-list calls do not move the layout cursor, so the dummy reserves the scene's space
        // for the widgets below.
        ImGui.dummy(width, height);
        Ui.tip("Lowered and raised ground, a selection, and water at the right. The map"
                + " paints these on top of the biome colours: each one is a colour and how"
                + " strongly it is laid over the ground.");
    }

    private void drawFooter() {
        if (ImGui.button("Reset this tab", 160.0F, 0.0F)) {
            resetCurrentTab();
        }
        ImGui.sameLine();
        Ui.mutedText(clientDirty || commonDirty ? "Changes are saved when you go back." : "No changes yet.");
        // Places the Done button against the right edge: the window width less the 120-pixel
        // button and both side paddings.
        ImGui.sameLine(ImGui.getWindowWidth() - 120.0F - ImGui.getStyle().getWindowPaddingX() * 2.0F);
        if (Ui.primaryButton("Done", 120.0F)) {
            onClose();
        }
    }

    private void resetCurrentTab() {
        // Each case writes its defaults to the config at once, as an edit would, rather than
        // waiting for the screen to close.
        switch (tab) {
            case 0 -> {
                resetColour(WorldPlannerClientConfig.SELECTION_FILL_COLOR, selectionFill);
                resetColour(WorldPlannerClientConfig.SELECTION_EDGE_COLOR, selectionEdge);
                resetColour(WorldPlannerClientConfig.HEIGHT_RAISED_COLOR, heightRaised);
                resetColour(WorldPlannerClientConfig.HEIGHT_LOWERED_COLOR, heightLowered);
                resetColour(WorldPlannerClientConfig.WATER_COLOR, water);
                selectionFillOpacity[0] = reset(WorldPlannerClientConfig.SELECTION_FILL_OPACITY);
                selectionEdgeOpacity[0] = reset(WorldPlannerClientConfig.SELECTION_EDGE_OPACITY);
                heightIntensity[0] = reset(WorldPlannerClientConfig.HEIGHT_OPACITY);
                waterIntensity[0] = reset(WorldPlannerClientConfig.WATER_OPACITY);
            }
            case 1 -> {
                iconScale[0] = reset(WorldPlannerClientConfig.STRUCTURE_ICON_SCALE);
                zoomSensitivity[0] = reset(WorldPlannerClientConfig.ZOOM_SENSITIVITY);
                maxBrushRadius[0] = WorldPlannerClientConfig.MAX_BRUSH_SIZE.getDefault();
                write(WorldPlannerClientConfig.MAX_BRUSH_SIZE, maxBrushRadius[0]);
                exportWidth.set(WorldPlannerClientConfig.EXPORT_WIDTH.getDefault());
                write(WorldPlannerClientConfig.EXPORT_WIDTH, exportWidth.get());
                exportHeight.set(WorldPlannerClientConfig.EXPORT_HEIGHT.getDefault());
                write(WorldPlannerClientConfig.EXPORT_HEIGHT, exportHeight.get());
            }
            case 2 -> {
                // Any pending capture is dropped first, so a key pressed after the reset cannot
                // rebind a slot that was just restored.
                listening = null;
                if (WorldPlannerClientConfig.SPEC.isLoaded()) {
                    // Every keybind entry is restored, including ones for actions no longer
                    // listed.
                    WorldPlannerClientConfig.KEYBINDS.values().forEach(value -> value.set(value.getDefault()));
                    clientDirty = true;
                }
            }
            // Outside a level, the world tab resets to the default forced plan, which also marks
            // the common config dirty.
            default -> {
                // Inside a level nothing is reset, matching the disabled combo on that tab.
                if (minecraft == null || minecraft.level == null) {
                    setForcePlan(WorldPlannerConfig.FORCE_PLAN.getDefault());
                }
            }
        }
    }

    @Override
    protected void onScreenClosed() {
        // Saves whichever config changed; a spec that is not loaded has nothing to write and is skipped.
        if (clientDirty && WorldPlannerClientConfig.SPEC.isLoaded()) {
            WorldPlannerClientConfig.SPEC.save();
            // Clearing the flag after saving keeps a second close call from saving again.
            clientDirty = false;
        }
        if (commonDirty && WorldPlannerConfig.SPEC.isLoaded()) {
            WorldPlannerConfig.SPEC.save();
            commonDirty = false;
        }
    }

    private static void section(String title) {
        section(title, null);
    }

    /**
     * With a tip, Ui.help attaches it beside the title; without one only the title and separator
     * are drawn.
     */
    private static void section(String title, @Nullable String tip) {
        ImGui.spacing();
        ImGui.textColored(ImGuiTheme.ACCENT, title);
        if (tip != null) {
            Ui.help(tip);
        }
        ImGui.separator();
    }

    private static void hint(String text) {
        Ui.tip(text);
    }

    private static boolean colourRow(String label, float[] colour) {
        ImGui.text(label);
        ImGui.sameLine(LABEL_WIDTH);
        // The "##" prefix hides the label inside the widget but keeps it as the id, so labels must
        // be unique within one tab.
        return ImGui.colorEdit3("##" + label, colour, COLOR_FLAGS);
    }

    private static boolean sliderRow(String label, float[] value, float min, float max, String format) {
        ImGui.text(label);
        ImGui.sameLine(LABEL_WIDTH);
        ImGui.setNextItemWidth(260.0F);
        // The same hidden-label id rule applies to sliders.
        return ImGui.sliderFloat("##" + label, value, min, max, format);
    }

    private void setForcePlan(String value) {
        // The working copy changes even while the common spec is unloaded, so the combo shows the
        // choice though nothing is stored.
        forcePlan = value;
        if (WorldPlannerConfig.SPEC.isLoaded()) {
            WorldPlannerConfig.FORCE_PLAN.set(value);
            commonDirty = true;
        }
    }

    /**
     * Slider floats are widened to double, the type the config value holds.
     */
    private void write(net.neoforged.neoforge.common.ModConfigSpec.DoubleValue target, float value) {
        if (WorldPlannerClientConfig.SPEC.isLoaded()) {
            target.set((double) value);
            clientDirty = true;
        }
    }

    /**
     * Integer values from the brush slider and size inputs go through here, gated on the client
     * spec like every other client write.
     */
    private void write(net.neoforged.neoforge.common.ModConfigSpec.IntValue target, int value) {
        if (WorldPlannerClientConfig.SPEC.isLoaded()) {
            target.set(value);
            clientDirty = true;
        }
    }

    /**
     * Colours are stored as "#RRGGBB" strings built by toHex.
     */
    private void writeColour(ModConfigSpec.ConfigValue<String> target, float[] colour) {
        if (WorldPlannerClientConfig.SPEC.isLoaded()) {
            target.set(toHex(colour));
            clientDirty = true;
        }
    }

    /**
     * Used only for client config values; the common spec is never consulted here.
     */
    private static float readFloat(net.neoforged.neoforge.common.ModConfigSpec.DoubleValue value) {
        return WorldPlannerClientConfig.SPEC.isLoaded()
                ? value.get().floatValue()
                : value.getDefault().floatValue();
    }

    private float reset(net.neoforged.neoforge.common.ModConfigSpec.DoubleValue value) {
        // Returns the default for the working copy and writes it through write, so the screen
        // turns dirty only while the spec is loaded.
        float fallback = value.getDefault().floatValue();
        write(value, fallback);
        return fallback;
    }

    private static void readColour(ModConfigSpec.ConfigValue<String> value, float[] into) {
        // Reads the stored string while loaded, otherwise the default, and decodes it into the
        // three working floats.
        toFloats(
                WorldPlannerClientConfig.SPEC.isLoaded() ? value.get() : value.getDefault(),
                into);
    }

    private void resetColour(ModConfigSpec.ConfigValue<String> value, float[] into) {
        // Working copy first, then the config, so the preview and the stored value agree after a
        // reset.
        toFloats(value.getDefault(), into);
        writeColour(value, into);
    }

    /** A float colour plus an opacity, packed the way the draw list wants it. */
    private static int packed(float[] colour, float opacity) {
        // Feeds rgba four 0 to 255 channels; an opacity of 0 gives an alpha channel of zero.
        return ImGuiTheme.rgba(channel(colour[0]), channel(colour[1]), channel(colour[2]), channel(opacity));
    }

    private static int channel(float v) {
        // Rounds then clamps, so 0.5 becomes 128 and anything outside 0 to 1 is held to 0 or 255.
        return Math.clamp(Math.round(v * 255.0F), 0, 255);
    }

    private static void toFloats(String hex, float[] into) {
        // Accepts the digits with or without a leading "#"; a string that does not parse becomes
        // white.
        String digits = hex.trim();
        if (digits.startsWith("#")) {
            digits = digits.substring(1);
        }
        int rgb;
        try {
            rgb = Integer.parseInt(digits, 16);
        } catch (NumberFormatException e) {
            rgb = 0xFFFFFF;
        }
        into[0] = ((rgb >> 16) & 0xFF) / 255.0F;
        into[1] = ((rgb >> 8) & 0xFF) / 255.0F;
        into[2] = (rgb & 0xFF) / 255.0F;
    }

    private static String toHex(float[] colour) {
        // The reverse of toFloats with uppercase digits, so {0.2, 0.4, 0.8} becomes "#3366CC".
        return String.format("#%02X%02X%02X",
                channel(colour[0]), channel(colour[1]), channel(colour[2]));
    }

    private static List<String> planNames() {
        List<String> names = new ArrayList<>();
        for (Path path : PlanStorage.listFiles()) {
            String name = path.getFileName().toString();
            // Each file name loses its last six characters, the length of ".wplan", giving the
            // names offered in the combo.
            names.add(name.substring(0, name.length() - ".wplan".length()));
        }
        return names;
    }

    /** Opens the settings over {@code parent}. */
    public static void open(@Nullable Screen parent) {
        // Replaces the current screen; the parent is handed on so the screen keeps a reference to
        // it.
        Minecraft.getInstance().setScreen(new PlannerSettingsScreen(parent));
    }
}

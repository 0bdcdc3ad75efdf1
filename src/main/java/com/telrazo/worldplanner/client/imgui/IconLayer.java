package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.WorldPlanner;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import imgui.ImGui;
import imgui.ImVec4;
import imgui.flag.ImGuiCol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Real world-item icons drawn over the ImGui frame through Minecraft's item renderer.
 *
 * <p>Each icon is recorded during a frame's widget pass and drawn after the ImGui frame
 * has been rendered; everything recorded is flushed in one go.
 * <ul>
 *   <li><b>Depth</b> comes from registration order: icons recorded later draw above
 *       icons recorded earlier.</li>
 *   <li><b>Floating windows</b> are occlusion: an icon recorded before a window was
 *       occluded and lying behind its rectangle is skipped, not dimmed.</li>
 *   <li><b>Layers</b> dim what was recorded beneath them.</li>
 * </ul>
 * Every icon clips to its recorded rectangle, so panned-off icons vanish with their widgets.
 * Every icon is wrapped so one item Minecraft cannot draw costs one icon rather than the
 * whole layer; that item is skipped from then on.
 */
public final class IconLayer {

    /**
     * Clip edges are rounded to whole pixels when recorded; flush divides them by the gui scale
     * again for the scissor.
     */
    private record Icon(ItemStack stack, float x, float y, float size, int clipX0, int clipY0, int clipX1, int clipY1) {}

    /** A floating window's rectangle and what it must stay above. */
    private record Occluder(int covers, int ownFrom, int ownTo, float x0, float y0, float x1, float y1) {

        /**
         * Hides an icon only when all three hold: it was recorded before this occluder, it lies
         * outside the occluder's own range, and its square overlaps the rectangle. Edges are
         * exclusive, so a square that only touches the rectangle stays visible. Example: covers 5
         * with an empty own range can hide only icons 0 to 4.
         */
        boolean hides(int index, Icon candidate) {
            return index < covers
                    && (index < ownFrom || index >= ownTo)
                    && candidate.x() < x1 && candidate.x() + candidate.size() > x0
                    && candidate.y() < y1 && candidate.y() + candidate.size() > y0;
        }
    }

    private static final List<Icon> ICONS = new ArrayList<>();
    /**
     * Icons with an index below this are dimmed; zero dims none.
     */
    private static int dimmedBelow;
    private static final List<Occluder> OCCLUDERS = new ArrayList<>();
    /**
     * Items that threw while drawing. This set is never cleared, so a failing item stays skipped
     * for as long as the class is loaded.
     */
    private static final Set<Item> BROKEN = new HashSet<>();

    private IconLayer() {}

    /**
     * @param clipX0 left edge of the visible canvas, where the icon may be cut to
     * @param clipY0 top edge of the visible canvas
     * @param clipX1 right edge of the visible canvas
     * @param clipY1 bottom edge of the visible canvas
     */
    public static void record(ItemStack stack, float x, float y, float size,
            float clipX0, float clipY0, float clipX1, float clipY1) {
        ICONS.add(new Icon(stack, x, y, size, Math.round(clipX0), Math.round(clipY0), Math.round(clipX1), Math.round(clipY1)));
    }

    /**
     * Starts a new layer: the current window occludes everything recorded so far, and
     * those earlier icons are dimmed.
     */
    public static void beginLayer() {
        occludeCurrentWindow();
        // Set after occluding, so the window and the dim boundary share the same icon count.
        dimmedBelow = ICONS.size();
    }

    /** Occludes the current window without raising the layer. */
    public static void occludeCurrentWindow() {
        float x = ImGui.getWindowPosX();
        float y = ImGui.getWindowPosY();
        // An own range of 0 to 0 is empty, so this window spares none of the icons beneath it.
        OCCLUDERS.add(new Occluder(ICONS.size(), 0, 0, x, y, x + ImGui.getWindowWidth(), y + ImGui.getWindowHeight()));
    }

    /**
     * Marks where a hover tooltip's icons begin: the tooltip occludes, so it draws over
     * everything, but it must not hide the icons inside it.
     */
    public static int beginTooltip() {
        return ICONS.size();
    }

    /** Occludes a hover tooltip above the rest of the layer, except for its own icons. */
    public static void occludeTooltip(int tooltipIconsFrom) {
        float x = ImGui.getWindowPosX();
        float y = ImGui.getWindowPosY();
        // With Integer.MAX_VALUE every index is below covers, so icons recorded after the tooltip
        // are hidden too. Only the tooltip's own range is spared.
        OCCLUDERS.add(new Occluder(Integer.MAX_VALUE, tooltipIconsFrom, ICONS.size(), x, y,
                x + ImGui.getWindowWidth(), y + ImGui.getWindowHeight()));
    }

    private static boolean hidden(int index, Icon icon) {
        for (Occluder occluder : OCCLUDERS) {
            if (occluder.hides(index, icon)) {
                return true;
            }
        }
        return false;
    }

    /** Draws everything recorded this frame and resets. Safe to call when nothing was recorded. */
    public static void flush(GuiGraphics graphics) {
        // Occluders and the dim boundary are reset even with no icons, so they cannot carry over
        // into the next frame.
        if (ICONS.isEmpty()) {
            OCCLUDERS.clear();
            dimmedBelow = 0;
            return;
        }
        float guiScale = (float) Minecraft.getInstance().getWindow().getGuiScale();

        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Recorded coordinates are in units of guiScale times gui units. Example: at scale 2, an
        // icon recorded at x=100 lands at gui x=50.
        pose.scale(1.0F / guiScale, 1.0F / guiScale, 1.0F);

        Minecraft minecraft = Minecraft.getInstance();
        float dim = dimFactor();
        boolean inWorld = minecraft.player != null && minecraft.level != null;
        for (int index = 0; index < ICONS.size(); index++) {
            Icon recorded = ICONS.get(index);
            ItemStack stack = recorded.stack();
            if (hidden(index, recorded) || BROKEN.contains(stack.getItem())) {
                continue;
            }
            // Items with a custom renderer are only drawn while a level is loaded.
            if (!inWorld && minecraft.getItemRenderer().getModel(stack, null, null, 0).isCustomRenderer()) {
                continue;
            }
            // The scissor takes gui units, so the clip edges are scaled down the same way.
            graphics.enableScissor(Math.round(recorded.clipX0() / guiScale), Math.round(recorded.clipY0() / guiScale),
                    Math.round(recorded.clipX1() / guiScale), Math.round(recorded.clipY1() / guiScale));
            // Saved so the finally block can unwind every push a failing render left behind.
            PoseStack.Pose savedModelView = pose.last();
            pose.pushPose();
            try {
                pose.translate(recorded.x(), recorded.y(), 0.0F);
                // The item renderer draws 16 units wide, so this fills the recorded square.
                // Example: size 32 gives scale 2.
                float scale = recorded.size() / 16.0F;
                pose.scale(scale, scale, 1.0F);
                boolean darken = index < dimmedBelow;
                if (darken) {
                    // Batched vertices are flushed before the tint so earlier undimmed icons are
                    // not tinted. The flush after the draw keeps the tint to this icon alone.
                    graphics.flush();
                    RenderSystem.setShaderColor(dim, dim, dim, 1.0F);
                }
                graphics.renderFakeItem(stack, 0, 0);
                if (darken) {
                    graphics.flush();
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
            } catch (RuntimeException e) {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                // Keyed by item, not stack, so every stack of this item is skipped from now on.
                BROKEN.add(stack.getItem());
                WorldPlanner.LOGGER.warn("Could not draw the icon for {}; skipping it", stack.getItem(), e);
            } finally {
                // Pops until the saved entry rather than once, since the failed render may have
                // pushed more.
                while (pose.last() != savedModelView) {
                    pose.popPose();
                }
                graphics.disableScissor();
            }
        }

        pose.popPose();
        // Queued icons are drawn before the shader colour is reset.
        graphics.flush();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        ICONS.clear();
        OCCLUDERS.clear();
        dimmedBelow = 0;
    }

    /**
     * How hard to dim icons in lower layers. Derived from ImGui's own dimming colour so the
     * icons darken the way the panels around them do.
     */
    private static float dimFactor() {
        ImVec4 dim = ImGui.getStyle().getColor(ImGuiCol.ModalWindowDimBg);
        float grey = (dim.x + dim.y + dim.z) / 3.0F;
        // Alpha 0 gives 1, meaning no dimming; the floor of 0.2 keeps dimmed icons visible.
        // Example: grey 0.2 and alpha 0.6 give 1 - 0.6 + 0.06 = 0.46.
        return Math.max(0.2F, 1.0F - dim.w + dim.w * grey * 0.5F);
    }
}

package com.telrazo.worldplanner.client.imgui;

import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for the plan-editor screens: clears the screen, draws the ImGui frame, flushes
 * the 2D icon layer, and closes onto {@link #parent}. Subclasses implement
 * {@link #drawUi()} and never touch gui scales, callbacks or projections.
 */
public abstract class ImGuiScreen extends Screen {

    private final Screen parent;

    protected ImGuiScreen(Component title, @Nullable Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** Builds this frame's widgets. Called between {@code ImGui.newFrame} and {@code ImGui.render}. */
    protected abstract void drawUi();

    /** Called when this screen closes, before returning to the parent. */
    protected void onScreenClosed() {}

    /** The screen returned to when this one closes; null for screens opened without one. */
    @Nullable
    protected Screen parent() {
        return parent;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!ImGuiRuntime.ensureInitialised()) {
            renderUnavailable(graphics);
            return;
        }
        // Opaque backdrop behind the ImGui frame.
        graphics.fill(0, 0, this.width, this.height, 0xFF14161A);
        // Flushes the batched fill first, so the fill cannot land on top of the ImGui frame.
        graphics.flush();

        ImGuiRuntime.beginFrame();
        try {
            drawUi();
        } catch (Throwable error) {
            // Marks the runtime unavailable before rethrowing and skips endFrame. Later renders
            // then show the unavailable text instead of starting a new frame.
            ImGuiRuntime.abandonFrame();
            throw error;
        }
        ImGuiRuntime.endFrame();
        // Puts blending back to the default before the scene and icon layers draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Scene first, icons over it.
        SceneLayer.flush();
        IconLayer.flush(graphics);
        // Runs after both layers, at the end of the render, as afterFrame requires.
        ImageExport.afterFrame();
    }

    private void renderUnavailable(GuiGraphics graphics) {
        graphics.fill(0, 0, this.width, this.height, 0xFF14161A);
        graphics.drawCenteredString(font, Component.translatable("worldplanner.imgui.unavailable"),
                this.width / 2, this.height / 2 - 10, 0xFFFF6060);
        graphics.drawCenteredString(font, Component.translatable("worldplanner.imgui.unavailable_hint"),
                this.width / 2, this.height / 2 + 6, 0xFFA0A0A0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        onScreenClosed();
        // The parent may be null, in which case no screen is shown.
        this.minecraft.setScreen(parent);
    }
}

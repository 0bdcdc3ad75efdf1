/** Stand-in for Minecraft's {@code Screen}: a GUI screen with its widgets; draws its buttons, takes clicks and Esc. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	protected final Component title;
	public Minecraft minecraft;
	public Font font;
	public int width;
	public int height;
	private final List<GuiEventListener> children = new ArrayList<>();

	protected Screen(Component title) { this.title = title; }

	/** Sets the screen up at the given size: fields set, widgets cleared, then {@link #init()}. */
	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		children.clear();
		init();
	}

	protected void init() {}

	public List<GuiEventListener> children() { return children; }

	public <T extends GuiEventListener> T addRenderableWidget(T widget) {
		children.add(widget);
		return widget;
	}

	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF);
		for (GuiEventListener child : children)
			if (child instanceof Button button) button.render(graphics, font);
	}

	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		for (GuiEventListener child : List.copyOf(children))
			if (child.mouseClicked(mouseX, mouseY, button)) return true;
		return false;
	}

	/** Esc (256) closes the screen when it allows it. */
	public boolean keyPressed(int key, int scanCode, int modifiers) {
		if (key != 256 || !shouldCloseOnEsc()) return false;
		onClose();
		return true;
	}

	public boolean isPauseScreen() { return true; }
	public boolean shouldCloseOnEsc() { return true; }
	public void onClose() { minecraft.setScreen(null); }
}

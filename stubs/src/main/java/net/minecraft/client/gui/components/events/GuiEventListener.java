/** Stand-in for Minecraft's {@code GuiEventListener}: a screen element that can take a click. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
	default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
}

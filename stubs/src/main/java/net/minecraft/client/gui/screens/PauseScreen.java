/** Stand-in for Minecraft's {@code PauseScreen}: the in-world game menu. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * This menu has only two buttons, unlike the game's, which also offers options, statistics and
 * more.
 */
public class PauseScreen extends Screen {
	private final boolean showPauseMenu;

	public PauseScreen(boolean showPauseMenu) {
		super(Component.literal("Game Menu"));
		this.showPauseMenu = showPauseMenu;
	}

	public boolean showsPauseMenu() { return showPauseMenu; }

	@Override protected void init() {
		if (!showPauseMenu) return;
		addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> onClose()).bounds(width / 2 - 100, height / 2 - 24, 200, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), button -> minecraft.disconnect())
				.bounds(width / 2 - 100, height / 2, 200, 20).build());
	}
}

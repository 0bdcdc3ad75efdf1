/** Stand-in for Minecraft's {@code TitleScreen}: the first screen, with a "Mods" button that opens the loaded mods' config screens. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public class TitleScreen extends Screen {
	public TitleScreen() { super(Component.literal("Title Screen")); }

	@Override protected void init() {
		addRenderableWidget(Button.builder(Component.literal("Mods"), button -> minecraft.mods.forEach(mod -> mod.getCustomExtension(IConfigScreenFactory.class)
				.ifPresent(factory -> minecraft.setScreen(factory.createScreen(mod, this))))).bounds(width / 2 - 100, height / 2, 200, 20).build());
	}
}

/*
 * Checks that the title screen's Mods button reaches the mod's settings screen once the mod has
 * been started. The container from Main.loadMod is added to the client's mod list first, and only
 * then is a new title screen set.
 */
package com.telrazo.worldplanner.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.telrazo.worldplanner.client.imgui.PlannerSettingsScreen;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;
import net.neoforged.api.distmarker.Dist;

class PlannerConfigScreensTest {
	/** J3: after the start, the title screen's "Mods" button opens the mod's settings. */
	@Test
	void modsButtonOpensTheSettings() throws Exception {
		Minecraft minecraft = ClientFixture.minecraft();
		// The start runs on the fixture's shared game directory.
		minecraft.mods.add(Main.loadMod(ClientFixture.GAME_DIR, Dist.CLIENT));
		minecraft.setScreen(new TitleScreen());
		ClientFixture.button(minecraft.screen, "Mods").onPress();
		assertInstanceOf(PlannerSettingsScreen.class, minecraft.screen);
	}
}

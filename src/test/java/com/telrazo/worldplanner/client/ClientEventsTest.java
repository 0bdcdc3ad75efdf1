/*
 * Drives the client's title and pause screens through the shared headless fixture and checks the
 * buttons the mod's screen events add. The title check first runs with no forced plan, then loads
 * the common config, saves a plan and forces its name. The pause check generates a world from a
 * plan, disconnects, and then checks that in-world planning reports nothing available.
 */
package com.telrazo.worldplanner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.WorldPlannerConfig;
import com.telrazo.worldplanner.client.imgui.PlannerEditorScreen;
import com.telrazo.worldplanner.client.imgui.PlannerHomeScreen;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

class ClientEventsTest {
	/** J2: the title screen's "Planned Worlds" button opens the plan list, and is gone while a forced plan exists. */
	@Test
	void titleScreenOffersPlannedWorldsUnlessAPlanIsForced() {
		Minecraft minecraft = ClientFixture.minecraft();
		minecraft.setScreen(new TitleScreen());
		Button button = ClientFixture.button(minecraft.screen, "Planned Worlds");
		// The button must sit at x 4, y 4, and be 120 wide and 20 high.
		assertEquals(List.of(4, 4, 120, 20), List.of(button.getX(), button.getY(), button.getWidth(), button.getHeight()));
		button.onPress();
		assertInstanceOf(PlannerHomeScreen.class, minecraft.screen);

		// The common config has to be loaded into the fixture's directory before FORCE_PLAN can be
		// set, and the plan has to be saved so the forced name matches an existing plan.
		ModContainer container = new ModContainer("worldplanner");
		container.registerConfig(ModConfig.Type.COMMON, WorldPlannerConfig.SPEC);
		container.loadConfigs(ClientFixture.GAME_DIR.resolve("config"));
		PlanStorage.create("Forced", 8);
		WorldPlannerConfig.FORCE_PLAN.set("Forced");
		// The forced name is cleared in finally, so other tests sharing the static config still
		// get the button.
		try {
			minecraft.setScreen(new TitleScreen());
			assertNull(ClientFixture.button(minecraft.screen, "Planned Worlds"));
		} finally {
			WorldPlannerConfig.FORCE_PLAN.set("");
		}
	}

	/** J14: only a generated plan's world offers "World Plan" in the pause menu, and it opens the editor. */
	@Test
	void pauseMenuOffersWorldPlanOnlyInAPlannedWorld() {
		Minecraft minecraft = ClientFixture.minecraft();
		// With no planned world running, the pause menu has no World Plan button.
		minecraft.setScreen(new PauseScreen(true));
		assertNull(ClientFixture.button(minecraft.screen, "World Plan"));

		WorldPlan plan = WorldPlan.create("Pause Test", 8);
		assertTrue(PlanWorldGenerator.generate(plan, new TitleScreen()));
		try {
			// The flag passed to PauseScreen decides whether the menu's buttons are shown; with
			// false, no World Plan button appears even in a planned world.
			minecraft.setScreen(new PauseScreen(false));
			assertNull(ClientFixture.button(minecraft.screen, "World Plan"));
			minecraft.setScreen(new PauseScreen(true));
			ClientFixture.button(minecraft.screen, "World Plan").onPress();
			assertInstanceOf(PlannerEditorScreen.class, minecraft.screen);
		} finally {
			// Disconnecting in finally stops the world even when an assert fails; after it,
			// in-world planning is unavailable and apply returns false.
			minecraft.disconnect();
		}
		assertFalse(InWorldPlanning.available());
		assertFalse(InWorldPlanning.apply(plan));
	}
}

/*
 * Checks that moving the fill opacity control on the settings screen changes the client config
 * value at once, and that pressing Done writes it to the config file. The test registers the
 * client spec and loads it from a config folder under the temporary game directory. After Done it
 * sets the in-memory value back and reloads from disk, so only the saved file can bring the chosen
 * value back. Finally it restores and saves the starting value.
 */
package com.telrazo.worldplanner.client.imgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.telrazo.worldplanner.WorldPlannerClientConfig;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: a value changed on the settings screen is in the config file once the screen is left. */
class PlannerSettingsScreenTest {
	@Test
	void savesAChangedValueOnDone(@TempDir Path gameDir) {
		Minecraft minecraft = ImGuiFrames.start(gameDir);
		ModContainer container = new ModContainer("worldplanner");
		container.registerConfig(ModConfig.Type.CLIENT, WorldPlannerClientConfig.SPEC);
		Path configDir = gameDir.resolve("config");
		container.loadConfigs(configDir);
		// Kept both to prove the click changed something and to restore the shared static config
		// at the end.
		double before = WorldPlannerClientConfig.SELECTION_FILL_OPACITY.get();

		PlannerSettingsScreen settings = new PlannerSettingsScreen(null);
		minecraft.setScreen(settings);
		ImGuiFrames.frame(settings);
		// The "##" prefix gives the control an empty visible label, so it is found by its ID. The
		// test only needs the click to land on a different value.
		ImGuiFrames.click(settings, "##Fill opacity", "###wp-settings", "child:###wp-settings-body");
		double chosen = WorldPlannerClientConfig.SELECTION_FILL_OPACITY.get();
		assertNotEquals(before, chosen);
		ImGuiFrames.click(settings, "Done", "###wp-settings");

		// Reset in memory first, so that a matching value after the reload can only come from the
		// file written on Done.
		WorldPlannerClientConfig.SELECTION_FILL_OPACITY.set(before);
		container.loadConfigs(configDir);
		assertEquals(chosen, WorldPlannerClientConfig.SELECTION_FILL_OPACITY.get());
		// The spec is static and shared, so the starting value is put back and saved for any later
		// test that reads it.
		WorldPlannerClientConfig.SELECTION_FILL_OPACITY.set(before);
		WorldPlannerClientConfig.SPEC.save();
	}
}

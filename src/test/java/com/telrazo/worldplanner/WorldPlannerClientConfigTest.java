package com.telrazo.worldplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

class WorldPlannerClientConfigTest {
	/** A value set and saved is in the TOML file, and a reload reads it back from there. */
	@Test
	void savedValueIsReadBackAfterReload(@TempDir Path configDir) {
		ModContainer container = new ModContainer("worldplanner");
		container.registerConfig(ModConfig.Type.CLIENT, WorldPlannerClientConfig.SPEC);
		container.loadConfigs(configDir);
		assertTrue(Files.isRegularFile(configDir.resolve("worldplanner-client.toml")));
		assertEquals(24, WorldPlannerClientConfig.maxBrushRadius());

		WorldPlannerClientConfig.MAX_BRUSH_SIZE.set(40);
		WorldPlannerClientConfig.SPEC.save();
		// Changed in memory only: the reload must bring back the saved 40.
		WorldPlannerClientConfig.MAX_BRUSH_SIZE.set(7);
		container.loadConfigs(configDir);
		assertEquals(40, WorldPlannerClientConfig.maxBrushRadius());

		WorldPlannerClientConfig.MAX_BRUSH_SIZE.set(24);
	}
}

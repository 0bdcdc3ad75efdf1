package com.telrazo.worldplanner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrazo.worldplanner.plan.PlanStorage;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.world.level.biome.Biomes;

class VisualOverridesTest {
	/** J7 display: a visuals.json that cannot be read is left as it is when a tint is set. */
	@Test
	void anUnreadableFileIsNotOverwritten() throws IOException {
		ClientFixture.minecraft();
		Files.createDirectories(PlanStorage.directory());
		String unreadable = "{\"biome_colors\": {\"minecraft:desert\": \"sand\"}}";
		Files.writeString(VisualOverrides.file(), unreadable);
		VisualOverrides.setBiomeTint(Biomes.PLAINS, 0xFF8000);
		assertEquals(unreadable, Files.readString(VisualOverrides.file()));
	}
}

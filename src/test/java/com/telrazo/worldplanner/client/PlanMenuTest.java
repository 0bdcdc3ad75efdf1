package com.telrazo.worldplanner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.SelectionTool;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.Structure;

class PlanMenuTest {
	/** The overrides file is there before anything of the client reads it. */
	@BeforeAll
	static void visualsFile() throws IOException {
		ClientFixture.minecraft();
		Files.createDirectories(PlanStorage.directory());
		Files.writeString(VisualOverrides.file(), "{\"biome_colors\": {\"minecraft:desert\": 1193046}}");
	}

	/** J7 randomize: every cell gets an allowed biome, and a structure's limit holds. */
	@Test
	void randomizeUsesAllowedBiomesAndKeepsLimits() {
		WorldPlan plan = WorldPlan.create("Random", 16);
		Set<ResourceKey<Biome>> allowed = Set.of(Biomes.PLAINS, Biomes.DESERT, Biomes.OCEAN);
		ResourceKey<Structure> village = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village_plains"));
		RandomizerSettings settings = new RandomizerSettings(new RandomizerSettings.Biomes(true, allowed, true, true),
				new RandomizerSettings.Structures(true, 100, null, true, Map.of(village, new RandomizerSettings.Limit(RandomizerSettings.Limit.UNSET, 1))),
				RandomizerSettings.Terrain.DEFAULT);
		assertTrue(PlanRandomizer.randomize(plan, 42L, settings, ClientFixture.contents().registries()));
		for (int x = 0; x < plan.size(); x++)
			for (int z = 0; z < plan.size(); z++)
				assertTrue(allowed.contains(plan.biomeAt(x, z)), plan.biomeAt(x, z).toString());
		assertTrue(plan.structureCount() > 0);
		assertTrue(plan.structureCounts().getOrDefault(village, 0) <= 1);
	}

	/** J7 select by: a river 48 blocks wide selects the chunk under its middle, not only those under its edges. */
	@Test
	void selectingByAWideRiverTakesItsMiddle() {
		WorldPlan plan = WorldPlan.create("River", 16);
		PlannedPath river = PlannedPath.createRiver("River").withWidth(48).withNodes(List.of(new PlannedPath.Node(-100, 8), new PlannedPath.Node(100, 8)));
		Set<Long> cells = SelectionTool.byPaths(plan, List.of(river), 0);
		assertTrue(cells.contains(WorldPlan.cellKey(plan.chunkToCell(0), plan.chunkToCell(0))));
	}

	/** J7 display: overrides are read from worldplanner/visuals.json and written back to it with the new ones. */
	@Test
	void visualOverridesReadAndWriteTheirFile() throws IOException {
		assertEquals(0x123456, VisualOverrides.biomeColor(Biomes.DESERT));
		VisualOverrides.setBiomeTint(Biomes.PLAINS, 0xFF8000);
		String written = Files.readString(VisualOverrides.file());
		assertTrue(written.contains("\"minecraft:desert\":1193046") && written.contains("\"minecraft:plains\":16744448"), written);
	}
}

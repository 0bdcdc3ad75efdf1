/*
 * Checks how the common config's forcePlan value resolves to a saved plan. The test points FML's
 * game directory at a temporary folder, loads the config spec under it, and saves one plan before
 * setting any name, so there is a plan for the name to match.
 */
package com.telrazo.worldplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telrazo.worldplanner.plan.PlanStorage;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

class WorldPlannerConfigTest {
	/** forcePlan names a saved plan with or without its extension; blank or unknown names force nothing. */
	@Test
	void forcedPlanIsFoundByName(@TempDir Path gameDir) {
		// The game directory is set first so that paths resolved from it, for the config and for
		// the saved plan, land in the temporary folder.
		FMLPaths.GAMEDIR.set(gameDir);
		ModContainer container = new ModContainer("worldplanner");
		container.registerConfig(ModConfig.Type.COMMON, WorldPlannerConfig.SPEC);
		container.loadConfigs(gameDir.resolve("config"));
		PlanStorage.create("Island", 8);

		WorldPlannerConfig.FORCE_PLAN.set("Island");
		assertEquals("Island", WorldPlannerConfig.forcedPlan().name());
		// A name that ends in the plan file's extension resolves to the same plan as the bare
		// name.
		WorldPlannerConfig.FORCE_PLAN.set("Island.wplan");
		assertEquals("Island", WorldPlannerConfig.forcedPlan().name());
		WorldPlannerConfig.FORCE_PLAN.set("  ");
		assertNull(WorldPlannerConfig.forcedPlan());
		WorldPlannerConfig.FORCE_PLAN.set("Nowhere");
		assertNull(WorldPlannerConfig.forcedPlan());
		// FORCE_PLAN is static, so it is reset to empty here to keep later tests from seeing a
		// forced plan.
		WorldPlannerConfig.FORCE_PLAN.set("");
	}
}

/*
 * Saves a plan that holds one of each kind of edit: biome, structure, target height, lake, path,
 * rule with a feature and a tweak, chance group, saved selection and spawn. The file goes to the
 * plan directory under a temporary game directory, and a junk .wplan file is written beside it.
 * The test then checks what listFiles returns and what loadAll reads back field by field, and that
 * delete removes only the plan's own file.
 */
package com.telrazo.worldplanner.plan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.loading.FMLPaths;

class PlanStorageTest {
	/**
	 * A plain key; loaded biomes are compared with it by equality of registry and location.
	 */
	static final ResourceKey<Biome> DESERT = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("desert"));

	/** Every kind of edit survives save, listing, loadAll and load; an unreadable file is skipped; delete removes the file. */
	@Test
	void paintedPlanRoundTripsThroughItsFile(@TempDir Path gameDir) throws Exception {
		// The game directory is pointed at the temporary folder before any PlanStorage call is
		// made.
		FMLPaths.GAMEDIR.set(gameDir);
		WorldPlan plan = PlanStorage.create("Alpha", 16);
		plan.paintBiome(3, 4, DESERT);
		plan.placeStructure(5, 6, ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village_plains")));
		plan.setTargetHeight(7, 8, 90);
		plan.addLake(new PlannedLake(10, -20, 8, 4, 42));
		// The second node passes an extra value, so both node forms must survive the file.
		plan.addPath(PlannedPath.create("Road").withNodes(List.of(new PlannedPath.Node(0, 0), new PlannedPath.Node(40, 16, 5))));
		plan.addRule(PlanRule.create("Dry")
				.withArea(PlanRule.Area.EMPTY.withBiomes(List.of(DESERT)).withChunks(new long[] {WorldPlan.cellKey(1, -2)}))
				.withFeature(ResourceKey.create(Registries.PLACED_FEATURE, ResourceLocation.withDefaultNamespace("trees_plains")), 2F)
				.withFeatureTweak(ResourceKey.create(Registries.PLACED_FEATURE, ResourceLocation.withDefaultNamespace("ore_iron")),
						new PlanRule.FeatureTweak(0.5F, Optional.empty(), Optional.of(7), Optional.empty(), Optional.empty(), Optional.empty())));
		plan.addChanceGroup(ChanceGroup.create("Oasis", ChanceGroup.Kind.BIOME)
				.withSpots(List.of(new ChanceGroup.Spot(new long[] {WorldPlan.cellKey(2, 2), WorldPlan.cellKey(2, 3)})))
				.withOptions(List.of(ChanceGroup.Option.of(DESERT.location(), 3), ChanceGroup.Option.of(null, 1))));
		// Arbitrary NBT that must come back equal as a whole tag.
		CompoundTag randomize = new CompoundTag();
		randomize.putBoolean("biomes", true);
		plan.addSavedSelection(new SavedSelection("Corner", new long[] {SavedSelection.packChunk(-8, -8)}, randomize));
		plan.setSpawn(33, -47);
		// save reports success as true.
		assertTrue(PlanStorage.save(plan));
		Path dir = PlanStorage.directory();
		// Has the plan extension but content that cannot be parsed.
		Files.writeString(dir.resolve("broken.wplan"), "not a plan");

		// The broken file is listed too, so listing does not parse files; only loadAll below has
		// to cope with it.
		assertEquals(List.of(dir.resolve("Alpha.wplan"), dir.resolve("broken.wplan")), PlanStorage.listFiles());
		List<WorldPlan> loaded = PlanStorage.loadAll();
		// One plan loads: the unreadable file is dropped rather than failing the whole load.
		assertEquals(1, loaded.size());
		WorldPlan back = loaded.get(0);
		assertEquals("Alpha", back.name());
		assertEquals(16, back.size());
		assertEquals(DESERT, back.paintedBiomeAt(3, 4));
		// The neighbouring unpainted cell reads null, so painting did not spread on reload.
		assertNull(back.paintedBiomeAt(4, 4));
		assertEquals(plan.structures(), back.structures());
		assertEquals(90, back.targetHeightAt(7, 8));
		// A cell with no target height reads WorldPlan.NATURAL.
		assertEquals(WorldPlan.NATURAL, back.targetHeightAt(8, 8));
		assertEquals(plan.lakes(), back.lakes());
		assertEquals(plan.paths(), back.paths());
		assertEquals(plan.rules(), back.rules());
		assertEquals(plan.chanceGroups(), back.chanceGroups());
		SavedSelection selection = back.savedSelections().get(0);
		assertEquals("Corner", selection.name());
		// Arrays lack value equality, so the chunk list is compared by content.
		assertArrayEquals(new long[] {SavedSelection.packChunk(-8, -8)}, selection.chunks());
		assertEquals(randomize, selection.randomizeState());
		assertTrue(back.spawnSet());
		assertEquals(33, back.spawnX());
		assertEquals(-47, back.spawnZ());

		// Deletes through the loaded copy, not the object that was saved.
		assertTrue(PlanStorage.delete(back));
		// The broken file remains, so delete removes only this plan's file.
		assertEquals(List.of(dir.resolve("broken.wplan")), PlanStorage.listFiles());
	}
}

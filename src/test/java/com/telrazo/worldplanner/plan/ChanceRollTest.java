/*
 * Rolls a structure chance group with three spots, two equally weighted options and no-repeat on.
 * It checks that the same seed gives the same picks, that the spot at cell 100,100, off the
 * 16-cell grid, is skipped, and that the two picks use both options. It then checks that resolve
 * returns a plan whose group is replaced by placed structures on the picked chunks, while the
 * source plan is left without structures.
 */
package com.telrazo.worldplanner.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

class ChanceRollTest {
	/** Rolls repeat per seed, skip off-grid spots, never repeat an option under no-repeat, and resolve bakes the picks. */
	@Test
	void rollsAreSeededAndResolveBakesThem() {
		ResourceLocation village = ResourceLocation.withDefaultNamespace("village_plains");
		ResourceLocation pyramid = ResourceLocation.withDefaultNamespace("desert_pyramid");
		WorldPlan plan = WorldPlan.create("Dice", 16);
		plan.addChanceGroup(ChanceGroup.create("Sites", ChanceGroup.Kind.STRUCTURE)
				.withSpots(List.of(new ChanceGroup.Spot(new long[] {WorldPlan.cellKey(0, 0)}),
						new ChanceGroup.Spot(new long[] {WorldPlan.cellKey(100, 100)}),
						new ChanceGroup.Spot(new long[] {WorldPlan.cellKey(3, -2)})))
				.withOptions(List.of(ChanceGroup.Option.of(village, 1), ChanceGroup.Option.of(pyramid, 1)))
				.withSpotCount(3, 3).withNoRepeat(true));

		List<ChanceRoll.Pick> picks = ChanceRoll.roll(plan, 7L);
		assertEquals(picks, ChanceRoll.roll(plan, 7L));
		// Spots are reported by their index in the spot list; index 1 is the off-grid spot at
		// 100,100.
		assertEquals(List.of(0, 2), picks.stream().map(ChanceRoll.Pick::spot).toList());
		assertEquals(Set.of(village, pyramid), picks.stream().map(ChanceRoll.Pick::id).collect(Collectors.toSet()));

		// The same seed, 7, so resolve bakes the very picks compared below.
		WorldPlan resolved = ChanceRoll.resolve(plan, 7L);
		assertTrue(resolved.chanceGroups().isEmpty());
		for (ChanceRoll.Pick pick : picks) {
			// The pick's chunk key is split into x and z, and each is mapped through chunkToCell
			// to find the cell where the resolved plan must hold the structure.
			long chunk = pick.chunk();
			assertEquals(ResourceKey.create(Registries.STRUCTURE, pick.id()),
					resolved.structureAt(resolved.chunkToCell(WorldPlan.keyToCellX(chunk)), resolved.chunkToCell(WorldPlan.keyToCellZ(chunk))));
		}
		// The source plan still has no structures, so resolve wrote only into the plan it
		// returned.
		assertEquals(0, plan.structureCount());
	}
}

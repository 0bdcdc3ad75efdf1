/*
 * Checks how PlanRules resolves a WorldPlan's spawn rules for a chunk and biome: weightOf resolves
 * the chunk with rules.at and sums one entity type's creature weight from the result.
 */
package com.telrazo.worldplanner.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telrazo.worldplanner.plan.PlanRule;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;

import org.junit.jupiter.api.Test;

class PlanRulesTest {
	static final ResourceLocation WOLF = ResourceLocation.withDefaultNamespace("wolf"), PIG = ResourceLocation.withDefaultNamespace("pig");

	static PlanRule spawn(PlanRule.Area area, ResourceLocation entity, int weight) {
		return PlanRule.create("rule").withArea(area).withSpawns(List.of(new PlanRule.Spawn(MobCategory.CREATURE, entity, weight, 1, 1)));
	}

	static int weightOf(PlanRules rules, int chunkX, int chunkZ, Holder<Biome> biome, EntityType<?> type) {
		WeightedRandomList<MobSpawnSettings.SpawnerData> base = biome.value().getMobSettings().getMobs(MobCategory.CREATURE);
		PlanRules.Resolved resolved = rules.at(chunkX, chunkZ, biome);
		// A null Resolved means no rule applies, so the biome's own list is summed unchanged.
		return (resolved == null ? base : resolved.spawns(MobCategory.CREATURE, base)).unwrap().stream()
				.filter(data -> data.type == type).mapToInt(data -> data.getWeight().asInt()).sum();
	}

	/** Everywhere, chunk and biome rules stack in author order; a biome rule also matches the plan's biome at the chunk's cell; disabled rules do nothing. */
	@Test
	void rulesResolveByAreaAndAuthorOrder() {
		WorldPlan plan = WorldPlan.create("rules", 8);
		// Only chunk (2, 0)'s cell is desert; the plains assertions at chunk 0 rely on chunkToCell
		// giving chunks 0 and 2 different cells.
		plan.paintBiome(plan.chunkToCell(2), plan.chunkToCell(0), Biomes.DESERT);
		plan.addRule(spawn(PlanRule.Area.EMPTY.withEverywhere(true), WOLF, 5));
		plan.addRule(spawn(PlanRule.Area.EMPTY.withChunks(new long[] {WorldPlan.cellKey(1, 0)}), WOLF, 9));
		plan.addRule(spawn(PlanRule.Area.EMPTY.withBiomes(List.of(Biomes.DESERT)), PIG, 0));
		// Disabled, so its weight 50 must never show up in any result.
		plan.addRule(spawn(PlanRule.Area.EMPTY.withEverywhere(true), WOLF, 50).withEnabled(false));
		PlanRules rules = new PlanRules(plan);
		Holder<Biome> plains = PlanChunkGeneratorTest.BIOMES.getHolderOrThrow(Biomes.PLAINS);
		Holder<Biome> desert = PlanChunkGeneratorTest.BIOMES.getHolderOrThrow(Biomes.DESERT);

		assertEquals(5, weightOf(rules, 0, 0, plains, EntityType.WOLF));
		// Expects 9, not 5 + 9: the later chunk rule's weight takes the place of the everywhere
		// rule's for wolves.
		assertEquals(9, weightOf(rules, 1, 0, plains, EntityType.WOLF));
		// No rule names pigs here, so the 10 comes from the biome's base list.
		assertEquals(10, weightOf(rules, 0, 0, plains, EntityType.PIG));
		assertEquals(0, weightOf(rules, 0, 0, desert, EntityType.PIG));
		// The holder is plains, yet the plan paints this chunk's cell desert, so the weight-0 pig
		// rule still applies.
		assertEquals(0, weightOf(rules, 2, 0, plains, EntityType.PIG));
		assertFalse(rules.hasStructureEdits());
	}
}

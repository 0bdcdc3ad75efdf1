/*
 * Covers two WorldPlan behaviours. The first is shrinking with resized, together with the
 * fitsWithin check that must agree with what resized drops. The second is the codec reading an
 * older elevation int array as target heights: the test encodes a fresh plan to NBT, adds the old
 * array by hand and parses the tag back.
 */
package com.telrazo.worldplanner.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.worldgen.BiomeTerrainParameters;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.Structure;

class WorldPlanTest {
	static final ResourceKey<Biome> DESERT = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("desert"));

	/** Shrinking 12 to 9 keeps cells 2..10: the warning names exactly what resized drops, and kept cells move with their chunk. */
	@Test
	void shrinkWarnsAboutTheCellsResizedDrops() {
		WorldPlan plan = WorldPlan.create("Shrink", 12);
		ResourceKey<Structure> village = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village_plains"));
		plan.paintBiome(10, 10, DESERT);
		plan.placeStructure(2, 2, village);
		assertTrue(plan.fitsWithin(9));
		WorldPlan shrunk = plan.resized(9);
		// Kept cells shift down by 2 on each axis: cell 10,10 becomes 8,8 and cell 2,2 becomes
		// 0,0.
		assertEquals(DESERT, shrunk.paintedBiomeAt(8, 8));
		assertEquals(village, shrunk.structureAt(0, 0));

		plan.setTargetHeight(1, 5, 70);
		// Column 1 lies outside the kept range 2..10, so the height at 1,5 makes fitsWithin fail
		// and resized drops it.
		assertFalse(plan.fitsWithin(9));
		assertFalse(plan.resized(9).hasTargetHeights());
	}

	/** Legacy elevation offsets become absolute heights (clamped, zero stays natural), are never written back, and lose to stored heights. */
	@Test
	void legacyElevationMigratesToTargetHeights() {
		// Encoding a fresh size-8 plan gives a valid tag to which the old field can be added.
		CompoundTag tag = (CompoundTag) WorldPlan.CODEC.encodeStart(NbtOps.INSTANCE, WorldPlan.create("Old", 8)).getOrThrow();
		// One offset per cell of the 8 by 8 plan; index i in the first row is cell i,0, as the
		// checks below rely on.
		int[] offsets = new int[64];
		offsets[0] = 10;
		offsets[2] = 500;
		tag.put("elevation", new IntArrayTag(offsets));
		WorldPlan plan = WorldPlan.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
		// Cell 0,0 is unpainted, so the offset of 10 is added to the natural elevation of plains.
		assertEquals(BiomeTerrainParameters.naturalElevation(Biomes.PLAINS) + 10, plan.targetHeightAt(0, 0));
		// An offset of 0 stays NATURAL rather than becoming an absolute height.
		assertEquals(WorldPlan.NATURAL, plan.targetHeightAt(1, 0));
		// An offset of 500 is clamped to MAX_TARGET_HEIGHT.
		assertEquals(WorldPlan.MAX_TARGET_HEIGHT, plan.targetHeightAt(2, 0));

		CompoundTag saved = (CompoundTag) WorldPlan.CODEC.encodeStart(NbtOps.INSTANCE, plan).getOrThrow();
		assertFalse(saved.contains("elevation", Tag.TAG_INT_ARRAY));
		// The reused array still holds 10 and 500, and now also holds 5 for cell 1,0.
		offsets[1] = 5;
		saved.put("elevation", new IntArrayTag(offsets));
		// The tag already carries migrated target heights, so the old array is ignored, even for
		// cell 1,0 whose stored height is natural.
		assertEquals(WorldPlan.NATURAL, WorldPlan.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow().targetHeightAt(1, 0));
	}
}

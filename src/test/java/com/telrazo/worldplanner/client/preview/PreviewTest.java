/*
 * Exercises the two client preview builders after ClientFixture.minecraft() has set up the client.
 * PreviewArea.generate builds chunk 0,0 of an all-desert plan whose chance group offers only the
 * pyramid, and the test reads back a biome, a block and the structure count.
 * StructurePreviews.build samples the pyramid on its own through a future, and the test checks for
 * an empty message, some blocks and geometry.
 */
package com.telrazo.worldplanner.client.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.client.ClientFixture;
import com.telrazo.worldplanner.plan.ChanceGroup;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;

class PreviewTest {
	/**
	 * Used both as the chance group's only option and as the key of the structure preview.
	 */
	private static final ResourceLocation PYRAMID = ResourceLocation.withDefaultNamespace("desert_pyramid");

	/** J10: the chunk preview shows the painted biome and the plan generator's blocks, and a chance group's structure. */
	@Test
	void chunkPreviewGeneratesThePlan() {
		ClientFixture.minecraft();
		WorldPlan plan = WorldPlan.create("Preview", 8);
		// Every one of the 64 cells of the size-8 plan is painted, so chunk 0,0 reads desert
		// whichever cell it maps to.
		for (int x = 0; x < 8; x++)
			for (int z = 0; z < 8; z++)
				plan.paintBiome(x, z, Biomes.DESERT);
		// One spot on cell 0,0 whose only option is the pyramid at weight 1, so any pick made
		// there can only be the pyramid.
		plan.addChanceGroup(ChanceGroup.create("Pyramid", ChanceGroup.Kind.STRUCTURE)
				.withSpots(List.of(new ChanceGroup.Spot(new long[] {WorldPlan.cellKey(0, 0)})))
				.withOptions(List.of(ChanceGroup.Option.of(PYRAMID, 1))));
		// Arguments: the fixture's contents, the plan, a single packed chunk 0,0, the default
		// options, seed 7 and a fresh progress tracker.
		PreviewArea area = PreviewArea.generate(ClientFixture.contents(), plan, List.of(ChunkPos.asLong(0, 0)), PreviewOptions.DEFAULT, 7L, new PreviewProgress());
		// Samples the middle of the chunk, block 8,8, at y 64.
		assertEquals(Biomes.DESERT, area.biomeAt(8, 64, 8).unwrapKey().orElseThrow());
		// Eight blocks above the area's bottom, a depth the test expects the plan generator to
		// fill with stone.
		assertEquals(Blocks.STONE, area.getBlockState(8, area.minY() + 8, 8).getBlock());
		// A positive count shows the chance group's structure reached the preview.
		assertTrue(area.structureCount() > 0);
	}

	/** J11: a structure preview samples the structure's blocks on flat ground and tessellates them. */
	@Test
	void structurePreviewSamplesTheStructure() {
		ClientFixture.minecraft();
		// join blocks until the build started with seed 3 has finished.
		StructurePreviews.Result result = StructurePreviews.build(ResourceKey.create(Registries.STRUCTURE, PYRAMID), 3L).join();
		assertEquals("", result.message());
		assertFalse(result.sample().blocks().isEmpty());
		assertNotNull(result.geometry());
		// Called only after the checks, once the geometry is no longer read.
		result.discard();
	}
}

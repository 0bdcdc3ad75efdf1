package com.telrazo.worldplanner.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrazo.worldplanner.plan.PlannedLake;
import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;

import org.junit.jupiter.api.Test;

class TerrainShapesTest {
	static List<PlannedPath.Node> alongZ(int z) {
		return List.of(new PlannedPath.Node(-40, z), new PlannedPath.Node(40, z));
	}

	/** A river's biome reaches two blocks past its channel, and its carve opens air above the bed while keeping ground below it. */
	@Test
	void riversReachTheirWidthAndCarveDownToTheirBed() {
		WorldPlan plan = WorldPlan.create("river", 8);
		plan.addPath(PlannedPath.createRiver("river").withNodes(alongZ(8)));
		PlanRivers rivers = new PlanRivers(plan);
		assertEquals(List.of(0, 0, -1), List.of(rivers.riverAt(0, 8), rivers.riverAt(0, 13), rivers.riverAt(0, 15)));
		assertTrue(rivers.carve(0, 65, 8, 1.0) < 0 && rivers.carve(0, 50, 8, 1.0) > 0 && rivers.carve(0, 65, 40, 1.0) == 1.0);
	}

	/** A lake sits one block under the lowest ground around it, but never below sea level. */
	@Test
	void lakesFillToTheirLowestShoreAboveSeaLevel() {
		WorldPlan plan = WorldPlan.create("lake", 8);
		plan.addLake(new PlannedLake(0, 0, 8, 3, 0));
		PlanLakes lakes = new PlanLakes(plan, new PlanRivers(plan));
		assertEquals(69, lakes.waterLevel(0, (x, y, z) -> 70.5 - y));
		assertEquals(70, lakes.waterLevel(0, (x, y, z) -> (x > 0 ? 90.5 : 71.5) - y));
		assertEquals(62, lakes.waterLevel(0, (x, y, z) -> 50.5 - y));
	}

	/** A path covers as many rows as it is wide; a one-wide path still covers its own. */
	@Test
	void pathsCoverTheirWidth() {
		WorldPlan plan = WorldPlan.create("paths", 8);
		plan.addPath(PlannedPath.create("wide").withWidth(5).withNodes(alongZ(56)));
		plan.addPath(PlannedPath.create("narrow").withWidth(1).withNodes(alongZ(40)));
		int[] wide = new PlanPaths(plan).columns(new ChunkPos(0, 3)), narrow = new PlanPaths(plan).columns(new ChunkPos(0, 2));
		assertEquals(5, Arrays.stream(wide).filter(path -> path == 0).count() / 16);
		assertEquals(1, Arrays.stream(narrow).filter(path -> path == 1).count() / 16);
	}

	/** Chunk 0's centre reads its own cell exactly, in odd-sized plans too, and halfway to the next cell reads the average. */
	@Test
	void terrainBlendsBetweenCellCentres() {
		WorldPlan plan = WorldPlan.create("heights", 9);
		plan.setTargetHeight(plan.chunkToCell(0), plan.chunkToCell(0), 60);
		plan.setTargetHeight(plan.chunkToCell(1), plan.chunkToCell(0), 100);
		PlanTerrainSampler sampler = new PlanTerrainSampler(plan);
		double natural = BiomeTerrainParameters.forBiome(Biomes.PLAINS).elevation();
		assertEquals((60 - natural) / 128, sampler.elevationBias(8, 8), 1e-9);
		assertEquals((80 - natural) / 128, sampler.elevationBias(16, 8), 1e-9);
	}
}

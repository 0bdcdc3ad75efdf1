package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The <em>before</em> of one drag: the value of every cell the brush touches on a
 * single layer, remembered before the first change lands.
 *
 * <p>The remembered value is {@code null} where there was no entry, so undoing a
 * cell the stroke created clears it rather than painting it back to some default.
 */
public final class BrushStroke implements UndoStep {
	public enum Layer { BIOME, STRUCTURE, TERRAIN }

	private final Layer layer;
	/**
	 * The map is keyed by WorldPlan.cellKey and kept in first-touch order. Values are a biome key,
	 * a structure key or an Integer, depending on the layer, and null where the cell was empty.
	 */
	private final Map<Long, Object> before = new LinkedHashMap<>();

	public BrushStroke(Layer layer) {
		this.layer = layer;
	}

	public boolean isEmpty() {
		return before.isEmpty();
	}

	public int size() {
		return before.size();
	}

	/**
	 * Remembers the cell's current value on first touch. Call it with the plan
	 * before writing; later touches of the same cell are ignored, so undo always
	 * lands on the pre-stroke value no matter how the drag overlapped itself.
	 */
	public void remember(WorldPlan plan, int cellX, int cellZ) {
		long key = WorldPlan.cellKey(cellX, cellZ);
		// containsKey rather than a null check, so a cell remembered as empty still counts as
		// touched.
		if (before.containsKey(key)) {
			return;
		}
		before.put(key, switch (layer) {
			case BIOME -> plan.paintedBiomeAt(cellX, cellZ);
			case STRUCTURE -> plan.structureAt(cellX, cellZ);
			case TERRAIN -> plan.targetHeightAt(cellX, cellZ);
		});
	}

	@Override
	public String describe() {
		return "a stroke of " + size() + " cells";
	}

	@Override
	public void undo(WorldPlan plan) {
		// Cells are restored in the order they were first touched.
		before.forEach((key, value) -> {
			int cellX = WorldPlan.keyToCellX(key);
			int cellZ = WorldPlan.keyToCellZ(key);
			switch (layer) {
				// The unchecked casts hold only because remember() stored values of this stroke's
				// own layer type.
				case BIOME -> restoreBiome(plan, cellX, cellZ, (ResourceKey<Biome>) value);
				case STRUCTURE -> restoreStructure(plan, cellX, cellZ, (ResourceKey<Structure>) value);
				case TERRAIN -> plan.setTargetHeight(cellX, cellZ, (Integer) value);
			}
		});
	}

	private static void restoreBiome(WorldPlan plan, int cellX, int cellZ, @Nullable ResourceKey<Biome> biome) {
		if (biome == null) {
			plan.clearBiome(cellX, cellZ);
		} else {
			plan.paintBiome(cellX, cellZ, biome);
		}
	}

	private static void restoreStructure(WorldPlan plan, int cellX, int cellZ, @Nullable ResourceKey<Structure> structure) {
		if (structure == null) {
			plan.removeStructure(cellX, cellZ);
		} else {
			plan.placeStructure(cellX, cellZ, structure);
		}
	}
}

/** Stand-in for Minecraft's {@code StructureSpawnOverride} (net.minecraft.world.level.levelgen.structure): a structure's own mob list. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.level.biome.MobSpawnSettings;

public record StructureSpawnOverride(BoundingBoxType boundingBox, WeightedRandomList<MobSpawnSettings.SpawnerData> spawns) {
	public enum BoundingBoxType {
		PIECE, STRUCTURE
	}
}

/** Stand-in for Minecraft's {@code MobSpawnSettings} (net.minecraft.world.level.biome): a biome's weighted mobs per category. */
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
	private final float creatureProbability;
	private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

	public MobSpawnSettings(float creatureProbability, Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) {
		this.creatureProbability = creatureProbability;
		for (MobCategory category : MobCategory.values()) this.spawners.put(category, spawners.getOrDefault(category, WeightedRandomList.create()));
	}

	public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
		return spawners.get(category);
	}

	public float getCreatureProbability() {
		return creatureProbability;
	}

	public static class SpawnerData extends WeightedEntry.IntrusiveBase {
		public final EntityType<?> type;
		public final int minCount;
		public final int maxCount;

		public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
			super(weight);
			// Stored as given, whereas Minecraft replaces a type of the MISC category with the
			// pig.
			this.type = type;
			this.minCount = minCount;
			this.maxCount = maxCount;
		}

		@Override
		public String toString() {
			return type + "*(" + minCount + "-" + maxCount + "):" + getWeight();
		}
	}
}

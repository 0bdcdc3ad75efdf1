/** Stand-in for Minecraft's {@code NaturalSpawner} (net.minecraft.world.level): a plain generation-time spawn of a biome's creatures. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
	private NaturalSpawner() {}

	public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos chunk, RandomSource random) {
		MobSpawnSettings settings = biome.value().getMobSettings();
		WeightedRandomList<MobSpawnSettings.SpawnerData> mobs = settings.getMobs(MobCategory.CREATURE);
		// Each mob gets its own unchecked random column, whereas Minecraft spreads groups from one
		// spot with placement tests.
		while (!mobs.isEmpty() && random.nextFloat() < settings.getCreatureProbability()) {
			MobSpawnSettings.SpawnerData data = mobs.getRandom(random).orElseThrow();
			for (int n = data.minCount + random.nextInt(1 + data.maxCount - data.minCount); n > 0; n--) {
				int x = chunk.getMinBlockX() + random.nextInt(16), z = chunk.getMinBlockZ() + random.nextInt(16);
				Entity entity = data.type.create(level.getLevel());
				if (entity == null) continue;
				entity.moveTo(x + 0.5, getTopNonCollidingPos(level, data.type, x, z).getY(), z + 0.5, random.nextFloat() * 360, 0);
				level.addFreshEntityWithPassengers(entity);
			}
		}
	}

	/**
	 * All types use MOTION_BLOCKING here, whereas Minecraft picks the heightmap by spawn
	 * placement.
	 */
	public static BlockPos getTopNonCollidingPos(LevelReader level, EntityType<?> type, int x, int z) {
		return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
	}
}

package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Fills a plan-generated chunk with its mobs once, while the chunk generates, in the manner of
 * vanilla's chunk-generation spawning.
 */
final class PlanSpawning {

	private PlanSpawning() { }

	/**
	 * Spawn the mobs of this chunk.
	 *
	 * <p>Groups keep being spawned for as long as a random roll stays below {@code probability}.
	 *
	 * @param level the level being generated
	 * @param chunkPos the chunk being generated
	 * @param random the random used for picking mobs, positions and rotations
	 * @param probability the chance of spawning each further group
	 * @param mobs the weighted mobs to pick groups from
	 */
	static void spawnForChunkGeneration(ServerLevelAccessor level, ChunkPos chunkPos, RandomSource random, float probability,
										WeightedRandomList<MobSpawnSettings.SpawnerData> mobs) {
		// Returning early leaves the random untouched when there is nothing to pick.
		if (mobs.isEmpty()) return;

		int minX = chunkPos.getMinBlockX();
		int minZ = chunkPos.getMinBlockZ();

		// The number of groups is geometric. With probability 0.1 there are about 0.11 groups per
		// chunk on average, and a probability of 1 or more never ends, since nextFloat stays below
		// 1.
		while (random.nextFloat() < probability) {
			Optional<MobSpawnSettings.SpawnerData> picked = mobs.getRandom(random);
			if (picked.isEmpty()) continue;

			MobSpawnSettings.SpawnerData data = picked.get();
			// Uniform over minCount to maxCount inclusive, e.g. 2 to 4 is 2 plus nextInt(3).
			// maxCount must not be below minCount.
			int count = data.minCount + random.nextInt(1 + data.maxCount - data.minCount);
			// Passed from one finalizeSpawn to the next, so the whole group shares its spawn data.
			SpawnGroupData group = null;
			int x = minX + random.nextInt(16);
			int z = minZ + random.nextInt(16);
			int startX = x;
			int startZ = z;

			for (int n = 0; n < count; n++) {
				boolean spawned = false;
				// Each mob gets up to four positions. A mob that fails all four is skipped.
				for (int attempt = 0; !spawned && attempt < 4; attempt++) {
					BlockPos pos = NaturalSpawner.getTopNonCollidingPos(level, data.type, x, z);
					if (data.type.canSummon() && SpawnPlacements.isSpawnPositionOk(data.type, level, pos)) {
						// keep the whole mob inside this chunk
						float width = data.type.getWidth();
						// E.g. a width of 0.6 keeps x between minX + 0.6 and minX + 15.4.
						double spawnX = Mth.clamp(x, (double)minX + width, minX + 16.0D - width);
						double spawnZ = Mth.clamp(z, (double)minZ + width, minZ + 16.0D - width);
						if (!level.noCollision(data.type.getSpawnAABB(spawnX, pos.getY(), spawnZ))
								|| !SpawnPlacements.checkSpawnRules(data.type, level, MobSpawnType.CHUNK_GENERATION,
								BlockPos.containing(spawnX, pos.getY(), spawnZ), level.getRandom()))
							continue;

						Entity entity;
						try {
							entity = data.type.create(level.getLevel());
						} catch (Exception error) {
							WorldPlanner.LOGGER.warn("Failed to create mob", error);
							continue;
						}
						if (entity == null) continue;

						entity.moveTo(spawnX, pos.getY(), spawnZ, random.nextFloat() * 360.0F, 0.0F);
						// Only a Mob accepted by the event hook counts as spawned. Any other
						// entity is not added, and the next attempt follows.
						if (entity instanceof Mob mob && EventHooks.checkSpawnPosition(mob, level, MobSpawnType.CHUNK_GENERATION)) {
							group = mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
									MobSpawnType.CHUNK_GENERATION, group);
							level.addFreshEntityWithPassengers(mob);
							spawned = true;
						}
					}

					// Each axis steps by -4 to 4 blocks.
					x += random.nextInt(5) - random.nextInt(5);
					z += random.nextInt(5) - random.nextInt(5);
					// re-roll the step from the group's start until it lands inside the chunk
					while (x < minX || x >= minX + 16 || z < minZ || z >= minZ + 16) {
						x = startX + random.nextInt(5) - random.nextInt(5);
						z = startZ + random.nextInt(5) - random.nextInt(5);
					}
				}
			}
		}
	}
}

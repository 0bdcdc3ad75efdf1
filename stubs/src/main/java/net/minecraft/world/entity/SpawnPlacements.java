/** Stand-in for Minecraft's {@code SpawnPlacements}: where a mob type may stand (water mobs in water, others on sturdy ground in open air). */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.material.Fluids;

public final class SpawnPlacements {
	private SpawnPlacements() { }

	public static boolean isSpawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
		return switch (type.getCategory()) {
			case WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> level.getFluidState(pos).is(Fluids.WATER);
			default -> open(level, pos) && open(level, pos.above()) && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
		};
	}

	private static boolean open(LevelReader level, BlockPos pos) {
		return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() && level.getFluidState(pos).isEmpty();
	}

	/** The game's per-type rules (light, grass, ...) are its own; the stand-in allows every spawn. */
	public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) { return true; }
}

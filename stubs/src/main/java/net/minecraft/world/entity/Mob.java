/** Stand-in for Minecraft's {@code Mob}: a living entity that can be told to stay. */
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Mob extends LivingEntity {
	private boolean persistenceRequired;

	public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

	/** The game rolls equipment and variants here; the stand-in only passes the group data on. */
	@Nullable public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) { return data; }

	public boolean isPersistenceRequired() { return persistenceRequired; }
	public void setPersistenceRequired() { persistenceRequired = true; }
}

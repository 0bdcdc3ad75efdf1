/** Stand-in for NeoForge's {@code EventHooks}: the spawn position check mods could veto (none here). */
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;

public final class EventHooks {
	private EventHooks() {}

	/** Plain: the mob fits where it stands. */
	public static boolean checkSpawnPosition(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
		return level.noCollision(mob);
	}
}

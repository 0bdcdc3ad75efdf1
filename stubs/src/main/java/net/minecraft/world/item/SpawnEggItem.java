/** Stand-in for Minecraft's {@code SpawnEggItem}: the spawn egg of a mob type. */
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
	private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new ConcurrentHashMap<>();
	private final EntityType<?> type;

	/**
	 * Takes only the mob type, with no Item.Properties, unlike Minecraft's constructor.
	 */
	public SpawnEggItem(EntityType<?> type) { this.type = type; BY_ID.put(type, this); }

	public EntityType<?> getType() { return type; }
	@Nullable public static SpawnEggItem byId(@Nullable EntityType<?> type) { return type == null ? null : BY_ID.get(type); }
}

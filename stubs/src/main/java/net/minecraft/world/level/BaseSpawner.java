/** Stand-in for Minecraft's {@code BaseSpawner}: the mob a spawner makes, saved as {@code SpawnData.entity.id}. */
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class BaseSpawner {
	@Nullable private ResourceLocation entity;

	public void setEntityId(EntityType<?> type) { entity = BuiltInRegistries.ENTITY_TYPE.getKey(type); }

	/**
	 * Writes only SpawnData, whereas Minecraft also saves delays, spawn count, ranges and spawn
	 * potentials.
	 */
	public CompoundTag save(CompoundTag tag) {
		CompoundTag data = new CompoundTag();
		if (entity != null) {
			CompoundTag entityTag = new CompoundTag();
			entityTag.putString("id", entity.toString());
			data.put("entity", entityTag);
		}
		tag.put("SpawnData", data);
		return tag;
	}
}

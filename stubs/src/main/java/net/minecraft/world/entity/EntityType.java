/** Stand-in for Minecraft's {@code EntityType}: a registered kind of entity, with a few real types and their spawn eggs. */
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> {
	/**
	 * Every mob type here creates a plain Mob, not the species' own entity class as in Minecraft.
	 */
	public static final EntityType<Mob> PIG = mob("pig", MobCategory.CREATURE, 0.9F, 0.9F);
	public static final EntityType<Mob> COW = mob("cow", MobCategory.CREATURE, 0.9F, 1.4F);
	public static final EntityType<Mob> SHEEP = mob("sheep", MobCategory.CREATURE, 0.9F, 1.3F);
	public static final EntityType<Mob> CHICKEN = mob("chicken", MobCategory.CREATURE, 0.4F, 0.7F);
	public static final EntityType<Mob> HORSE = mob("horse", MobCategory.CREATURE, 1.4F, 1.6F);
	public static final EntityType<Mob> RABBIT = mob("rabbit", MobCategory.CREATURE, 0.4F, 0.5F);
	public static final EntityType<Mob> WOLF = mob("wolf", MobCategory.CREATURE, 0.6F, 0.85F);
	public static final EntityType<Mob> FOX = mob("fox", MobCategory.CREATURE, 0.6F, 0.7F);
	public static final EntityType<Mob> ZOMBIE = mob("zombie", MobCategory.MONSTER, 0.6F, 1.95F);
	public static final EntityType<Mob> HUSK = mob("husk", MobCategory.MONSTER, 0.6F, 1.95F);
	public static final EntityType<Mob> DROWNED = mob("drowned", MobCategory.MONSTER, 0.6F, 1.95F);
	public static final EntityType<Mob> SKELETON = mob("skeleton", MobCategory.MONSTER, 0.6F, 1.99F);
	public static final EntityType<Mob> STRAY = mob("stray", MobCategory.MONSTER, 0.6F, 1.99F);
	public static final EntityType<Mob> CREEPER = mob("creeper", MobCategory.MONSTER, 0.6F, 1.7F);
	public static final EntityType<Mob> SPIDER = mob("spider", MobCategory.MONSTER, 1.4F, 0.9F);
	public static final EntityType<Mob> CAVE_SPIDER = mob("cave_spider", MobCategory.MONSTER, 0.7F, 0.5F);
	public static final EntityType<Mob> ENDERMAN = mob("enderman", MobCategory.MONSTER, 0.6F, 2.9F);
	public static final EntityType<Mob> WITCH = mob("witch", MobCategory.MONSTER, 0.6F, 1.95F);
	public static final EntityType<Mob> SLIME = mob("slime", MobCategory.MONSTER, 0.52F, 0.52F);
	public static final EntityType<Mob> GUARDIAN = mob("guardian", MobCategory.MONSTER, 0.85F, 0.85F);
	public static final EntityType<Mob> PILLAGER = mob("pillager", MobCategory.MONSTER, 0.6F, 1.95F);
	public static final EntityType<Mob> BAT = mob("bat", MobCategory.AMBIENT, 0.5F, 0.9F);
	public static final EntityType<Mob> SQUID = mob("squid", MobCategory.WATER_CREATURE, 0.8F, 0.8F);
	public static final EntityType<Mob> DOLPHIN = mob("dolphin", MobCategory.WATER_CREATURE, 0.9F, 0.6F);
	public static final EntityType<Mob> GLOW_SQUID = mob("glow_squid", MobCategory.UNDERGROUND_WATER_CREATURE, 0.8F, 0.8F);
	public static final EntityType<Mob> COD = mob("cod", MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
	public static final EntityType<Mob> SALMON = mob("salmon", MobCategory.WATER_AMBIENT, 0.7F, 0.4F);
	public static final EntityType<Mob> AXOLOTL = mob("axolotl", MobCategory.AXOLOTLS, 0.75F, 0.42F);
	public static final EntityType<Mob> VILLAGER = mob("villager", MobCategory.MISC, 0.6F, 1.95F);
	public static final EntityType<Mob> IRON_GOLEM = mob("iron_golem", MobCategory.MISC, 1.4F, 2.7F);
	public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, MobCategory.MISC, 0.6F, 1.8F));

	public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

	@Nullable private final EntityFactory<T> factory;
	private final MobCategory category;
	private final float width, height;

	public EntityType(@Nullable EntityFactory<T> factory, MobCategory category, float width, float height) {
		this.factory = factory;
		this.category = category;
		this.width = width;
		this.height = height;
	}

	@Nullable public T create(Level level) { return factory == null ? null : factory.create(this, level); }
	/**
	 * This is derived from having a factory; in Minecraft, whether a type can be summoned is a
	 * separate flag of the type.
	 */
	public boolean canSummon() { return factory != null; }
	public MobCategory getCategory() { return category; }
	public float getWidth() { return width; }
	public float getHeight() { return height; }
	public AABB getSpawnAABB(double x, double y, double z) { return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
	public String getDescriptionId() { return Util.makeDescriptionId("entity", BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
	public Component getDescription() { return Component.translatable(getDescriptionId()); }
	@Override public String toString() { return getDescriptionId(); }

	private static EntityType<Mob> mob(String id, MobCategory category, float width, float height) {
		EntityType<Mob> type = register(id, new EntityType<>(Mob::new, category, width, height));
		// Registering a mob type here also registers its spawn egg item, which Minecraft does in
		// its item registry instead; every type made through this method gets one.
		Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id + "_spawn_egg"), new SpawnEggItem(type));
		return type;
	}

	private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) { return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), type); }
}

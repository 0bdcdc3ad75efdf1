/** Stand-in for Minecraft's {@code MobCategory}: the spawn groups, by name. */
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Only names are kept here, whereas Minecraft's categories also carry a spawn cap, friendliness,
 * persistence and despawn distances.
 */
public enum MobCategory implements StringRepresentable {
	MONSTER("monster"), CREATURE("creature"), AMBIENT("ambient"), AXOLOTLS("axolotls"), UNDERGROUND_WATER_CREATURE("underground_water_creature"),
	WATER_CREATURE("water_creature"), WATER_AMBIENT("water_ambient"), MISC("misc");

	public static final Codec<MobCategory> CODEC = StringRepresentable.fromEnum(MobCategory::values);
	private final String name;

	MobCategory(String name) { this.name = name; }

	public String getName() { return name; }
	@Override public String getSerializedName() { return name; }
}

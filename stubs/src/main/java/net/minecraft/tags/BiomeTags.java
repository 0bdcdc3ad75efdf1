/** Stand-in for Minecraft's {@code BiomeTags}: the biome tags World Planner reads. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
	private BiomeTags() { }

	public static final TagKey<Biome> IS_OCEAN = TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_ocean"));
	public static final TagKey<Biome> IS_RIVER = TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_river"));
}

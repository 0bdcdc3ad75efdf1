/** Stand-in for Minecraft's {@code Biomes} (net.minecraft.world.level.biome): keys of the overworld biomes World Planner names. */
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only these keys, while Minecraft's class lists every biome, including the nether and end
 * ones.
 */
public final class Biomes {
	public static final ResourceKey<Biome> PLAINS = key("plains");
	public static final ResourceKey<Biome> DEEP_OCEAN = key("deep_ocean");
	public static final ResourceKey<Biome> OCEAN = key("ocean");
	public static final ResourceKey<Biome> RIVER = key("river");
	public static final ResourceKey<Biome> BEACH = key("beach");
	public static final ResourceKey<Biome> STONY_SHORE = key("stony_shore");
	public static final ResourceKey<Biome> JAGGED_PEAKS = key("jagged_peaks");
	public static final ResourceKey<Biome> STONY_PEAKS = key("stony_peaks");
	public static final ResourceKey<Biome> MEADOW = key("meadow");
	public static final ResourceKey<Biome> SAVANNA_PLATEAU = key("savanna_plateau");
	public static final ResourceKey<Biome> WINDSWEPT_HILLS = key("windswept_hills");
	public static final ResourceKey<Biome> SWAMP = key("swamp");
	public static final ResourceKey<Biome> MANGROVE_SWAMP = key("mangrove_swamp");
	public static final ResourceKey<Biome> BADLANDS = key("badlands");
	public static final ResourceKey<Biome> DESERT = key("desert");
	public static final ResourceKey<Biome> SAVANNA = key("savanna");
	public static final ResourceKey<Biome> JUNGLE = key("jungle");
	public static final ResourceKey<Biome> TAIGA = key("taiga");
	public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
	public static final ResourceKey<Biome> ICE_SPIKES = key("ice_spikes");
	public static final ResourceKey<Biome> GROVE = key("grove");
	public static final ResourceKey<Biome> FOREST = key("forest");
	public static final ResourceKey<Biome> MUSHROOM_FIELDS = key("mushroom_fields");

	private Biomes() {}

	private static ResourceKey<Biome> key(String path) {
		return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
	}
}

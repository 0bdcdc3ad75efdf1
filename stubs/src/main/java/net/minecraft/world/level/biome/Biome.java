/** Stand-in for Minecraft's {@code Biome} (net.minecraft.world.level.biome): its mobs and its features. */
package net.minecraft.world.level.biome;

import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public class Biome {
	private final MobSpawnSettings mobSettings;
	private final BiomeGenerationSettings generationSettings;
	/**
	 * Built from an empty info unrelated to this biome's settings, whereas NeoForge builds it from
	 * the biome's own settings.
	 */
	private final ModifiableBiomeInfo modifiableBiomeInfo = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo());

	public Biome(MobSpawnSettings mobSettings, BiomeGenerationSettings generationSettings) {
		this.mobSettings = mobSettings;
		this.generationSettings = generationSettings;
	}

	public MobSpawnSettings getMobSettings() {
		return mobSettings;
	}

	public BiomeGenerationSettings getGenerationSettings() {
		return generationSettings;
	}

	public ModifiableBiomeInfo modifiableBiomeInfo() {
		return modifiableBiomeInfo;
	}
}

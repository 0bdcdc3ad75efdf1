/** Stand-in for Minecraft's {@code Biome} (net.minecraft.world.level.biome): a temperature, its mobs and its features. */
package net.minecraft.world.level.biome;

import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public class Biome {
	private final float temperature;
	private final MobSpawnSettings mobSettings;
	private final BiomeGenerationSettings generationSettings;
	private final ModifiableBiomeInfo modifiableBiomeInfo = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo());

	public Biome(float temperature, MobSpawnSettings mobSettings, BiomeGenerationSettings generationSettings) {
		this.temperature = temperature;
		this.mobSettings = mobSettings;
		this.generationSettings = generationSettings;
	}

	public float getBaseTemperature() {
		return temperature;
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

/** Stand-in for Minecraft's {@code Noises} (net.minecraft.world.level.levelgen): keys of the noises World Planner tells apart. */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Declares five of the many noise keys in Minecraft's Noises, each in the default namespace.
 */
public final class Noises {
	public static final ResourceKey<NormalNoise.NoiseParameters> TEMPERATURE = key("temperature");
	public static final ResourceKey<NormalNoise.NoiseParameters> VEGETATION = key("vegetation");
	public static final ResourceKey<NormalNoise.NoiseParameters> CONTINENTALNESS = key("continentalness");
	public static final ResourceKey<NormalNoise.NoiseParameters> EROSION = key("erosion");
	public static final ResourceKey<NormalNoise.NoiseParameters> RIDGE = key("ridge");

	private Noises() {}

	private static ResourceKey<NormalNoise.NoiseParameters> key(String path) {
		return ResourceKey.create(Registries.NOISE, ResourceLocation.withDefaultNamespace(path));
	}
}

/** Stand-in for Minecraft's {@code MultiNoiseBiomeSourceParameterLists} (net.minecraft.world.level.biome): the overworld list's key. */
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the overworld key, whereas Minecraft's class also has the nether one.
 */
public final class MultiNoiseBiomeSourceParameterLists {
	public static final ResourceKey<MultiNoiseBiomeSourceParameterList> OVERWORLD =
			ResourceKey.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, ResourceLocation.withDefaultNamespace("overworld"));

	private MultiNoiseBiomeSourceParameterLists() {}
}

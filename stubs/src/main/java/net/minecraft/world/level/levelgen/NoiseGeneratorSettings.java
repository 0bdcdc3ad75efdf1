/** Stand-in for Minecraft's {@code NoiseGeneratorSettings} (net.minecraft.world.level.levelgen): a terrain's router, blocks and sea level; written by registry key. */
package net.minecraft.world.level.levelgen;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid, NoiseRouter noiseRouter,
		SurfaceRules.RuleSource surfaceRule, List<Climate.ParameterPoint> spawnTarget, int seaLevel, boolean disableMobGeneration,
		boolean aquifersEnabled, boolean oreVeinsEnabled, boolean useLegacyRandomSource) {
	public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace("overworld"));

	/** A registered holder as its id, read back through the registries of {@link RegistryOps}. */
	public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = Codec.of((ops, in) -> ops.getStringValue(in).flatMap(id -> {
		ResourceLocation location = ResourceLocation.tryParse(id);
		// Reads only an id and fails outside RegistryOps, unlike Minecraft's holder codec, which
		// also reads and writes settings given in full.
		if (location == null || !(ops instanceof RegistryOps<Object> registries)) return DataResult.error(() -> "Cannot read noise settings " + id);
		return registries.<NoiseGeneratorSettings>getter(Registries.NOISE_SETTINGS).flatMap(getter -> getter.get(ResourceKey.create(Registries.NOISE_SETTINGS, location)))
				.<DataResult<Holder<NoiseGeneratorSettings>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown noise settings " + id));
	}), (ops, holder) -> holder.unwrapKey().map(key -> DataResult.success(ops.createString(key.location().toString())))
			.orElseGet(() -> DataResult.error(() -> "Unregistered noise settings cannot be written")));
}

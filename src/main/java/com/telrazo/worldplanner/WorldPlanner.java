/*
 * Registers the mod's world generation types and its settings when the mod loads. Codecs for a
 * chunk generator and a biome source are queued under the id "planned" and attached to the mod
 * event bus. The common and client config specs are registered too, and the config screens are
 * added only on a client.
 */
package com.telrazo.worldplanner;

import com.telrazo.worldplanner.client.PlannerConfigScreens;
import com.telrazo.worldplanner.worldgen.PlanBiomeSource;
import com.telrazo.worldplanner.worldgen.PlanChunkGenerator;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(WorldPlanner.MODID)
public class WorldPlanner {
	public static final String MODID = "worldplanner";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Both registers use MODID as their namespace, so each codec is registered under
	 * worldplanner:planned in its own registry.
	 */
	private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS = DeferredRegister.create(Registries.CHUNK_GENERATOR, MODID);
	private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES = DeferredRegister.create(Registries.BIOME_SOURCE, MODID);

	static {
		CHUNK_GENERATORS.register("planned", () -> PlanChunkGenerator.CODEC);
		BIOME_SOURCES.register("planned", () -> PlanBiomeSource.CODEC);
	}

	public WorldPlanner(IEventBus modEventBus, ModContainer modContainer) {
		// The static block has already queued the entries. Attaching each register to the mod bus
		// here lets the bus's registration events add those entries to the game registries.
		CHUNK_GENERATORS.register(modEventBus);
		BIOME_SOURCES.register(modEventBus);
		modContainer.registerConfig(ModConfig.Type.COMMON, WorldPlannerConfig.SPEC);
		modContainer.registerConfig(ModConfig.Type.CLIENT, WorldPlannerClientConfig.SPEC);

		// The check means PlannerConfigScreens is only called on a physical client, never on a
		// dedicated server.
		if (FMLEnvironment.dist == Dist.CLIENT)
			PlannerConfigScreens.register(modContainer);
	}
}

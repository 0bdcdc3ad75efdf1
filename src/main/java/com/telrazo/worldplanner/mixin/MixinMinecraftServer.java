/*
 * Hooks both ends of the server's level creation. At the head, when a forced plan exists, the
 * overworld dimension stem's generator is replaced with a PlanChunkGenerator before levels are
 * built from the stem, and pregeneration of the plan's chunk count is requested. At the tail, the
 * overworld's actual generator is checked, and a plan generator's plan sets the spawn point and
 * the world border. The two injections share no fields; the tail step finds the plan only through
 * the generator's type.
 */
package com.telrazo.worldplanner.mixin;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.WorldPlannerConfig;
import com.telrazo.worldplanner.plan.ChanceRoll;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.PlanChunkGenerator;
import com.telrazo.worldplanner.worldgen.PlanPregenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class MixinMinecraftServer {
	/**
	 * Shadowed so the head injection can read the server's frozen registries to look up the stem,
	 * noise settings and the generator's lookups.
	 */
	@Shadow
	public abstract RegistryAccess.Frozen registryAccess();

	@Shadow
	public abstract ServerLevel overworld();

	/**
	 * When a plan is forced (see WorldPlannerConfig#forcedPlan), swaps the overworld stem's generator
	 * for a plan generator built from the plan resolved against the world seed, then queues the
	 * plan's pregeneration.
	 */
	@Inject(method = "createLevels", at = @At("HEAD"))
	private void worldplanner$forcePlannedOverworld(ChunkProgressListener progressListener, CallbackInfo ci) {
		WorldPlan plan = WorldPlannerConfig.forcedPlan();
		if (plan == null) {
			return;
		}
		RegistryAccess.Frozen registryAccess = this.registryAccess();
		LevelStem stem = registryAccess.registryOrThrow(Registries.LEVEL_STEM).get(LevelStem.OVERWORLD);
		// With a missing stem there is nothing to swap, and a stem that already holds a plan
		// generator is left as is, so the swap never stacks.
		if (stem == null || stem.generator() instanceof PlanChunkGenerator) {
			return;
		}
		//the overworld's own noise settings back the new generator; chance groups are rolled with the
		//world's seed
		Holder<NoiseGeneratorSettings> settings = registryAccess
				.registryOrThrow(Registries.NOISE_SETTINGS)
				.getHolderOrThrow(NoiseGeneratorSettings.OVERWORLD);
		// The generator gets the resolved copy with its chance picks baked in, while the
		// unresolved plan is still used below for the pregeneration count and the log name.
		PlanChunkGenerator generator = new PlanChunkGenerator(
				ChanceRoll.resolve(plan, ((MinecraftServer) (Object) this).getWorldData().worldGenOptions().seed()),
				registryAccess.lookupOrThrow(Registries.BIOME),
				registryAccess.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST),
				registryAccess.lookupOrThrow(Registries.DENSITY_FUNCTION),
				settings
		);

		((AccessorLevelStem) (Object) stem).worldplanner$setGenerator(generator);

		PlanPregenerator.request(plan.pregenChunkCount());

		WorldPlanner.LOGGER.info("worldplanner: forcing the overworld to generate from plan '{}'", plan.name());

	}

	@Inject(method = "createLevels", at = @At("TAIL"))
	private void worldplanner$applyPlanWorldSettings(ChunkProgressListener progressListener, CallbackInfo ci) {
		ServerLevel overworld = this.overworld();
		ChunkGenerator generator = overworld.getChunkSource().getGenerator();
		// Any other generator returns here, so worlds that were not built from a plan keep their
		// vanilla spawn and border.
		if (!(generator instanceof PlanChunkGenerator planGenerator)) {
			return;
		}
		// This is the resolved plan held by the generator, so the spawn and border come from it
		// rather than from the forced configuration.
		WorldPlan plan = planGenerator.plan();
		if (plan.spawnSet()) {
			//the spawn point is placed on the surface of the planned column
			BlockPos spawn = overworld.getHeightmapPos(
					Heightmap.Types.MOTION_BLOCKING,
					new BlockPos(plan.spawnX(), 0, plan.spawnZ())
			);
			((ServerLevelData) overworld.getLevelData()).setSpawn(spawn, 0.0f);
		}
		if (plan.worldBorder()) {
			WorldBorder border = overworld.getWorldBorder();
			// The border is centred on block origin (0, 0) and sized to the plan's extent in
			// blocks; when worldBorder is off, the existing border is left alone.
			border.setCenter(0, 0);
			border.setSize(plan.sizeInBlocks());
		}
	}

}

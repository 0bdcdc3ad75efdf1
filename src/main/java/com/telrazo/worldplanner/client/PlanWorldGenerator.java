package com.telrazo.worldplanner.client;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.plan.ChanceRoll;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.PlanChunkGenerator;
import com.telrazo.worldplanner.worldgen.PlanPregenerator;

import java.io.IOException;

import net.minecraft.FileUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Creates a real Minecraft world for a plan through the stock world-creation flow, with the normal
 * preset's overworld generator replaced by a {@link PlanChunkGenerator} built from the plan resolved
 * against the new world's seed. Before creation, the plan's pre-generation chunk count is requested
 * (see {@link PlanPregenerator}).
 */
public final class PlanWorldGenerator {
    private PlanWorldGenerator() {}

    /**
     * @return false when no save folder could be chosen (creation never starts)
     */
    public static boolean generate(WorldPlan plan, Screen returnTo) {
        Minecraft minecraft = Minecraft.getInstance();
        String folderName;
        try {
            // Finds a folder name not yet used under the saves directory, starting from the plan
            // name. On failure nothing has been requested or created yet.
            folderName = FileUtil.findAvailableName(minecraft.getLevelSource().getBaseDir(), plan.name(), "");
        } catch (IOException e) {
            WorldPlanner.LOGGER.error("Could not pick a save folder for plan {}", plan.name(), e);
            return false;
        }
        // Requested before creation starts. Once a folder name is found, this runs on every call.
        PlanPregenerator.request(plan.pregenChunkCount());

        // Creative, not hardcore, normal difficulty, commands allowed.
        LevelSettings levelSettings = new LevelSettings(plan.name(), GameType.CREATIVE, false, Difficulty.NORMAL,
                true, new GameRules(), WorldDataConfiguration.DEFAULT);
        // The seed is rolled here so the plan can be resolved against the same seed the new world keeps.
        // Structures are generated; no bonus chest.
        WorldOptions options = new WorldOptions(RandomSupport.generateUniqueSeed(), true, false);
        // The generator carries the plan by value, resolved here: a chance roll rolls with the seed the new
        // world keeps, so the roll matches what the chunks generate.
        WorldPlan snapshot = ChanceRoll.resolve(plan, options.seed());
        // The dimensions callback receives the new world's registries and captures the resolved
        // snapshot rather than the plan itself.
        minecraft.createWorldOpenFlows().createFreshLevel(folderName, levelSettings, options,
                registries -> {
                    // Throws if the overworld noise settings are absent from the registries.
                    Holder<NoiseGeneratorSettings> noise = registries.registryOrThrow(Registries.NOISE_SETTINGS)
                            .getHolderOrThrow(NoiseGeneratorSettings.OVERWORLD);
                    ChunkGenerator generator = new PlanChunkGenerator(snapshot,
                            registries.lookupOrThrow(Registries.BIOME),
                            registries.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST),
                            registries.lookupOrThrow(Registries.DENSITY_FUNCTION), noise);
                    // Only the overworld generator is swapped. The nether and end keep the normal
                    // preset.
                    return WorldPresets.createNormalWorldDimensions(registries)
                            .replaceOverworldGenerator(registries, generator);
                }, returnTo);
        // True means creation was started, not that it finished.
        return true;
    }
}

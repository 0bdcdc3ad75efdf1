/** Stand-in for Minecraft's {@code FeatureConfiguration} (net.minecraft.world.level.levelgen.feature.configurations): a type only. */
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {}

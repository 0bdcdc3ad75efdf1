/** Stand-in for Minecraft's {@code NoiseSettings} (net.minecraft.world.level.levelgen): the vertical range of a terrain. */
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height) {}

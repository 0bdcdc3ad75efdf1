/** Stand-in for Minecraft's {@code WorldOptions} (net.minecraft.world.level.levelgen): seed and generation switches of a world. */
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {}

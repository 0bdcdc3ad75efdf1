/** Stand-in for Minecraft's {@code BlendingData} (net.minecraft.world.level.levelgen.blending): a type only. */
package net.minecraft.world.level.levelgen.blending;

public final class BlendingData {}

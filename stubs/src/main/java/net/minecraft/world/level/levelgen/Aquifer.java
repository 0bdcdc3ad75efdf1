/** Stand-in for Minecraft's {@code Aquifer} (net.minecraft.world.level.levelgen): a type only; the stand-in fill has no aquifers. */
package net.minecraft.world.level.levelgen;

public interface Aquifer {}

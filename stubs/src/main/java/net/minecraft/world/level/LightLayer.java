/** Stand-in for Minecraft's {@code LightLayer}. */
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }

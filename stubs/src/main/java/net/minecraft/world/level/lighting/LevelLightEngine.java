/** Stand-in for Minecraft's {@code LevelLightEngine}: the type only; the stand-in computes no light. */
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}

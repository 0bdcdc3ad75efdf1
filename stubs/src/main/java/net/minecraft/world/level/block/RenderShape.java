/** Stand-in for Minecraft's {@code RenderShape}. */
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }

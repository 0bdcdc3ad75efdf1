/** Stand-in for Minecraft's {@code Difficulty}. */
package net.minecraft.world;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }

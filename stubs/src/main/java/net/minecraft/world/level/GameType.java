/** Stand-in for Minecraft's {@code GameType}. */
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

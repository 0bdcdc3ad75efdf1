/** Stand-in for Minecraft's {@code DifficultyInstance}: the local difficulty at a place and time. */
package net.minecraft.world;

public record DifficultyInstance(Difficulty difficulty, long levelTime, long chunkInhabitedTime, float moonBrightness) {
}

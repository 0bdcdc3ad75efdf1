/** Stand-in for Minecraft's {@code LevelResource}: a path inside a world folder. */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
	public static final LevelResource ROOT = new LevelResource(".");
}

/** Stand-in for Minecraft's {@code LevelTickAccess}: a level's scheduled ticks of one kind (the stand-in schedules none). */
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> {
}

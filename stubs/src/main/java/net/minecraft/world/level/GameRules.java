/** Stand-in for Minecraft's {@code GameRules}: the type only; the stand-in world keeps the defaults. */
package net.minecraft.world.level;

public class GameRules {
}

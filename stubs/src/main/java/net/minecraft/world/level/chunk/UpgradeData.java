/** Stand-in for Minecraft's {@code UpgradeData} (net.minecraft.world.level.chunk): only the empty value. */
package net.minecraft.world.level.chunk;

public final class UpgradeData {
	public static final UpgradeData EMPTY = new UpgradeData();
}

/** Stand-in for Minecraft's {@code PoiType}: the type only. */
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}

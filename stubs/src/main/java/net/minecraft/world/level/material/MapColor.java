/** Stand-in for Minecraft's {@code MapColor}: the colour a block shows on maps. */
package net.minecraft.world.level.material;

public final class MapColor {
	public static final MapColor NONE = new MapColor(0), STONE = new MapColor(0x707070), DIRT = new MapColor(0x976D4D), GRASS = new MapColor(0x7FB238),
			SAND = new MapColor(0xF7E9A3), WATER = new MapColor(0x4040FF), SNOW = new MapColor(0xFFFFFF), WOOD = new MapColor(0x8F7748);
	public final int col;

	public MapColor(int col) { this.col = col; }
}

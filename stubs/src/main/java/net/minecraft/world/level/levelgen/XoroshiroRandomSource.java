/** Stand-in for Minecraft's {@code XoroshiroRandomSource} (net.minecraft.world.level.levelgen): here the same plain seeded random. */
package net.minecraft.world.level.levelgen;

public class XoroshiroRandomSource extends LegacyRandomSource {
	public XoroshiroRandomSource(long seed) {
		super(seed);
	}
}

/** Stand-in for Minecraft's {@code NoiseChunk} (net.minecraft.world.level.levelgen): what a noise fill leaves on a chunk for carvers. */
package net.minecraft.world.level.levelgen;

public final class NoiseChunk {
	private final Aquifer aquifer = new Aquifer() {};

	public Aquifer aquifer() {
		return aquifer;
	}
}

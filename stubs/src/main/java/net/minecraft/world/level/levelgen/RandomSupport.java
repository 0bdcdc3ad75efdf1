/** Stand-in for Minecraft's {@code RandomSupport} (net.minecraft.world.level.levelgen): fresh seeds. */
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomSupport {
	private RandomSupport() {}

	public static long generateUniqueSeed() {
		return ThreadLocalRandom.current().nextLong() ^ System.nanoTime();
	}
}

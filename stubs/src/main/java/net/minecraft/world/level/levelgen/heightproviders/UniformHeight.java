/** Stand-in for Minecraft's {@code UniformHeight} (net.minecraft.world.level.levelgen.heightproviders): any height in the range, evenly. */
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;

public class UniformHeight extends HeightProvider {
	private UniformHeight(VerticalAnchor min, VerticalAnchor max) {
		super(min, max);
	}

	public static UniformHeight of(VerticalAnchor min, VerticalAnchor max) {
		return new UniformHeight(min, max);
	}

	@Override
	public int sample(RandomSource random) {
		// Minecraft warns and returns the minimum when it lies above the maximum; this stub has no
		// such check.
		return random.nextIntBetweenInclusive(min.y(), max.y());
	}

	@Override
	String type() {
		return "uniform";
	}
}

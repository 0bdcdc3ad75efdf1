/** Stand-in for Minecraft's {@code UniformInt}: an int evenly drawn from a closed range. */
package net.minecraft.util.valueproviders;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.DynamicOps;

import net.minecraft.util.RandomSource;

public class UniformInt extends IntProvider {
	private final int min, max;

	private UniformInt(int min, int max) { this.min = min; this.max = max; }

	/**
	 * Nothing checks that min is at most max; Minecraft's uniform codec rejects such a range.
	 */
	public static UniformInt of(int min, int max) { return new UniformInt(min, max); }

	@Override public int sample(RandomSource random) { return random.nextIntBetweenInclusive(min, max); }
	@Override public int getMinValue() { return min; }
	@Override public int getMaxValue() { return max; }

	@Override Object encode(DynamicOps<Object> ops) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("min_inclusive", ops.createInt(min));
		fields.put("max_inclusive", ops.createInt(max));
		return typed(ops, "minecraft:uniform", fields);
	}

	@Override public String toString() { return "[" + min + "-" + max + "]"; }
}

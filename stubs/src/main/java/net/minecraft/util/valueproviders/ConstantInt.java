/** Stand-in for Minecraft's {@code ConstantInt}: always the same int. */
package net.minecraft.util.valueproviders;

import com.mojang.serialization.DynamicOps;

import net.minecraft.util.RandomSource;

public class ConstantInt extends IntProvider {
	private final int value;

	private ConstantInt(int value) { this.value = value; }

	public static ConstantInt of(int value) { return new ConstantInt(value); }

	public int getValue() { return value; }
	@Override public int sample(RandomSource random) { return value; }
	@Override public int getMinValue() { return value; }
	@Override public int getMaxValue() { return value; }
	@Override Object encode(DynamicOps<Object> ops) { return ops.createInt(value); }
	@Override public String toString() { return Integer.toString(value); }
}

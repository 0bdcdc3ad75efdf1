/** Stand-in for Minecraft's {@code DensityFunctions} (net.minecraft.world.level.levelgen): the node kinds World Planner builds and matches, as value records. */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class DensityFunctions {
	private DensityFunctions() {}

	public static DensityFunction constant(double value) {
		return new Constant(value);
	}

	public static DensityFunction zero() {
		return constant(0);
	}

	/**
	 * Always builds an Ap2 in this stub, whereas Minecraft builds a single-argument add or
	 * multiply node when either argument is a constant.
	 */
	public static DensityFunction add(DensityFunction a, DensityFunction b) {
		return new Ap2(true, a, b);
	}

	public static DensityFunction mul(DensityFunction a, DensityFunction b) {
		return new Ap2(false, a, b);
	}

	public static DensityFunction flatCache(DensityFunction f) {
		return new Marker("flat_cache", f);
	}

	public static DensityFunction cache2d(DensityFunction f) {
		return new Marker("cache_2d", f);
	}

	public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
		return new YClampedGradient(fromY, toY, fromValue, toValue);
	}

	public static DensityFunction shiftedNoise2d(double xzScale, Holder<NormalNoise.NoiseParameters> noise) {
		// Both shifts are fixed at zero in this stub, unlike Minecraft's shiftedNoise2d, which
		// takes the x and z shift functions as arguments.
		return new ShiftedNoise(zero(), zero(), zero(), xzScale, 0, new DensityFunction.NoiseHolder(noise));
	}

	/** A node that never encodes: the stand-in has no codecs for density functions. */
	interface Plain extends DensityFunction {
		@Override
		default KeyDispatchDataCodec<? extends DensityFunction> codec() {
			// Returns null in this stub, unlike Minecraft, where each density function kind has a
			// codec.
			return null;
		}

		@Override
		default void fillArray(double[] array, ContextProvider provider) {
			provider.fillAllDirectly(array, this);
		}
	}

	public interface MarkerOrMarked extends DensityFunction {
		DensityFunction wrapped();
	}

	public record Constant(double value) implements Plain, DensityFunction.SimpleFunction {
		@Override public double compute(FunctionContext context) { return value; }
		@Override public double minValue() { return value; }
		@Override public double maxValue() { return value; }
		@Override public void fillArray(double[] array, ContextProvider provider) { java.util.Arrays.fill(array, value); }
	}

	public record Ap2(boolean add, DensityFunction argument1, DensityFunction argument2) implements Plain {
		@Override public double compute(FunctionContext context) {
			double a = argument1.compute(context);
			// Always computes the second argument, unlike Minecraft's multiply, which returns zero
			// without computing it when the first argument is zero.
			return add ? a + argument2.compute(context) : a * argument2.compute(context);
		}

		@Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Ap2(add, argument1.mapAll(visitor), argument2.mapAll(visitor))); }

		@Override public double minValue() {
			if (add) return argument1.minValue() + argument2.minValue();
			double a = argument1.minValue(), b = argument1.maxValue(), c = argument2.minValue(), d = argument2.maxValue();
			return Math.min(Math.min(a * c, a * d), Math.min(b * c, b * d));
		}

		@Override public double maxValue() {
			if (add) return argument1.maxValue() + argument2.maxValue();
			double a = argument1.minValue(), b = argument1.maxValue(), c = argument2.minValue(), d = argument2.maxValue();
			return Math.max(Math.max(a * c, a * d), Math.max(b * c, b * d));
		}
	}

	/** A cache marker; the stand-in computes straight through it. */
	public record Marker(String type, DensityFunction wrapped) implements Plain, MarkerOrMarked {
		@Override public double compute(FunctionContext context) { return wrapped.compute(context); }
		@Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Marker(type, wrapped.mapAll(visitor))); }
		@Override public double minValue() { return wrapped.minValue(); }
		@Override public double maxValue() { return wrapped.maxValue(); }
	}

	/** A reference to a registered function; mapping inlines the mapped target. */
	public record HolderHolder(Holder<DensityFunction> function) implements Plain {
		@Override public double compute(FunctionContext context) { return function.value().compute(context); }
		@Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor)))); }
		@Override public double minValue() { return function.value().minValue(); }
		@Override public double maxValue() { return function.value().maxValue(); }
	}

	public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements Plain, DensityFunction.SimpleFunction {
		@Override public double compute(FunctionContext context) {
			double t = Math.clamp((context.blockY() - fromY) / (double) (toY - fromY), 0, 1);
			return fromValue + t * (toValue - fromValue);
		}

		@Override public double minValue() { return Math.min(fromValue, toValue); }
		@Override public double maxValue() { return Math.max(fromValue, toValue); }
		@Override public void fillArray(double[] array, ContextProvider provider) { provider.fillAllDirectly(array, this); }
	}

	public record ShiftedNoise(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ, double xzScale, double yScale,
			DensityFunction.NoiseHolder noise) implements Plain {
		@Override public double compute(FunctionContext context) {
			return noise.getValue(context.blockX() * xzScale + shiftX.compute(context), context.blockY() * yScale + shiftY.compute(context),
					context.blockZ() * xzScale + shiftZ.compute(context));
		}

		@Override public DensityFunction mapAll(Visitor visitor) {
			return visitor.apply(new ShiftedNoise(shiftX.mapAll(visitor), shiftY.mapAll(visitor), shiftZ.mapAll(visitor), xzScale, yScale, visitor.visitNoise(noise)));
		}

		@Override public double minValue() { return -NormalNoise.MAX; }
		@Override public double maxValue() { return NormalNoise.MAX; }
	}

	public record Noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) implements Plain {
		@Override public double compute(FunctionContext context) {
			return noise.getValue(context.blockX() * xzScale, context.blockY() * yScale, context.blockZ() * xzScale);
		}

		@Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Noise(visitor.visitNoise(noise), xzScale, yScale)); }
		@Override public double minValue() { return -NormalNoise.MAX; }
		@Override public double maxValue() { return NormalNoise.MAX; }
	}
}

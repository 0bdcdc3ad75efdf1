/** Stand-in for Minecraft's {@code CubicSpline}: a piecewise cubic (Hermite) function of one coordinate, whose points may be splines. */
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface CubicSpline<C, I extends ToFloatFunction<C>> extends ToFloatFunction<C> {
	static <C, I extends ToFloatFunction<C>> CubicSpline<C, I> constant(float value) { return new Constant<>(value); }

	static <C, I extends ToFloatFunction<C>> Builder<C, I> builder(I coordinate) { return new Builder<>(coordinate); }

	record Constant<C, I extends ToFloatFunction<C>>(float value) implements CubicSpline<C, I> {
		@Override public float apply(C context) { return value; }
		@Override public float minValue() { return value; }
		@Override public float maxValue() { return value; }
	}

	/** Between points: Hermite interpolation with the given slopes; outside: a straight line with the end slope. */
	record Multipoint<C, I extends ToFloatFunction<C>>(I coordinate, float[] locations, List<CubicSpline<C, I>> values, float[] derivatives) implements CubicSpline<C, I> {
		@Override public float apply(C context) {
			float x = coordinate.apply(context);
			int n = locations.length;
			int i = 0;
			while (i < n && locations[i] <= x) i++;
			if (i == 0) return values.get(0).apply(context) + derivatives[0] * (x - locations[0]);
			if (i == n) return values.get(n - 1).apply(context) + derivatives[n - 1] * (x - locations[n - 1]);
			float x0 = locations[i - 1], x1 = locations[i], y0 = values.get(i - 1).apply(context), y1 = values.get(i).apply(context);
			float dx = x1 - x0, t = (x - x0) / dx;
			float a = derivatives[i - 1] * dx - (y1 - y0), b = -derivatives[i] * dx + (y1 - y0);
			return y0 + t * (y1 - y0) + t * (1 - t) * (a + t * (b - a));
		}

		@Override public float minValue() { return (float) values.stream().mapToDouble(CubicSpline::minValue).min().orElse(0); }
		@Override public float maxValue() { return (float) values.stream().mapToDouble(CubicSpline::maxValue).max().orElse(0); }
	}

	final class Builder<C, I extends ToFloatFunction<C>> {
		private final I coordinate;
		private final List<Float> locations = new ArrayList<>(), derivatives = new ArrayList<>();
		private final List<CubicSpline<C, I>> values = new ArrayList<>();

		Builder(I coordinate) { this.coordinate = coordinate; }

		public Builder<C, I> addPoint(float location, float value) { return addPoint(location, constant(value), 0F); }
		public Builder<C, I> addPoint(float location, float value, float derivative) { return addPoint(location, constant(value), derivative); }
		public Builder<C, I> addPoint(float location, CubicSpline<C, I> value) { return addPoint(location, value, 0F); }

		public Builder<C, I> addPoint(float location, CubicSpline<C, I> value, float derivative) {
			locations.add(location);
			values.add(value);
			derivatives.add(derivative);
			return this;
		}

		public CubicSpline<C, I> build() {
			float[] at = new float[locations.size()], slope = new float[locations.size()];
			for (int i = 0; i < at.length; i++) { at[i] = locations.get(i); slope[i] = derivatives.get(i); }
			return new Multipoint<>(coordinate, at, List.copyOf(values), slope);
		}
	}
}

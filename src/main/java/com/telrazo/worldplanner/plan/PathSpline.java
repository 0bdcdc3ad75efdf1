package com.telrazo.worldplanner.plan;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a plan's control nodes into a smooth ribbon by sampling a Catmull-Rom
 * spline through them.
 */
public final class PathSpline
{
	/**
	 * One spline sample.
	 * @param segment index of the control segment below it, for interpolating the width
	 * @param t       position within that segment, {@code 0..1}
	 */
	public record Point(double x, double z, int segment, double t)
	{
		/** The path's interpolated width at this sample. */
		public double width(PlannedPath path)
		{
			return path.widthAt(segment, t);
		}
	}

	private PathSpline()
	{
	}

	/**
	 * Samples the spline through {@code nodes}, densified to roughly {@code step}
	 * blocks apart along the curve.
	 */
	public static List<Point> sample(List<PlannedPath.Node> nodes, double step)
	{
		List<Point> out = new ArrayList<>();
		int n = nodes.size();

		if (n == 0)
			return out;
		if (n == 1)
		{
			out.add(new Point(nodes.get(0).x(), nodes.get(0).z(), 0, 0));
			return out;
		}

		for (int i = 0; i < n - 1; i++)
		{
			PlannedPath.Node p1 = nodes.get(i);
			PlannedPath.Node p2 = nodes.get(i + 1);

			// the first and last control points have no real neighbour, so they are
			// synthesised by mirroring - the line leaves the ends at the drawn slope
			double[] p0 = i == 0 ? mirror(p2, p1) : point(nodes.get(i - 1));
			double[] p1c = point(p1);
			double[] p2c = point(p2);
			double[] p3 = i + 2 < n ? point(nodes.get(i + 2)) : mirror(p1, p2);

			double length = Math.hypot(p2c[0] - p1c[0], p2c[1] - p1c[1]);
			// a curve is longer than its chord, so the chord length is padded
			int samples = Math.max(1, (int) Math.ceil(length * 1.5 / step));

			for (int j = 0; j < samples; j++)
			{
				// t stops short of 1 because the next segment starts with this segment's end at t
				// 0. The final node is added once after the loop.
				double t = j / (double) samples;
				double[] at = evaluate(p0, p1c, p2c, p3, t);
				out.add(new Point(at[0], at[1], i, t));
			}
		}

		PlannedPath.Node last = nodes.get(n - 1);
		// It keeps segment n - 2 and t 1, so its width is read from the end of the last real
		// segment.
		out.add(new Point(last.x(), last.z(), n - 2, 1));
		return out;
	}

	private static double[] point(PlannedPath.Node node)
	{
		return new double[] {node.x(), node.z()};
	}

	private static double[] mirror(PlannedPath.Node through, PlannedPath.Node about)
	{
		// It reflects through across about. With about at (0, 0) and through at (3, 4), this gives
		// (-3, -4).
		return new double[] {2 * about.x() - through.x(), 2 * about.z() - through.z()};
	}

	/**
	 * Centripetal Catmull-Rom (Barry-Goldman).
	 */
	private static double[] evaluate(double[] p0, double[] p1, double[] p2, double[] p3, double t)
	{
		double t0 = 0;
		double t1 = t0 + knot(p0, p1);
		double t2 = t1 + knot(p1, p2);
		double t3 = t2 + knot(p2, p3);
		// This maps t 0..1 onto the knot span [t1, t2], so the curve passes through p1 at t 0 and
		// p2 at t 1.
		double u = t1 + (t2 - t1) * t;

		double[] a1 = lerp(p0, p1, t0, t1, u);
		double[] a2 = lerp(p1, p2, t1, t2, u);
		double[] a3 = lerp(p2, p3, t2, t3, u);

		double[] b1 = lerp(a1, a2, t0, t2, u);
		double[] b2 = lerp(a2, a3, t1, t3, u);

		return lerp(b1, b2, t1, t2, u);
	}

	private static double knot(double[] a, double[] b)
	{
		// never zero - two points on top of each other must not divide by it
		return Math.max(0.0001, Math.sqrt(Math.hypot(b[0] - a[0], b[1] - a[1])));
	}

	private static double[] lerp(double[] a, double[] b, double ta, double tb, double t)
	{
		double k = (t - ta) / (tb - ta);
		return new double[] {a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k};
	}
}

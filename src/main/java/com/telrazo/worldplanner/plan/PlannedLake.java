package com.telrazo.worldplanner.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Random;

import net.minecraft.util.Mth;

/**
 * A planned lake: a center, a shoreline radius, a depth and a seed.
 *
 * <p>{@link #seed} drives a shoreline that meanders instead of following a circle.
 */
public record PlannedLake(
        int x, int z, int radius, int depth, int seed
) {
    /**
     * The constructor clamps every lake, whether built directly, decoded or copied through with*,
     * into these ranges.
     */
    public static final int MIN_RADIUS = 3;
    public static final int MAX_RADIUS = 96;
    public static final int DEFAULT_RADIUS = 12;

    public static final int MIN_DEPTH = 1;
    public static final int MAX_DEPTH = 32;
    public static final int DEFAULT_DEPTH = 5;

    /**
     * Only x and z are required. A missing radius, depth or seed falls back to its default, and
     * stored values out of range are clamped on decode.
     */
    public static final Codec<PlannedLake> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.fieldOf("x").forGetter(PlannedLake::x),
            Codec.INT.fieldOf("z").forGetter(PlannedLake::z),
            Codec.INT.optionalFieldOf("radius", DEFAULT_RADIUS).forGetter(PlannedLake::radius),
            Codec.INT.optionalFieldOf("depth", DEFAULT_DEPTH).forGetter(PlannedLake::depth),
            Codec.INT.optionalFieldOf("seed", 0).forGetter(PlannedLake::seed)
    ).apply(inst, PlannedLake::new));

    public PlannedLake {
        // For example, withRadius(200) gives a radius of 96, and a depth of 0 becomes 1.
        radius = Mth.clamp(radius, MIN_RADIUS, MAX_RADIUS);
        depth = Mth.clamp(depth, MIN_DEPTH, MAX_DEPTH);
    }

    public PlannedLake movedTo(int newX, int newZ) {
        return new PlannedLake(newX, newZ, radius, depth, seed);
    }

    public PlannedLake withRadius(int newRadius) {
        return new PlannedLake(x, z, newRadius, depth, seed);
    }

    public PlannedLake withDepth(int newDepth) {
        return new PlannedLake(x, z, radius, newDepth, seed);
    }

    /**
     * Only the shoreline depends on the seed; center, radius and depth stay the same.
     */
    public PlannedLake withSeed(int newSeed) {
        return new PlannedLake(x, z, radius, depth, newSeed);
    }

    public Shape shape() {
        return new Shape(this);
    }

    /**
     * The shoreline: a circle whose radius is varied by a few overlapping sine waves, with
     * amplitudes and phases picked from the lake's seed.
     */
    public static final class Shape {
        /** Range each wave's amplitude is picked from, as a fraction of the radius. */
        private static final double[] AMPLITUDE_MIN = {0.08, 0.05, 0.03, 0.015};
        /**
         * This array must match AMPLITUDE_MIN in length, since the loops run over that array's
         * length.
         */
        private static final double[] AMPLITUDE_MAX = {0.18, 0.11, 0.06, 0.03};

        private final double radius;
        private final double[] amplitudes = new double[AMPLITUDE_MIN.length];
        private final double[] phases = new double[AMPLITUDE_MIN.length];
        private final double maxRadius;

        private Shape(PlannedLake lake) {
            this.radius = lake.radius();
            // java.util.Random is deterministic for a given seed, so a lake always gets the same
            // shoreline.
            Random random = new Random(lake.seed());
            double spread = 0;
            for (int i = 0; i < amplitudes.length; i++) {
                // Each wave draws its amplitude and then its phase, in this order. Changing the
                // order or the count of draws reshapes every existing lake.
                amplitudes[i] = Mth.lerp(random.nextDouble(), AMPLITUDE_MIN[i], AMPLITUDE_MAX[i]);
                phases[i] = random.nextDouble() * Math.PI * 2;
                spread += amplitudes[i];
            }
            // This is the worst case, with every sine at 1. At radius 12 with the largest
            // amplitudes (sum 0.385) it is about 16.6.
            this.maxRadius = radius * (1 + spread);
        }

        /** The shoreline radius at an angle around the lake, in blocks (or cells). */
        public double radiusAt(double angle) {
            double scale = 1;
            for (int i = 0; i < amplitudes.length; i++) {
                // Wave i has i + 2 bumps. Integer frequencies make the shoreline close up at 2π
                // whatever range atan2 gives. The amplitudes add up to at most 0.385, so the scale
                // stays above 0.6 and the radius never goes negative.
                scale += amplitudes[i] * Math.sin((i + 2) * angle + phases[i]);
            }
            return radius * scale;
        }

        /** The widest the shoreline gets: a bound to check before looking any harder. */
        public double maxRadius() {
            return maxRadius;
        }

        /** Whether an offset from the lake's center is inside the shoreline. */
        public boolean contains(double dx, double dz) {
            return Math.sqrt(dx * dx + dz * dz) <= radiusAt(Math.atan2(dz, dx));
        }
    }
}

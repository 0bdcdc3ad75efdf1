/** Stand-in for Minecraft's {@code CubicSpline}: a float function of coordinates (the stand-in terrain builds its own). */
package net.minecraft.util;

public interface CubicSpline<C, I extends ToFloatFunction<C>> extends ToFloatFunction<C> {
}

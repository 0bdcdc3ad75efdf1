/** Stand-in for Minecraft's {@code ToFloatFunction}: a float function with known bounds. */
package net.minecraft.util;

public interface ToFloatFunction<C> {
	float apply(C context);

	float minValue();

	float maxValue();
}

/** Stand-in for blaze3d's {@code VertexSorting}: the plain renderer does not sort. */
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
	VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
}

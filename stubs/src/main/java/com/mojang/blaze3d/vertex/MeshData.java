/** Stand-in for blaze3d's {@code MeshData}: built vertices, four floats each (x, y, z, ARGB bits). */
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
	public final float[] vertices;

	public MeshData(float[] vertices) { this.vertices = vertices; }

	@Override public void close() {}
}

/** Stand-in for blaze3d's {@code BufferBuilder}: records each vertex as x, y, z and a packed ARGB colour. */
package com.mojang.blaze3d.vertex;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import javax.annotation.Nullable;

public class BufferBuilder implements VertexConsumer {
	private final FloatArrayList data = new FloatArrayList();

	public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {}

	@Override public VertexConsumer addVertex(float x, float y, float z) {
		data.add(x);
		data.add(y);
		data.add(z);
		data.add(Float.intBitsToFloat(-1));
		return this;
	}

	@Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		data.set(data.size() - 1, Float.intBitsToFloat(alpha << 24 | red << 16 | green << 8 | blue));
		return this;
	}

	@Override public VertexConsumer setUv(float u, float v) { return this; }
	@Override public VertexConsumer setUv1(int u, int v) { return this; }
	@Override public VertexConsumer setUv2(int u, int v) { return this; }
	@Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

	/** The recorded mesh, or null when no vertex was added. */
	@Nullable
	public MeshData build() { return data.isEmpty() ? null : new MeshData(data.toFloatArray()); }
}

/** Stand-in for blaze3d's {@code VertexConsumer}: exactly the members World Planner's own consumer implements. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);
	VertexConsumer setColor(int red, int green, int blue, int alpha);
	VertexConsumer setUv(float u, float v);
	VertexConsumer setUv1(int u, int v);
	VertexConsumer setUv2(int u, int v);
	VertexConsumer setNormal(float x, float y, float z);
}

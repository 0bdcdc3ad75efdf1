/** Stand-in for blaze3d's {@code VertexFormat}: the plain renderer records position and colour only. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	public enum Mode { QUADS }
}

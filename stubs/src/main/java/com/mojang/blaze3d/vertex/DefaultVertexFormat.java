/** Stand-in for blaze3d's {@code DefaultVertexFormat}. */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
	public static final VertexFormat BLOCK = new VertexFormat();

	private DefaultVertexFormat() {}
}

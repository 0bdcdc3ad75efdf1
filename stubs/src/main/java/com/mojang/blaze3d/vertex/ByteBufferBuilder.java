/** Stand-in for blaze3d's {@code ByteBufferBuilder}: the plain {@link BufferBuilder} keeps its vertices on the heap. */
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
	public ByteBufferBuilder(int capacity) {}

	@Override public void close() {}
}

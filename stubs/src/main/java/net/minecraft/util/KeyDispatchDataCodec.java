/** Stand-in for Minecraft's {@code KeyDispatchDataCodec}: the codec a typed value is dispatched to. */
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
	public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) { return new KeyDispatchDataCodec<>(codec); }
}

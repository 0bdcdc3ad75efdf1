/** Stand-in for DataFixerUpper's {@code MapCodec}: reads and writes some fields of a map. */
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
	/**
	 * Reads from a plain String-keyed map and writes into a mutable one, where DataFixerUpper's
	 * MapCodec uses MapLike and RecordBuilder.
	 */
	public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

	/** Adds this codec's fields to {@code out}. */
	public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out);

	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(getter, this);
	}

	public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
	}

	public <S> MapCodec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
		MapCodec<A> self = this;
		return new MapCodec<>() {
			public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
				return self.decode(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
			}

			public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> out) {
				return self.encode(from.apply(value), ops, out);
			}
		};
	}

	public Codec<A> codec() {
		return Codec.of((ops, in) -> ops.getMap(in).flatMap(map -> decode(ops, map)),
				(ops, value) -> encode(value, ops, new LinkedHashMap<>()).map(ops::createMap));
	}
}

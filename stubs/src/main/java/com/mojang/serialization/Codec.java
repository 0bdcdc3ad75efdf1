/** Stand-in for DataFixerUpper's {@code Codec}: encodes and decodes values through any {@link DynamicOps}. */
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> {
	<T> DataResult<A> parse(DynamicOps<T> ops, T input);

	<T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

	/** Builds a codec from two functions over untyped ops (a stand-in helper). */
	@SuppressWarnings("unchecked")
	static <A> Codec<A> of(BiFunction<DynamicOps<Object>, Object, DataResult<A>> read, BiFunction<DynamicOps<Object>, A, DataResult<Object>> write) {
		return new Codec<>() {
			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return read.apply((DynamicOps<Object>) ops, input);
			}

			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
				return (DataResult<T>) write.apply((DynamicOps<Object>) ops, value);
			}
		};
	}

	Codec<Integer> INT = of((ops, in) -> ops.getNumberValue(in).map(Number::intValue), (ops, v) -> DataResult.success(ops.createInt(v)));
	Codec<Long> LONG = of((ops, in) -> ops.getNumberValue(in).map(Number::longValue), (ops, v) -> DataResult.success(ops.createLong(v)));
	Codec<Float> FLOAT = of((ops, in) -> ops.getNumberValue(in).map(Number::floatValue), (ops, v) -> DataResult.success(ops.createFloat(v)));
	Codec<Double> DOUBLE = of((ops, in) -> ops.getNumberValue(in).map(Number::doubleValue), (ops, v) -> DataResult.success(ops.createDouble(v)));
	Codec<Boolean> BOOL = of(DynamicOps::getBooleanValue, (ops, v) -> DataResult.success(ops.createBoolean(v)));
	Codec<String> STRING = of(DynamicOps::getStringValue, (ops, v) -> DataResult.success(ops.createString(v)));
	Codec<IntStream> INT_STREAM = of(DynamicOps::getIntStream, (ops, v) -> DataResult.success(ops.createIntList(v)));
	Codec<LongStream> LONG_STREAM = of(DynamicOps::getLongStream, (ops, v) -> DataResult.success(ops.createLongList(v)));

	/**
	 * Keys pass through strings here: each is parsed from ops.createString of the entry name and
	 * must encode back to a string. The first bad entry fails the whole map with no partial
	 * result, unlike DataFixerUpper, which keeps the good entries as a partial result.
	 */
	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
		return of((ops, in) -> ops.getMap(in).flatMap(map -> {
			Map<K, V> result = new LinkedHashMap<>();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				DataResult<K> key = keyCodec.parse(ops, ops.createString(entry.getKey()));
				DataResult<V> value = valueCodec.parse(ops, entry.getValue());
				if (!key.isSuccess() || !value.isSuccess()) return DataResult.error(() -> "Bad map entry " + entry.getKey() + ": " + key.error().orElse(value.error().orElse("")));
				result.put(key.getOrThrow(), value.getOrThrow());
			}
			return DataResult.success(result);
		}), (ops, map) -> {
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map.Entry<K, V> entry : map.entrySet()) {
				DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
				DataResult<Object> value = valueCodec.encodeStart(ops, entry.getValue());
				if (!key.isSuccess() || !value.isSuccess()) return DataResult.error(() -> "Cannot encode map entry " + entry.getKey());
				out.put(key.getOrThrow(), value.getOrThrow());
			}
			return DataResult.success(ops.createMap(out));
		});
	}

	/** Decodes with the first codec, falling back to the second. */
	static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
		return of((ops, in) -> {
			DataResult<F> left = first.parse(ops, in);
			if (left.isSuccess()) return left.map(Either::left);
			DataResult<S> right = second.parse(ops, in);
			return right.isSuccess() ? right.map(Either::right) : DataResult.error(() -> "Neither: " + left.error().get() + "; " + right.error().get());
		}, (ops, either) -> either.map(f -> first.encodeStart(ops, f), s -> second.encodeStart(ops, s)));
	}

	/**
	 * Likewise the first bad element fails the list with no partial result, where DataFixerUpper
	 * returns the good elements as one.
	 */
	default Codec<List<A>> listOf() {
		return of((ops, in) -> ops.getStream(in).flatMap(stream -> {
			List<A> result = new ArrayList<>();
			for (Object element : (Iterable<Object>) stream::iterator) {
				DataResult<A> value = parse(ops, element);
				if (!value.isSuccess()) return DataResult.error(() -> "Bad list element: " + value.error().get());
				result.add(value.getOrThrow());
			}
			return DataResult.success(result);
		}), (ops, list) -> {
			List<Object> out = new ArrayList<>();
			for (A value : list) {
				DataResult<Object> element = encodeStart(ops, value);
				if (!element.isSuccess()) return element;
				out.add(element.getOrThrow());
			}
			return DataResult.success(ops.createList(out.stream()));
		});
	}

	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
	}

	default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
		return of((ops, in) -> parse(ops, in).flatMap(a -> to.apply(a).map(s -> (S) s)), (ops, s) -> encodeStart(ops, from.apply(s)));
	}

	default MapCodec<A> fieldOf(String name) {
		return optionalFieldOf(name).comapFlatMap(
				value -> value.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No key " + name)), Optional::of);
	}

	/** Decodes a missing field as empty; an empty value writes no field. */
	default MapCodec<Optional<A>> optionalFieldOf(String name) {
		Codec<A> codec = this;
		return new MapCodec<>() {
			public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
				T value = input.get(name);
				return value == null ? DataResult.success(Optional.empty())
						: codec.parse(ops, value).map(Optional::of);
			}

			public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
				if (value.isEmpty()) return DataResult.success(out);
				return codec.encodeStart(ops, value.get()).map(encoded -> {
					out.put(name, encoded);
					return out;
				});
			}
		};
	}

	/** Decodes a missing field as the default; the default value writes no field. */
	default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
		return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue), value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
	}
}

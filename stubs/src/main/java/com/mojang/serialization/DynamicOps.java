/** Stand-in for DataFixerUpper's {@code DynamicOps}: builds and reads one serialized form (maps have string keys). */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
	T createInt(int value);

	T createLong(long value);

	T createFloat(float value);

	T createDouble(double value);

	T createBoolean(boolean value);

	T createString(String value);

	T createList(Stream<T> values);

	/**
	 * Maps take String keys here, while DataFixerUpper's DynamicOps builds maps from key values of
	 * type T and reads them back as a MapLike.
	 */
	T createMap(Map<String, T> map);

	DataResult<Number> getNumberValue(T input);

	DataResult<String> getStringValue(T input);

	DataResult<Stream<T>> getStream(T input);

	DataResult<Map<String, T>> getMap(T input);

	default DataResult<Boolean> getBooleanValue(T input) {
		return getNumberValue(input).map(number -> number.byteValue() != 0);
	}

	default T createIntList(IntStream values) {
		return createList(values.mapToObj(this::createInt));
	}

	default T createLongList(LongStream values) {
		return createList(values.mapToObj(this::createLong));
	}

	default DataResult<IntStream> getIntStream(T input) {
		return numbers(input).map(list -> list.stream().mapToInt(Number::intValue));
	}

	default DataResult<LongStream> getLongStream(T input) {
		return numbers(input).map(list -> list.stream().mapToLong(Number::longValue));
	}

	private DataResult<List<Number>> numbers(T input) {
		return getStream(input).flatMap(stream -> {
			List<Number> numbers = new ArrayList<>();
			for (T element : (Iterable<T>) stream::iterator) {
				DataResult<Number> number = getNumberValue(element);
				if (!number.isSuccess()) return DataResult.error(() -> "Not a number list: " + input);
				numbers.add(number.getOrThrow());
			}
			return DataResult.success(numbers);
		});
	}
}

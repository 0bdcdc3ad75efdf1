/** Stand-in for Minecraft's {@code RegistryOps}: ops that also carry registries, for codecs that look entries up. */
package net.minecraft.resources;

import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public class RegistryOps<T> implements DynamicOps<T> {
	private final DynamicOps<T> delegate;
	private final HolderLookup.Provider registries;

	private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) { this.delegate = delegate; this.registries = registries; }

	public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) { return new RegistryOps<>(delegate, registries); }

	public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) { return registries.<E>lookup(key).map(lookup -> lookup); }

	/** A record field that reads nothing: it hands the codec the registry's getter from the ops, and writes nothing. */
	public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
		return new MapCodec<HolderGetter<E>>() {
			@Override public <U> DataResult<HolderGetter<E>> decode(DynamicOps<U> ops, Map<String, U> input) {
				// The getter comes back with the default lifecycle, whereas Minecraft's version
				// also passes on the registry's element lifecycle with it.
				return ops instanceof RegistryOps<U> registryOps ? registryOps.<E>getter(key).map(DataResult::success)
						.orElseGet(() -> DataResult.error(() -> "Unknown registry: " + key)) : DataResult.error(() -> "Not a registry ops");
			}

			@Override public <U> DataResult<Map<String, U>> encode(HolderGetter<E> value, DynamicOps<U> ops, Map<String, U> out) { return DataResult.success(out); }
		}.forGetter(o -> null);
	}

	@Override public T createInt(int value) { return delegate.createInt(value); }
	@Override public T createLong(long value) { return delegate.createLong(value); }
	@Override public T createFloat(float value) { return delegate.createFloat(value); }
	@Override public T createDouble(double value) { return delegate.createDouble(value); }
	@Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
	@Override public T createString(String value) { return delegate.createString(value); }
	@Override public T createList(Stream<T> values) { return delegate.createList(values); }
	@Override public T createMap(Map<String, T> map) { return delegate.createMap(map); }
	@Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
	@Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
	@Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
	@Override public DataResult<Map<String, T>> getMap(T input) { return delegate.getMap(input); }
	@Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
	@Override public T createIntList(IntStream values) { return delegate.createIntList(values); }
	@Override public T createLongList(LongStream values) { return delegate.createLongList(values); }
	@Override public DataResult<IntStream> getIntStream(T input) { return delegate.getIntStream(input); }
	@Override public DataResult<LongStream> getLongStream(T input) { return delegate.getLongStream(input); }
}

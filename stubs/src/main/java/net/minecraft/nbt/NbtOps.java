/** Stand-in for Minecraft's {@code NbtOps}: serialized form as NBT tags (int/long streams as arrays, booleans as bytes). */
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	public Tag createInt(int value) {
		return IntTag.valueOf(value);
	}

	public Tag createLong(long value) {
		return LongTag.valueOf(value);
	}

	public Tag createFloat(float value) {
		return FloatTag.valueOf(value);
	}

	public Tag createDouble(double value) {
		return DoubleTag.valueOf(value);
	}

	public Tag createBoolean(boolean value) {
		return ByteTag.valueOf((byte) (value ? 1 : 0));
	}

	public Tag createString(String value) {
		return StringTag.valueOf(value);
	}

	public Tag createList(Stream<Tag> values) {
		ListTag list = new ListTag();
		values.forEach(list::add);
		return list;
	}

	public Tag createMap(Map<String, Tag> map) {
		CompoundTag tag = new CompoundTag();
		map.forEach(tag::put);
		return tag;
	}

	public Tag createIntList(IntStream values) {
		return new IntArrayTag(values.toArray());
	}

	public Tag createLongList(LongStream values) {
		return new LongArrayTag(values.toArray());
	}

	public DataResult<Number> getNumberValue(Tag input) {
		return input instanceof NumericTag tag ? DataResult.success(tag.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
	}

	public DataResult<String> getStringValue(Tag input) {
		return input instanceof StringTag tag ? DataResult.success(tag.getAsString()) : DataResult.error(() -> "Not a string: " + input);
	}

	public DataResult<Stream<Tag>> getStream(Tag input) {
		return switch (input) {
			case ListTag list -> DataResult.success(list.stream());
			case IntArrayTag array -> DataResult.success(Arrays.stream(array.value()).mapToObj(IntTag::valueOf));
			case LongArrayTag array -> DataResult.success(Arrays.stream(array.value()).mapToObj(LongTag::valueOf));
			// Byte arrays end up here as not a list, while Minecraft's NbtOps streams them as
			// well.
			default -> DataResult.error(() -> "Not a list: " + input);
		};
	}

	public DataResult<IntStream> getIntStream(Tag input) {
		return input instanceof IntArrayTag array ? DataResult.success(Arrays.stream(array.value())) : DynamicOps.super.getIntStream(input);
	}

	public DataResult<LongStream> getLongStream(Tag input) {
		return input instanceof LongArrayTag array ? DataResult.success(Arrays.stream(array.value())) : DynamicOps.super.getLongStream(input);
	}

	public DataResult<Map<String, Tag>> getMap(Tag input) {
		return input instanceof CompoundTag tag ? DataResult.success(new LinkedHashMap<>(tag.tags)) : DataResult.error(() -> "Not a map: " + input);
	}

	/** Rebuilds the tag in another serialized form. */
	@SuppressWarnings("unchecked")
	public <U> U convertTo(DynamicOps<U> ops, Tag tag) {
		if (ops == this) return (U) tag;
		return switch (tag) {
			case IntTag t -> ops.createInt(t.value());
			case LongTag t -> ops.createLong(t.value());
			case FloatTag t -> ops.createFloat(t.value());
			case DoubleTag t -> ops.createDouble(t.value());
			// Byte and short tags are rebuilt with createInt here, where Minecraft's NbtOps uses
			// createByte and createShort.
			case NumericTag t -> ops.createInt(t.getAsInt());
			case StringTag t -> ops.createString(t.getAsString());
			case IntArrayTag t -> ops.createIntList(Arrays.stream(t.value()));
			case LongArrayTag t -> ops.createLongList(Arrays.stream(t.value()));
			// A byte array becomes a plain list of ints, not the byte buffer that Minecraft's
			// NbtOps hands to createByteList.
			case ByteArrayTag t -> ops.createList(IntStream.range(0, t.value().length).mapToObj(i -> ops.createInt(t.value()[i])));
			case ListTag t -> ops.createList(t.stream().map(e -> convertTo(ops, e)));
			case CompoundTag t -> {
				Map<String, U> map = new LinkedHashMap<>();
				t.tags.forEach((key, value) -> map.put(key, convertTo(ops, value)));
				yield ops.createMap(map);
			}
			default -> throw new IllegalArgumentException("Unknown tag " + tag);
		};
	}
}

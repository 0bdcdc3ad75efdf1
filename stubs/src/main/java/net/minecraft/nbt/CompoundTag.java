/** Stand-in for Minecraft's {@code CompoundTag}: named tags; getters give 0, "" or empty tags when a key is missing. */
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
	public static final Codec<CompoundTag> CODEC = Codec.of(
			(ops, input) -> input instanceof CompoundTag tag ? DataResult.success(tag) : DataResult.error(() -> "Not a compound tag: " + input),
			(ops, tag) -> DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag)));

	/**
	 * Keeps insertion order, so write and getAllKeys follow it; the game's tag uses a plain hash
	 * map.
	 */
	final Map<String, Tag> tags = new LinkedHashMap<>();

	public Tag put(String key, Tag tag) {
		return tags.put(key, tag);
	}

	public void putString(String key, String value) {
		put(key, StringTag.valueOf(value));
	}

	public void putInt(String key, int value) {
		put(key, IntTag.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
	}

	public Tag get(String key) {
		return tags.get(key);
	}

	/**
	 * Matches only the exact type id; the game's check also accepts 99 for any numeric tag, which
	 * this stub rejects.
	 */
	public boolean contains(String key, int type) {
		Tag tag = tags.get(key);
		return tag != null && tag.getId() == type;
	}

	private NumericTag number(String key) {
		return tags.get(key) instanceof NumericTag tag ? tag : IntTag.valueOf(0);
	}

	public int getInt(String key) {
		return number(key).getAsInt();
	}

	public boolean getBoolean(String key) {
		return number(key).getAsInt() != 0;
	}

	public String getString(String key) {
		return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
	}

	public long[] getLongArray(String key) {
		return tags.get(key) instanceof LongArrayTag tag ? tag.getAsLongArray() : new long[0];
	}

	public CompoundTag getCompound(String key) {
		return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	public ListTag getList(String key, int type) {
		return tags.get(key) instanceof ListTag tag && (tag.isEmpty() || tag.getElementType() == type) ? tag : new ListTag();
	}

	public Set<String> getAllKeys() {
		return tags.keySet();
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	public byte getId() {
		return TAG_COMPOUND;
	}

	public void write(DataOutput out) throws IOException {
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			out.writeByte(entry.getValue().getId());
			out.writeUTF(entry.getKey());
			entry.getValue().write(out);
		}
		out.writeByte(TAG_END);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CompoundTag tag && tags.equals(tag.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	@Override
	public String toString() {
		return tags.toString();
	}
}

/** Stand-in for Minecraft's {@code ListTag}: a list of tags of one type. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list = new ArrayList<>();

	public Tag get(int index) {
		return list.get(index);
	}

	/**
	 * Takes a tag of any type, while Minecraft's ListTag refuses one whose type differs from that
	 * of its elements.
	 */
	public void add(int index, Tag tag) {
		list.add(index, tag);
	}

	public int size() {
		return list.size();
	}

	public int getElementType() {
		return list.isEmpty() ? TAG_END : list.get(0).getId();
	}

	public CompoundTag getCompound(int index) {
		return index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	public ListTag getList(int index) {
		return index < size() && get(index) instanceof ListTag tag ? tag : new ListTag();
	}

	public String getString(int index) {
		return index < size() && get(index) instanceof StringTag tag ? tag.getAsString() : "";
	}

	public byte getId() {
		return TAG_LIST;
	}

	public void write(DataOutput out) throws IOException {
		out.writeByte(getElementType());
		out.writeInt(size());
		for (Tag tag : list) tag.write(out);
	}
}

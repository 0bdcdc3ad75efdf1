/** Stand-in for Minecraft's {@code NbtIo}: the gzip NBT file format (named root compound, big-endian). */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
	public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
		try (InputStream in = Files.newInputStream(path)) {
			return readCompressed(in, accounter);
		}
	}

	/**
	 * The accounter is ignored, so no size or nesting limit is applied; Minecraft's reads throw
	 * once the accounter's limit is passed.
	 */
	public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
		return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
	}

	public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
		try (OutputStream file = Files.newOutputStream(path); DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(file)))) {
			write(tag, out);
		}
	}

	public static void write(CompoundTag tag, DataOutput out) throws IOException {
		out.writeByte(Tag.TAG_COMPOUND);
		out.writeUTF("");
		tag.write(out);
	}

	public static CompoundTag read(DataInput in) throws IOException {
		if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
		in.readUTF();
		return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
	}

	private static Tag readPayload(int id, DataInput in) throws IOException {
		switch (id) {
			case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
			case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
			case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
			case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
			case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
			case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
			case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
			case Tag.TAG_BYTE_ARRAY: {
				byte[] values = new byte[in.readInt()];
				in.readFully(values);
				return new ByteArrayTag(values);
			}
			case Tag.TAG_INT_ARRAY: {
				int[] values = new int[in.readInt()];
				for (int i = 0; i < values.length; i++) values[i] = in.readInt();
				return new IntArrayTag(values);
			}
			case Tag.TAG_LONG_ARRAY: {
				long[] values = new long[in.readInt()];
				for (int i = 0; i < values.length; i++) values[i] = in.readLong();
				return new LongArrayTag(values);
			}
			case Tag.TAG_LIST: {
				int type = in.readByte();
				ListTag list = new ListTag();
				for (int i = in.readInt(); i > 0; i--) list.add(readPayload(type, in));
				return list;
			}
			case Tag.TAG_COMPOUND: {
				CompoundTag tag = new CompoundTag();
				for (int type = in.readByte(); type != Tag.TAG_END; type = in.readByte()) {
					String key = in.readUTF();
					tag.put(key, readPayload(type, in));
				}
				return tag;
			}
			default: throw new IOException("Bad NBT tag type " + id);
		}
	}
}

/** Stand-in for Minecraft's {@code StringRepresentable}: a value with a serialized name, and a codec of enums by that name. */
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.function.Supplier;

public interface StringRepresentable {
	String getSerializedName();

	static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
		return new EnumCodec<>(values.get());
	}

	final class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
		private final Codec<E> codec;

		EnumCodec(E[] values) {
			// Only the string name is read and written; Minecraft's enum codec also uses the
			// ordinal number when the ops compress maps.
			codec = Codec.STRING.comapFlatMap(name -> Arrays.stream(values).filter(v -> v.getSerializedName().equals(name)).findFirst()
					.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown element name: " + name)), StringRepresentable::getSerializedName);
		}

		public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
			return codec.parse(ops, input);
		}

		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E value) {
			return codec.encodeStart(ops, value);
		}
	}
}

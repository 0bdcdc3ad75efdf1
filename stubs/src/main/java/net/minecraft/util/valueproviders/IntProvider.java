/** Stand-in for Minecraft's {@code IntProvider}: an int drawn at random; its codec reads a plain int, or a constant or uniform object. */
package net.minecraft.util.valueproviders;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
	public static final Codec<IntProvider> CODEC = Codec.of(IntProvider::decode, (ops, provider) -> DataResult.success(provider.encode(ops)));

	public abstract int sample(RandomSource random);
	public abstract int getMinValue();
	public abstract int getMaxValue();
	abstract Object encode(DynamicOps<Object> ops);

	private static DataResult<IntProvider> decode(DynamicOps<Object> ops, Object input) {
		DataResult<Number> plain = ops.getNumberValue(input);
		if (plain.isSuccess()) return DataResult.success(ConstantInt.of(plain.getOrThrow().intValue()));
		return ops.getMap(input).flatMap(map -> {
			String type = map.containsKey("type") ? ops.getStringValue(map.get("type")).result().orElse("") : "";
			try {
				return switch (type) {
					case "minecraft:constant", "constant" -> DataResult.success(ConstantInt.of(field(ops, map, "value")));
					case "minecraft:uniform", "uniform" -> DataResult.success(UniformInt.of(field(ops, map, "min_inclusive"), field(ops, map, "max_inclusive")));
					// Only constant and uniform are read; Minecraft's codec also has other
					// provider types, such as clamped and biased_to_bottom, which give an error
					// here.
					default -> DataResult.error(() -> "Unsupported int provider type: " + type);
				};
			} catch (RuntimeException e) {
				return DataResult.error(() -> "Bad int provider: " + e.getMessage());
			}
		});
	}

	private static int field(DynamicOps<Object> ops, Map<String, Object> map, String name) {
		if (!map.containsKey(name)) throw new IllegalArgumentException("missing " + name);
		return ops.getNumberValue(map.get(name)).getOrThrow().intValue();
	}

	static Object typed(DynamicOps<Object> ops, String type, Map<String, Object> fields) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("type", ops.createString(type));
		map.putAll(fields);
		return ops.createMap(map);
	}
}

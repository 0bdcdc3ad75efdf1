/** Stand-in for Minecraft's {@code PlacementModifier} (net.minecraft.world.level.levelgen.placement): turns positions into positions; encodes to its JSON form. */
package net.minecraft.world.level.levelgen.placement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
	/**
	 * Decoding always fails in this stub, while Minecraft's codec reads a modifier by its type.
	 */
	public static final Codec<PlacementModifier> CODEC = Codec.of((ops, in) -> DataResult.error(() -> "Placement modifiers are not read by the stand-in"),
			(ops, modifier) -> {
				Map<String, Object> map = new LinkedHashMap<>();
				map.put("type", ops.createString("minecraft:" + modifier.type()));
				modifier.fields(ops, map);
				return DataResult.success(ops.createMap(map));
			});

	public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);

	abstract String type();

	void fields(DynamicOps<Object> ops, Map<String, Object> into) {}
}

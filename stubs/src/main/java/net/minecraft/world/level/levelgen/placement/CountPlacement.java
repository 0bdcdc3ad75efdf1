/** Stand-in for Minecraft's {@code CountPlacement} (net.minecraft.world.level.levelgen.placement): repeats a position a drawn number of times. */
package net.minecraft.world.level.levelgen.placement;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

public class CountPlacement extends PlacementModifier {
	private final IntProvider count;

	private CountPlacement(IntProvider count) {
		this.count = count;
	}

	public static CountPlacement of(IntProvider count) {
		return new CountPlacement(count);
	}

	@Override
	public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
		return Stream.generate(() -> pos).limit(count.sample(random));
	}

	@Override
	String type() {
		return "count";
	}

	@Override
	void fields(DynamicOps<Object> ops, Map<String, Object> into) {
		into.put("count", IntProvider.CODEC.encodeStart(ops, count).getOrThrow());
	}
}

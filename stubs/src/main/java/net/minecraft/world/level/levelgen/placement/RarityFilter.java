/** Stand-in for Minecraft's {@code RarityFilter} (net.minecraft.world.level.levelgen.placement): keeps a position once in {@code chance} tries. */
package net.minecraft.world.level.levelgen.placement;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class RarityFilter extends PlacementModifier {
	private final int chance;

	private RarityFilter(int chance) {
		this.chance = chance;
	}

	public static RarityFilter onAverageOnceEvery(int chance) {
		return new RarityFilter(chance);
	}

	@Override
	public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
		return random.nextFloat() < 1F / chance ? Stream.of(pos) : Stream.empty();
	}

	@Override
	String type() {
		return "rarity_filter";
	}

	@Override
	void fields(DynamicOps<Object> ops, Map<String, Object> into) {
		into.put("chance", ops.createInt(chance));
	}
}

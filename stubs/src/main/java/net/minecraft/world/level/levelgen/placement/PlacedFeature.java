/** Stand-in for Minecraft's {@code PlacedFeature} (net.minecraft.world.level.levelgen.placement): a configured feature and where to place it. */
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
	public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
		return placeWithContext(new PlacementContext(level, generator, this, false), random, origin);
	}

	public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
		return placeWithContext(new PlacementContext(level, generator, this, true), random, origin);
	}

	private boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
		Stream<BlockPos> positions = Stream.of(origin);
		// Each modifier runs over every position before the next, and features are placed only at
		// the end. Minecraft's lazy stream passes each position through the whole chain in turn,
		// so the random draws come in another order.
		for (PlacementModifier modifier : placement) positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos)).toList().stream();
		return positions.map(pos -> feature.value().place(context.level(), context.generator(), random, pos)).reduce(false, Boolean::logicalOr);
	}
}

/** Stand-in for Minecraft's {@code BiomeFilter} (net.minecraft.world.level.levelgen.placement): keeps a position whose biome lists the feature, when placing with the biome check. */
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementModifier {
	private static final BiomeFilter INSTANCE = new BiomeFilter();

	public static BiomeFilter biome() {
		return INSTANCE;
	}

	@Override
	public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
		boolean listed = !context.checkBiome() || context.generator().getBiomeGenerationSettings(context.level().getBiome(pos)).features().stream()
				.anyMatch(step -> step.stream().anyMatch(feature -> feature.value() == context.feature()));
		return listed ? Stream.of(pos) : Stream.empty();
	}

	@Override
	String type() {
		return "biome";
	}
}

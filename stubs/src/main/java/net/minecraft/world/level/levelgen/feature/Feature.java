/** Stand-in for Minecraft's {@code Feature} (net.minecraft.world.level.levelgen.feature): something placed at a position; the stand-in has one, ores. */
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
	/** Replaces matching blocks at up to {@code size} random spots around the position. */
	public static final Feature<OreConfiguration> ORE = new Feature<>() {
		@Override
		public boolean place(OreConfiguration config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
			boolean placed = false;
			for (int i = 0; i < config.size; i++) {
				BlockPos pos = origin.offset(random.nextInt(5) - 2, random.nextInt(5) - 2, random.nextInt(5) - 2);
				for (OreConfiguration.TargetBlockState target : config.targetStates)
					if (level.getBlockState(pos).is(target.target())) {
						placed |= level.setBlock(pos, target.state(), Block.UPDATE_CLIENTS);
						break;
					}
			}
			return placed;
		}
	};

	public abstract boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}

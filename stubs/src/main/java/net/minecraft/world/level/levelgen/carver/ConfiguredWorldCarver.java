/** Stand-in for Minecraft's {@code ConfiguredWorldCarver} (net.minecraft.world.level.levelgen.carver): a cave carver; the stand-in's never starts, so nothing is carved. */
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

public class ConfiguredWorldCarver<C> {
	public boolean isStartChunk(RandomSource random) {
		return false;
	}

	public boolean carve(CarvingContext context, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes, RandomSource random, Aquifer aquifer,
			ChunkPos start, CarvingMask mask) {
		return false;
	}
}

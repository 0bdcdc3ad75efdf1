/** Stand-in for Minecraft's {@code FlatLevelSource} (net.minecraft.world.level.levelgen): layers stacked from the floor, one biome. */
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class FlatLevelSource extends ChunkGenerator {
	private final FlatLevelGeneratorSettings settings;

	public FlatLevelSource(FlatLevelGeneratorSettings settings) {
		super(new BiomeSource() {
			@Override protected MapCodec<? extends BiomeSource> codec() { return null; }
			@Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return Stream.of(settings.getBiome()); }
			@Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return settings.getBiome(); }
		});
		this.settings = settings;
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		// Both this codec and the biome source's return null in this stub, unlike Minecraft, where
		// the flat generator has a codec.
		return null;
	}

	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structures, ChunkAccess chunk) {
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		int y = chunk.getMinBuildHeight();
		for (FlatLayerInfo layer : settings.getLayersInfo())
			for (int n = 0; n < layer.height(); n++, y++)
				for (int x = 0; x < 16; x++)
					for (int z = 0; z < 16; z++)
						chunk.setBlockState(at.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z), layer.block().defaultBlockState(), false);
		return CompletableFuture.completedFuture(chunk);
	}

	@Override
	public void spawnOriginalMobs(WorldGenRegion region) {}

	@Override
	public int getSeaLevel() {
		return -63;
	}

	@Override
	public int getMinY() {
		return 0;
	}

	@Override
	public int getGenDepth() {
		return 384;
	}

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState randomState) {
		// Ignores the heightmap type and counts air layers too, unlike Minecraft, which returns
		// one above the highest layer that the type's predicate accepts.
		return heights.getMinBuildHeight() + settings.getLayersInfo().stream().mapToInt(FlatLayerInfo::height).sum();
	}
}

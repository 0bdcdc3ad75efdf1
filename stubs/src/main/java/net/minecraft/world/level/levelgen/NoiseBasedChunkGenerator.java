/** Stand-in for Minecraft's {@code NoiseBasedChunkGenerator} (net.minecraft.world.level.levelgen): terrain from the router's final density, with a plain grass surface. */
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
	private final Holder<NoiseGeneratorSettings> settings;

	public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
		super(biomeSource);
		this.settings = settings;
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		// Returns null in this stub, unlike Minecraft's generator, which has a codec.
		return null;
	}

	public Holder<NoiseGeneratorSettings> generatorSettings() {
		return settings;
	}

	public boolean stable(ResourceKey<NoiseGeneratorSettings> key) {
		return settings.is(key);
	}

	/** The default block where the final density is above zero, the default fluid below sea level elsewhere, air above. */
	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structures, ChunkAccess chunk) {
		NoiseGeneratorSettings settings = generatorSettings().value();
		DensityFunction density = randomState.router().finalDensity();
		ChunkPos pos = chunk.getPos();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++)
			for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++)
				for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++) {
					BlockState state = density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0 ? settings.defaultBlock()
							: y < settings.seaLevel() ? settings.defaultFluid() : null;
					if (state != null) chunk.setBlockState(at.set(x, y, z), state, false);
				}
		chunk.noiseChunk = new NoiseChunk();
		return CompletableFuture.completedFuture(chunk);
	}

	/** Grass on dry ground of the default block, with three layers of dirt under it. */
	public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState, StructureManager structures,
			BiomeManager biomes, Registry<Biome> biomeRegistry, Blender blender) {
		BlockState stone = generatorSettings().value().defaultBlock();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		for (int x = 0; x < 16; x++)
			for (int z = 0; z < 16; z++) {
				int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
				at.set(chunk.getPos().getMinBlockX() + x, top, chunk.getPos().getMinBlockZ() + z);
				if (!chunk.getBlockState(at).equals(stone)) continue;
				chunk.setBlockState(at, Blocks.GRASS_BLOCK.defaultBlockState(), false);
				for (int y = top - 1; y >= top - 3 && chunk.getBlockState(at.setY(y)).equals(stone); y--)
					chunk.setBlockState(at, Blocks.DIRT.defaultBlockState(), false);
			}
	}

	@Override
	public void spawnOriginalMobs(WorldGenRegion region) {
		// Spawns even when the settings set disableMobGeneration, unlike Minecraft, which checks
		// that flag first and then does nothing.
		ChunkPos center = region.getCenter();
		Holder<Biome> biome = region.getBiome(center.getWorldPosition().atY(region.getMaxBuildHeight() - 1));
		WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
		random.setDecorationSeed(region.getSeed(), center.getMinBlockX(), center.getMinBlockZ());
		NaturalSpawner.spawnMobsForChunkGeneration(region, biome, center, random);
	}

	@Override
	public int getSeaLevel() {
		return generatorSettings().value().seaLevel();
	}

	@Override
	public int getMinY() {
		return generatorSettings().value().noiseSettings().minY();
	}

	@Override
	public int getGenDepth() {
		return generatorSettings().value().noiseSettings().height();
	}

	/** One above the top block where the final density is above zero. */
	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState randomState) {
		// Ignores the heightmap type and treats fluid as open, unlike Minecraft, which tests each
		// block in the column against the type's predicate.
		DensityFunction density = randomState.router().finalDensity();
		for (int y = heights.getMaxBuildHeight() - 1; y >= heights.getMinBuildHeight(); y--)
			if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0) return y + 1;
		return heights.getMinBuildHeight();
	}
}

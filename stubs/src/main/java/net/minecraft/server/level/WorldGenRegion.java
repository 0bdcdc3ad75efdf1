/**
 * Stand-in for Minecraft's {@code WorldGenRegion}: the level a chunk's decoration and spawning write to, around a
 * centre chunk. Other chunks are read as far as they are made: asking for more than terrain never finishes another
 * chunk from inside this one's generation.
 */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

public class WorldGenRegion implements WorldGenLevel {
	private final ServerLevel level;
	private final ChunkPos center;

	public WorldGenRegion(ServerLevel level, ChunkPos center) {
		this.level = level;
		this.center = center;
	}

	public ChunkPos getCenter() {
		return center;
	}

	@Override
	public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
		return level.getChunkSource().getChunk(x, z, status.isOrAfter(ChunkStatus.SURFACE) ? ChunkStatus.SURFACE : status, create);
	}

	@Override
	public long getSeed() {
		return level.getSeed();
	}

	@Override
	public ServerLevel getLevel() {
		return level;
	}

	@Override
	public RandomSource getRandom() {
		return level.getRandom();
	}

	@Override
	public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
		return level.getCurrentDifficultyAt(pos);
	}

	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
	}

	@Override
	public BiomeManager getBiomeManager() {
		return level.getBiomeManager();
	}

	@Override
	public RegistryAccess registryAccess() {
		return level.registryAccess();
	}

	@Override
	public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
		// Flags and recursionLeft are ignored, and the write goes straight into the chunk with no
		// check that the position lies in the region's writable area, a check Minecraft's region
		// makes; the result is whether the chunk reported a previous state.
		return getChunk(pos).setBlockState(pos, state, false) != null;
	}

	@Override
	public boolean addFreshEntity(Entity entity) {
		// The entity is handed straight to the level here, where Minecraft's region adds it to the
		// chunk being generated.
		return level.addFreshEntity(entity);
	}

	@Override
	public float getShade(Direction direction, boolean shade) {
		return level.getShade(direction, shade);
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return level.getLightEngine();
	}

	@Override
	public int getBlockTint(BlockPos pos, ColorResolver resolver) {
		return level.getBlockTint(pos, resolver);
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		return getChunk(pos).getBlockEntity(pos);
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return getChunk(pos).getBlockState(pos);
	}

	@Override
	public FluidState getFluidState(BlockPos pos) {
		return getChunk(pos).getFluidState(pos);
	}

	@Override
	public int getHeight() {
		return level.getHeight();
	}

	@Override
	public int getMinBuildHeight() {
		return level.getMinBuildHeight();
	}
}

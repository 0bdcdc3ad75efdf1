/** Stand-in for Minecraft's {@code ServerLevel}: a server-side level whose blocks live in the chunks of its {@link ServerChunkCache}. */
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level implements WorldGenLevel {
	private final MinecraftServer server;
	private final long seed;
	private final ServerChunkCache chunkSource;
	private final BiomeManager biomeManager;
	private final PoiManager poiManager = new PoiManager();

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, ServerLevelData levelData) {
		super(dimension, levelData, false);
		this.server = server;
		this.seed = server.getWorldData().worldGenOptions().seed();
		this.chunkSource = new ServerChunkCache(this, generator, new DimensionDataStorage(
				DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"), server.registryAccess()));
		// Biomes as stored in the chunks that have them, otherwise as the generator's biome source gives them.
		this.biomeManager = new BiomeManager((x, y, z) -> {
			ChunkAccess chunk = chunkSource.getChunk(x >> 2, z >> 2, ChunkStatus.BIOMES, false);
			return chunk != null ? chunk.getNoiseBiome(x, y, z)
					: generator.getBiomeSource().getNoiseBiome(x, y, z, chunkSource.randomState().sampler());
		}, BiomeManager.obfuscateSeed(seed));
	}

	public MinecraftServer getServer() {
		return server;
	}

	public ServerChunkCache getChunkSource() {
		return chunkSource;
	}

	public DimensionDataStorage getDataStorage() {
		return chunkSource.getDataStorage();
	}

	public PoiManager getPoiManager() {
		return poiManager;
	}

	public StructureTemplateManager getStructureManager() {
		return server.getStructureManager();
	}

	/** The players are the level's entities that are server players. */
	public List<ServerPlayer> players() {
		return entities.stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
	}

	/** Entities are never unloaded. */
	public boolean areEntitiesLoaded(long chunkPos) {
		// Always true here, whereas Minecraft reports whether that chunk's entities are actually
		// loaded.
		return true;
	}

	@Override
	public long getSeed() {
		return seed;
	}

	@Override
	public ServerLevel getLevel() {
		return this;
	}

	@Override
	public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
		return chunkSource.getChunk(x, z, status, create);
	}

	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
	}

	@Override
	public BiomeManager getBiomeManager() {
		return biomeManager;
	}

	@Override
	public RegistryAccess registryAccess() {
		return server.registryAccess();
	}

	@Override
	public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
		// The flags and recursion limit are ignored, so no neighbour updates or block-change
		// notifications happen. Minecraft acts on both; here the result is true whenever the chunk
		// returns a previous state.
		return getChunk(pos).setBlockState(pos, state, false) != null;
	}

	@Override
	public ThreadedLevelLightEngine getLightEngine() {
		return chunkSource.getLightEngine();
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
		return chunkSource.getGenerator().getGenDepth();
	}

	@Override
	public int getMinBuildHeight() {
		return chunkSource.getGenerator().getMinY();
	}
}

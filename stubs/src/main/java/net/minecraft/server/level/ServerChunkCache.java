/**
 * Stand-in for Minecraft's {@code ServerChunkCache}: a plain chunk pipeline on the server thread. A chunk is made
 * through the generator's hooks in their plainest order (structure starts; references from the starts within 8
 * chunks; biomes, noise and surface; then decoration and spawning once its neighbours have terrain) and kept in
 * memory; a region ticket loads the chunks it reaches, no chunk is unloaded and no light is computed.
 */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerChunkCache {
	public final ChunkMap chunkMap;
	private final ServerLevel level;
	private final NoiseBasedChunkGenerator generator;
	private final RandomState randomState;
	private final ChunkGeneratorStructureState generatorState;
	private final StructureManager structureManager;
	private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
	private final DimensionDataStorage dataStorage;

	/** Only noise-based generators are run by the stand-in. */
	ServerChunkCache(ServerLevel level, ChunkGenerator generator, DimensionDataStorage dataStorage) {
		this.level = level;
		this.generator = (NoiseBasedChunkGenerator) generator;
		this.dataStorage = dataStorage;
		this.chunkMap = new ChunkMap(level);
		RegistryAccess registries = level.registryAccess();
		this.randomState = RandomState.create(this.generator.generatorSettings().value(), registries.lookupOrThrow(Registries.NOISE), level.getSeed());
		this.generatorState = generator.createState(registries.lookupOrThrow(Registries.STRUCTURE_SET), randomState, level.getSeed());
		this.structureManager = new StructureManager(level, level.getServer().getWorldData().worldGenOptions(), null);
	}

	public ChunkGenerator getGenerator() {
		return generator;
	}

	public RandomState randomState() {
		return randomState;
	}

	public ChunkGeneratorStructureState getGeneratorState() {
		return generatorState;
	}

	public ThreadedLevelLightEngine getLightEngine() {
		return lightEngine;
	}

	public DimensionDataStorage getDataStorage() {
		return dataStorage;
	}

	@Nullable
	public LevelChunk getChunkNow(int x, int z) {
		return getChunk(x, z, ChunkStatus.FULL, false) instanceof LevelChunk chunk ? chunk : null;
	}

	/** The chunk once it reached {@code status}; with {@code load}, made that far on the server thread when it has not. */
	@Nullable
	public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
		ChunkHolder holder = chunkMap.holders.get(ChunkPos.asLong(x, z));
		ChunkAccess chunk = holder == null ? null : holder.getLatestChunk();
		boolean reached = chunk != null && chunk.getPersistedStatus().isOrAfter(status);
		if (reached || !load) {
			return reached ? chunk : null;
		}
		if (!level.getServer().isSameThread()) {
			return CompletableFuture.supplyAsync(() -> getChunk(x, z, status, true), level.getServer()).join();
		}
		ProtoChunk proto = chunk == null ? starts(new ChunkPos(x, z)) : (ProtoChunk) chunk;
		if (status.isOrAfter(ChunkStatus.STRUCTURE_REFERENCES) && !proto.getPersistedStatus().isOrAfter(ChunkStatus.SURFACE)) {
			terrain(proto);
		}
		return status.isOrAfter(ChunkStatus.FEATURES) ? finish(proto) : proto;
	}

	private ProtoChunk starts(ChunkPos pos) {
		ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, level, level.registryAccess().registryOrThrow(Registries.BIOME), null);
		if (structureManager.shouldGenerateStructures()) {
			generator.createStructures(level.registryAccess(), generatorState, structureManager, proto, level.getStructureManager());
		}
		proto.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
		chunkMap.holders.put(pos.toLong(), new ChunkHolder(pos, proto));
		return proto;
	}

	private void terrain(ProtoChunk proto) {
		ChunkPos pos = proto.getPos();
		for (int x = pos.x - 8; x <= pos.x + 8; x++) {
			for (int z = pos.z - 8; z <= pos.z + 8; z++) {
				getChunk(x, z, ChunkStatus.STRUCTURE_STARTS, true);
			}
		}
		generator.createReferences(level, structureManager, proto);
		proto.fillBiomesFromNoise(generator.getBiomeSource(), randomState.sampler());
		generator.fillFromNoise(Blender.empty(), randomState, structureManager, proto).join();
		generator.buildSurface(proto, new WorldGenerationContext(generator, level), randomState, structureManager, level.getBiomeManager(),
				level.registryAccess().registryOrThrow(Registries.BIOME), Blender.empty());
		proto.setPersistedStatus(ChunkStatus.SURFACE);
	}

	private LevelChunk finish(ProtoChunk proto) {
		ChunkPos pos = proto.getPos();
		for (int x = pos.x - 1; x <= pos.x + 1; x++) {
			for (int z = pos.z - 1; z <= pos.z + 1; z++) {
				getChunk(x, z, ChunkStatus.SURFACE, true);
			}
		}
		WorldGenRegion region = new WorldGenRegion(level, pos);
		generator.applyBiomeDecoration(region, proto, structureManager);
		generator.spawnOriginalMobs(region);
		LevelChunk chunk = new LevelChunk(level, proto);
		chunkMap.holders.get(pos.toLong()).chunk = chunk;
		NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, true));
		return chunk;
	}

	/** A ticket loads the chunks within {@code distance} of {@code pos} in full; the stand-in never unloads one. */
	public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
		for (int x = pos.x - distance; x <= pos.x + distance; x++)
			for (int z = pos.z - distance; z <= pos.z + distance; z++)
				getChunk(x, z, ChunkStatus.FULL, true);
	}

	public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
	}

	/** Chunks stay in memory; the level's saved data is written out. */
	public void save(boolean flush) {
		dataStorage.save();
	}

	/** A chunk's stored tag, as far as the stand-in keeps one: its status. */
	public ChunkScanAccess chunkScanner() {
		return (pos, visitor) -> {
			ChunkAccess chunk = getChunk(pos.x, pos.z, ChunkStatus.EMPTY, false);
			CompoundTag tag = new CompoundTag();
			if (chunk != null) {
				tag.put("Status", StringTag.valueOf(chunk.getPersistedStatus().getName()));
			}
			visitor.visit(tag);
			return CompletableFuture.completedFuture(null);
		};
	}
}

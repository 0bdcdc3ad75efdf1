/** Stand-in for Minecraft's {@code ChunkAccess} (net.minecraft.world.level.chunk): a chunk's sections, structures and status; heights are found by scanning. */
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureAccess;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements LevelHeightAccessor, StructureAccess {
	protected final ChunkPos chunkPos;
	protected final LevelHeightAccessor levelHeightAccessor;
	protected final LevelChunkSection[] sections;
	protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
	protected final ShortList[] postProcessing;
	private final Map<Structure, StructureStart> starts = new HashMap<>();
	private final Map<Structure, LongSet> references = new HashMap<>();
	private ChunkStatus status = ChunkStatus.EMPTY;
	private boolean unsaved;
	@Nullable
	public NoiseChunk noiseChunk;

	protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heights, @Nullable Registry<Biome> biomes) {
		this.chunkPos = chunkPos;
		this.levelHeightAccessor = heights;
		this.sections = new LevelChunkSection[heights.getSectionsCount()];
		this.postProcessing = new ShortList[sections.length];
		Holder<Biome> plains = biomes == null ? null : biomes.getHolder(Biomes.PLAINS).orElse(null);
		for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(plains);
	}

	/** For a chunk built from another: shares its sections and copies its structures. */
	protected ChunkAccess(ChunkAccess from) {
		this.chunkPos = from.chunkPos;
		this.levelHeightAccessor = from.levelHeightAccessor;
		this.sections = from.sections;
		this.postProcessing = from.postProcessing;
		this.noiseChunk = from.noiseChunk;
		blockEntities.putAll(from.blockEntities);
		starts.putAll(from.starts);
		references.putAll(from.references);
	}

	public ChunkPos getPos() {
		return chunkPos;
	}

	@Override
	public int getHeight() {
		return levelHeightAccessor.getHeight();
	}

	@Override
	public int getMinBuildHeight() {
		return levelHeightAccessor.getMinBuildHeight();
	}

	public LevelHeightAccessor getHeightAccessorForGeneration() {
		return this;
	}

	public LevelChunkSection[] getSections() {
		return sections;
	}

	public LevelChunkSection getSection(int index) {
		return sections[index];
	}

	public int getHighestFilledSectionIndex() {
		for (int i = sections.length - 1; i >= 0; i--) if (!sections[i].hasOnlyAir()) return i;
		return -1;
	}

	public BlockState getBlockState(BlockPos pos) {
		int index = getSectionIndex(pos.getY());
		// Outside the chunk's height, this gives plain air for every kind of chunk, whereas
		// Minecraft's ProtoChunk gives void air there.
		return index < 0 || index >= sections.length ? Blocks.AIR.defaultBlockState()
				: sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}

	public FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	/** Sets a block, with a new block entity where the block has one; returns the state it replaced, or null outside the chunk's height. */
	@Nullable
	public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
		int index = getSectionIndex(pos.getY());
		if (index < 0 || index >= sections.length) return null;
		unsaved = true;
		if (state.hasBlockEntity()) blockEntities.put(pos.immutable(), state.getBlock().newBlockEntity(pos.immutable(), state));
		else blockEntities.remove(pos);
		return sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
	}

	@Nullable
	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos);
	}

	public void removeBlockEntity(BlockPos pos) {
		blockEntities.remove(pos);
	}

	/** The top block of a column (local or world x and z) that the heightmap kind counts, or one below the floor when none. */
	public int getHeight(Heightmap.Types type, int x, int z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--)
			if (type.isOpaque().test(getBlockState(pos.set(x & 15, y, z & 15)))) return y;
		return getMinBuildHeight() - 1;
	}

	public void markPosForPostprocessing(BlockPos pos) {
		int index = getSectionIndex(pos.getY());
		if (postProcessing[index] == null) postProcessing[index] = new ShortArrayList();
		postProcessing[index].add(ProtoChunk.packOffsetCoordinates(pos));
	}

	public ShortList[] getPostProcessing() {
		return postProcessing;
	}

	public ChunkStatus getPersistedStatus() {
		return status;
	}

	public void setPersistedStatus(ChunkStatus status) {
		this.status = status;
	}

	public void setUnsaved(boolean unsaved) {
		this.unsaved = unsaved;
	}

	/**
	 * This is empty here, whereas Minecraft's version fills the chunk's sky light sources from its
	 * blocks.
	 */
	public void initializeLightSources() {}

	@Override
	@Nullable
	public StructureStart getStartForStructure(Structure structure) {
		return starts.get(structure);
	}

	@Override
	public void setStartForStructure(Structure structure, StructureStart start) {
		starts.put(structure, start);
		unsaved = true;
	}

	public Map<Structure, StructureStart> getAllStarts() {
		return Map.copyOf(starts);
	}

	public void setAllStarts(Map<Structure, StructureStart> starts) {
		this.starts.clear();
		this.starts.putAll(starts);
	}

	@Override
	public LongSet getReferencesForStructure(Structure structure) {
		return references.getOrDefault(structure, new LongOpenHashSet());
	}

	@Override
	public void addReferenceForStructure(Structure structure, long reference) {
		// Unlike Minecraft, adding a reference here leaves the unsaved flag as it is, and so does
		// replacing all starts or all references.
		references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
	}

	@Override
	public Map<Structure, LongSet> getAllReferences() {
		return Map.copyOf(references);
	}

	@Override
	public void setAllReferences(Map<Structure, LongSet> references) {
		this.references.clear();
		this.references.putAll(references);
	}

	public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
		int quartX = QuartPos.fromBlock(chunkPos.getMinBlockX()), quartZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
		for (int i = 0; i < sections.length; i++)
			sections[i].fillBiomesFromNoise(resolver, sampler, quartX, QuartPos.fromSection(getSectionYFromSectionIndex(i)), quartZ);
	}

	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
		int minQuart = QuartPos.fromBlock(getMinBuildHeight()), maxQuart = minQuart + QuartPos.fromBlock(getHeight()) - 1;
		int y = Math.clamp(quartY, minQuart, maxQuart);
		return sections[getSectionIndex(QuartPos.toBlock(y))].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
	}

}

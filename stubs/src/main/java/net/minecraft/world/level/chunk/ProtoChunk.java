/** Stand-in for Minecraft's {@code ProtoChunk} (net.minecraft.world.level.chunk): a chunk while it generates. */
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.blending.BlendingData;

public class ProtoChunk extends ChunkAccess {
	private final Map<GenerationStep.Carving, CarvingMask> carvingMasks = new EnumMap<>(GenerationStep.Carving.class);

	public ProtoChunk(ChunkPos pos, UpgradeData upgrade, LevelHeightAccessor heights, Registry<Biome> biomes, @Nullable BlendingData blending) {
		// The upgrade data and blending data are dropped here, whereas Minecraft's ProtoChunk
		// keeps both.
		super(pos, heights, biomes);
	}

	public CarvingMask getOrCreateCarvingMask(GenerationStep.Carving step) {
		return carvingMasks.computeIfAbsent(step, s -> new CarvingMask(getHeight(), getMinBuildHeight()));
	}

	/** A block's position within its section, packed as x | z << 4 | y << 8. */
	public static short packOffsetCoordinates(BlockPos pos) {
		return (short) (pos.getX() & 15 | (pos.getZ() & 15) << 4 | (pos.getY() & 15) << 8);
	}

	public static BlockPos unpackOffsetCoordinates(short packed, int sectionY, ChunkPos chunk) {
		return new BlockPos(chunk.getMinBlockX() + (packed & 15), SectionPos.sectionToBlockCoord(sectionY) + (packed >>> 8 & 15), chunk.getMinBlockZ() + (packed >>> 4 & 15));
	}
}

/** Stand-in for Minecraft's {@code Structure} (net.minecraft.world.level.levelgen.structure): starts one piece on the chunk where its biome allows. */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Concrete here, with its type passed to the constructor, while Minecraft's Structure is abstract
 * and each subclass finds its own spot and pieces.
 */
public class Structure {
	private final StructureSettings settings;
	private final StructureType<?> type;

	public Structure(StructureSettings settings, StructureType<?> type) {
		this.settings = settings;
		this.type = type;
	}

	public StructureType<?> type() {
		return type;
	}

	public HolderSet<Biome> biomes() {
		return settings.biomes();
	}

	public Map<MobCategory, StructureSpawnOverride> spawnOverrides() {
		return settings.spawnOverrides();
	}

	public GenerationStep.Decoration step() {
		return settings.step();
	}

	/** A start with one 7x5x7 piece on the chunk's centre at the ground, when the biome there is one of {@link #biomes()}. */
	public StructureStart generate(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState,
			StructureTemplateManager templates, long seed, ChunkPos chunk, int references, LevelHeightAccessor heights, Predicate<Holder<Biome>> validBiome) {
		// The seed, the templates and the structure type play no part in what is built here.
		int x = chunk.getMinBlockX() + 8, z = chunk.getMinBlockZ() + 8;
		int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, randomState);
		boolean fits = biomeSource.getBiomesWithin(x, y, z, 0, randomState.sampler()).stream().anyMatch(b -> biomes().contains(b) && validBiome.test(b));
		if (!fits) return StructureStart.INVALID_START;
		return new StructureStart(this, chunk, references, new PiecesContainer(List.of(new StructurePiece(new BoundingBox(x - 3, y - 1, z - 3, x + 3, y + 3, z + 3)))));
	}

	public void afterPlace(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox writable,
			ChunkPos chunk, PiecesContainer pieces) {}

	public record StructureSettings(HolderSet<Biome> biomes, Map<MobCategory, StructureSpawnOverride> spawnOverrides, GenerationStep.Decoration step) {}
}

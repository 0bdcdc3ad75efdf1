/** Stand-in for Minecraft's {@code LevelChunkSection} (net.minecraft.world.level.chunk): 16x16x16 block states and 4x4x4 biomes. */
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps states in a flat 4096 array and biomes in a 64 array; unlike Minecraft's section, which
 * uses paletted containers and also counts ticking blocks and fluids, it counts only non-air
 * blocks.
 */
public class LevelChunkSection {
	private final BlockState[] states = new BlockState[4096];
	/** Every state ever set here: what {@link #maybeHas} answers from, as a palette would. */
	private final Set<BlockState> palette = Collections.newSetFromMap(new IdentityHashMap<>());
	@SuppressWarnings("unchecked")
	private final Holder<Biome>[] biomes = new Holder[64];
	private int nonAir;

	public LevelChunkSection(Holder<Biome> biome) {
		BlockState air = Blocks.AIR.defaultBlockState();
		Arrays.fill(states, air);
		palette.add(air);
		Arrays.fill(biomes, biome);
	}

	public BlockState getBlockState(int x, int y, int z) {
		return states[(y << 8) | (z << 4) | x];
	}

	public BlockState setBlockState(int x, int y, int z, BlockState state) {
		int index = (y << 8) | (z << 4) | x;
		BlockState old = states[index];
		states[index] = state;
		nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
		palette.add(state);
		return old;
	}

	public boolean hasOnlyAir() {
		return nonAir == 0;
	}

	public boolean maybeHas(Predicate<BlockState> predicate) {
		return palette.stream().anyMatch(predicate);
	}

	public PalettedContainerRO<Holder<Biome>> getBiomes() {
		return consumer -> Arrays.stream(biomes).distinct().forEach(consumer);
	}

	public Holder<Biome> getNoiseBiome(int x, int y, int z) {
		return biomes[(y << 4) | (z << 2) | x];
	}

	public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
		for (int y = 0; y < 4; y++)
			for (int z = 0; z < 4; z++)
				for (int x = 0; x < 4; x++)
					biomes[(y << 4) | (z << 2) | x] = resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler);
	}
}

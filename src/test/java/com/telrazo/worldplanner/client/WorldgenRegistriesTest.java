/*
 * Checks the worldgen catalogue read from the packs, the structure block census built from it, and
 * the default map textures of water biomes. The first two tests share the fixture's cached
 * Contents. The census opens its own resource manager on a fresh pack repository and closes it
 * once ranking is done. The last test loads the catalogue through WorldgenRegistries.load() and
 * waits for it before asking PlanVisuals.
 */
package com.telrazo.worldplanner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;

class WorldgenRegistriesTest {
	/**
	 * Builds a structure key in the minecraft namespace from a bare path.
	 */
	private static ResourceKey<Structure> structure(String path) {
		return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(path));
	}

	/** The editors' catalogue: every biome and structure of the packs, sorted by id, with the packs' biome tags bound. */
	@Test
	void readsBiomesAndStructuresSortedById() {
		WorldgenRegistries.Contents contents = ClientFixture.contents();
		assertTrue(contents.biomes().containsAll(List.of(Biomes.PLAINS, Biomes.OCEAN, Biomes.DESERT)));
		assertTrue(contents.structures().containsAll(List.of(structure("village_plains"), structure("desert_pyramid"))));
		// Sorting by the id's full string and comparing with the list as given shows the catalogue
		// already comes in that order.
		Comparator<ResourceKey<?>> byId = Comparator.comparing(key -> key.location().toString());
		assertEquals(contents.biomes().stream().sorted(byId).toList(), contents.biomes());
		assertEquals(contents.structures().stream().sorted(byId).toList(), contents.structures());
		// Tags are checked on holders from the catalogue's own registries, which shows the packs'
		// biome tags were bound there.
		var biomes = contents.registries().registryOrThrow(Registries.BIOME);
		assertTrue(biomes.getHolderOrThrow(Biomes.OCEAN).is(BiomeTags.IS_OCEAN));
		assertFalse(biomes.getHolderOrThrow(Biomes.PLAINS).is(BiomeTags.IS_OCEAN));
	}

	/** Template structures rank their templates' blocks by count (cold ruins skip warm templates); code-built ones keep their list. */
	@Test
	void censusRanksStructureBlocksByCount() {
		WorldgenRegistries.Contents contents = ClientFixture.contents();
		Map<ResourceKey<Structure>, List<Item>> ranked;
		// try-with-resources closes the manager, and ranked is declared outside the block so it
		// outlives it.
		try (CloseableResourceManager resources = WorldgenRegistries.openResources(ClientFixture.packs())) {
			ranked = StructureBlockCensus.rank(resources, contents.registries());
		}
		// The lists are compared in order, so the rank by count is checked, not only which blocks
		// appear.
		assertEquals(List.of(Items.COBBLESTONE, Items.OAK_PLANKS, Items.MOSSY_COBBLESTONE), ranked.get(structure("village_plains")));
		assertEquals(List.of(Items.STONE_BRICKS, Items.CRACKED_STONE_BRICKS, Blocks.GRAVEL.asItem()), ranked.get(structure("ocean_ruin_cold")));
		assertEquals(List.of(Items.SANDSTONE, Items.CUT_SANDSTONE, Items.ORANGE_TERRACOTTA, Items.CHISELED_SANDSTONE), ranked.get(structure("desert_pyramid")));
		// structureMobs records the entities a structure places, and a plains village must list
		// the villager among them.
		assertTrue(contents.structureMobs().get(structure("village_plains")).placed().contains(ResourceLocation.withDefaultNamespace("villager")));
	}

	/** Ocean and river biomes (by the packs' tags) show the water texture unless given another; other biomes show none. */
	@Test
	void waterBiomesDefaultToTheWaterTexture() {
		ClientFixture.minecraft();
		// join waits for the load to finish, because the defaults below depend on the biome tags.
		WorldgenRegistries.load().join();
		// The water texture is the water block's id, and the river's default is the same value as
		// the ocean's.
		assertEquals(BuiltInRegistries.BLOCK.getKey(Blocks.WATER), PlanVisuals.defaultBiomeTexture(Biomes.OCEAN).location());
		assertEquals(PlanVisuals.defaultBiomeTexture(Biomes.OCEAN), PlanVisuals.defaultBiomeTexture(Biomes.RIVER));
		assertNull(PlanVisuals.defaultBiomeTexture(Biomes.PLAINS));
	}
}

/*
 * Starts the mod the way the client launcher does and checks what that start leaves behind. A
 * common config file is written beforehand with a forced plan, so the read can be seen in
 * FORCE_PLAN afterwards. After Main.loadMod the test checks four things: the chunk generator and
 * biome source codecs registered under one id, the common value loaded, a client config file
 * present on disk, and the subscriber classes recorded on the returned container.
 */
package com.telrazo.worldplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telrazo.worldplanner.client.ClientEvents;
import com.telrazo.worldplanner.worldgen.ChunkRegenerator;
import com.telrazo.worldplanner.worldgen.PlanBiomeSource;
import com.telrazo.worldplanner.worldgen.PlanChunkGenerator;
import com.telrazo.worldplanner.worldgen.PlanPregenerator;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;

class WorldPlannerStartTest {
	/** J1: the host's part of the start registers the codecs, loads both configs and the three subscribers. */
	@Test
	void startRegistersCodecsConfigsAndSubscribers(@TempDir Path gameDir) throws Exception {
		Files.createDirectories(gameDir.resolve("config"));
		// The file holds only forcePlan in TOML form; no client config is written, so its presence
		// afterwards comes from the start itself.
		Files.writeString(gameDir.resolve("config/worldplanner-common.toml"), "forcePlan = \"Island\"\n");

		ModContainer mod = Main.loadMod(gameDir, Dist.CLIENT);

		ResourceLocation planned = ResourceLocation.fromNamespaceAndPath("worldplanner", "planned");
		// Both codecs share the id worldplanner:planned, each in its own registry.
		assertEquals(PlanChunkGenerator.CODEC, BuiltInRegistries.CHUNK_GENERATOR.get(planned));
		assertEquals(PlanBiomeSource.CODEC, BuiltInRegistries.BIOME_SOURCE.get(planned));
		assertEquals("Island", WorldPlannerConfig.FORCE_PLAN.get());
		assertTrue(Files.isRegularFile(gameDir.resolve("config/worldplanner-client.toml")));
		// Compared as sets, so the order in which the subscribers were registered does not matter.
		assertEquals(Set.of(ClientEvents.class, ChunkRegenerator.class, PlanPregenerator.class), Set.copyOf(mod.subscribers));
	}
}

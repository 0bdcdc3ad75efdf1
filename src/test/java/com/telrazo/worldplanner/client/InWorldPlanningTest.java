/*
 * Runs a real singleplayer world generated from a plan and checks the server against the client's
 * in-world planning calls. Server work goes through onServer, which runs a task on the server
 * thread and blocks until it gives its result. The client's task queue is run by hand while
 * waiting, in generatedChunks and waitFor. The test registers ChunkRegenerator on the game bus
 * itself before the world starts.
 */
package com.telrazo.worldplanner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.DynamicOps;
import com.telrazo.worldplanner.plan.ChanceGroup;
import com.telrazo.worldplanner.plan.ChanceRoll;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.ChunkRegenerator;
import com.telrazo.worldplanner.worldgen.PlanChunkGenerator;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;

class InWorldPlanningTest {
	/** J5 and J14: the new world runs the plan rolled with its seed; a generated chunk is listed, and apply then regenerate rebuild it with the later plan. */
	@Test
	void generatedWorldFollowsTheRolledPlanAndRebuildsChosenChunks() {
		NeoForge.EVENT_BUS.register(ChunkRegenerator.class);
		Minecraft minecraft = ClientFixture.minecraft();
		WorldPlan plan = WorldPlan.create("Rolled", 8);
		// One biome group with a single spot on cell 0,0 and two options, desert and jungle, so
		// which biome fills that cell depends on the roll made with the world's seed.
		plan.addChanceGroup(ChanceGroup.create("Centre", ChanceGroup.Kind.BIOME)
				.withSpots(List.of(new ChanceGroup.Spot(new long[] {WorldPlan.cellKey(0, 0)})))
				.withOptions(List.of(ChanceGroup.Option.of(Biomes.DESERT.location(), 1), ChanceGroup.Option.of(Biomes.JUNGLE.location(), 1)))
				.withSpotCount(1, 1));

		assertTrue(PlanWorldGenerator.generate(plan, new TitleScreen()));
		IntegratedServer server = minecraft.getSingleplayerServer();
		try {
			long seed = server.getWorldData().worldGenOptions().seed();
			// Plans are compared through their NBT encoding, so two separately built plans count
			// as equal when they encode alike; the cast picks DynamicOps<Tag> as the codec's type
			// argument.
			Function<WorldPlan, Tag> encode = written -> WorldPlan.CODEC.encodeStart((DynamicOps<Tag>) NbtOps.INSTANCE, written).getOrThrow();
			// The server's generator must hold the plan as rolled with the world's own seed, not
			// the unrolled plan.
			assertEquals(encode.apply(ChanceRoll.resolve(plan, seed)), encode.apply(onServer(server, () -> generator(server).plan())));
			// Loading chunk 0,0 to FULL on the server thread makes it generated, so the listing
			// below holds exactly that one chunk.
			onServer(server, () -> server.overworld().getChunkSource().getChunk(0, 0, ChunkStatus.FULL, true));
			assertEquals(LongSet.of(ChunkPos.asLong(0, 0)), generatedChunks(minecraft, plan));

			// first paints cell 4,4 desert and is applied; second, a copy of it painted snowy
			// plains, then regenerates chunk 0,0, so the later plan must win both in the world and
			// in the generator.
			WorldPlan first = InWorldPlanning.snapshot();
			first.paintBiome(4, 4, Biomes.DESERT);
			WorldPlan second = first.copy();
			second.paintBiome(4, 4, Biomes.SNOWY_PLAINS);
			assertTrue(InWorldPlanning.apply(first));
			assertTrue(InWorldPlanning.regenerate(second, LongArrayList.wrap(new long[] {ChunkPos.asLong(0, 0)})));
			// Block 8,70,8 lies inside chunk 0,0; its biome key is read on the server thread.
			Supplier<Object> rebuilt = () -> onServer(server, () -> server.overworld().getBiome(new BlockPos(8, 70, 8)).unwrapKey().orElseThrow());
			// The rebuild finishes asynchronously, so the biome is polled until it changes or 20 s
			// pass; on a timeout the last value seen fails the assert.
			assertEquals(Biomes.SNOWY_PLAINS, waitFor(minecraft, rebuilt, Biomes.SNOWY_PLAINS));
			assertEquals(Biomes.SNOWY_PLAINS, onServer(server, () -> generator(server).plan().biomeAt(4, 4)));
		} finally {
			minecraft.disconnect();
		}
	}

	private static PlanChunkGenerator generator(IntegratedServer server) {
		ServerLevel level = server.overworld();
		// The cast works only while the overworld's generator is the plan generator, as it is in
		// this test's world.
		return (PlanChunkGenerator) level.getChunkSource().getGenerator();
	}

	private static <T> T onServer(IntegratedServer server, Supplier<T> task) {
		CompletableFuture<T> result = new CompletableFuture<>();
		// execute queues the task on the server thread; join blocks the test thread until the
		// future is completed with the task's value.
		server.execute(() -> result.complete(task.get()));
		return result.join();
	}

	private static LongSet generatedChunks(Minecraft minecraft, WorldPlan plan) {
		CompletableFuture<LongSet> found = new CompletableFuture<>();
		// The callback completes the future; the loop runs the client's tasks until it does, with
		// no time limit.
		InWorldPlanning.generatedChunks(plan, found::complete);
		while (!found.isDone()) minecraft.runTasks();
		return found.join();
	}

	/** Polls {@code value} (running the client's tasks) until it gives {@code expected}, for at most 20 s. */
	private static <T> T waitFor(Minecraft minecraft, Supplier<T> value, T expected) {
		long deadline = System.currentTimeMillis() + 20_000;
		// The value is read once before the loop, so a value that already matches returns at once
		// without running any tasks.
		T seen = value.get();
		while (!expected.equals(seen) && System.currentTimeMillis() < deadline) {
			minecraft.runTasks();
			Thread.onSpinWait();
			seen = value.get();
		}
		return seen;
	}
}

/**
 * Stand-in for Minecraft's {@code MinecraftServer}: a plain server thread with one overworld. It creates the levels,
 * then ticks every 50 ms (posting {@code ServerTickEvent.Pre/Post}) and runs the tasks handed to {@link #execute}
 * between ticks. Host side: construct, {@link #start()}, and {@link #halt(boolean)} to stop.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MinecraftServer implements Executor {
	private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
	private static final long TICK_NANOS = 50_000_000L;

	private final LevelStorageSource.LevelStorageAccess storage;
	private final RegistryAccess.Frozen registries;
	private final WorldData worldData;
	private final StructureTemplateManager structureTemplateManager;
	private final PlayerList playerList = new PlayerList();
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private final CompletableFuture<Void> ready = new CompletableFuture<>();
	private final Thread serverThread = new Thread(this::runServer, "Server thread");
	private volatile boolean running = true;
	private volatile ServerLevel overworld;

	/** The overworld generator is baked into the registries as the overworld stem, as the game bakes a world's dimensions. */
	protected MinecraftServer(LevelStorageSource.LevelStorageAccess storage, RegistryAccess.Frozen registries, WorldData worldData,
			ChunkGenerator overworldGenerator, ResourceManager resources) {
		MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
		stems.register(LevelStem.OVERWORLD, new LevelStem(Holder.direct(new DimensionType(overworldGenerator.getMinY(),
				overworldGenerator.getGenDepth())), overworldGenerator));
		this.storage = storage;
		this.registries = new RegistryAccess.ImmutableRegistryAccess(Stream.<Registry<?>>concat(
				registries.registries().map(RegistryAccess.RegistryEntry::value), Stream.of(stems)).toList());
		this.worldData = worldData;
		this.structureTemplateManager = new StructureTemplateManager(resources, storage, DataFixers.getDataFixer(),
				BuiltInRegistries.BLOCK.asLookup());
	}

	/** Starts the server thread and returns once the levels exist (rethrowing a failure to create them). */
	public void start() {
		serverThread.start();
		ready.join();
	}

	/** Asks the server thread to stop after its current tick, waiting for it to end when asked to. */
	public void halt(boolean waitForShutdown) {
		running = false;
		if (waitForShutdown && !isSameThread()) {
			try {
				serverThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void runServer() {
		ServerLifecycleHooks.setCurrentServer(this);
		try {
			createLevels(new ChunkProgressListener() {
			});
			ready.complete(null);
			while (running) {
				long next = System.nanoTime() + TICK_NANOS;
				NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
				NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
				// Queued tasks run at once; then the thread waits for more until the next tick is due.
				for (Runnable task; running && (task = tasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) {
					try {
						task.run();
					} catch (RuntimeException e) {
						LOGGER.error("Error executing task on the server thread", e);
					}
				}
			}
		} catch (Throwable e) {
			LOGGER.error("The server thread failed", e);
			ready.completeExceptionally(e);
		} finally {
			stopServer();
		}
	}

	/** Called on the server thread as it ends: posts {@code ServerStoppingEvent} and saves the overworld. */
	public void stopServer() {
		NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
		if (overworld != null) {
			overworld.getChunkSource().save(true);
		}
		ServerLifecycleHooks.setCurrentServer(null);
	}

	/** Creates the overworld from the overworld stem's generator (mixin target). */
	public void createLevels(ChunkProgressListener progressListener) {
		ChunkGenerator generator = registries.registryOrThrow(Registries.LEVEL_STEM).get(LevelStem.OVERWORLD).generator();
		overworld = new ServerLevel(this, Level.OVERWORLD, generator, worldData.overworldData());
	}

	@Override
	public void execute(Runnable task) {
		if (isSameThread()) {
			task.run();
		} else {
			tasks.add(task);
		}
	}

	public boolean isSameThread() {
		return Thread.currentThread() == serverThread;
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public RegistryAccess.Frozen registryAccess() {
		return registries;
	}

	public WorldData getWorldData() {
		return worldData;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public StructureTemplateManager getStructureManager() {
		return structureTemplateManager;
	}

	public Path getWorldPath(LevelResource resource) {
		return storage.getLevelPath(resource);
	}
}

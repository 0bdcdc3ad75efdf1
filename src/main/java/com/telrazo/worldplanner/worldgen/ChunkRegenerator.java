/*
 * Rebuilds overworld chunks that already exist so they match the current plan of a
 * PlanChunkGenerator. Requests and chunk loads feed a saved pending set and an in-memory queue of
 * loaded candidates, and each server tick the single static Session either forms a Batch of up to
 * 16 candidates or advances the open one. A batch waits for its surroundings, builds fresh proto
 * chunks on background threads, swaps their sections into the live chunks on the server thread,
 * decorates them within a per-tick time budget, relights them asynchronously, then sends them to
 * players and clears their pending entries. The static postProcessing list is set only while
 * swapBlocks or decorate run, so capturePostProcessing records positions only during those calls.
 */
package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortList;
import it.unimi.dsi.fastutil.shorts.ShortListIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Rebuilds plan chunks that are already part of the world to match an edited plan.
 * <p>
 * Targets hold a region ticket from the moment their batch forms until it finishes or is abandoned.
 */
@EventBusSubscriber(modid = "worldplanner")
public final class ChunkRegenerator {
  /** Server time budget per tick for decorating rebuilt chunks. */
  private static final long BUDGET_NANOS = 25_000_000L;
  /** Chunks per batch. */
  private static final int BATCH_SIZE = 16;
  /** Ticks to wait for a batch's surroundings before putting its chunks back in line. */
  private static final int MAX_WAIT_TICKS = 20 * 10;
  /** Surrounding chunks read for structure references. */
  private static final int STRUCTURE_REACH = 8;
  /** Chunks looked back past a target for carvers reaching into it. */
  private static final int CARVER_REACH = 8;
  /**
   * Key under which PendingChunks is stored in the level's data storage; a different name would
   * not find the set saved under this one.
   */
  private static final String DATA_NAME = "worldplanner_regenerate";
  /**
   * Primed on each target right after its sections are replaced, so later height queries, such as
   * the player lift in decorate, see the rebuilt terrain.
   */
  private static final EnumSet<Heightmap.Types> FINAL_HEIGHTMAPS = EnumSet.of(Heightmap.Types.MOTION_BLOCKING,
      Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE);
  /**
   * Worldgen heightmaps refreshed in swap on the targets and their loaded neighbours.
   */
  private static final EnumSet<Heightmap.Types> GENERATION_HEIGHTMAPS = EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG,
      Heightmap.Types.WORLD_SURFACE_WG);
  /**
   * Tickets are keyed by the target's own position; releaseTickets must pass the same position and
   * distance as startBatch so the matching ticket is removed.
   */
  private static final TicketType<ChunkPos> TICKET = TicketType.create("worldplanner:regenerate",
      Comparator.comparingLong(ChunkPos::toLong));
  /** Radius of the region ticket held around each target. */
  private static final int TICKET_DISTANCE = 2;
  /** Non-null while a batch swaps or decorates its chunks - collects positions marked for post-processing. */
  @Nullable
  private static List<BlockPos> postProcessing;

  /**
   * The one live session, replaced when session(level) is handed a different level and cleared
   * when the server stops.
   */
  @Nullable
  private static Session session;

  private ChunkRegenerator() {
  }

  /** Marks chunks whose terrain should be rebuilt to match the plan. */
  public static void request(ServerLevel level, LongCollection chunks) {
    // Levels that are not the overworld, or whose generator is not a PlanChunkGenerator, get no
    // session, so the request is ignored.
    Session current = session(level);
    if (current == null) {
      return;
    }
    current.request(chunks);
  }

  /** Forgets remembered structure starts so the next batch reads the plan again as it now stands. */
  public static void planChanged(ServerLevel level) {
    Session current = session(level);
    if (current != null) {
      // Only the cached starts are dropped; pending chunks and the open batch's already built
      // protos are left as they are.
      current.startCache.clear();
    }
  }

  /** Records a position marked for post-processing while a batch collects them on the server thread - true if recorded. */
  public static boolean capturePostProcessing(BlockPos pos) {
    // Calls from other threads, such as worldgen workers, return false even while a batch is
    // collecting.
    List<BlockPos> capturing = postProcessing;
    if (capturing == null || session == null || !session.level.getServer().isSameThread()) {
      return false;
    }
    // Stored immutable because the caller may pass a mutable position it goes on moving.
    capturing.add(pos.immutable());
    return true;
  }

  @Nullable
  private static Session session(ServerLevel level) {
    // Both checks run on every call, so any other dimension or generator gets null and every
    // public entry point does nothing for it.
    if (level.dimension() != Level.OVERWORLD
        || !(level.getChunkSource().getGenerator() instanceof PlanChunkGenerator generator)) {
      return null;
    }
    // A new Session reloads the saved pending set and reseeds its candidates, so in-memory state
    // from the old level does not carry over.
    if (session == null || session.level != level) {
      session = new Session(level, generator);
    }
    return session;
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    // Only the overworld is checked, after each server tick.
    Session current = session(event.getServer().overworld());
    if (current != null) {
      current.tick();
    }
  }

  /** Queues pending chunks as they load, or drops them when they were freshly generated. */
  @SubscribeEvent
  public static void onChunkLoad(ChunkEvent.Load event) {
    // Only full chunks on the server count; loads at lower statuses are ignored.
    if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk)) {
      return;
    }
    Session current = session(level);
    if (current != null) {
      // isNewChunk tells a freshly generated chunk from one read back from disk.
      current.loaded(event.getChunk().getPos(), event.isNewChunk());
    }
  }

  /** A session's level is gone once the server stops. */
  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    // The next session rebuilds its candidates from the saved pending set; the queue order and
    // start cache are not kept.
    session = null;
  }

  /**
   * Per-level state: the saved pending set, the queue of loaded pending chunks, the start cache
   * and at most one open batch.
   */
  private static final class Session {
    final ServerLevel level;
    final PlanChunkGenerator generator;
    final PendingChunks data;
    /** Pending chunks that are loaded - polled until a batch forms. */
    final LongLinkedOpenHashSet candidates = new LongLinkedOpenHashSet();
    /** Built starts of pending chunks outside the open batch, for later batches to reach into. */
    final Long2ObjectMap<Map<Structure, StructureStart>> startCache = new Long2ObjectOpenHashMap();
    @Nullable
    Batch batch;

    Session(ServerLevel level, PlanChunkGenerator generator) {
      this.level = level;
      this.generator = generator;
      // Loads the saved set if one exists, otherwise creates an empty one.
      this.data = level.getDataStorage().computeIfAbsent(
          new SavedData.Factory<>(PendingChunks::new, PendingChunks::load), DATA_NAME);
      // Only pending chunks that are loaded now become candidates; the rest are queued by loaded()
      // when they come in from disk.
      for (LongIterator iterator = data.pending.iterator(); iterator.hasNext(); ) {
        long key = iterator.nextLong();
        if (level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) != null) {
          candidates.add(key);
        }
      }
    }

    /**
     * Every requested chunk becomes pending even if unloaded; sets make repeated requests
     * harmless.
     */
    void request(LongCollection chunks) {
      for (LongIterator iterator = chunks.iterator(); iterator.hasNext(); ) {
        long key = iterator.nextLong();
        data.pending.add(key);
        if (level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) != null) {
          candidates.add(key);
        }
      }
      data.setDirty();
      // Cleared so starts for pending chunks are built again from the plan as it stands.
      startCache.clear();
    }

    /**
     * Ignores chunks that are not pending, so ordinary loads cost one set lookup.
     */
    void loaded(ChunkPos pos, boolean fresh) {
      long key = pos.toLong();
      if (!data.pending.contains(key)) {
        return;
      }
      if (fresh) {
        // Newly generated from the current plan - nothing to rebuild
        data.pending.remove(key);
        // A freshly generated chunk already matches the plan, so its pending entry and cached
        // starts both go.
        startCache.remove(key);
        data.setDirty();
      } else {
        // Already existed - queue it for rebuilding
        candidates.add(key);
      }
    }

    /**
     * Runs one batch at a time; a new batch forms only on the tick after the previous one finished
     * or was abandoned.
     */
    void tick() {
      if (batch == null) {
        batch = startBatch();
        if (batch == null) {
          return;
        }
      }
      try {
        batch.tick();
      } catch (RuntimeException exception) {
        WorldPlanner.LOGGER.error("worldplanner: rebuilding chunks failed, skipping them", exception);
        // A failure drops every target of the batch from pending, so they are not retried unless
        // requested again.
        batch.abandon(true);
      }
      if (batch.finished) {
        batch = null;
      }
    }

    /**
     * Takes candidates from the head of the queue in the order they were added, up to BATCH_SIZE
     * usable ones. Keys that are no longer pending or no longer loaded leave the queue here and
     * return only through loaded() or request(). With 40 queued keys of which the third has
     * unloaded, the batch holds keys 1, 2 and 4 to 17, and 18 to 40 stay queued.
     */
    @Nullable
    private Batch startBatch() {
      List<Target> targets = new ArrayList<>();
      while (!candidates.isEmpty() && targets.size() < BATCH_SIZE) {
        long key = candidates.removeFirstLong();
        if (!data.pending.contains(key)) {
          continue;
        }
        ChunkPos pos = new ChunkPos(key);
        if (level.getChunkSource().getChunkNow(pos.x, pos.z) == null) {
          continue;
        }
        // Keep the chunk and its surroundings loaded until the batch is done with it
        level.getChunkSource().addRegionTicket(TICKET, pos, TICKET_DISTANCE, pos);
        targets.add(new Target(pos));
      }
      if (targets.isEmpty()) {
        return null;
      }
      return new Batch(this, targets);
    }

    /** Structure starts of a chunk: the batch's own, a pending chunk's as the plan builds them, or the live world's. */
    Map<Structure, StructureStart> startsAt(long key, Long2ObjectMap<Target> batch, Context context) {
      Target target = batch.get(key);
      if (target != null) {
        return target.proto.getAllStarts();
      }
      if (data.pending.contains(key)) {
        return startCache.computeIfAbsent(key, chunkKey -> {
          ProtoChunk proto = context.newProto(new ChunkPos(chunkKey));
          context.createStarts(proto);
          return proto.getAllStarts();
        });
      }
      ChunkAccess live = level.getChunk(ChunkPos.getX(key), ChunkPos.getZ(key), ChunkStatus.STRUCTURE_STARTS, true);
      return live == null ? Map.of() : live.getAllStarts();
    }
  }

  /**
   * The proto is built on background threads; chunk is the live chunk it replaces, captured in
   * prepare.
   */
  private static final class Target {
    final ChunkPos pos;
    ProtoChunk proto;
    LevelChunk chunk;
    /** Structure references for the rebuilt chunk - starts within reach whose bounds touch it. */
    Map<Structure, LongSet> references;
    /** Starts whose bounds touch this chunk. */
    List<StructureStart> reaching;

    Target(ChunkPos pos) {
      this.pos = pos;
    }
  }

  /**
   * A batch moves through these in declaration order and never goes back.
   */
  private enum Phase {
    WAITING, TERRAIN, DECORATING, LIGHTING
  }

  /**
   * One group of target chunks taken through terrain, swap, decoration and lighting.
   */
  private static final class Batch {
    final Session session;
    final List<Target> targets;
    Phase phase = Phase.WAITING;
    /**
     * Ticks spent in WAITING without the surroundings being ready.
     */
    int waited;
    /**
     * Index of the next target to decorate, carried across ticks so decoration resumes where the
     * budget stopped it.
     */
    int decorated;
    boolean finished;

    @Nullable
    Context context;
    /**
     * The async step of TERRAIN and then of LIGHTING; tick polls it and never blocks on it.
     */
    @Nullable
    CompletableFuture<?> work;
    /**
     * World positions marked for post-processing by the swap, swapBlocks and decoration, consumed
     * and emptied by settle.
     */
    final List<BlockPos> postProcess = new ArrayList<>();

    Batch(Session session, List<Target> targets) {
      this.session = session;
      this.targets = targets;
    }

    void tick() {
      switch (phase) {
        case WAITING -> {
          if (ready()) {
            prepare();
            phase = Phase.TERRAIN;
          } else if (++waited > MAX_WAIT_TICKS) {
            abandon(false);
          }
        }
        case TERRAIN -> {
          if (work.isDone()) {
            // join rethrows a failed generation as an unchecked CompletionException, which
            // Session.tick catches before the swap changes any live chunk.
            work.join();
            swap();
            phase = Phase.DECORATING;
          }
        }
        case DECORATING -> {
          // The deadline is checked before each target, so one slow target can run past the
          // budget. At 10 ms per target, targets start at 0, 10 and 20 ms and the check at 30 ms
          // stops the loop, so 16 targets take six ticks.
          long deadline = System.nanoTime() + BUDGET_NANOS;
          while (decorated < targets.size() && System.nanoTime() < deadline) {
            decorate(targets.get(decorated++));
          }
          if (decorated == targets.size()) {
            // Swaps run only after every target is decorated, then settle handles all marks
            // together and relight starts the asynchronous light work.
            swapBlocks();
            settle();
            relight();
            phase = Phase.LIGHTING;
          }
        }
        case LIGHTING -> {
          if (work.isDone()) {
            work.join();
            finish();
          }
        }
      }
    }

    /** Every target's entities and surrounding chunks loaded. */
    private boolean ready() {
      // Fails on the first target whose entities are not loaded or whose 3x3 neighbourhood, itself
      // included, has a chunk that is not fully loaded.
      ServerLevel level = session.level;
      for (Target target : targets) {
        if (!level.areEntitiesLoaded(target.pos.toLong())) {
          return false;
        }
        for (int dx = -1; dx <= 1; dx++) {
          for (int dz = -1; dz <= 1; dz++) {
            if (level.getChunkSource().getChunkNow(target.pos.x + dx, target.pos.z + dz) == null) {
              return false;
            }
          }
        }
      }
      return true;
    }

    /**
     * Runs on the server thread with a fresh Context, so each batch has its own RegenStructures
     * and reaching map.
     */
    private void prepare() {
      ServerLevel level = session.level;
      context = new Context(level, session.generator);
      Long2ObjectMap<Target> byKey = new Long2ObjectOpenHashMap<>();
      // Every target's starts must exist before any references are resolved, because
      // resolveReferences reads neighbouring targets' protos through byKey.
      for (Target target : targets) {
        target.chunk = level.getChunkSource().getChunkNow(target.pos.x, target.pos.z);
        target.proto = context.newProto(target.pos);
        context.createStarts(target.proto);
        byKey.put(target.pos.toLong(), target);
      }
      for (Target target : targets) {
        resolveReferences(target, byKey);
        // Registered so structure lookups during noise filling and decoration see the plan's
        // starts for these chunks instead of the live world's.
        context.structures.reaching.put(target.pos.toLong(), target.reaching);
      }
      // An effectively final copy for the lambdas below.
      Context made = context;
      Executor pool = Util.backgroundExecutor();
      List<CompletableFuture<?>> chunks = new ArrayList<>(targets.size());
      for (Target target : targets) {
        ProtoChunk proto = target.proto;
        // Per chunk: biomes on the pool, then the generator's own noise future, then surface and
        // carving back on the pool. carve reads noiseChunk, so clearing it must come after.
        chunks.add(CompletableFuture.supplyAsync(() -> {
          proto.fillBiomesFromNoise(made.biomeSource, made.randomState.sampler());
          return proto;
        }, pool).thenCompose(filling -> made.generator.fillFromNoise(Blender.empty(), made.randomState,
            made.structures, filling)).thenAcceptAsync(filling -> {
              made.generator.buildSurface(filling, made.generation, made.randomState, made.structures,
                  made.biomeManager, made.biomeRegistry, Blender.empty());
              made.carve(proto);
              proto.noiseChunk = null;
            }, pool));
      }
      // Completes once every chunk's pipeline ends; a failure in any of them surfaces when tick
      // joins it.
      work = CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new));
    }

    /**
     * Scans the 17 by 17 chunks within STRUCTURE_REACH, so a target at (3, -2) reads start chunks
     * x -5 to 11 and z -10 to 6, each through startsAt, which may build or load them.
     */
    private void resolveReferences(Target target, Long2ObjectMap<Target> byKey) {
      ChunkPos pos = target.pos;
      int minX = pos.getMinBlockX();
      int minZ = pos.getMinBlockZ();
      Map<Structure, LongSet> references = new HashMap<>();
      List<StructureStart> reaching = new ArrayList<>();
      // Collect starts within reach whose bounds touch this chunk
      for (int x = target.pos.x - STRUCTURE_REACH; x <= target.pos.x + STRUCTURE_REACH; x++) {
        for (int z = target.pos.z - STRUCTURE_REACH; z <= target.pos.z + STRUCTURE_REACH; z++) {
          long key = ChunkPos.asLong(x, z);
          for (StructureStart start : session.startsAt(key, byKey, context).values()) {
            // The box test covers the target's 16 by 16 block columns; invalid starts are skipped.
            if (start.isValid() && start.getBoundingBox().intersects(minX, minZ, minX + 15, minZ + 15)) {
              references.computeIfAbsent(start.getStructure(), structure -> new LongOpenHashSet()).add(key);
              reaching.add(start);
            }
          }
        }
      }
      target.references = references;
      target.reaching = reaching;
    }

    /**
     * Runs on the server thread once all protos are built, clearing the old contents of each live
     * chunk before its sections are replaced.
     */
    private void swap() {
      ServerLevel level = session.level;
      PoiManager pois = level.getPoiManager();
      for (Target target : targets) {
        LevelChunk chunk = target.chunk;
        ChunkPos pos = target.pos;
        AABB bounds = new AABB(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
            pos.getMaxBlockX() + 1, level.getMaxBuildHeight(), pos.getMaxBlockZ() + 1);
        // Collected first, then discarded; players and anything carrying one stay.
        for (Entity entity : level.getEntities((Entity) null, bounds, ChunkRegenerator::discardable)) {
          entity.discard();
        }
        // Positions are gathered into a list before removal so the stream is not read while the
        // manager changes.
        pois.getInChunk(type -> true, pos, PoiManager.Occupancy.ANY).map(PoiRecord::getPos).toList()
            .forEach(pois::remove);
        // Copies the key set because removing block entities changes the map being iterated.
        for (BlockPos position : List.copyOf(chunk.getBlockEntities().keySet())) {
          chunk.removeBlockEntity(position);
        }
        LevelChunkSection[] current = chunk.getSections();
        LevelChunkSection[] built = target.proto.getSections();
        // The live chunk takes the proto's section objects themselves; the shorter length bounds
        // the copy if the two arrays differ.
        System.arraycopy(built, 0, current, 0, Math.min(current.length, built.length));
        Heightmap.primeHeightmaps(chunk, FINAL_HEIGHTMAPS);
        chunk.initializeLightSources();
        chunk.setAllStarts(target.proto.getAllStarts());
        chunk.setAllReferences(target.references);
        chunk.setUnsaved(true);
        // Marks are kept per section as packed local offsets; the section index is turned into a
        // section Y to rebuild world positions.
        ShortList[] marks = target.proto.getPostProcessing();
        for (int i = 0; i < marks.length; i++) {
          if (marks[i] != null) {
            int sectionY = chunk.getSectionYFromSectionIndex(i);
            ShortListIterator iterator = marks[i].iterator();
            while (iterator.hasNext()) {
              short local = iterator.nextShort();
              postProcess.add(ProtoChunk.unpackOffsetCoordinates(local, sectionY, pos));
            }
          }
        }
      }
      // Refresh the worldgen heightmaps of the targets and their loaded neighbours, once each
      LongSet primed = new LongOpenHashSet();
      for (Target target : targets) {
        for (int dx = -1; dx <= 1; dx++) {
          for (int dz = -1; dz <= 1; dz++) {
            LevelChunk around = level.getChunkSource().getChunkNow(target.pos.x + dx, target.pos.z + dz);
            if (around != null && primed.add(around.getPos().toLong())) {
              Heightmap.primeHeightmaps(around, GENERATION_HEIGHTMAPS);
            }
          }
        }
      }
    }

    /**
     * Each live chunk gets the plan's block swaps, derived from the world seed.
     */
    private void swapBlocks() {
      ServerLevel level = session.level;
      PlanChunkGenerator generator = session.generator;
      // Collect the positions the swaps mark for post-processing
      postProcessing = postProcess;
      try {
        for (Target target : targets) {
          generator.applySwaps(target.chunk, level.getSeed());
        }
      } finally {
        // Reset in finally so an exception cannot leave capture switched on for unrelated calls.
        postProcessing = null;
      }
    }

    /** Ticks fluids at marked positions and recomputes the other blocks' shapes from their neighbours. */
    private void settle() {
      // The state is read once per position before the fluid tick and then used for the shape
      // update; liquid blocks keep their state.
      ServerLevel level = session.level;
      for (BlockPos pos : postProcess) {
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
          state.getFluidState().tick(level, pos);
        }
        if (!(state.getBlock() instanceof LiquidBlock)) {
          level.setBlock(pos, Block.updateFromNeighbourShapes(state, level, pos), Block.UPDATE_INVISIBLE | Block.UPDATE_KNOWN_SHAPE);
        }
      }
      // Emptied so a position is settled once per batch.
      postProcess.clear();
    }

    /**
     * Runs one target per call on the server thread, with the batch's structure view so features
     * see the plan's starts.
     */
    private void decorate(Target target) {
      ServerLevel level = session.level;
      PlanChunkGenerator generator = session.generator;
      postProcessing = postProcess;
      try {
        generator.applyBiomeDecoration(level, target.chunk, context.structures);
      } catch (RuntimeException exception) {
        // Keep whatever was placed before the failure
        WorldPlanner.LOGGER.warn("worldplanner: decorating rebuilt chunk {} stopped early", target.pos, exception);
      } finally {
        postProcessing = null;
      }
      NoiseGeneratorSettings settings = generator.generatorSettings().value();
      if (!settings.disableMobGeneration()) {
        ChunkPos pos = target.pos;
        // The spawn biome is sampled at the chunk's minimum corner at the top of the build height.
        Holder<Biome> biome = level.getBiome(pos.getWorldPosition().atY(level.getMaxBuildHeight() - 1));
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        // The decoration seed from the world seed and chunk corner replaces the unique starting
        // seed, so spawns are reproducible per chunk.
        random.setDecorationSeed(level.getSeed(), pos.getMinBlockX(), pos.getMinBlockZ());
        generator.spawnGenerationMobs(level, biome, pos, random);
      }
      // Lift players left inside the rebuilt terrain onto its surface
      for (ServerPlayer player : level.players()) {
        // Only players in this target chunk who collide with blocks are moved, to the
        // MOTION_BLOCKING height primed in swap.
        if (player.chunkPosition().equals(target.pos) && !level.noCollision(player)) {
          int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, player.getBlockX(), player.getBlockZ());
          player.teleportTo(player.getX(), surface, player.getZ());
        }
      }
    }

    /**
     * Each chunk is re-registered with the light engine, then its light is initialized and
     * computed, with the second step run on the server executor.
     */
    private void relight() {
      ServerLevel level = session.level;
      ThreadedLevelLightEngine engine = level.getChunkSource().getLightEngine();
      MinecraftServer server = level.getServer();
      List<CompletableFuture<?>> chunks = new ArrayList<>(targets.size());
      for (Target target : targets) {
        LevelChunk chunk = target.chunk;
        engine.updateChunkStatus(target.pos);
        chunk.initializeLightSources();
        chunks.add(engine.initializeLight(chunk, false)
            .thenComposeAsync(lit -> engine.lightChunk(lit, false), server));
      }
      // Asks the engine to start processing the queued light work.
      engine.tryScheduleUpdate();
      work = CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new));
    }

    /**
     * Players tracking each target get the whole chunk; for every target the 3x3 neighbourhood is
     * gathered, targets are removed, and loaded neighbours get light only. Two adjacent targets at
     * (0,0) and (1,0) cover 12 positions, so at most 10 light packets go out.
     */
    private void finish() {
      ServerLevel level = session.level;
      ThreadedLevelLightEngine engine = level.getChunkSource().getLightEngine();
      // Send each rebuilt chunk whole, then fresh light for its loaded neighbours
      LongSet unsent = new LongOpenHashSet();
      for (Target target : targets) {
        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
            target.chunk, engine, null, null);
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(target.pos, false)) {
          player.connection.send(packet);
        }
        for (int dx = -1; dx <= 1; dx++) {
          for (int dz = -1; dz <= 1; dz++) {
            unsent.add(ChunkPos.asLong(target.pos.x + dx, target.pos.z + dz));
          }
        }
      }
      for (Target target : targets) {
        unsent.remove(target.pos.toLong());
      }
      for (LongIterator iterator = unsent.iterator(); iterator.hasNext(); ) {
        ChunkPos pos = new ChunkPos(iterator.nextLong());
        if (level.getChunkSource().getChunkNow(pos.x, pos.z) == null) {
          continue;
        }
        ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(pos, engine, null, null);
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(pos, false)) {
          player.connection.send(packet);
        }
      }
      for (Target target : targets) {
        // Pending entries are removed only after clients have the rebuilt chunks. A crash before
        // this line leaves them pending.
        // A chunk requested again while its batch ran is queued in candidates and stays pending.
        if (!session.candidates.contains(target.pos.toLong())) {
          session.data.pending.remove(target.pos.toLong());
        }
        // Cached starts are dropped even for re-queued chunks, so a later batch builds them from
        // the plan again.
        session.startCache.remove(target.pos.toLong());
      }
      session.data.setDirty();
      WorldPlanner.LOGGER.info("worldplanner: rebuilt {} chunks, {} still waiting", targets.size(), session.data.pending.size());
      releaseTickets();
      finished = true;
    }

    /**
     * drop true forgets the targets entirely; false appends them to the end of the queue, or
     * leaves them in place if already queued.
     */
    void abandon(boolean drop) {
      for (Target target : targets) {
        long key = target.pos.toLong();
        if (drop) {
          session.data.pending.remove(key);
        } else {
          // Try again in a later batch
          session.candidates.add(key);
        }
      }
      session.data.setDirty();
      releaseTickets();
      finished = true;
    }

    private void releaseTickets() {
      for (Target target : targets) {
        // Same ticket type, position and distance as added in startBatch.
        session.level.getChunkSource().removeRegionTicket(TICKET, target.pos, TICKET_DISTANCE, target.pos);
      }
    }
  }

  /** Players, and anything carrying a player, are kept. */
  private static boolean discardable(Entity entity) {
    if (entity instanceof Player) {
      return false;
    }
    // Indirect passengers include riders of riders, so a player anywhere in a stack of mounts
    // keeps the whole stack.
    for (Entity rider : entity.getIndirectPassengers()) {
      if (rider instanceof Player) {
        return false;
      }
    }
    return true;
  }

  /** Everything a level's construction needs, resolved once. */
  private static final class Context {
    /**
     * Built in prepare once per batch; every field is read from the level or generator at that
     * moment.
     */
    final ServerLevel level;
    final PlanChunkGenerator generator;

    final BiomeSource biomeSource;
    final RandomState randomState;
    final Registry<Biome> biomeRegistry;
    final BiomeManager.NoiseBiomeSource biomeLookup;
    final BiomeManager biomeManager;
    final long seed;
    final WorldGenerationContext generation;
    final ChunkGeneratorStructureState structureState;
    final StructureTemplateManager templates;
    final RegenStructures structures;
    final boolean generateStructures;

    Context(ServerLevel level, PlanChunkGenerator generator) {
      this.level = level;
      this.generator = generator;
      this.biomeSource = generator.getBiomeSource();
      this.randomState = level.getChunkSource().randomState();
      this.biomeRegistry = level.registryAccess().registryOrThrow(Registries.BIOME);
      // Samples the generator's biome source through this level's random state.
      this.biomeLookup = (x, y, z) -> biomeSource.getNoiseBiome(x, y, z, randomState.sampler());
      this.seed = level.getSeed();
      this.biomeManager = new BiomeManager(biomeLookup, BiomeManager.obfuscateSeed(seed));
      this.generation = new WorldGenerationContext(generator, level);
      this.structureState = level.getChunkSource().getGeneratorState();
      this.templates = level.getStructureManager();
      this.structures = new RegenStructures(level);
      // When structure generation is off, createStarts does nothing and targets get no starts.
      this.generateStructures = level.getServer().getWorldData().worldGenOptions().generateStructures();
    }

    ProtoChunk newProto(ChunkPos pos) {
      return new ProtoChunk(pos, UpgradeData.EMPTY, level, biomeRegistry, null);
    }

    void createStarts(ProtoChunk proto) {
      if (generateStructures) {
        generator.createStructures(level.registryAccess(), structureState, structures, proto, templates);
      }
    }

    /**
     * Does nothing if the proto has no noise chunk. Otherwise it checks 17 by 17 source chunks,
     * 289 in all, for AIR carvers starting there.
     */
    void carve(ProtoChunk chunk) {
      NoiseChunk noiseChunk = chunk.noiseChunk;
      if (noiseChunk == null) {
        return;
      }
      Aquifer aquifer = noiseChunk.aquifer();
      CarvingContext context = new CarvingContext(generator, level.registryAccess(),
          chunk.getHeightAccessorForGeneration(), noiseChunk, randomState, generator.surfaceRule());
      CarvingMask mask = chunk.getOrCreateCarvingMask(GenerationStep.Carving.AIR);
      // Carvers started in any chunk within reach may cut into this one
      WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
      BiomeManager carverBiomes = biomeManager.withDifferentSource(biomeLookup);
      ChunkPos centre = chunk.getPos();
      for (int dx = -CARVER_REACH; dx <= CARVER_REACH; dx++) {
        for (int dz = -CARVER_REACH; dz <= CARVER_REACH; dz++) {
          ChunkPos from = new ChunkPos(centre.x + dx, centre.z + dz);
          // Each source chunk's biome is sampled at its minimum corner at quart Y 0, and that
          // biome's carver list is used.
          Holder<Biome> biome = biomeLookup.getNoiseBiome(QuartPos.fromBlock(from.getMinBlockX()),
              0, QuartPos.fromBlock(from.getMinBlockZ()));
          int index = 0;
          for (Holder<ConfiguredWorldCarver<?>> holder : generator.getBiomeGenerationSettings(biome).getCarvers(GenerationStep.Carving.AIR)) {
            ConfiguredWorldCarver<?> carver = holder.value();
            // Reseeded from the world seed plus the carver's index and the source chunk before
            // every carver, so a carver's decision does not depend on the loop order.
            random.setLargeFeatureSeed(seed + index, from.x, from.z);
            if (carver.isStartChunk(random)) {
              carver.carve(context, chunk, carverBiomes::getBiome, random, aquifer, from, mask);
            }
            index++;
          }
        }
      }
    }
  }

  /**
   * Structure lookups that answer with a batch target's resolved starts where known,
   * and with the live world's otherwise.
   */
  private static final class RegenStructures extends StructureManager {
    /**
     * Starts registered in prepare, keyed by target chunk; chunks not in the map fall back to the
     * live world's lookups.
     */
    final Long2ObjectMap<List<StructureStart>> reaching = new Long2ObjectOpenHashMap<>();

    RegenStructures(ServerLevel level) {
      super(level, level.getServer().getWorldData().worldGenOptions(), null);
    }

    @Override
    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> structurePredicate) {
      List<StructureStart> known = reaching.get(chunkPos.toLong());
      if (known == null) {
        return super.startsForStructure(chunkPos, structurePredicate);
      }
      // Returns only the registered starts whose structure passes the predicate.
      return known.stream().filter(start -> structurePredicate.test(start.getStructure())).toList();
    }

    @Override
    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
      List<StructureStart> known = reaching.get(sectionPos.chunk().toLong());
      if (known == null) {
        return super.startsForStructure(sectionPos, structure);
      }
      // Matches the structure by identity.
      return known.stream().filter(start -> start.getStructure() == structure).toList();
    }
  }

  /** Chunk positions still waiting to be rebuilt, saved with the world. */
  private static final class PendingChunks extends SavedData {
    final LongSet pending = new LongOpenHashSet();

    /**
     * A tag without a "pending" long array loads as an empty set.
     */
    static PendingChunks load(CompoundTag tag, HolderLookup.Provider registries) {
      PendingChunks data = new PendingChunks();
      if (tag.contains("pending", Tag.TAG_LONG_ARRAY)) {
        for (long key : tag.getLongArray("pending")) {
          data.pending.add(key);
        }
      }
      return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
      // Writes the whole set; callers must mark it dirty for a change to be saved.
      tag.put("pending", new LongArrayTag(new LongArrayList(pending).toLongArray()));
      return tag;
    }
  }
}

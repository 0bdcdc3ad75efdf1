package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Pre-generates overworld chunks on the server tick, walking a square spiral out from chunk (0, 0)
 * within the plan's area and reporting progress on the action bar.
 */
@EventBusSubscriber(modid = "worldplanner")
public final class PlanPregenerator {
    /** Time spent generating chunks per tick. */
    private static final long BUDGET_NANOS = 40_000_000L;

    /** How often the world is told to save what has been generated. */
    private static final int CHUNKS_PER_SAVE = 256;

    /** A run waiting to start on the next tick. */
    @Nullable
    private static Run pending;

    @Nullable
    private static Run active;

    private PlanPregenerator() {}

    /**
     * Asks for the given number of chunks to be generated, replacing any earlier run not yet started.
     */
    public static void request(int chunks) {
        // A request for zero or fewer chunks cancels the pending run.
        pending = chunks > 0 ? new Run(chunks) : null;
    }

    /** The run in progress; null between runs. */
    @Nullable
    public static Run active() {
        return active;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        // A request made while a run is active waits until that run finishes.
        if (active == null) {
            if (pending == null) {
                return;
            }
            active = pending;
            pending = null;
            WorldPlanner.LOGGER.info("Pre-generating {} chunks of the planned world", active.total);
        }
        advance(server, active);
        if (active.done()) {
            finish(server, active);
            active = null;
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The runs are static, so they are cleared here; otherwise a run would carry over into the
        // next server started in the same process.
        active = null;
        pending = null;
    }

    /** Generates chunks one after another until the run is done or the tick's budget runs out. */
    private static void advance(MinecraftServer server, Run run) {
        final ServerLevel level = server.overworld();
        final int size = planSize(level);
        final long deadline = System.nanoTime() + BUDGET_NANOS;
        // The deadline is checked before each chunk, so a slow chunk can still overrun the budget.
        while (!run.done() && System.nanoTime() < deadline) {
            final ChunkPos pos = run.next(size);
            if (pos == null) {
                // Marking the run exhausted makes done() true, which ends the run on this
                // tick.
                run.exhausted = true; // The spiral has left the square.
                break;
            }
            // `true` forces the chunk to be loaded and generated now.
            level.getChunkSource().getChunk(pos.x, pos.z, ChunkStatus.FULL, true);
            run.completed++;

            if (run.completed % CHUNKS_PER_SAVE == 0) {
                // The chunk source is saved every 256 generated chunks, without flushing to disk.
                level.getChunkSource().save(false);
            }
            report(server, run);
        }
    }

    /** The width, in chunks, of the square to generate, centred as the plan's cells are. */
    private static int planSize(ServerLevel level) {
        if (!(level.getChunkSource().getGenerator() instanceof PlanChunkGenerator generator)) {
            // Half the int range keeps the spiral coordinates, and their abs() values, far from
            // overflow.
            return Integer.MAX_VALUE >> 1; // Not a plan world: effectively unbounded.
        }
        return generator.plan().size();
    }

    private static void report(MinecraftServer server, Run run) {
        // Integer percent, broadcast only when it changes, gives at most 101 messages per run. For
        // example, 37 of 250 chunks gives 14.
        final int percent = run.completed * 100 / run.total;
        if (percent == run.reportedPercent) {
            return;
        }
        run.reportedPercent = percent;
        // The action bar, not the chat.
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("worldplanner.pregen.progress", percent, run.completed, run.total), true);
    }

    private static void finish(MinecraftServer server, Run run) {
        server.overworld().getChunkSource().save(false);
        WorldPlanner.LOGGER.info("Pre-generated {} chunks of the planned world", run.completed);
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("worldplanner.pregen.done", run.completed), false);
    }

    /** One run's bookkeeping. */
    public static final class Run {
        private final int total;
        private int completed;
        private int reportedPercent = -1;
        private boolean exhausted;

        // The square spiral's state: the current chunk, the heading and the current leg.
        private int x;
        private int z;
        private int direction; // 0: east, 1: south, 2: west, 3: north.
        private int legLength = 1;
        private int legRemaining = 1;
        private int legsAtThisLength;
        private boolean started;

        private Run(int total) {
            this.total = total;
        }

        public int total() {
            return total;
        }

        public int completed() {
            return completed;
        }

        private boolean done() {
            return exhausted || completed >= total;
        }

        /**
         * The next chunk of the spiral inside the square of the given width, or null once the
         * spiral has left the square. Like the plan's cells, size 16 covers chunks -8..7 and size
         * 9 covers -4..4.
         */
        @Nullable
        private ChunkPos next(int size) {
            final int radius = size / 2;
            if (!started) {
                started = true;
                return new ChunkPos(0, 0);
            }
            do {
                step();
                // The spiral finishes each ring before it starts the next. Once both coordinates
                // are past the radius, it has reached a corner of a ring beyond the square, and
                // every chunk inside has been visited.
                if (Math.abs(x) > radius && Math.abs(z) > radius) {
                    return null; // Past a corner of the square: nothing inside is left.
                }
            } while (x < -radius || z < -radius || x >= size - radius || z >= size - radius);
            return new ChunkPos(x, z);
        }

        private void step() {
            switch (direction) {
                case 0 -> x++;
                case 1 -> z++;
                case 2 -> x--;
                default -> z--;
            }
            // The leg lengths run 1, 1, 2, 2, 3, 3 and so on, so from (0, 0) the walk goes (1, 0),
            // (1, 1), (0, 1), (-1, 1), (-1, 0), (-1, -1), (0, -1), (1, -1), (2, -1).
            if (--legRemaining > 0) {
                return;
            }
            // The & 3 wraps north (3) back round to east (0).
            direction = (direction + 1) & 3;
            // Each leg length is walked twice before it grows by one.
            if (++legsAtThisLength == 2) {
                legsAtThisLength = 0;
                legLength++;
            }
            legRemaining = legLength;
        }
    }
}

package com.telrazo.worldplanner.client.preview;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.ticks.BlackholeTickAccess;

/**
 * A throwaway {@link WorldGenLevel} on which a feature can be placed and the blocks it sets read back.
 *
 * <p>It presents a <em>flat</em> world with a single biome: stone below Y=60, dirt from 60 to 62,
 * grass at 63 and air from 64 up. The reported heights rise above any non-air block placed in a
 * column. Blocks set through the level are recorded in {@link #placed}.
 */
final class SampleLevel implements InvocationHandler
{
    /** Build range the flat world spans -- the vanilla overworld's span. */
    static final int MIN_Y = -64;
    /**
     * The top of the build range is MIN_Y + HEIGHT = 320, exclusive.
     */
    static final int HEIGHT = 384;

    /** Blocks set through this level, keyed by packed position. */
    private final Long2ObjectOpenHashMap<BlockState> placed = new Long2ObjectOpenHashMap<>();
    /** Highest non-air placed Y per (x,z) column, or {@link Integer#MIN_VALUE} if untouched (= surface). */
    private final Long2IntOpenHashMap columnTops = new Long2IntOpenHashMap();
    private final RegistryAccess registries;
    private final Holder<Biome> biome;
    private final long seed;
    private final RandomSource random;
    private final WorldBorder border = new WorldBorder();
    private final WorldGenLevel proxy;
    private final ProtoChunk chunk;

    /** Surface elevation: the first air block above the flat ground. */
    private static final int SURFACE_Y = 64;

    SampleLevel(RegistryAccess registries, Holder<Biome> biome, long seed)
    {
        this.registries = registries;
        this.biome = biome;
        this.seed = seed;
        // Seeded, so the same seed repeats the same placement.
        this.random = RandomSource.create(seed);
        // MIN_VALUE marks a column with no placed solid block, and height then reports the flat
        // surface.
        this.columnTops.defaultReturnValue(Integer.MIN_VALUE);
        // One chunk at the origin is handed out for every getChunk call, whatever coordinates are
        // asked for.
        this.chunk = new ProtoChunk(ChunkPos.ZERO, UpgradeData.EMPTY,
                LevelHeightAccessor.create(MIN_Y, HEIGHT), registries.registryOrThrow(Registries.BIOME), null);
        this.proxy = (WorldGenLevel) Proxy.newProxyInstance(
                WorldGenLevel.class.getClassLoader(), new Class<?>[]{WorldGenLevel.class}, this);
    }

    WorldGenLevel asLevel()
    {
        return this.proxy;
    }

    /** Everything set through this level so far. */
    Long2ObjectOpenHashMap<BlockState> placed()
    {
        return this.placed;
    }

    BlockState getBlockState(BlockPos pos)
    {
        BlockState set = this.placed.get(pos.asLong());
        return set != null ? set : groundAt(pos.getY());
    }

    /** The flat-world block at height {@code y}: stone, then a dirt/grass surface, then open air. */
    private static BlockState groundAt(int y)
    {
        // Y 63 is grass, Y 60..62 are dirt, and everything below 60 is stone.
        if (y >= SURFACE_Y) return Blocks.AIR.defaultBlockState();
        if (y == SURFACE_Y - 1) return Blocks.GRASS_BLOCK.defaultBlockState();
        return y >= SURFACE_Y - 4 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    private boolean setBlock(BlockPos pos, BlockState state)
    {
        // Air is recorded too, so removals override the flat ground and show up in placed.
        this.placed.put(pos.asLong(), state);
        // Placing air never lowers a column's top; the tops only rise.
        if (!state.isAir())
        {
            // ChunkPos.asLong only packs the block x and z into one key here; these are not chunk
            // coordinates.
            long col = ChunkPos.asLong(pos.getX(), pos.getZ());
            if (pos.getY() > this.columnTops.get(col)) this.columnTops.put(col, pos.getY());
        }
        return true;
    }

    /** The height just above the highest non-air block placed in this column, but at least the surface. */
    private int height(int x, int z)
    {
        int top = this.columnTops.get(ChunkPos.asLong(x, z));
        // A top of 70 gives 71, and a top of 50 still gives the surface, 64.
        return top == Integer.MIN_VALUE ? SURFACE_Y : Math.max(SURFACE_Y, top + 1);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable
    {
        int n = args == null ? 0 : args.length;
        switch (method.getName())
        {
            case "getBlockState" -> { if (n == 1) return getBlockState((BlockPos) args[0]); }
            case "getFluidState" -> { if (n == 1) return getBlockState((BlockPos) args[0]).getFluidState(); }
            // n >= 3 accepts every setBlock overload; flags and the update limit are ignored, and
            // the call always reports success.
            case "setBlock" -> { if (n >= 3) return setBlock((BlockPos) args[0], (BlockState) args[1]); }
            case "removeBlock", "destroyBlock" -> { return setBlock((BlockPos) args[0], Blocks.AIR.defaultBlockState()); }
            case "isStateAtPosition" ->
            {
                @SuppressWarnings("unchecked") Predicate<BlockState> test =
                        (Predicate<BlockState>) args[1];
                return test.test(getBlockState((BlockPos) args[0]));
            }
            case "isFluidAtPosition" ->
            {
                @SuppressWarnings("unchecked") Predicate<net.minecraft.world.level.material.FluidState> test =
                        (Predicate<net.minecraft.world.level.material.FluidState>) args[1];
                return test.test(getBlockState((BlockPos) args[0]).getFluidState());
            }
            // The one-argument form returns a nullable entity; the typed overload returns an
            // Optional.
            case "getBlockEntity" -> { return n == 1 ? null : Optional.empty(); }
            case "getHeight" ->
            {
                if (n == 0) return HEIGHT;
                // The heightmap type is ignored; every type reports the same placed-block height.
                if (n == 3) return height((Integer) args[1], (Integer) args[2]);
            }
            case "getHeightmapPos" ->
            {
                // The heightmap type in args[0] is ignored.
                if (n == 2) { BlockPos p = (BlockPos) args[1]; return new BlockPos(p.getX(), height(p.getX(), p.getZ()), p.getZ()); }
            }
            case "getMinBuildHeight" -> { return MIN_Y; }
            case "getMaxBuildHeight" -> { return MIN_Y + HEIGHT; }
            case "getRandom" -> { return this.random; }
            case "getSeed" -> { return this.seed; }
            case "registryAccess" -> { return this.registries; }
            case "dimensionType" -> { return this.registries.registryOrThrow(Registries.DIMENSION_TYPE).getOrThrow(BuiltinDimensionTypes.OVERWORLD); }
            case "enabledFeatures" -> { return FeatureFlags.DEFAULT_FLAGS; }
            case "getBiome", "getNoiseBiome", "getUncachedNoiseBiome" -> { return this.biome; }
            case "getRawBrightness", "getBrightness", "getMaxLocalRawBrightness" -> { return 15; }
            case "getChunk" -> { return this.chunk; }
            case "scheduleTick" -> { return null; }
            case "getBlockTicks", "getFluidTicks" -> { return BlackholeTickAccess.emptyLevelList(); }
            case "getWorldBorder" -> { return this.border; }
            case "getCurrentDifficultyAt" -> { return new DifficultyInstance(Difficulty.NORMAL, 0L, 0L, 0F); }
            // Every position counts as loaded and writable.
            case "hasChunk", "ensureCanWrite" -> { return true; }
            case "toString" -> { return "SampleLevel"; }
            case "hashCode" -> { return System.identityHashCode(self); }
            case "equals" -> { return self == args[0]; }
            default ->
            {
                // Anything else falls back to the default method or a null / empty / false-ish value below.
            }
        }
        // Default methods are invoked on the proxy, so their calls route back here.
        if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
        return emptyValue(method.getReturnType());
    }

    /** A null / empty / false-ish default for an accessor not handled above. */
    private static Object emptyValue(Class<?> type)
    {
        // Only the listed types get a non-null value; anything else returns null.
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0F;
        if (type == double.class) return 0.0;
        if (type == List.class) return List.of();
        if (type == Optional.class) return Optional.empty();
        return null;
    }
}

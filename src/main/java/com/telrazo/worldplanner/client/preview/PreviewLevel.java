/*
 * Serves a WorldGenLevel interface through a dynamic proxy whose calls all land in invoke, which
 * dispatches on method name, argument count and argument types. Block reads and writes go through
 * chunkAt, which resolves a block column to a stored ProtoChunk only when that chunk's key is in
 * the writable set. While a decoration centre is set for the calling thread, the chunk must also
 * lie within one chunk of that centre. Out-of-reach positions read as air and refuse writes.
 * Callers build it with create, take the facade from asLevel and bracket each chunk's work with
 * decorating.
 */
package com.telrazo.worldplanner.client.preview;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.BlackholeTickAccess;

/**
 * A {@link WorldGenLevel} backed by a map of prepared {@link ProtoChunk}s, so features can be
 * decorated into an offline chunk set.
 *
 * <p>{@code setBlock} only writes into chunks marked writable, inside the build range; reads outside
 * those chunks are treated as air. While a chunk is being decorated (see {@link #decorating}), access
 * is further limited to its 3x3 chunk neighbourhood. The level itself is a JDK dynamic
 * {@link java.lang.reflect.Proxy} handled by this class.
 */
final class PreviewLevel implements InvocationHandler
{
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Keyed by ChunkPos.asLong; holding a chunk here is not enough, since chunkAt also requires
     * its key in writable.
     */
    private final Long2ObjectMap<ProtoChunk> chunks;
    private final LongSet writable;
    private final RegistryAccess registries;
    private final BiomeManager.NoiseBiomeSource biomes;
    private final long seed;
    /**
     * minY and height bound every setBlock. minY is also the height reported for columns out of
     * reach.
     */
    private final int minY, height, seaLevel;
    private final RandomSource random = RandomSource.createThreadSafe();
    private final WorldBorder border = new WorldBorder();
    /**
     * Held per thread, so a centre set by one thread limits only that thread's lookups in chunkAt.
     */
    private final ThreadLocal<ChunkPos> centre = new ThreadLocal<>();
    private final WorldGenLevel proxy;

    private PreviewLevel(Long2ObjectMap<ProtoChunk> chunks, LongSet writable, RegistryAccess registries,
                         BiomeManager.NoiseBiomeSource biomes, long seed, int minY, int height, int seaLevel)
    {
        this.chunks = chunks;
        this.writable = writable;
        this.registries = registries;
        this.biomes = biomes;
        this.seed = seed;
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
        // The proxy is built once here, and removeBlock and destroyBlock write through it, so
        // their writes pass the same reach and height checks as setBlock.
        this.proxy = (WorldGenLevel) Proxy.newProxyInstance(
                WorldGenLevel.class.getClassLoader(), new Class<?>[]{WorldGenLevel.class}, this);
    }

    static PreviewLevel create(Long2ObjectMap<ProtoChunk> chunks, LongSet writable, RegistryAccess registries,
                               BiomeManager.NoiseBiomeSource biomes, long seed, int minY, int height, int seaLevel)
    {
        return new PreviewLevel(chunks, writable, registries, biomes, seed, minY, height, seaLevel);
    }

    /** The {@link WorldGenLevel} facade served by this handler. */
    WorldGenLevel asLevel()
    {
        return proxy;
    }

    /** Set (or clear, with {@code null}) the chunk whose neighbourhood is currently being decorated. */
    void decorating(@Nullable ChunkPos centre)
    {
        // Once cleared, chunkAt applies only the writable-set check.
        if (centre == null) this.centre.remove();
        else this.centre.set(centre);
    }

    @Nullable
    private ProtoChunk chunkAt(int x, int z)
    {
        // Arithmetic shift floors, so negative coordinates land in the right chunk: x = -1 gives
        // chunk -1, x = 17 gives chunk 1.
        int cx = x >> 4, cz = z >> 4;
        ChunkPos current = this.centre.get();
        // With centre (5, 5), chunks 4 to 6 on each axis pass; a block at x = 112 (chunk 7) yields
        // null.
        if (current != null && (Math.abs(cx - current.x) > 1 || Math.abs(cz - current.z) > 1)) return null;
        long key = ChunkPos.asLong(cx, cz);
        // A stored chunk outside writable counts as absent for reads too, so its blocks read as
        // air.
        return this.writable.contains(key) ? this.chunks.get(key) : null;
    }

    private BlockState blockAt(BlockPos pos)
    {
        ProtoChunk chunk = chunkAt(pos.getX(), pos.getZ());
        return chunk == null ? AIR : chunk.getBlockState(pos);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable
    {
        // The proxy passes null rather than an empty array for no-argument methods.
        int n = args == null ? 0 : args.length;
        // An arrow switch never falls through. A case whose argument checks fail exits the switch
        // and reaches the default-method or empty-value handling at the end.
        switch (method.getName())
        {
            case "getBlockState" -> { if (n == 1 && args[0] instanceof BlockPos pos) return blockAt(pos); }
            case "getFluidState" -> { if (n == 1 && args[0] instanceof BlockPos pos) return blockAt(pos).getFluidState(); }
            case "setBlock" ->
            {
                if (n == 4 && args[0] instanceof BlockPos pos && args[1] instanceof BlockState state)
                {
                    ProtoChunk chunk = chunkAt(pos.getX(), pos.getZ());
                    // With minY = -64 and height = 384, Y from -64 to 319 is accepted and 320 is
                    // refused. The flags argument of the call is ignored.
                    if (chunk == null || pos.getY() < this.minY || pos.getY() >= this.minY + this.height) return false;
                    chunk.setBlockState(pos, state, false);
                    return true;
                }
            }
            case "removeBlock" ->
            {
                // A block holding a fluid becomes that fluid's block form, anything else becomes
                // air. The result is whether the write went through.
                if (n == 2 && args[0] instanceof BlockPos pos)
                    return this.proxy.setBlock(pos, blockAt(pos).getFluidState().createLegacyBlock(), 3);
            }
            case "destroyBlock" ->
            {
                // Accepts every destroyBlock overload of two or more arguments; the arguments
                // after the position are ignored.
                if (n >= 2 && args[0] instanceof BlockPos pos)
                    return this.proxy.setBlock(pos, blockAt(pos).getFluidState().createLegacyBlock(), 3);
            }
            case "isStateAtPosition" ->
            {
                if (n == 2 && args[0] instanceof BlockPos pos)
                {
                    // The cast is unchecked because the proxy only sees raw Object arguments.
                    @SuppressWarnings("unchecked") Predicate<BlockState> test = (Predicate<BlockState>) args[1];
                    return test.test(blockAt(pos));
                }
            }
            case "isFluidAtPosition" ->
            {
                if (n == 2 && args[0] instanceof BlockPos pos)
                {
                    @SuppressWarnings("unchecked") Predicate<FluidState> test =
                            (Predicate<FluidState>) args[1];
                    return test.test(blockAt(pos).getFluidState());
                }
            }
            case "getHeight" ->
            {
                if (n == 0) return this.height;
                if (n == 3 && args[0] instanceof Heightmap.Types type)
                {
                    int bx = (Integer) args[1], bz = (Integer) args[2];
                    ProtoChunk chunk = chunkAt(bx, bz);
                    // Masking with 15 gives the local column even for negatives: -1 & 15 = 15. The
                    // chunk's heightmap value is raised by one; out-of-reach columns report minY.
                    return chunk == null ? this.minY : chunk.getHeight(type, bx & 15, bz & 15) + 1;
                }
            }
            case "getMinBuildHeight" -> { return this.minY; }
            case "getSeaLevel" -> { return this.seaLevel; }
            case "getSeed" -> { return this.seed; }
            case "getRandom" -> { return this.random; }
            case "getBiome" ->
            {
                // QuartPos.fromBlock shifts right by two, so block x = 10 samples quart x = 2.
                if (n == 1 && args[0] instanceof BlockPos pos)
                    return this.biomes.getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                            QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
            }
            case "getNoiseBiome", "getUncachedNoiseBiome" ->
            {
                if (n == 3) return this.biomes.getNoiseBiome((Integer) args[0], (Integer) args[1], (Integer) args[2]);
            }
            case "getBiomeManager" -> { return new BiomeManager(this.biomes, BiomeManager.obfuscateSeed(this.seed)); }
            case "registryAccess" -> { return this.registries; }
            case "enabledFeatures" -> { return FeatureFlags.DEFAULT_FLAGS; }
            case "dimensionType" -> { return this.registries.registryOrThrow(Registries.DIMENSION_TYPE).get(BuiltinDimensionTypes.OVERWORLD); }
            case "getChunk" ->
            {
                // Looks up the full map directly, skipping the writable and neighbourhood checks,
                // and returns null for an unknown key.
                if (n == 4) return this.chunks.get(ChunkPos.asLong((Integer) args[0], (Integer) args[1]));
            }
            // Chunk coordinates are turned into the chunk's corner block, so the answer uses the
            // same reach test as block access.
            case "hasChunk" -> { return chunkAt(((Integer) args[0]) << 4, ((Integer) args[1]) << 4) != null; }
            case "ensureCanWrite" -> { return args[0] instanceof BlockPos pos && chunkAt(pos.getX(), pos.getZ()) != null; }
            case "getBlockEntity" ->
            {
                if (n == 1 && args[0] instanceof BlockPos pos)
                {
                    ChunkAccess chunk = chunkAt(pos.getX(), pos.getZ());
                    return chunk == null ? null : chunk.getBlockEntity(pos);
                }
            }
            case "scheduleTick" -> { return null; }
            case "getBlockTicks", "getFluidTicks" -> { return BlackholeTickAccess.emptyLevelList(); }
            // The sky layer reports full light and every other layer none.
            case "getBrightness" -> { return args[0] == LightLayer.SKY ? 15 : 0; }
            // Sky light minus the darkening argument, floored at zero: darkening 4 gives 11.
            case "getRawBrightness" -> { return Math.max(0, 15 - (Integer) args[1]); }
            case "getShade" -> { return 1.0F; }
            case "getWorldBorder" -> { return this.border; }
            case "getCurrentDifficultyAt" -> { return new DifficultyInstance(Difficulty.NORMAL, 0L, 0L, 0F); }
            case "getDifficulty" -> { return Difficulty.NORMAL; }
            case "isClientSide" -> { return false; }
            case "players", "getEntities", "getEntitiesOfClass" -> { return List.of(); }
            case "toString" -> { return "WorldPlanner preview level"; }
            // Identity hash and identity equality keep the proxy usable as a map key without
            // reaching any other handler logic.
            case "hashCode" -> { return System.identityHashCode(self); }
            case "equals" -> { return self == args[0]; }
            default -> { /* fall through to the default / safe-default handling below */ }
        }
        // Default interface methods run against the proxy, so their own calls route back into
        // invoke.
        if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
        // Any remaining call, including an unmatched overload, gets a neutral value for its return
        // type.
        return emptyValue(method.getReturnType());
    }

    private static Object emptyValue(Class<?> type)
    {
        // Void is excluded so void methods return null.
        if (type.isPrimitive() && type != void.class)
        {
            if (type == boolean.class) return false;
            if (type == float.class) return 0.0F;
            if (type == double.class) return 0.0;
            if (type == long.class) return 0L;
            if (type == char.class) return '\0';
            if (type == byte.class) return (byte) 0;
            if (type == short.class) return (short) 0;
            // After the checks above, int is the only primitive left.
            return 0;
        }
        // List-returning methods get an immutable empty list; every other reference type, Optional
        // included, gets null.
        return type == List.class ? List.of() : null;
    }
}

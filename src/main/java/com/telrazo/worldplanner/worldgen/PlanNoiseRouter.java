package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Hangs the plan off the density functions that shape the terrain.
 *
 *  - The <b>biome parameters</b> — continentalness, erosion and weirdness: each becomes a plan centre
 *    plus the vanilla noise scaled by a plan spread.
 *  - The <b>shapers</b> (offset, factor, jaggedness) found in the level's registry are replaced by
 *    plan-aware, flat-cached outputs.
 *  - The <b>depth gradient</b> gets the plan's elevation bias added to it.
 *  - Rivers and lakes are carved into the initial and final densities.
 */
public final class PlanNoiseRouter {
    /** Vanilla's depth gradient: 1.5 at Y -64 down to -1.5 at Y 320. */
    private static final int DEPTH_GRADIENT_FROM_Y = -64;
    /**
     * isDepthGradient compares all four of these values with ==, so they must equal vanilla's
     * depth gradient exactly. A gradient that differs in any one of them gets no elevation bias.
     */
    private static final int DEPTH_GRADIENT_TO_Y = 320;
    private static final double DEPTH_GRADIENT_FROM_VALUE = 1.5;
    private static final double DEPTH_GRADIENT_TO_VALUE = -1.5;

    private PlanNoiseRouter() {}

    public static final ResourceKey<DensityFunction> OFFSET = shaper("overworld/offset");
    /** The vanilla shaper functions the plan replaces: the offset, the factor, the jaggedness. */
    private static final List<ResourceKey<DensityFunction>> SHAPERS = List.of(
            OFFSET,
            shaper("overworld/factor"),
            shaper("overworld/jaggedness"));

    private static ResourceKey<DensityFunction> shaper(String path) {
        // The shaper keys sit in the default namespace, so only the vanilla overworld entries are
        // looked up.
        return ResourceKey.create(Registries.DENSITY_FUNCTION, ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Rewires the settings' router to carry the plan in its own density functions.
     *
     * @param shapers the level's own definitions of the shaper functions, when the level can reach
     *                them; with null no shaper is replaced.
     */
    public static NoiseGeneratorSettings apply(NoiseGeneratorSettings base, WorldPlan plan, @Nullable HolderGetter<DensityFunction> shapers) {
        PlanTerrainSampler sampler = new PlanTerrainSampler(plan);
        // Every call of the supplier hands out the one sampler built here.
        return apply(base, () -> sampler, shapers);
    }

    public static NoiseGeneratorSettings apply(NoiseGeneratorSettings base, Supplier<PlanTerrainSampler> sampler,
            @Nullable HolderGetter<DensityFunction> shapers) {
        // Only the noise router changes; every other setting is carried over from the base as it
        // is.
        return new NoiseGeneratorSettings(
                base.noiseSettings(),
                base.defaultBlock(),
                base.defaultFluid(),
                steerTerrain(base.noiseRouter(), sampler, shapers),
                base.surfaceRule(),
                base.spawnTarget(),
                base.seaLevel(),
                base.disableMobGeneration(),
                base.aquifersEnabled(),
                base.oreVeinsEnabled(),
                base.useLegacyRandomSource());
    }

    /**
     * Rewires the router's initial and final densities to carry the plan, and wraps both in a
     * {@link PlanCarve} for rivers and lakes.
     */
    private static NoiseRouter steerTerrain(NoiseRouter router, Supplier<PlanTerrainSampler> sampler,
            @Nullable HolderGetter<DensityFunction> shapers) {
        // The shapers are swapped out before the plan visitor walks the tree, so the plan visitor
        // sees the replacement outputs rather than the vanilla shaper references.
        DensityFunction.Visitor shapersDown = new ShaperVisitor(shapersOf(shapers), sampler);
        DensityFunction.Visitor down = new PlanVisitor(sampler);
        // This steered final density stays uncarved, because the lake levels are measured on it.
        DensityFunction finalDensity = router.finalDensity().mapAll(shapersDown).mapAll(down);
        // Lake levels are measured on the steered, uncarved final density, once per wiring.
        LakeLevelsByWiring lakeLevels = new LakeLevelsByWiring(finalDensity);
        // Only the two densities are rewired. Continents, erosion, ridges and the other entries
        // pass through unsteered.
        return new NoiseRouter(
                router.barrierNoise(),
                router.fluidLevelFloodednessNoise(),
                router.fluidLevelSpreadNoise(),
                router.lavaNoise(),
                router.temperature(),
                router.vegetation(),
                router.continents(),
                router.erosion(),
                router.depth(),
                router.ridges(),
                new PlanCarve(router.initialDensityWithoutJaggedness().mapAll(shapersDown).mapAll(down), sampler,
                        lakeLevels, null),
                new PlanCarve(finalDensity, sampler, lakeLevels, null),
                router.veinToggle(),
                router.veinRidged(),
                router.veinGap());
    }

    /** The lake levels carried by a wired router's final density, or null if it is not the plan's carve. */
    @Nullable
    public static PlanLakes.Levels lakeLevels(RandomState random) {
        // Only a PlanCarve at the root of the final density yields levels. A carve that was never
        // mapped holds null.
        return random.router().finalDensity() instanceof PlanCarve carve ? carve.lakeLevels : null;
    }

    /** The carve's lake levels per wiring visitor, each measured on the uncarved density wired by that visitor. */
    private static final class LakeLevelsByWiring {
        private final DensityFunction uncarved;
        /** Weakly keyed, so a wiring visitor that is no longer used can be collected. */
        private final Map<DensityFunction.Visitor, PlanLakes.Levels> byVisitor =
                Collections.synchronizedMap(new WeakHashMap<>());

        LakeLevelsByWiring(DensityFunction uncarved) {
            this.uncarved = uncarved;
        }

        PlanLakes.Levels levelsFor(DensityFunction.Visitor visitor) {
            // The synchronised map runs computeIfAbsent under its lock, so each visitor's levels
            // are built at most once, even across threads.
            return byVisitor.computeIfAbsent(visitor, key -> {
                // Wiring the uncarved density with the same visitor makes the levels read the same
                // noises as the carve, minus any carving.
                DensityFunction wired = uncarved.mapAll(key);
                return new PlanLakes.Levels(
                        (x, y, z) -> wired.compute(new DensityFunction.SinglePointContext(x, y, z)));
            });
        }
    }

    /**
     * Wraps a density and carves the plan's rivers and, once lake levels are known, its lakes into it.
     */
    private static final class PlanCarve implements DensityFunction {
        private final DensityFunction original;
        private final Supplier<PlanTerrainSampler> sampler;
        private final LakeLevelsByWiring wirings;
        /** The levels this wrapper carves lakes with, or null before it has been wired. */
        @Nullable
        private final PlanLakes.Levels lakeLevels;

        PlanCarve(DensityFunction original, Supplier<PlanTerrainSampler> sampler,
                LakeLevelsByWiring wirings, @Nullable PlanLakes.Levels lakeLevels) {
            this.original = original;
            this.sampler = sampler;
            this.wirings = wirings;
            this.lakeLevels = lakeLevels;
        }

        @Override
        public double compute(FunctionContext context) {
            double density = original.compute(context);
            PlanTerrainSampler sampler = this.sampler.get();
            int x = context.blockX();
            int y = context.blockY();
            int z = context.blockZ();
            if (!sampler.rivers().isEmpty()) {
                // Rivers are carved first, so the lake carve sees densities that are already
                // river-carved.
                density = sampler.rivers().carve(x, y, z, density);
            }
            // A carve that has not been wired yet has no levels, and so carves rivers only.
            if (lakeLevels != null && !sampler.lakes().isEmpty()) {
                density = sampler.lakes().carve(x, y, z, density, lakeLevels);
            }
            return density;
        }

        @Override
        public void fillArray(double[] array, ContextProvider contextProvider) {
            // This must carve in the same order as compute. Filling first and then carving cell by
            // cell keeps the two paths in agreement.
            original.fillArray(array, contextProvider);
            PlanTerrainSampler sampler = this.sampler.get();
            boolean rivers = !sampler.rivers().isEmpty();
            boolean lakes = lakeLevels != null && !sampler.lakes().isEmpty();
            // With nothing to carve, the plain fill is returned untouched.
            if (!rivers && !lakes) {
                return;
            }
            for (int i = 0; i < array.length; i++) {
                FunctionContext context = contextProvider.forIndex(i);
                int x = context.blockX();
                int y = context.blockY();
                int z = context.blockZ();
                if (rivers) {
                    array[i] = sampler.rivers().carve(x, y, z, array[i]);
                }
                if (lakes) {
                    array[i] = sampler.lakes().carve(x, y, z, array[i], lakeLevels);
                }
            }
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            // A carve that is already wired keeps its levels when it is mapped again. An unwired
            // one takes the levels for this visitor.
            PlanLakes.Levels levels = lakeLevels != null ? lakeLevels : wirings.levelsFor(visitor);
            return visitor.apply(new PlanCarve(original.mapAll(visitor), sampler, wirings, levels));
        }

        @Override
        public double minValue() {
            // Carving can pull the density down as far as -40.
            return Math.min(original.minValue(), -40.0);
        }

        @Override
        public double maxValue() {
            // The range is widened so the reported bounds still cover whatever the carve returns.
            // If a carve ever goes below -40 or above 10, these bounds must move with it.
            return Math.max(original.maxValue(), 10.0);
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            // A wired router therefore cannot be encoded through codecs.
            throw new UnsupportedOperationException("WorldPlanner density functions are never serialised");
        }
    }

    /** The biome parameter a shifted noise reads, told apart by its noise key. */
    @Nullable
    static BiomeTerrainParameters.Channel channelOf(DensityFunctions.ShiftedNoise shifted) {
        return PlanVisitor.channelOf(shifted);
    }

    /** Copies of the level's shaper definitions; empty when no level can be consulted. */
    private static List<DensityFunction> shapersOf(@Nullable HolderGetter<DensityFunction> shapers) {
        if (shapers == null) {
            // With no shapers, ShaperVisitor never matches and no shaper is replaced.
            return List.of();
        }
        // These copies are rebuilt with IDENTITY. ShaperVisitor matches against them with
        // contains, which compares with equals.
        return SHAPERS.stream()
                .map(shapers::get)
                .flatMap(Optional::stream)
                .map(holder -> holder.value().mapAll(IDENTITY))
                .toList();
    }

    /** Leaves every node as it is; mapping a tree with it rebuilds the tree. */
    private static final DensityFunction.Visitor IDENTITY = function -> function;

    /** Strips marker and cache wrappers off the nodes of a tree. */
    private static final DensityFunction.Visitor UNCACHED =
            function -> function instanceof DensityFunctions.MarkerOrMarked marked ? marked.wrapped() : function;

    /**
     * Replaces every reference to one of the shapers with a flat, 2D-cached {@link PlanTerrainOutput}
     * around an uncached copy of that shaper.
     */
    private static final class ShaperVisitor implements DensityFunction.Visitor {
        private final List<DensityFunction> shapers;
        private final Supplier<PlanTerrainSampler> sampler;

        ShaperVisitor(List<DensityFunction> shapers, Supplier<PlanTerrainSampler> sampler) {
            this.shapers = shapers;
            this.sampler = sampler;
        }

        @Override
        public DensityFunction apply(DensityFunction function) {
            // Only references made through a registry holder are replaced. A shaper written out
            // inline is left as vanilla.
            if (function instanceof DensityFunctions.HolderHolder holder && shapers.contains(holder.function().value())) {
                // Stripping the shaper's own marker and cache wrappers leaves the flat cache added
                // below as the only caching around it.
                DensityFunction shaper = holder.function().value().mapAll(UNCACHED);
                // Caching per column means the plan output is evaluated once for each x and z, not
                // once for every y.
                return DensityFunctions.flatCache(DensityFunctions.cache2d(new PlanTerrainOutput(shaper, sampler)));
            }
            return function;
        }
    }

    private static final class PlanVisitor implements DensityFunction.Visitor {
        private final Supplier<PlanTerrainSampler> sampler;
        /** The plan's elevation bias, added to the depth gradient. */
        private final DensityFunction elevationBias;

        PlanVisitor(Supplier<PlanTerrainSampler> sampler) {
            this.sampler = sampler;
            final double bound = PlanTerrainSampler.maxElevationBias();
            // The declared range of ±maxElevationBias must enclose every bias the sampler returns.
            this.elevationBias = new PlanDensityFunction((x, z) -> sampler.get().elevationBias(x, z), -bound, bound);
        }

        @Override
        public DensityFunction apply(DensityFunction function) {
            // The biome parameters share a vanilla form, so they are told apart by the noise they read.
            if (function instanceof DensityFunctions.ShiftedNoise shifted) {
                final BiomeTerrainParameters.Channel channel = channelOf(shifted);
                if (channel != null) {
                    return steer(channel, shifted);
                }
            }
            if (function instanceof DensityFunctions.YClampedGradient gradient && isDepthGradient(gradient)) {
                // The bias is added at every height, which moves the whole depth gradient up or
                // down.
                return DensityFunctions.add(gradient, elevationBias);
            }
            return function;
        }

        /** The biome parameter read by a shifted noise, or null if it reads none of them. */
        @Nullable
        static BiomeTerrainParameters.Channel channelOf(DensityFunctions.ShiftedNoise shifted) {
            // A noise declared inline has no key. It then matches no channel and is left
            // unsteered.
            final ResourceKey<NormalNoise.NoiseParameters> key = shifted.noise().noiseData().unwrapKey().orElse(null);
            if (Noises.CONTINENTALNESS.equals(key)) {
                return BiomeTerrainParameters.Channel.CONTINENTALNESS;
            }
            if (Noises.EROSION.equals(key)) {
                return BiomeTerrainParameters.Channel.EROSION;
            }
            if (Noises.RIDGE.equals(key)) {
                return BiomeTerrainParameters.Channel.WEIRDNESS;
            }
            return null;
        }

        private DensityFunction steer(BiomeTerrainParameters.Channel channel, DensityFunction noise) {
            final DensityFunction center = new PlanDensityFunction(
                    (x, z) -> sampler.get().centre(x, z, channel), -1.0, 1.0);
            final DensityFunction spread = new PlanDensityFunction(
                    (x, z) -> sampler.get().spread(x, z, channel), 0.0, 1.0);
            // The result is centre plus noise times spread. For example, centre 0.3, spread 0.5
            // and noise -0.4 give 0.1. A spread of 0 pins the parameter to the centre.
            return DensityFunctions.add(center, DensityFunctions.mul(noise, spread));
        }

        private static boolean isDepthGradient(DensityFunctions.YClampedGradient gradient) {
            return gradient.fromY() == DEPTH_GRADIENT_FROM_Y && gradient.toY() == DEPTH_GRADIENT_TO_Y
                    && gradient.fromValue() == DEPTH_GRADIENT_FROM_VALUE
                    && gradient.toValue() == DEPTH_GRADIENT_TO_VALUE;
        }
    }
}

package com.telrazo.worldplanner.client;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.worldgen.BiomeTerrainParameters;
import com.telrazo.worldplanner.worldgen.PlanNoiseRouter;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import net.neoforged.neoforge.registries.DataPackRegistriesHooks;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.resource.ResourcePackLoader;

/**
 * The biomes and structures the editor paints with, read from the worldgen
 * datapack registries.
 *
 * <p>They are available the moment a plan opens, with no world on screen. Reading
 * them is the slow part, so it happens on a background thread - {@link #load()}
 * kicks it off - and the editor merely shows a busy indicator until
 * {@link #isReady()}.
 */
public final class WorldgenRegistries {
	/**
	 * Everything the reading produced.
	 *
	 * @param registries the worldgen registries, or {@code null} when they could
	 *        not be read
	 * @param biomes the datapack's biomes, sorted by id
	 * @param structures the datapack's structures, sorted by id
	 */
	public record Contents(
			@Nullable RegistryAccess.Frozen registries,
			List<ResourceKey<Biome>> biomes,
			List<ResourceKey<Structure>> structures,
			Map<ResourceKey<Structure>, List<Item>> structureBlocks,
			Map<ResourceKey<Structure>, StructureBlockCensus.Mobs> structureMobs) {
		/**
		 * Both the loading state and a failed read use this value, and a null registry access is
		 * what marks it as empty.
		 */
		public static final Contents EMPTY = new Contents(null, List.of(), List.of(), Map.of(), Map.of());

		public boolean isEmpty() {
			return registries == null;
		}
	}

	/**
	 * What is being read right now, and how far along the current step is.
	 *
	 * <p>{@code total} is zero when the step has no countable parts of its own,
	 * which a progress bar renders as activity rather than as a fraction.
	 */
	public record Progress(String stage, int done, int total) {
		/** Before anything has been reported. */
		public static final Progress STARTING = new Progress("Starting", 0, 0);

		/** The step's completion in [0, 1], or -1 when it cannot be measured. */
		public float fraction() {
			// The result is capped at 1 when done runs past total. For example, 3 of 4 gives 0.75,
			// and any total of zero or less gives -1.
			return total <= 0 ? -1f : Math.min(1f, (float) done / total);
		}
	}

	/** Reports a {@link Progress} step; called on the thread doing the work. */
	@FunctionalInterface
	public interface ProgressListener {
		/**
		 * For callers that have no progress bar to feed.
		 */
		ProgressListener NONE = progress -> {};

		void update(Progress progress);
	}

	/**
	 * This is null until the first load() and again after invalidate(). Every other call shares
	 * whatever future is stored here, finished or not.
	 */
	private static CompletableFuture<Contents> pending;
	/**
	 * Volatile because the background reader writes it while the render thread reads it.
	 */
	private static volatile Progress progress = Progress.STARTING;
	private static volatile long startedAt;

	private WorldgenRegistries() {
	}

	/**
	 * Starts reading the datapacks, unless a reading is already done or running.
	 * Failures are logged and answered with {@link Contents#EMPTY}.
	 */
	public static CompletableFuture<Contents> load() {
		// Only the first call after startup or invalidate() starts a read. Later calls return the
		// same future, including one that already completed with EMPTY after a failure.
		if (pending == null) {
			progress = Progress.STARTING;
			startedAt = System.currentTimeMillis();
			// exceptionally turns a failed read into a normal EMPTY result, so getNow() gets EMPTY
			// back from join() instead of an exception.
			pending = CompletableFuture.supplyAsync(WorldgenRegistries::read, Util.backgroundExecutor())
					.exceptionally(error -> {
						WorldPlanner.LOGGER.error("Could not read worldgen registries for the plan editor", error);
						return Contents.EMPTY;
					});
		}
		return pending;
	}

	/** The reading as it stands: the contents once done, an empty catalogue while loading. */
	public static Contents getNow() {
		CompletableFuture<Contents> future = load();
		// Checking isDone first keeps join() from blocking the calling thread while the read is
		// still going.
		return future.isDone() ? future.join() : Contents.EMPTY;
	}

	/** Whether the reading has finished. */
	public static boolean isReady() {
		// Asking goes through load(), so this call alone is enough to start the read.
		return load().isDone();
	}

	/** What the current reading is doing, for a progress bar. */
	public static Progress progress() {
		return progress;
	}

	/** When the current reading started, or 0 when none has. */
	public static long startedAt() {
		return startedAt;
	}

	/** Forgets the reading; {@link #load()} re-reads on its next call. */
	public static void invalidate() {
		// A read already running is not cancelled. It keeps writing to progress until it ends, and
		// the next load() starts a second read.
		pending = null;
	}

	/** The read itself, off-thread. */
	private static Contents read() {
		progress = new Progress("Finding datapacks", 0, 0);
		// The lambda's parameter hides the field, so the field is set through the class name.
		return readFrom(clientPacks(), progress -> WorldgenRegistries.progress = progress);
	}

	/** The client's server-data pack repository, including the packs NeoForge adds. */
	public static PackRepository clientPacks() {
		PackRepository packs = new PackRepository(new ServerPacksSource(Minecraft.getInstance().directoryValidator()));
		ResourcePackLoader.populatePackRepository(packs, PackType.SERVER_DATA, false);
		return packs;
	}

	/** Opens a resource manager over the packs; the caller closes it. */
	public static CloseableResourceManager openResources(PackRepository packs) {
		WorldLoader.PackConfig config = new WorldLoader.PackConfig(packs, WorldDataConfiguration.DEFAULT, false, true);
		var loaded = config.createResourceManager();
		// The pair's first half, the resolved data configuration, is dropped; only the resource
		// manager is kept.
		return loaded.getSecond();
	}

	/**
	 * Reads the worldgen registries out of {@code packs} into frozen access the
	 * editors can draw from, tags included, with no world needed.
	 */
	public static Contents readFrom(PackRepository packs) {
		return readFrom(packs, ProgressListener.NONE);
	}

	/** {@link #readFrom(PackRepository)}, reporting each step's progress as it begins. */
	public static Contents readFrom(PackRepository packs, ProgressListener progress) {
		progress.update(new Progress("Opening datapacks", 0, 0));
		// The manager closes when this block ends, so tag binding and the structure survey must
		// both finish inside it.
		try (CloseableResourceManager resources = openResources(packs)) {
			progress.update(new Progress("Loading biomes and structures", 0, 0));
			// The worldgen layer is loaded on top of the registries of the earlier layers, which
			// its entries can refer to. NeoForge's list adds the mod datapack registries.
			RegistryAccess.Frozen worldgen = RegistryDataLoader.load(
					resources,
					RegistryLayer.createRegistryAccess().getAccessForLoading(RegistryLayer.WORLDGEN),
					DataPackRegistriesHooks.getDataPackRegistries());
			// Tags are bound before the biome modifiers run, since modifiers may select their
			// biomes by tag.
			progress.update(new Progress("Binding tags", 0, 0));
			bindTags(resources, worldgen);
			bindBuiltInTags(resources);
			applyBiomeModifiers(worldgen);
			// The overworld's biome source parameters, the offset density function and
			// the biome registry go to BiomeTerrainParameters.
			BiomeTerrainParameters.use(
					worldgen.lookup(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
							.flatMap(lists -> lists.get(MultiNoiseBiomeSourceParameterLists.OVERWORLD))
							.map(list -> list.value().parameters()).orElse(null),
					worldgen.lookup(Registries.DENSITY_FUNCTION)
							.flatMap(functions -> functions.get(PlanNoiseRouter.OFFSET))
							.map(Holder::value).orElse(null),
					worldgen.registryOrThrow(Registries.BIOME));
			StructureBlockCensus.Survey survey = StructureBlockCensus.survey(resources, worldgen,
					(done, total) -> progress.update(new Progress("Reading structure templates", done, total)));
			return new Contents(
					worldgen,
					sortedKeys(worldgen, Registries.BIOME),
					sortedKeys(worldgen, Registries.STRUCTURE),
					survey.blocks(),
					survey.mobs());
		}
	}

	/**
	 * Runs the pack's {@link BiomeModifier}s over every biome. Modifiers that fail
	 * outside a world are left out, and reported once per modifier.
	 */
	private static void applyBiomeModifiers(RegistryAccess.Frozen registries) {
		List<net.minecraft.core.Holder.Reference<BiomeModifier>> modifiers = registries
				.registry(NeoForgeRegistries.Keys.BIOME_MODIFIERS)
				.map(registry -> registry.holders().toList()).orElse(List.of());
		// With no modifiers there is nothing to do, and the loop over every biome is skipped.
		if (modifiers.isEmpty()) {
			return;
		}
		// Insertion order keeps the summary lines in the order the modifiers first failed.
		Map<ResourceKey<BiomeModifier>, Integer> failures = new LinkedHashMap<>();
		registries.registryOrThrow(Registries.BIOME).holders()
				.forEach(biome -> applyBiomeModifiers(biome, modifiers, registries, failures));
		// One line per modifier rather than a warning per biome.
		failures.forEach((key, biomes) -> WorldPlanner.LOGGER.info(
				"Biome modifier {} could not run outside a world, so the plan editor leaves its changes to {} biomes out",
				key.location(), biomes));
	}

	/**
	 * Runs the modifiers over one biome, unless it has already been modified.
	 *
	 * <p>A trial run on a copy of the biome's info finds the modifiers that fail;
	 * each failure is counted per modifier in {@code failures}, and the biome is
	 * then modified by the rest.
	 */
	public static void applyBiomeModifiers(
			net.minecraft.core.Holder<Biome> biome,
			List<? extends net.minecraft.core.Holder<BiomeModifier>> modifiers,
			RegistryAccess registries,
			Map<ResourceKey<BiomeModifier>, Integer> failures) {
		net.neoforged.neoforge.common.world.ModifiableBiomeInfo info = biome.value().modifiableBiomeInfo();
		// A biome that already has modified info is left alone, so modifiers are never applied to
		// it twice.
		if (info.getModifiedBiomeInfo() != null) {
			return;
		}
		// The trial works on a copy, so a modifier that throws partway leaves nothing half-applied
		// on the real biome.
		ModifiableBiomeInfo.BiomeInfo.Builder trial =
				ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(info.getOriginalBiomeInfo());
		java.util.Set<net.minecraft.core.Holder<BiomeModifier>> failed = new java.util.HashSet<>();
		// The trial runs every phase in enum order, each with every modifier that has not yet
		// failed.
		for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
			for (net.minecraft.core.Holder<BiomeModifier> modifier : modifiers) {
				if (failed.contains(modifier)) {
					continue;
				}
				try {
					// LinkageError is caught along with runtime failures, so a modifier whose
					// classes cannot load is skipped instead of ending the whole read.
					modifier.value().modify(biome, phase, trial);
				} catch (RuntimeException | LinkageError error) {
					// A failed modifier is not tried again in later phases.
					failed.add(modifier);
					// Each modifier is counted at most once per biome, because it is skipped after
					// its first failure. A holder with no key is still left out, but it goes
					// uncounted.
					modifier.unwrapKey().ifPresent(key -> failures.merge(key, 1, Integer::sum));
					WorldPlanner.LOGGER.debug("Biome modifier {} failed on {}", modifier, biome, error);
				}
			}
		}
		// The modifiers that passed keep their original order.
		List<BiomeModifier> working = new java.util.ArrayList<>(modifiers.size());
		for (net.minecraft.core.Holder<BiomeModifier> modifier : modifiers) {
			if (!failed.contains(modifier)) {
				working.add(modifier.value());
			}
		}
		try {
			// If the real run throws anyway, the failure is only logged and the rest of the read
			// goes on.
			info.applyBiomeModifiers(biome, working, registries);
		} catch (RuntimeException error) {
			WorldPlanner.LOGGER.warn("Could not apply biome modifiers to {} for the plan editor", biome, error);
		}
	}

	private static void bindTags(ResourceManager resources, RegistryAccess.Frozen registries) {
		registries.registries().forEach(registry -> bindTags(resources, registry.value()));
	}

	/**
	 * Binds the packs' tags to the built-in registries as well, unless a world is
	 * open.
	 */
	private static void bindBuiltInTags(ResourceManager resources) {
		Minecraft minecraft = Minecraft.getInstance();
		// With a world open, the built-in registries carry that world's tags, which this would
		// replace.
		if (minecraft != null && minecraft.level != null) {
			return;
		}
		BuiltInRegistries.REGISTRY.forEach(registry -> bindTags(resources, registry));
	}

	private static <T> void bindTags(ResourceManager resources, Registry<T> registry) {
		ResourceKey<? extends Registry<T>> key = registry.key();
		// Tag files are read from the registry's own tags directory, and entries are resolved to
		// holders by id in that registry.
		TagLoader<Holder<T>> loader = new TagLoader<>(registry::getHolder, Registries.tagsDirPath(key));
		Map<TagKey<T>, List<Holder<T>>> tags = loader.loadAndBuild(resources).entrySet().stream()
				.collect(Collectors.toUnmodifiableMap(
						entry -> TagKey.create(key, entry.getKey()), entry -> List.copyOf(entry.getValue())));
		// This replaces whatever tags the registry had bound before.
		registry.bindTags(tags);
	}

	private static <T> List<ResourceKey<T>> sortedKeys(RegistryAccess registries, ResourceKey<Registry<T>> registry) {
		return registries.registryOrThrow(registry).registryKeySet().stream()
				.sorted(Comparator.comparing(key -> key.location().toString()))
				.toList();
	}
}

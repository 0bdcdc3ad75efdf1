package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.plan.PathBlock;
import com.telrazo.worldplanner.plan.PlanRule;
import com.telrazo.worldplanner.plan.WorldPlan;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * A plan's rules compiled for lookup during world generation.
 *
 * <p>Every rule is a bit in a {@code long}, so the hot paths work on bitmasks: deciding which
 * rules apply to a spot gives a mask, which {@link #resolve} caches into one merged
 * {@link Resolved}.
 *
 * <p>Rules can apply everywhere, to a set of chunk cells, or to named biomes; biome rules are
 * matched against the plan's biome at the chunk's cell and against the biomes a chunk's
 * sections actually hold.
 */
public final class PlanRules {

	private final WorldPlan plan;
	/** The rules themselves, in author order — bit {@code n} of every mask refers to {@code rules.get(n)}. */
	private final List<PlanRule> rules;
	/** Bits of rules that apply everywhere. */
	private final long everywhere;
	/** One cell set per chunks-area rule, indexed by bit number; null where the rule has none. */
	private final LongOpenHashSet[] chunks;
	/** Bits of rules that carry a chunks area. */
	private final long chunkRules;
	/** Biome key -> bits of rules naming that biome in an area. */
	private final Map<ResourceKey<Biome>, Long> byBiome = new HashMap<>();
	/** Mask -> {@link Resolved}, the merge of the rules in it. */
	private final Map<Long, Resolved> resolved = new ConcurrentHashMap<>();
	/** Whether any active rule carries a structure edit with changes. */
	private final boolean structureEdits;
	/** Structure -> does any structure edit change it? Cached per structure instance. */
	private final Map<Structure, Boolean> targeted = Collections.synchronizedMap(new IdentityHashMap<>());

	public PlanRules(WorldPlan plan) {
		this.plan = plan;
		this.rules = List.copyOf(plan.rules());
		int n = Math.min(this.rules.size(), 64); // only the first 64 rules fit in a mask
		this.chunks = new LongOpenHashSet[n];
		long everywhere = 0, chunkRules = 0;
		for (int i = 0; i < n; i++) {
			PlanRule rule = this.rules.get(i);
			// Inactive rules get no bit, but each bit index still equals the rule's list index, so
			// the masks keep gaps for them.
			if (!rule.isActive()) continue;
			long bit = 1L << i;
			PlanRule.Area area = rule.area();
			if (area.everywhere()) everywhere |= bit;
			if (area.chunks().length > 0) {
				this.chunks[i] = new LongOpenHashSet(area.chunks());
				chunkRules |= bit;
			}
			// When several rules name the same biome, their bits are ORed together.
			for (ResourceKey<Biome> biome : area.biomes()) byBiome.merge(biome, bit, (a, b) -> a | b);
		}
		this.everywhere = everywhere;
		this.chunkRules = chunkRules;
		boolean structureEdits = false;
		for (int i = 0; i < n; i++) {
			PlanRule rule = this.rules.get(i);
			structureEdits |= rule.isActive() && rule.structures().stream().anyMatch(PlanRule.StructureEdit::hasChanges);
		}
		this.structureEdits = structureEdits;
	}

	/** Whether any active rule has a structure edit with changes. */
	public boolean hasStructureEdits() {
		return structureEdits;
	}

	/** Whether {@code structure} matches any structure edit's target — the gate callers must pass before asking for edits. */
	public boolean targets(Structure structure, Registry<Structure> registry) {
		if (!structureEdits) return false;
		// The answer is cached per structure instance, so the target scan runs once for each
		// structure.
		return targeted.computeIfAbsent(structure, s -> {
			for (PlanRule rule : rules) {
				if (!rule.isActive()) continue;
				for (PlanRule.StructureEdit edit : rule.structures()) if (edit.hasChanges() && matches(edit, s, registry)) return true;
			}
			return false;
		});
	}

	/**
	 * The merged edits for {@code structure} whose start chunk is {@code start}, or null when
	 * none apply there.
	 */
	@Nullable
	public StructureEdits structureEdits(Structure structure, ChunkPos start, Registry<Structure> registry) {
		// The cheap per-structure gate runs before any mask is built.
		if (!targets(structure, registry)) return null;
		Resolved resolved = resolve(chunkMask(start.x, start.z));
		return resolved == null ? null : resolved.structure(structure, registry);
	}

	/** Does this edit select {@code structure}? Tags are the structure registry's own lookup. */
	static boolean matches(PlanRule.StructureEdit edit, Structure structure, Registry<Structure> registry) {
		String target = edit.target();
		boolean tag = target.startsWith("#");
		// A target starting with "#" names a structure tag, and the rest is parsed as its id. A
		// malformed id matches nothing.
		ResourceLocation id = ResourceLocation.tryParse(tag ? target.substring(1) : target);
		if (id == null) return false;
		if (tag) return registry.wrapAsHolder(structure).is(TagKey.create(Registries.STRUCTURE, id));
		return id.equals(registry.getKey(structure));
	}

	/** No spatial rules at all — queries can skip the mask entirely. */
	public boolean isEmpty() {
		return everywhere == 0 && chunkRules == 0 && byBiome.isEmpty();
	}

	/**
	 * The rules a whole chunk takes part in: {@code everywhere}, any chunk-area rule listing
	 * its cell, and the rules naming the plan's biome at that cell. Biomes the chunk itself
	 * holds are added with {@link #biomeMask}.
	 */
	public long chunkMask(int chunkX, int chunkZ) {
		long mask = everywhere;
		if (chunkRules != 0) {
			long cell = WorldPlan.cellKey(chunkX, chunkZ);
			// Visits each set bit once: pending &= pending - 1 clears the lowest set bit, so
			// 0b1010 becomes 0b1000 and then 0.
			for (long pending = chunkRules; pending != 0; pending &= pending - 1) {
				int i = Long.numberOfTrailingZeros(pending);
				// chunks[i] is never null here, because a bit enters chunkRules only where the
				// constructor filled chunks[i].
				if (chunks[i].contains(cell)) mask |= 1L << i;
			}
		}
		// Biome rules also match the plan's biome at the chunk's cell, even where the generated
		// chunk holds another biome.
		if (!byBiome.isEmpty()) mask |= biomeMask(plan.biomeAt(plan.chunkToCell(chunkX), plan.chunkToCell(chunkZ)));
		return mask;
	}

	/** The rules naming this biome, or 0. */
	public long biomeMask(@Nullable ResourceKey<Biome> biome) {
		if (biome == null || byBiome.isEmpty()) return 0;
		Long mask = byBiome.get(biome);
		return mask == null ? 0 : mask;
	}

	/** The rules naming the biome a holder denotes, or 0. */
	public long biomeMask(Holder<Biome> biome) {
		// A holder without a registry key matches no biome rule.
		return byBiome.isEmpty() ? 0 : biomeMask(biome.unwrapKey().orElse(null));
	}

	/** The merged effects of a rule set. Null for the empty set. */
	@Nullable
	public Resolved resolve(long mask) {
		if (mask == 0) return null;
		// A mask of 0 has no rules and resolves to null. Any other mask is merged once and shared.
		return resolved.computeIfAbsent(mask, this::merge);
	}

	/**
	 * Everything that applies at one spot: its chunk plus the biome asked for.
	 */
	@Nullable
	public Resolved at(int chunkX, int chunkZ, Holder<Biome> biome) {
		if (isEmpty()) return null;
		return resolve(chunkMask(chunkX, chunkZ) | biomeMask(biome));
	}

	/**
	 * Everything that applies to {@code chunk}: its chunk mask plus the rules naming any biome
	 * its sections actually use. Null when no rule reaches this chunk.
	 */
	@Nullable
	public Resolved forChunk(ChunkAccess chunk) {
		if (isEmpty()) return null;
		ChunkPos pos = chunk.getPos();
		long mask = chunkMask(pos.x, pos.z);
		if (!byBiome.isEmpty()) {
			Set<Holder<Biome>> biomes = Collections.newSetFromMap(new IdentityHashMap<>());
			for (LevelChunkSection section : chunk.getSections()) section.getBiomes().getAll(biomes::add);
			for (Holder<Biome> biome : biomes) mask |= biomeMask(biome);
		}
		return resolve(mask);
	}

	/**
	 * Merges the rules of a mask in author order.
	 */
	private Resolved merge(long mask) {
		List<PlanRule> applying = new ArrayList<>();
		// Bits come out lowest first, so the list keeps author order. Resolved relies on that
		// order for its last-wins merges.
		for (long pending = mask; pending != 0; pending &= pending - 1) applying.add(rules.get(Long.numberOfTrailingZeros(pending)));
		return new Resolved(applying);
	}

	/**
	 * The block-swap step: replaces blocks already in the chunk according to the swaps of the
	 * rules applying at each block's biome. Skips a section entirely when no touched block can
	 * appear there.
	 *
	 * @return the number of blocks replaced.
	 */
	public int applySwaps(ChunkAccess chunk, long seed) {
		// hasSwaps spares the chunk walk when no active rule has a usable swap.
		if (isEmpty() || !hasSwaps()) return 0;
		ChunkPos pos = chunk.getPos();
		long chunkMask = chunkMask(pos.x, pos.z);
		Map<Holder<Biome>, Swaps> byBiome = new IdentityHashMap<>();
		boolean loaded = chunk instanceof LevelChunk;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int changed = 0;
		LevelChunkSection[] sections = chunk.getSections();
		for (int index = 0; index < sections.length; index++) {
			LevelChunkSection section = sections[index];
			// All-air sections hold nothing that a swap could match.
			if (section.hasOnlyAir()) continue;
			Set<Holder<Biome>> biomes = Collections.newSetFromMap(new IdentityHashMap<>());
			section.getBiomes().getAll(biomes::add);
			List<Swaps> present = new ArrayList<>(biomes.size());
			for (Holder<Biome> biome : biomes) {
				// One Swaps is kept per biome holder for the whole chunk, so sections that share a
				// biome resolve it only once.
				Swaps swaps = byBiome.computeIfAbsent(biome, b -> {
					Resolved resolved = resolve(chunkMask | biomeMask(b));
					return resolved == null ? Swaps.NONE : resolved.swaps();
				});
				if (!swaps.isEmpty()) present.add(swaps);
			}
			if (present.isEmpty()) continue;
			int baseY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
			Predicate<BlockState> wanted = state -> {
				for (Swaps swaps : present) if (swaps.touches(state.getBlock())) return true;
				return false;
			};
			// maybeHas checks the section's palette. When no touched block can be present, all
			// 4096 positions are skipped.
			if (!section.maybeHas(wanted)) continue;
			for (int y = 0; y < 16; y++) {
				int blockY = baseY + y;
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						BlockState state = section.getBlockState(x, y, z);
						if (!wanted.test(state)) continue;
						// Biomes are stored per 4x4x4 cell, so x >> 2 maps block 13 to cell 3.
						// Every biome the section holds was put into byBiome above.
						Swaps swaps = byBiome.get(section.getNoiseBiome(x >> 2, y >> 2, z >> 2));
						if (swaps == null || swaps.isEmpty()) continue;
						int blockX = pos.getMinBlockX() + x, blockZ = pos.getMinBlockZ() + z;
						BlockState replacement = swaps.replace(state, blockX, blockY, blockZ, seed);
						if (replacement == null || replacement == state) continue;
						cursor.set(blockX, blockY, blockZ);
						// The old block entity goes when the replacement has none or is a
						// different block. A same-block replacement that has a block entity keeps
						// it.
						if (state.hasBlockEntity() && (!replacement.hasBlockEntity() || !replacement.is(state.getBlock())))
							chunk.removeBlockEntity(cursor);
						// Loaded chunks are written through the section directly, and the
						// heightmaps are rebuilt once at the end. Other chunks go through
						// setBlockState.
						if (loaded) section.setBlockState(x, y, z, replacement);
						else chunk.setBlockState(cursor, replacement, false);
						// Fluids and shape-dependent blocks are queued so they settle against
						// their new neighbors.
						if (needsSettling(replacement)) chunk.markPosForPostprocessing(cursor);
						changed++;
					}
				}
			}
		}
		if (changed > 0 && loaded) {
			// section edits bypass the heightmaps, so rebuild them once for the whole chunk
			Heightmap.primeHeightmaps(chunk, chunk.getPersistedStatus().heightmapsAfter());
			// Marks the chunk so the direct section edits are saved.
			chunk.setUnsaved(true);
		}
		return changed;
	}

	private boolean hasSwaps() {
		for (PlanRule rule : rules) if (rule.isActive() && rule.swaps().stream().anyMatch(PlanRule.Swap::isUsable)) return true;
		return false;
	}

	/**
	 * Whether a placed state needs post-processing: fluids, and non-occluding blocks with
	 * properties whose shape may depend on their neighbors.
	 */
	private static boolean needsSettling(BlockState state) {
		return !state.getFluidState().isEmpty() || (!state.canOcclude() && !state.getProperties().isEmpty()) ;
	}

	/** The merged effects of every rule applying to one mask. Shared between callers and cached. */
	public static final class Resolved {
		private final SpawnChanges spawns;
		/** Feature tweaks in author order; a later rule's tweak of the same feature replaces an earlier one. */
		private final Map<ResourceKey<PlacedFeature>, PlanRule.FeatureTweak> features = new LinkedHashMap<>();
		private final List<PlanRule.Swap> swaps = new ArrayList<>();
		/** Every structure edit of the merge, by author order — resolved per structure instance and cached. */
		private final List<PlanRule.StructureEdit> structureEdits = new ArrayList<>();
		private final Map<Structure, StructureEdits> structures = Collections.synchronizedMap(new IdentityHashMap<>());
		@Nullable
		private volatile Features compiledFeatures;
		@Nullable
		private volatile Swaps compiledSwaps;

		Resolved(List<PlanRule> rules) {
			List<PlanRule.Spawn> spawnChanges = new ArrayList<>();
			for (PlanRule rule : rules) {
				spawnChanges.addAll(rule.spawns());
				// putAll runs in author order, so a later rule's tweak of the same feature
				// replaces the earlier one.
				features.putAll(rule.features());
				for (PlanRule.StructureEdit edit : rule.structures()) if (edit.hasChanges()) structureEdits.add(edit);
			}
			this.spawns = new SpawnChanges(spawnChanges);
			// later rules win replacements
			for (int i = rules.size() - 1; i >= 0; i--) for (PlanRule.Swap swap : rules.get(i).swaps()) if (swap.isUsable()) swaps.add(swap);
		}

		/** Whether any rule changes the spawns of this category. */
		public boolean changesSpawns(MobCategory category) {
			return spawns.changes(category);
		}

		/** Applies spawn changes for a category; returns {@code base} unchanged when none apply. */
		public WeightedRandomList<MobSpawnSettings.SpawnerData> spawns(MobCategory category, WeightedRandomList<MobSpawnSettings.SpawnerData> base) {
			return spawns.apply(category, base);
		}

		/**
		 * The merged structure edits matching {@code structure}. Null when no edit with changes
		 * matches. Resolved per structure instance and cached.
		 */
		@Nullable
		StructureEdits structure(Structure structure, Registry<Structure> registry) {
			if (structureEdits.isEmpty()) return null;
			StructureEdits edits = structures.computeIfAbsent(structure, s -> {
				List<PlanRule.StructureEdit> matching = new ArrayList<>();
				for (PlanRule.StructureEdit edit : structureEdits) if (matches(edit, s, registry)) matching.add(edit);
				return matching.isEmpty() ? NO_EDITS : new StructureEdits(matching);
			});
			// computeIfAbsent cannot store null, so NO_EDITS stands in for "no match". That way
			// the negative answer is cached too.
			return edits == NO_EDITS ? null : edits;
		}

		/**
		 * The spawn list after applying changes. Existing entries keep their order; changed
		 * entries take the rule's weight and group sizes, removed ones are dropped and new ones
		 * are appended.
		 */
		static WeightedRandomList<MobSpawnSettings.SpawnerData> applySpawns(Map<ResourceLocation, PlanRule.Spawn> changes,
				WeightedRandomList<MobSpawnSettings.SpawnerData> base) {
			List<MobSpawnSettings.SpawnerData> result = new ArrayList<>();
			Set<ResourceLocation> handled = new HashSet<>();
			for (MobSpawnSettings.SpawnerData data : base.unwrap()) {
				ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(data.type);
				PlanRule.Spawn change = changes.get(id);
				if (change == null) {
					result.add(data);
					continue;
				}
				// handled.add is false for the second and later entries of the same entity. Those
				// entries are dropped, so the changed or removed entity appears at most once.
				if (!handled.add(id)) continue; // duplicate source entries collapse to the changed value
				if (!change.removes()) result.add(new MobSpawnSettings.SpawnerData(data.type, change.weight(), change.minCount(), change.maxCount()));
			}
			for (PlanRule.Spawn change : changes.values()) {
				// Entities already rewritten or dropped in the base list are skipped. A removal of
				// an entity the base list lacks has nothing to do.
				if (change.removes() || handled.contains(change.entity())) continue;
				EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(change.entity()).orElse(null);
				// Ids the entity registry cannot resolve are skipped and never added.
				if (type == null) continue;
				result.add(new MobSpawnSettings.SpawnerData(type, change.weight(), change.minCount(), change.maxCount()));
			}
			return WeightedRandomList.create(result);
		}

		/** Whether any feature tweak is active. */
		public boolean hasFeatures() {
			return !features.isEmpty();
		}

		/**
		 * The compiled per-feature tweaks, cached. The cache only holds while the registry and
		 * step list passed in stay the same; different ones recompile it.
		 */
		public Features features(Registry<PlacedFeature> registry, List<FeatureSorter.StepFeatureData> steps) {
			Features compiled = compiledFeatures;
			// The cache is compared by identity on the registry and step list. Two threads may
			// each compile a copy; the last write stays.
			if (compiled == null || compiled.registry != registry || compiled.steps != steps) {
				compiled = new Features(features, registry, steps);
				compiledFeatures = compiled;
			}
			return compiled;
		}

		/** Compiled lazily on first use. */
		Swaps swaps() {
			Swaps compiled = compiledSwaps;
			if (compiled == null) {
				compiled = swaps.isEmpty() ? Swaps.NONE : new Swaps(swaps);
				compiledSwaps = compiled;
			}
			return compiled;
		}
	}

	/** Spawn changes grouped by category and entity. */
	static final class SpawnChanges {
		/** Per category, each entity's last change wins, so one map holds the whole answer. */
		private final Map<MobCategory, Map<ResourceLocation, PlanRule.Spawn>> changes = new EnumMap<>(MobCategory.class);
		/** Per category, the changed list for each base list, cached by identity. */
		private final Map<MobCategory, Map<WeightedRandomList<MobSpawnSettings.SpawnerData>, WeightedRandomList<MobSpawnSettings.SpawnerData>>> lists = new EnumMap<>(MobCategory.class);

		SpawnChanges(List<PlanRule.Spawn> spawns) {
			// put overwrites, so each entity's last change in a category wins. The LinkedHashMap
			// keeps the entity's first position, and that position orders the appended new
			// entries.
			for (PlanRule.Spawn spawn : spawns) changes.computeIfAbsent(spawn.category(), c -> new LinkedHashMap<>()).put(spawn.entity(), spawn);
		}

		boolean changes(MobCategory category) {
			Map<ResourceLocation, PlanRule.Spawn> changes = this.changes.get(category);
			return changes != null && !changes.isEmpty();
		}

		WeightedRandomList<MobSpawnSettings.SpawnerData> apply(MobCategory category, WeightedRandomList<MobSpawnSettings.SpawnerData> base) {
			Map<ResourceLocation, PlanRule.Spawn> changes = this.changes.get(category);
			if (changes == null || changes.isEmpty()) return base;
			Map<WeightedRandomList<MobSpawnSettings.SpawnerData>, WeightedRandomList<MobSpawnSettings.SpawnerData>> lists;
			// EnumMap is not thread-safe, so the per-category map is created under a lock. The
			// per-base lists are then cached by identity.
			synchronized (this.lists) {
				lists = this.lists.computeIfAbsent(category, c -> Collections.synchronizedMap(new IdentityHashMap<>()));
			}
			return lists.computeIfAbsent(base, list -> Resolved.applySpawns(changes, list));
		}
	}

	/**
	 * Per-feature tweaks compiled once per rule set and step list, so the per-placement
	 * queries are table lookups.
	 */
	public static final class Features {
		/** Salt that separates the seeds of a feature's repeated runs. */
		private static final long RUN_SALT = 0x9E3779B97F4A7C15L;

		private final Registry<PlacedFeature> registry;
		private final List<FeatureSorter.StepFeatureData> steps;
		/** Feature -> run multiplier; features without a tweak are absent. */
		private final Map<PlacedFeature, Float> multipliers = new IdentityHashMap<>();
		/** Tweaked variants of the features, built once per rule set. */
		private final Map<PlacedFeature, PlacedFeature> reshaped = new IdentityHashMap<>();
		/** Step index to (feature, index within that step) for every tweaked feature. */
		private final Map<Integer, List<Map.Entry<PlacedFeature, Integer>>> byStep = new HashMap<>();

		Features(Map<ResourceKey<PlacedFeature>, PlanRule.FeatureTweak> tweaks, Registry<PlacedFeature> registry, List<FeatureSorter.StepFeatureData> steps) {
			this.registry = registry;
			this.steps = steps;
			int synthetic = 0;
			for (Map.Entry<ResourceKey<PlacedFeature>, PlanRule.FeatureTweak> entry : tweaks.entrySet()) {
				PlacedFeature feature = registry.get(entry.getKey());
				if (feature == null) continue;
				multipliers.put(feature, entry.getValue().amount());
				reshaped.put(feature, FeatureTweaks.apply(feature, entry.getValue()));
				// the first step that lists the feature; features no step lists fall back to the
				// ore step with an index past every real one
				int step = GenerationStep.Decoration.UNDERGROUND_ORES.ordinal();
				int index = -1;
				// The loop stops at the first step whose index mapping knows the feature. A
				// feature listed in several steps is tweaked only in the first of them.
				for (int s = 0; s < steps.size() && index < 0; s++) {
					int found = steps.get(s).indexMapping().applyAsInt(feature);
					if (found >= 0) {
						step = s;
						index = found;
					}
				}
				// Features that no step lists get an index above any real one, distinct per
				// feature: the first gets 1000000, the second 1000001, so their runs never share a
				// seed.
				if (index < 0) index = 1_000_000 + synthetic++;
				byStep.computeIfAbsent(step, k -> new ArrayList<>()).add(Map.entry(feature, index));
			}
		}

		/** Whether this feature is tweaked. */
		public boolean mentions(PlacedFeature feature) {
			return multipliers.containsKey(feature);
		}

		/** The tweaked features of one step, with the indices their runs must use. */
		public List<Map.Entry<PlacedFeature, Integer>> named(int step) {
			return byStep.getOrDefault(step, List.of());
		}

		/**
		 * Places one feature as many times as its multiplier says: the whole part as runs, the
		 * fractional part as the chance of one more run. The first run uses the vanilla seed,
		 * each further run a salted one; every run places the tweaked feature.
		 */
		public void place(PlacedFeature feature, int index, int step, long decorationSeed, WorldgenRandom random, Consumer<PlacedFeature> place) {
			float amount = multipliers.getOrDefault(feature, 1f);
			// The whole part is the number of runs and the fraction is the chance of one more. For
			// 2.3 that means two runs plus a 30% chance of a third. For 0.5 it means no run or one
			// run, and 0 removes the feature.
			int runs = Mth.floor(amount);
			// the fractional part adds one more run with that chance, rolled from the seed, index and step
			float extra = amount - runs;
			if (extra > 0f) {
				// The roll depends only on the decoration seed, index and step, so the same chunk
				// always makes the same decision about the extra run.
				long roll = decorationSeed * 31 + index * 131L + step;
				if (RandomSource.create(roll).nextFloat() < extra) runs++;
			}
			PlacedFeature placed = reshaped.getOrDefault(feature, feature);
			for (int run = 0; run < runs; run++) {
				// Run 0 keeps the vanilla decoration seed. Each further run adds another multiple
				// of RUN_SALT, and the sum wraps on overflow.
				random.setFeatureSeed(decorationSeed + run * RUN_SALT, index, step);
				place.accept(placed);
			}
		}
	}

	/** Compiled block swaps of one resolved mask; the chunk walk queries these for every candidate block. */
	static final class Swaps {
		static final Swaps NONE = new Swaps(List.of());

		private record Target(Block block, int weight) {}
		private record Compiled(Set<Block> from, List<Target> to, int totalWeight, int minY, int maxY) {}

		/** The usable swaps, first match wins. */
		private final List<Compiled> swaps = new ArrayList<>();
		/** Blocks some swap can match: the chunk walk skips everything else. */
		private final Set<Block> touched = Collections.newSetFromMap(new IdentityHashMap<>());
		/** Source state to target block to converted state, so each conversion is built once. */
		private final Map<BlockState, Map<Block, BlockState>> converted = new ConcurrentHashMap<>();

		Swaps(List<PlanRule.Swap> swaps) {
			for (PlanRule.Swap swap : swaps) {
				Set<Block> from = Collections.newSetFromMap(new IdentityHashMap<>());
				for (String entry : swap.from()) resolveBlocks(entry, from);
				List<Target> to = new ArrayList<>();
				int total = 0;
				for (PathBlock target : swap.to()) {
					Block block = BuiltInRegistries.BLOCK.getOptional(target.block()).orElse(null);
					if (block == null) continue;
					to.add(new Target(block, target.weight()));
					total += target.weight();
				}
				// A swap with no resolvable source or target block is dropped. Unknown names are
				// logged in resolveBlocks.
				if (from.isEmpty() || to.isEmpty()) continue;
				this.swaps.add(new Compiled(from, to, total, swap.minY(), swap.maxY()));
				touched.addAll(from);
			}
		}

		private static void resolveBlocks(String entry, Set<Block> into) {
			boolean tag = PlanRule.Swap.isTag(entry);
			ResourceLocation id = ResourceLocation.tryParse(tag ? entry.substring(1) : entry);
			if (id == null) return;
			// A tag adds every block it holds. An unknown tag or block is logged and adds nothing.
			if (tag) BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, id)).ifPresentOrElse(
					set -> set.forEach(holder -> into.add(holder.value())),
					() -> WorldPlanner.LOGGER.warn("worldplanner: block swap names unknown tag #{}", id));
			else BuiltInRegistries.BLOCK.getOptional(id).ifPresentOrElse(into::add, () -> WorldPlanner.LOGGER.warn("worldplanner: block swap names unknown block {}", id));
		}

		boolean isEmpty() {
			return swaps.isEmpty();
		}

		/** Whether any swap's `from` contains the block, at any altitude and any position. */
		boolean touches(Block block) {
			return touched.contains(block);
		}

		/** The replacement for this position, or null. Deterministic in (x,y,z,seed). */
		@Nullable
		BlockState replace(BlockState state, int x, int y, int z, long seed) {
			Block block = state.getBlock();
			for (Compiled swap : swaps) {
				if (y < swap.minY || y > swap.maxY || !swap.from.contains(block)) continue;
				Block target = swap.to.get(0).block;
				if (swap.to.size() > 1) {
					long hash = Mth.getSeed(x, y, z) ^ seed;
					// floorMod keeps the roll in [0, totalWeight). With weights 3 and 1 (total 4),
					// rolls 0 to 2 pick the first target and roll 3 picks the second.
					int roll = Math.floorMod(hash ^ (hash >>> 29), swap.totalWeight);
					for (Target option : swap.to) {
						if ((roll -= option.weight) < 0) {
							target = option.block;
							break;
						}
					}
				}
				// If the chosen target is the block already there, the same state is returned, so
				// the caller counts no change.
				if (target == block) return state;
				// Conversions are cached per source state and then per target block, so every
				// position with that state reuses one converted state.
				return converted.computeIfAbsent(state, first -> new ConcurrentHashMap<>()).computeIfAbsent(target, convertTo -> convert(state, convertTo));
			}
			return null;
		}

		static BlockState convert(BlockState from, Block to) {
			// start from the target's default state and keep every property both blocks have
			BlockState state = to.defaultBlockState();
			// Only properties the target block also has are carried over; any other property keeps
			// the target's default value.
			for (Property<?> property : from.getProperties()) if (state.hasProperty(property)) state = copy(state, from, property);
			return state;
		}

		private static <T extends Comparable<T>> BlockState copy(BlockState into, BlockState from, Property<T> property) {
			return into.setValue(property, from.getValue(property));
		}
	}

	/** Marks a structure with no matching edits, so the cache can hold the negative answer. */
	private static final StructureEdits NO_EDITS = new StructureEdits(List.of());
}

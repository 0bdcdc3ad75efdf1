package com.telrazo.worldplanner.client;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.BiomeTerrainParameters;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Fills a {@link WorldPlan} with a random world.
 *
 * <p>Biomes are read off the climate of every cell and then steered to meet any
 * per-biome cell share. Terrain is a band-limited height field. Structures follow a
 * jittered grid.
 *
 * <p>A {@code region} is a set of packed cell keys. When given, only those cells are written;
 * noise is still sampled by position, so the edges line up with the surrounding terrain.
 */
public final class PlanRandomizer {
	private static final int SAMPLE_QUART_Y = QuartPos.fromBlock(64);
	private static final int STRUCTURE_BIOME_ATTEMPTS = 12;
	private static final int MIN_PLACEMENT_ATTEMPTS = 4096;
	private static final Climate.Parameter ANY = Climate.Parameter.span(-2F, 2F);
	private static final int MAX_SHARE_PASSES = 16;
	// Far enough beyond any real score that a biome can never beat an unreachable one,
	// but small enough that differences between scores cannot overflow.
	private static final long UNREACHABLE_FITNESS = 2305843009213693951L;

	private PlanRandomizer() {}

	/** @return {@code true} if the plan was modified. */
	public static boolean randomize(WorldPlan plan, long seed, RandomizerSettings settings) {
		return randomize(plan, seed, settings, (Set<Long>) null);
	}

	public static boolean randomize(WorldPlan plan, long seed, RandomizerSettings settings, @Nullable Set<Long> region) {
		// Without loaded registries nothing is changed and false is returned.
		HolderLookup.Provider registries = WorldgenRegistries.getNow().registries();
		return registries != null && randomize(plan, seed, settings, registries, region);
	}

	public static boolean randomize(WorldPlan plan, long seed, RandomizerSettings settings, HolderLookup.Provider registries) {
		return randomize(plan, seed, settings, registries, null);
	}

	public static boolean randomize(WorldPlan plan, long seed, RandomizerSettings settings, HolderLookup.Provider registries, @Nullable Set<Long> region) {
		// An empty region selects nothing, while a null region selects the whole plan.
		if (settings.isEmpty() || (region != null && region.isEmpty())) {
			return false;
		}

		try {
			if (settings.biomes().enabled()) {
				// Biomes go first because terrain with followBiome and structures with
				// followBiomes read the biome map this step writes.
				randomizeBiomes(plan, seed, registries, settings.biomes(), region);
			}
			if (settings.terrain().enabled()) {
				randomizeTerrain(plan, seed, settings.terrain(), region);
			}
			if (settings.structures().enabled()) {
				randomizeStructures(plan, seed, registries, settings.structures(), region);
			}
			return true;
		} catch (Exception e) {
			WorldPlanner.LOGGER.error("Could not randomise plan {}", plan.name(), e);
			return false;
		}
	}

	private static void randomizeBiomes(WorldPlan plan, long seed, HolderLookup.Provider registries, RandomizerSettings.Biomes settings, @Nullable Set<Long> region) {
		RandomState randomState = RandomState.create(
				registries.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD).value(),
				registries.lookupOrThrow(Registries.NOISE), seed);
		Climate.Sampler sampler = randomState.sampler();
		Climate.ParameterList<ResourceKey<Biome>> table = biomeTable(settings, registries);
		if (table == null) {
			// The picks are confined to whatever the nominated biomes cover, and that covers nothing.
			// Better to keep the current biome map than to empty it.
			return;
		}
		HolderLookup.RegistryLookup<Biome> biomeLookup = registries.lookupOrThrow(Registries.BIOME);

		List<int[]> cells = new ArrayList<>();
		// Row-major order fixes the cell indices that balancing uses to break ties.
		for (int cellZ = 0; cellZ < plan.size(); cellZ++) {
			for (int cellX = 0; cellX < plan.size(); cellX++) {
				if (selected(region, cellX, cellZ)) {
					cells.add(new int[] {cellX, cellZ});
				}
			}
		}

		Climate.TargetPoint[] targets = new Climate.TargetPoint[cells.size()];
		List<ResourceKey<Biome>> chosen = new ArrayList<>(cells.size());
		for (int i = 0; i < cells.size(); i++) {
			// QuartPos divides blocks by 4, so a cell starting at block 32 samples quart (32 + 8)
			// / 4 = 10.
			int quartX = QuartPos.fromBlock(plan.cellToBlock(cells.get(i)[0]) + 8);
			int quartZ = QuartPos.fromBlock(plan.cellToBlock(cells.get(i)[1]) + 8);
			targets[i] = sampler.sample(quartX, SAMPLE_QUART_Y, quartZ);
			chosen.add(table.findValue(targets[i]));
		}

		// Balancing runs only when a share is set or every biome must appear.
		if (!settings.shares().isEmpty() || settings.allMustAppear()) {
			balanceShares(table, targets, chosen, settings);
		}

		for (int i = 0; i < cells.size(); i++) {
			// A key that the biome registry does not hold is skipped, leaving that cell's biome as
			// it was.
			if (biomeLookup.get(chosen.get(i)).isPresent()) {
				plan.paintBiome(cells.get(i)[0], cells.get(i)[1], chosen.get(i));
			}
		}
	}

	/**
	 * Steers the chosen biomes so they honour the per-biome share bounds.
	 *
	 * <p>Each adjustment moves the cells that are cheapest to leave their biome, with the
	 * moves ordered by their cost in fit.
	 */
	private static void balanceShares(Climate.ParameterList<ResourceKey<Biome>> table, Climate.TargetPoint[] targets, List<ResourceKey<Biome>> chosen, RandomizerSettings.Biomes settings) {
		int total = targets.length;

		Map<ResourceKey<Biome>, List<Climate.ParameterPoint>> climates = new HashMap<>();
		for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> entry : table.values()) {
			climates.computeIfAbsent(entry.getSecond(), key -> new ArrayList<>()).add(entry.getFirst());
		}

		// A biome on the list has to appear whether or not anyone asked for a share of it,
		// but only when it is actually placeable where the randomizer chooses from.
		Set<ResourceKey<Biome>> boundedSet = new HashSet<>(settings.shares().keySet());
		if (settings.allMustAppear()) {
			// Without an allowed list, every biome in the table must appear.
			boundedSet.addAll(settings.allowed() != null ? settings.allowed() : climates.keySet());
			if (boundedSet.size() > total) {
				// Not every biome can have its cell, and we cannot say which would lose out.
				WorldPlanner.LOGGER.warn("{} biomes have to appear but only {} cells are being randomised", boundedSet.size(), total);
			}
		}
		// Sorted by name because HashSet order is unspecified; a fixed order keeps balancing
		// reproducible for a seed.
		List<ResourceKey<Biome>> bounded = boundedSet.stream()
				.filter(settings::isAllowed)
				.sorted(Comparator.comparing((ResourceKey<Biome> biome) -> biome.location().toString()))
				.toList();

		Map<ResourceKey<Biome>, Integer> counts = new HashMap<>();
		chosen.forEach(biome -> counts.merge(biome, 1, Integer::sum));

		// Pull the biomes held to their maximum back down
		for (int pass = 0; pass < MAX_SHARE_PASSES; pass++) {
			boolean moved = false;
			for (ResourceKey<Biome> biome : bounded) {
				int excess = counts.getOrDefault(biome, 0) - maxCells(settings, biome, total);
				if (excess <= 0) {
					continue;
				}

				// The table cannot say no, so the biomes that could not take the cell have to be kept out.
				List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> open = new ArrayList<>();
				// The biome being reduced is over its maximum, so it never appears among the open
				// alternatives.
				for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> entry : table.values()) {
					ResourceKey<Biome> other = entry.getSecond();
					if (counts.getOrDefault(other, 0) < maxCells(settings, other, total)) {
						open.add(entry);
					}
				}
				if (open.isEmpty()) {
					continue;
				}
				Climate.ParameterList<ResourceKey<Biome>> alternatives = new Climate.ParameterList<>(open);

				// How expensive it is to see each of this biome's cells live in the next best
				List<Integer> cells = new ArrayList<>();
				Map<Integer, ResourceKey<Biome>> replacement = new HashMap<>();
				long[] cost = new long[total];
				for (int i = 0; i < total; i++) {
					if (!chosen.get(i).equals(biome)) {
						continue;
					}
					ResourceKey<Biome> next = alternatives.findValue(targets[i]);
					replacement.put(i, next);
					cost[i] = fitness(climates.get(next), targets[i]) - fitness(climates.get(biome), targets[i]);
					cells.add(i);
				}
				// Ties are broken by cell index so the same seed gives the same result.
				cells.sort(Comparator.comparingLong((Integer cellIndex) -> cost[cellIndex]).thenComparingInt(cellIndex -> cellIndex));

				// Counts are kept in step with chosen, so this biome has exactly cells.size()
				// cells and excess never exceeds that while its maximum is not negative.
				for (int n = 0; n < excess; n++) {
					int cell = cells.get(n);
					// Moving a cell into its replacement can push that biome over its own maximum,
					// since the open list was checked once for the whole batch. The next pass
					// pulls it back down, which is why the loop repeats.
					move(chosen, counts, cell, replacement.get(cell));
				}
				moved = true;
			}
			if (!moved) {
				break;
			}
		}

		// A biome still above its maximum is over a hard limit; say so rather than ignore it.
		for (ResourceKey<Biome> biome : bounded) {
			if (counts.getOrDefault(biome, 0) > maxCells(settings, biome, total)) {
				WorldPlanner.LOGGER.warn("The biome maximums add up to less than the whole area; {} stays over", biome.location());
			}
		}

		// Raise the biomes starved of cells, taking from a biome that holds more than it needs.
		// The current fit of every cell is kept up to date, so each move is costed against the
		// real fit rather than against a snapshot taken before the first one.
		long[] currentFit = null;
		for (ResourceKey<Biome> biome : bounded) {
			int missing = minCells(settings, biome, total) - counts.getOrDefault(biome, 0);
			if (missing <= 0) {
				continue;
			}
			// Built only when some biome is actually short.
			if (currentFit == null) {
				currentFit = new long[total];
				for (int i = 0; i < total; i++) {
					currentFit[i] = fitness(climates.get(chosen.get(i)), targets[i]);
				}
			}

			List<Integer> cells = new ArrayList<>();
			long[] cost = new long[total];
			for (int i = 0; i < total; i++) {
				if (chosen.get(i).equals(biome)) {
					continue;
				}
				// A biome with no table entries scores UNREACHABLE_FITNESS everywhere, so all its
				// costs tie and it takes the lowest-indexed cells.
				long fit = fitness(climates.get(biome), targets[i]);
				cost[i] = fit - currentFit[i];
				cells.add(i);
			}
			cells.sort(Comparator.comparingLong((Integer cellIndex) -> cost[cellIndex]).thenComparingInt(cellIndex -> cellIndex));

			for (int cell : cells) {
				if (missing == 0) {
					break;
				}
				ResourceKey<Biome> donor = chosen.get(cell);
				// A donor gives up a cell only while it stays above its own minimum, so minimums
				// already met are not undone.
				if (counts.getOrDefault(donor, 0) > minCells(settings, donor, total)) {
					move(chosen, counts, cell, biome);
					// The cost is the new fit minus the old, so adding it gives the cell's fit
					// after the move.
					currentFit[cell] += cost[cell];
					missing--;
				}
			}
			if (missing > 0) {
				WorldPlanner.LOGGER.warn("Not enough room for every biome minimum; {} is {} cells short", biome.location(), missing);
			}
		}
	}

	private static void move(List<ResourceKey<Biome>> chosen, Map<ResourceKey<Biome>, Integer> counts, int cell, ResourceKey<Biome> to) {
		counts.merge(chosen.get(cell), -1, Integer::sum);
		counts.merge(to, 1, Integer::sum);
		chosen.set(cell, to);
	}

	private static int minCells(RandomizerSettings.Biomes settings, ResourceKey<Biome> biome, int total) {
		RandomizerSettings.Limit share = settings.share(biome);
		int min = share.hasMin() ? (int) Math.ceil(Math.min(share.min(), 100) * total / 100.0) : 0;
		if (settings.allMustAppear() && settings.isAllowed(biome)) {
			// It has to be in the world at all, whether or not anyone asked for a share of it.
			// Only for one that could actually be placed, or the rest could never add up to the whole.
			min = Math.max(min, 1);
		}
		// Capping the minimum by the maximum lets the raising loop add cells without a maximum
		// check. Example: 15% of 30 cells gives a minimum of 5 (rounded up) but a maximum of 4
		// (rounded down), so 4 is used.
		return Math.min(min, maxCells(settings, biome, total));
	}

	private static int maxCells(RandomizerSettings.Biomes settings, ResourceKey<Biome> biome, int total) {
		RandomizerSettings.Limit share = settings.share(biome);
		if (!share.hasMax()) {
			return total;
		}
		int max = (int) Math.floor(Math.min(share.max(), 100) * total / 100.0);
		// An explicit maximum of 0 keeps the biome out even when all must appear.
		if (settings.allMustAppear() && share.max() > 0 && settings.isAllowed(biome)) {
			// It has to be in the world at all, so it has to get one.
			// Only for one that could actually be placed, or all must appear could never be met.
			max = Math.max(max, 1);
		}
		return max;
	}

	/** How far the climate at this position is from what noise produces in this biome. */
	private static long fitness(@Nullable List<Climate.ParameterPoint> points, Climate.TargetPoint target) {
		if (points == null) {
			// Not something the alternatives can supply either, only ever ranked worst of all.
			return UNREACHABLE_FITNESS;
		}
		long best = Long.MAX_VALUE;
		for (Climate.ParameterPoint point : points) {
			// The offset adds a fixed penalty that does not depend on the target.
			long fitness = square(point.temperature().distance(target.temperature()))
					+ square(point.humidity().distance(target.humidity()))
					+ square(point.continentalness().distance(target.continentalness()))
					+ square(point.erosion().distance(target.erosion()))
					+ square(point.depth().distance(target.depth()))
					+ square(point.weirdness().distance(target.weirdness()))
					+ square(point.offset());
			best = Math.min(best, fitness);
		}
		return best;
	}

	private static long square(long value) {
		return value * value;
	}

	/**
	 * The climate table to pick from, or {@code null} if no biome qualifies.
	 *
	 * <p>The overworld table is used whole when no biome list is set and every axis is used.
	 */
	@Nullable
	private static Climate.ParameterList<ResourceKey<Biome>> biomeTable(RandomizerSettings.Biomes settings, HolderLookup.Provider registries) {
		Climate.ParameterList<ResourceKey<Biome>> overworld = overworldTable(registries);
		if (settings.allowed() == null && settings.useTemperature() && settings.useDepth()) {
			return overworld;
		}

		List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> entries = new ArrayList<>();
		for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> entry : overworld.values()) {
			if (settings.allowed() != null && !settings.allowed().contains(entry.getSecond())) {
				continue;
			}
			// Opening up only the axis that was asked for leaves climates this biome occupies
			// still belonging to it, just over a wider stretch of the world.
			entries.add(Pair.of(relax(entry.getFirst(), settings), entry.getSecond()));
		}
		return entries.isEmpty() ? null : new Climate.ParameterList<>(entries);
	}

	private static Climate.ParameterList<ResourceKey<Biome>> overworldTable(HolderLookup.Provider registries) {
		Climate.ParameterList<Holder<Biome>> loaded = registries.lookup(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
				.flatMap(lists -> lists.get(MultiNoiseBiomeSourceParameterLists.OVERWORLD))
				.map(list -> list.value().parameters())
				.orElse(null);
		if (loaded != null) {
			List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> entries = new ArrayList<>();
			for (Pair<Climate.ParameterPoint, Holder<Biome>> entry : loaded.values()) {
				entry.getSecond().unwrapKey().ifPresent(key -> entries.add(Pair.of(entry.getFirst(), key)));
			}
			if (!entries.isEmpty()) {
				return new Climate.ParameterList<>(entries);
			}
		}
		// Used when the registry has no overworld list or none of its biomes has a key.
		return MultiNoiseBiomeSourceParameterList.knownPresets().get(MultiNoiseBiomeSourceParameterList.Preset.OVERWORLD);
	}

	/** Opens a climate point up on the axes that are not being governed. */
	private static Climate.ParameterPoint relax(Climate.ParameterPoint point, RandomizerSettings.Biomes settings) {
		// Temperature or depth that is not used is widened to ANY, so it no longer decides which
		// biome wins.
		if (settings.useTemperature() && settings.useDepth()) {
			return point;
		}
		return new Climate.ParameterPoint(
				settings.useTemperature() ? point.temperature() : ANY,
				point.humidity(),
				point.continentalness(),
				point.erosion(),
				settings.useDepth() ? point.depth() : ANY,
				point.weirdness(),
				point.offset());
	}

	private static void randomizeStructures(WorldPlan plan, long seed, HolderLookup.Provider registries, RandomizerSettings.Structures settings, @Nullable Set<Long> region) {
		HolderLookup.RegistryLookup<Biome> biomeLookup = registries.lookupOrThrow(Registries.BIOME);
		List<Holder.Reference<Structure>> all = registries.lookupOrThrow(Registries.STRUCTURE).listElements()
				.filter(candidate -> allowed(candidate, settings))
				.toList();
		// A type whose limit allows none is never a candidate.
		List<Holder.Reference<Structure>> candidates = new ArrayList<>(all);
		candidates.removeIf(candidate -> !settings.limit(candidate.key()).allowsMore(0));
		Map<ResourceKey<Structure>, Integer> placed = new HashMap<>();
		Set<Long> used = new HashSet<>();
		// Higher density means a tighter grid, never tighter than every second cell.
		int spacing = Math.max(2, 34 - settings.density() / 4);
		// Mixed with a different constant than the terrain noise, so structures and terrain draw
		// separate streams from one seed.
		RandomSource random = RandomSource.create(seed ^ 0x5ca1ab1eL);

		// Candidate cells and placement draw from the same random source, so changing the order of
		// draws changes every placement.
		for (long key : candidateCells(plan, spacing, random, region)) {
			if (candidates.isEmpty()) {
				break;
			}
			int x = WorldPlan.keyToCellX(key);
			int z = WorldPlan.keyToCellZ(key);
			Holder.Reference<Structure> chosen;
			if (settings.followBiomes()) {
				// A biome the registry does not hold gets no structure.
				Holder<Biome> biome = biomeLookup.get(plan.biomeAt(x, z)).orElse(null);
				chosen = biome == null ? null : pickForBiome(candidates, biome, random);
			} else {
				chosen = candidates.get(random.nextInt(candidates.size()));
			}
			if (chosen != null) {
				// Each grid square yields one cell and region keys are distinct, so this loop
				// never places twice on one cell.
				place(plan, x, z, chosen, placed, used);
				if (!settings.limit(chosen.key()).allowsMore(placed.get(chosen.key()))) {
					// Once a type reaches its limit it is dropped, and the loop ends when none
					// remain.
					candidates.remove(chosen);
				}
			}
		}

		// A type that still has cells owed is asked for those cells directly, wherever it can land.
		for (Holder.Reference<Structure> structure : all) {
			RandomizerSettings.Limit limit = settings.limit(structure.key());
			int wanted = limit.hasMin() ? limit.min() : 0;
			if (settings.allMustAppear() && limit.allowsMore(0)) {
				// At least one of anything the randomiser is allowed to place.
				wanted = Math.max(wanted, 1);
			}
			int missing = wanted - placed.getOrDefault(structure.key(), 0);
			for (int i = 0; i < missing; i++) {
				Long cell = freeCell(plan, random, region, used, settings.followBiomes() ? structure : null, biomeLookup);
				if (cell == null) {
					WorldPlanner.LOGGER.warn("Only room for {} of the {} {} asked for",
							placed.getOrDefault(structure.key(), 0), wanted, structure.key().location());
					break;
				}
				place(plan, WorldPlan.keyToCellX(cell), WorldPlan.keyToCellZ(cell), structure, placed, used);
			}
		}
	}

	private static void place(WorldPlan plan, int x, int z, Holder.Reference<Structure> structure, Map<ResourceKey<Structure>, Integer> placed, Set<Long> used) {
		plan.placeStructure(x, z, structure.key());
		placed.merge(structure.key(), 1, Integer::sum);
		used.add(WorldPlan.cellKey(x, z));
	}

	/** A cell in the area that no marker occupies, in a biome the structure accepts when one is wanted. */
	@Nullable
	private static Long freeCell(WorldPlan plan, RandomSource random, @Nullable Set<Long> region, Set<Long> used, @Nullable Holder.Reference<Structure> biomeFor, HolderLookup.RegistryLookup<Biome> biomeLookup) {
		// Sorted so the cells picked depend only on the seed, not on set iteration order.
		List<Long> area = region == null ? null : region.stream().sorted().toList();
		int cellCount = area == null ? plan.size() * plan.size() : area.size();
		if (used.size() >= cellCount) {
			return null;
		}
		// With a biome wanted and none reachable after a long search, the structure still has
		// to go somewhere. Anywhere free is better than leaving its count short.
		Long fallback = null;
		// The search is random and bounded, so it can return null after MIN_PLACEMENT_ATTEMPTS
		// misses even while free cells remain.
		for (int attempt = 0; attempt < MIN_PLACEMENT_ATTEMPTS; attempt++) {
			long key = area == null
					? WorldPlan.cellKey(random.nextInt(plan.size()), random.nextInt(plan.size()))
					: area.get(random.nextInt(area.size()));
			int x = WorldPlan.keyToCellX(key);
			int z = WorldPlan.keyToCellZ(key);
			// Region keys outside the plan are never chosen.
			if (used.contains(key) || !plan.inBounds(x, z)) {
				continue;
			}
			if (biomeFor == null) {
				return key;
			}
			Holder<Biome> biome = biomeLookup.get(plan.biomeAt(x, z)).orElse(null);
			if (biome != null && biomeFor.value().biomes().contains(biome)) {
				return key;
			}
			// The first free cell seen is kept, to be used if no cell in a matching biome turns
			// up.
			if (fallback == null) {
				fallback = key;
			}
		}
		return fallback;
	}

	private static boolean allowed(Holder.Reference<Structure> candidate, RandomizerSettings.Structures settings) {
		return settings.allowed() == null || settings.allowed().contains(candidate.key());
	}

	/** One candidate per grid square of the given spacing, jittered within it, in a fixed order. */
	private static List<Long> candidateCells(WorldPlan plan, int spacing, RandomSource random, @Nullable Set<Long> region) {
		List<Long> cells = new ArrayList<>();
		if (region != null) {
			// Thin the region out by the same factor so the density reads the same as outside of it.
			int perBlock = spacing * spacing;
			region.stream().sorted().forEach(key -> {
				if (plan.inBounds(WorldPlan.keyToCellX(key), WorldPlan.keyToCellZ(key)) && random.nextInt(perBlock) == 0) {
					cells.add(key);
				}
			});
			return cells;
		}
		for (int cellZ = 0; cellZ < plan.size(); cellZ += spacing) {
			for (int cellX = 0; cellX < plan.size(); cellX += spacing) {
				// Jitter can run past the far edge on the last row or column, hence the bounds
				// check.
				int x = cellX + random.nextInt(spacing);
				int z = cellZ + random.nextInt(spacing);
				if (plan.inBounds(x, z)) {
					cells.add(WorldPlan.cellKey(x, z));
				}
			}
		}
		return cells;
	}

	@Nullable
	private static Holder.Reference<Structure> pickForBiome(List<Holder.Reference<Structure>> candidates, Holder<Biome> biome, RandomSource random) {
		// Draws are with replacement and limited to STRUCTURE_BIOME_ATTEMPTS, so a cell can get
		// nothing even when a fitting type exists.
		for (int attempt = 0; attempt < STRUCTURE_BIOME_ATTEMPTS; attempt++) {
			Holder.Reference<Structure> candidate = candidates.get(random.nextInt(candidates.size()));
			if (candidate.value().biomes().contains(biome)) {
				return candidate;
			}
		}
		return null;
	}

	private static void randomizeTerrain(WorldPlan plan, long seed, RandomizerSettings.Terrain settings, @Nullable Set<Long> region) {
		// Band-limited so we get hills and valleys rather than per cell static
		NormalNoise noise = NormalNoise.create(RandomSource.create(seed ^ 0x7e44a1bL), -5, new double[] {1, 0.6, 0.3});
		int limit = settings.max();
		for (int cellZ = 0; cellZ < plan.size(); cellZ++) {
			for (int cellX = 0; cellX < plan.size(); cellX++) {
				if (!selected(region, cellX, cellZ)) {
					continue;
				}
				// Noise is read at the absolute cell position, so a region blends with the cells
				// around it.
				double height = settings.offset() + noise.getValue(cellX, 0, cellZ) * settings.amplitude();
				if (settings.followBiome()) {
					height += BiomeTerrainParameters.naturalElevation(plan.biomeAt(cellX, cellZ));
				}
				// Rounded, then held to plus or minus the limit. Example: 70.6 with a limit of 64
				// becomes 64.
				plan.setTargetHeight(cellX, cellZ, Mth.clamp((int) Math.round(height), -limit, limit));
			}
		}
	}

	private static boolean selected(@Nullable Set<Long> region, int cellX, int cellZ) {
		return region == null || region.contains(WorldPlan.cellKey(cellX, cellZ));
	}
}

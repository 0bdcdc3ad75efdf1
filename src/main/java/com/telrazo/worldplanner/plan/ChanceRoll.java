package com.telrazo.worldplanner.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Seeded rolls of a plan's chance groups, and baking of the picks into a plan copy.
 */
public final class ChanceRoll {
	/**
	 * @param group chance group index, spot index inside the group, the rolled id (null: "none") and
	 *              the chunk of the spot the pick landed on
	 */
	public record Pick(int group, int spot, @Nullable ResourceLocation id, long chunk) {
	}

	private ChanceRoll() {
	}

	/**
	 * All picks of all active groups, fully determined by (plan, seed). Each group draws from its own
	 * random stream derived from the seed and the group index.
	 */
	public static List<ChanceRoll.Pick> roll(WorldPlan plan, long seed) {
		List<ChanceRoll.Pick> picks = new ArrayList<>();
		List<ChanceGroup> groups = plan.chanceGroups();
		for (int group = 0; group < groups.size(); group++) {
			ChanceGroup chanceGroup = groups.get(group);
			if (chanceGroup.isActive()) {
				// Inactive groups draw nothing, and each group's picks depend only on the seed,
				// its index and its own contents.
				rollGroup(plan, group, chanceGroup, new Random(mix(seed, group)), picks);
			}
		}
		return picks;
	}

	/**
	 * A copy with every pick baked in: structure picks are placed at the picked chunk's cell, biome
	 * picks paint the cells of every chunk in the picked spot, and the groups are removed from the copy.
	 */
	public static WorldPlan resolve(WorldPlan plan, long seed) {
		WorldPlan resolved = plan.copy();
		// No groups: the copy is returned as is and nothing is rolled.
		if (plan.chanceGroups().isEmpty()) {
			return resolved;
		}
		for (ChanceRoll.Pick pick : roll(plan, seed)) {
			// A null id (a "none" pick or an empty pool) leaves the plan unchanged.
			if (pick.id != null) {
				ChanceGroup group = plan.chanceGroups().get(pick.group);
				if (group.kind() == ChanceGroup.Kind.STRUCTURE) {
					resolved.placeStructure(
							resolved.chunkToCell(WorldPlan.keyToCellX(pick.chunk)),
							resolved.chunkToCell(WorldPlan.keyToCellZ(pick.chunk)),
							ResourceKey.create(Registries.STRUCTURE, pick.id)
					);
				} else {
					ResourceKey<Biome> biome = ResourceKey.create(Registries.BIOME, pick.id);
					//paint every chunk of the picked spot
					for (long chunk : group.spots().get(pick.spot).chunks()) {
						resolved.paintBiome(
								resolved.chunkToCell(WorldPlan.keyToCellX(chunk)),
								resolved.chunkToCell(WorldPlan.keyToCellZ(chunk)),
								biome
						);
					}
				}
			}
		}
		//baked
		resolved.setChanceGroups(List.of());
		return resolved;
	}

	private static void rollGroup(WorldPlan plan, int group, ChanceGroup chanceGroup, Random random, List<ChanceRoll.Pick> out) {
		//only spots with at least one chunk on the current grid can be picked; the spot count is
		//uniform over [min_spots, max_spots], capped by the usable spots
		List<Integer> usable = new ArrayList<>();
		for (int spot = 0; spot < chanceGroup.spots().size(); spot++) {
			if (!onGrid(plan, chanceGroup.spots().get(spot)).isEmpty()) {
				usable.add(spot);
			}
		}
		// The bound is at least 1 because the constructor keeps maxSpots >= minSpots: min 1, max 3
		// gives 1, 2 or 3.
		int count = chanceGroup.minSpots() + random.nextInt(chanceGroup.maxSpots() - chanceGroup.minSpots() + 1);
		count = Math.min(count, usable.size());
		//shuffle picks the thrown spots, which are then handled in spot index order
		Collections.shuffle(usable, random);
		List<Integer> thrown = new ArrayList<>(usable.subList(0, count));
		// Sorting fixes the draw order, so which option and chunk a spot gets depends on which
		// spots were thrown, not on the shuffled order.
		Collections.sort(thrown);
		List<ChanceGroup.Option> pool = new ArrayList<>(chanceGroup.options());
		for (int spot : thrown) {
			ChanceGroup.Option option = draw(pool, random);
			ResourceLocation id = option == null ? null : option.id().orElse(null);
			// Only a real id is withdrawn; records compare by value, so remove drops the first
			// equal option.
			if (option != null && chanceGroup.noRepeat() && id != null) {
				//a pick is gone for the rest of this group; an empty option stays in the pool
				pool.remove(option);
			}
			List<Long> chunks = onGrid(plan, chanceGroup.spots().get(spot));
			// The chunk is drawn after the option from the same stream; reordering these draws
			// changes every later pick for the same seed.
			out.add(new ChanceRoll.Pick(group, spot, id, chunks.get(random.nextInt(chunks.size()))));
		}
	}

	/**
	 * Weighted draw over the remaining options, null when the pool is (effectively) empty
	 */
	@Nullable
	private static ChanceGroup.Option draw(List<ChanceGroup.Option> pool, Random random) {
		int total = 0;
		for (ChanceGroup.Option option : pool) {
			total += option.weight();
		}
		// A pool whose options all weigh zero yields no option.
		if (total <= 0) {
			return null;
		}
		// Weights 3 and 1 give total 4: rolls 0-2 pick the first option, roll 3 the second.
		int roll = random.nextInt(total);
		for (ChanceGroup.Option option : pool) {
			roll -= option.weight();
			if (roll < 0) {
				return option;
			}
		}
		return null;
	}

	private static List<Long> onGrid(WorldPlan plan, ChanceGroup.Spot spot) {
		List<Long> chunks = new ArrayList<>(spot.chunks().length);
		for (long chunk : spot.chunks()) {
			// Chunks whose cell falls outside the current grid are dropped, so a resized plan only
			// picks chunks still on it.
			if (plan.inBounds(plan.chunkToCell(WorldPlan.keyToCellX(chunk)), plan.chunkToCell(WorldPlan.keyToCellZ(chunk)))) {
				chunks.add(chunk);
			}
		}
		return chunks;
	}

	/**
	 * Splits the master seed per group (SplitMix64-style mixing)
	 */
	private static long mix(long seed, int group) {
		// group + 1 keeps group 0 from using the bare seed.
		long z = seed + 0x9E3779B97F4A7C15L * (group + 1);
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

}

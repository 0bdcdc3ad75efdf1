package com.telrazo.worldplanner.plan;

import com.telrazo.worldplanner.worldgen.BiomeTerrainParameters;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * An N×N map of chunks centred on chunk (0,0): cell (N/2, N/2) is the centre chunk.
 *
 * <p>A plan paints the biome of every chunk ({@code -1} = unpainted, which counts as the
 * default biome) and optionally a list of {@link PlannedStructure}s placed on cells. Paths are
 * a separate {@link PlannedPath} list.
 *
 * <p>The size is chosen up front and never changes after construction; {@link #resized(int)}
 * returns a new plan.
 */
public class WorldPlan {
	/** Blocks per chunk. */
	public static final int BLOCKS_PER_CELL = 16;
	/**
	 * The constructor clamps any requested size into this range. For example, create with size 2
	 * gives an 8×8 plan.
	 */
	public static final int MIN_SIZE = 8;
	public static final int MAX_SIZE = 1024;
	/** Marker for an unpainted chunk. Not part of the palette. */
	public static final int UNPAINTED = -1;

	/** Additional plan fields; every one is optional so plans without them still load. */
	private record Extras(boolean worldBorder,
						  List<PlannedLake> lakes,
						  Optional<IntStream> heights,
						  List<PlanRule> rules,
						  List<ChanceGroup> chances) {
		/**
		 * RecordCodecBuilder.group accepts at most 16 fields, and the plan codec already uses 15.
		 * The remaining fields therefore sit in this MapCodec, which reads and writes them flat in
		 * the same map as the others. New optional fields belong here.
		 */
		static final MapCodec<Extras> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("world_border", false).forGetter(Extras::worldBorder),
				PlannedLake.CODEC.listOf().optionalFieldOf("lakes", List.of()).forGetter(Extras::lakes),
				Codec.INT_STREAM.optionalFieldOf("heights").forGetter(Extras::heights),
				PlanRule.CODEC.listOf().optionalFieldOf("rules", List.of()).forGetter(Extras::rules),
				ChanceGroup.CODEC.listOf().optionalFieldOf("chances", List.of()).forGetter(Extras::chances)
		).apply(instance, Extras::new));
	}

	public static final Codec<WorldPlan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("name").forGetter(WorldPlan::name),
			Codec.INT.fieldOf("size").forGetter(WorldPlan::size),
			ResourceKey.codec(Registries.BIOME).fieldOf("default_biome").forGetter(WorldPlan::defaultBiome),
			ResourceKey.codec(Registries.BIOME).listOf().fieldOf("palette").forGetter(WorldPlan::palette),
			Codec.INT_STREAM.fieldOf("cells").forGetter(plan -> IntStream.of(plan.cells)),
			PlannedStructure.CODEC.listOf().fieldOf("structures").forGetter(WorldPlan::structureList),
			Codec.BOOL.optionalFieldOf("vanilla_structures", false).forGetter(WorldPlan::vanillaStructures),
			// Legacy elevation offsets: read for migration, never written.
			Codec.INT_STREAM.optionalFieldOf("elevation").forGetter(plan -> Optional.empty()),
			Codec.unboundedMap(ResourceKey.codec(Registries.BIOME), Codec.INT)
					.optionalFieldOf("biome_colors", Map.of()).forGetter(WorldPlan::biomeColors),
			Codec.unboundedMap(ResourceKey.codec(Registries.STRUCTURE), ResourceKey.codec(Registries.ITEM))
					.optionalFieldOf("structure_icons", Map.of()).forGetter(WorldPlan::structureIcons),
			Codec.BOOL.optionalFieldOf("pregen_by_percent", true).forGetter(WorldPlan::pregenByPercent),
			Codec.INT.optionalFieldOf("pregen_amount", 0).forGetter(WorldPlan::pregenAmount),
			PlannedPath.CODEC.listOf().optionalFieldOf("paths", List.of()).forGetter(WorldPlan::paths),
			SavedSelection.CODEC.listOf().optionalFieldOf("saved_selections", List.of()).forGetter(WorldPlan::savedSelections),
			Codec.INT_STREAM.optionalFieldOf("spawn").forGetter(plan -> plan.spawnSet
					? Optional.of(IntStream.of(plan.spawnX, plan.spawnZ)) : Optional.empty()),
			Extras.CODEC.forGetter(plan -> new Extras(
					plan.worldBorder, List.copyOf(plan.lakes),
					plan.hasTargetHeights() ? Optional.of(IntStream.of(plan.heights)) : Optional.empty(),
					List.copyOf(plan.rules), List.copyOf(plan.chanceGroups))))
			.apply(instance, WorldPlan::new));

	private String name;
	private final int size;
	private ResourceKey<Biome> defaultBiome;
	private final List<ResourceKey<Biome>> palette;
	private final int[] cells; // palette index, or UNPAINTED, row-major [z * size + x]
	/**
	 * Insertion order is kept, so structureList and the saved file list structures in the order
	 * they were placed.
	 */
	private final Map<Long, ResourceKey<Structure>> structures = new LinkedHashMap<>(); // cellKey -> structure
	private boolean vanillaStructures;
	/** Absolute target ground heights in blocks, {@link #NATURAL} where nothing is set. */
	private final int[] heights;
	/**
	 * This sits far below MIN_TARGET_HEIGHT, so it can never collide with a clamped height.
	 * setTargetHeight must test for it before clamping, or it would turn into -128.
	 */
	public static final int NATURAL = Integer.MIN_VALUE;
	public static final int MAX_ELEVATION = 128;
	public static final int MIN_TARGET_HEIGHT = -128;
	public static final int MAX_TARGET_HEIGHT = 256;

	// Display colours and icons, stored with the plan.
	private final Map<ResourceKey<Biome>, Integer> biomeColors = new LinkedHashMap<>();
	private final Map<ResourceKey<Structure>, ResourceKey<Item>> structureIcons = new LinkedHashMap<>();
	/** Pregen target; the amount is a percent or a chunk count depending on {@link #pregenByPercent}. */
	private boolean pregenByPercent;
	private int pregenAmount;

	private final List<PlannedPath> paths = new ArrayList<>();
	private final List<SavedSelection> savedSelections = new ArrayList<>();

	/** Player spawn in block coordinates, when set. */
	private boolean spawnSet;
	private int spawnX, spawnZ;

	/** Whether the build finishes with a world border. Off by default. */
	private boolean worldBorder;

	private final List<PlannedLake> lakes = new ArrayList<>();

	/** See {@link PlanRule}. */
	private final List<PlanRule> rules = new ArrayList<>();

	private final List<ChanceGroup> chanceGroups = new ArrayList<>();

	/** Null until a file has been set. */
	@Nullable
	private transient Path file;
	/**
	 * dirty tracks unsaved edits and is cleared on save. revision keeps growing, so watchers can
	 * detect any edit, even one made after a save.
	 */
	private transient boolean dirty;
	/** Counts edits; unlike the dirty flag it is never reset. */
	private transient int revision;

	private WorldPlan(String name, int size, ResourceKey<Biome> defaultBiome, List<ResourceKey<Biome>> palette, IntStream cells,
					  List<PlannedStructure> structures, boolean vanillaStructures, Optional<IntStream> legacyElevation,
					  Map<ResourceKey<Biome>, Integer> biomeColors, Map<ResourceKey<Structure>, ResourceKey<Item>> structureIcons,
					  boolean pregenByPercent, int pregenAmount, List<PlannedPath> paths, List<SavedSelection> savedSelections, Optional<IntStream> spawn,
					  Extras extras) {
		this.name = name;
		// An out-of-range size is clamped, and the arrays below use the clamped size. Stored cell
		// data longer than size*size is cut off; shorter data leaves the rest UNPAINTED.
		this.size = Mth.clamp(size, MIN_SIZE, MAX_SIZE);
		this.defaultBiome = defaultBiome;
		this.palette = new ArrayList<>(palette);
		this.vanillaStructures = vanillaStructures;
		this.cells = new int[this.size * this.size];
		Arrays.fill(this.cells, UNPAINTED);
		int[] stored = cells.toArray();
		System.arraycopy(stored, 0, this.cells, 0, Math.min(stored.length, this.cells.length));
		for (PlannedStructure planned : structures) {
			// If two stored entries share a cell, the later one wins.
			this.structures.put(cellKey(planned.cellX(), planned.cellZ()), planned.structure());
		}
		this.heights = new int[this.size * this.size];
		Arrays.fill(this.heights, NATURAL);
		extras.heights().ifPresent(values -> {
			int[] storedHeights = values.toArray();
			System.arraycopy(storedHeights, 0, this.heights, 0, Math.min(storedHeights.length, this.heights.length));
		});
		// Older plans stored elevation offsets from the biome's natural height; convert them to
		// absolute targets.
		if (extras.heights().isEmpty()) {
			legacyElevation.ifPresent(values -> {
				int[] offsets = values.toArray();
				for (int slot = 0; slot < Math.min(offsets.length, this.heights.length); slot++) {
					if (offsets[slot] != 0) {
						this.heights[slot] = clampHeight(offsets[slot]
								+ BiomeTerrainParameters.naturalElevation(
								biomeAt(slot % this.size, slot / this.size)));
					}
				}
			});
		}
		this.biomeColors.putAll(biomeColors);
		this.structureIcons.putAll(structureIcons);
		this.pregenByPercent = pregenByPercent;
		// A negative amount is stored as 0, which pregenChunkCount treats as no pregen.
		this.pregenAmount = Math.max(0, pregenAmount);
		this.paths.addAll(paths);
		this.savedSelections.addAll(savedSelections);
		spawn.ifPresent(values -> {
			int[] xz = values.toArray();
			// A spawn array shorter than two values is ignored, and the spawn stays unset.
			if (xz.length >= 2) {
				this.spawnSet = true;
				this.spawnX = xz[0];
				this.spawnZ = xz[1];
			}
		});
		this.worldBorder = extras.worldBorder();
		this.lakes.addAll(extras.lakes());
		this.rules.addAll(extras.rules());
		this.chanceGroups.addAll(extras.chances());
	}

	/**
	 * New plans default to plains, percent mode with amount 0, and no spawn or border.
	 */
	public static WorldPlan create(String name, int size) {
		return new WorldPlan(name, size, Biomes.PLAINS, List.of(), IntStream.empty(), List.of(),
				false, Optional.empty(), Map.of(), Map.of(), true, 0, List.of(), List.of(),
				Optional.empty(), new Extras(false, List.of(), Optional.empty(), List.of(), List.of()));
	}

	/** A copy that shares no mutable collections with this plan. */
	public WorldPlan copy() {
		// The transient fields (file, dirty, revision) start fresh in the copy. Heights pass
		// through extras, so no legacy conversion runs.
		return new WorldPlan(name, size, defaultBiome, palette, IntStream.of(cells), structureList(), vanillaStructures,
				Optional.empty(), biomeColors, structureIcons, pregenByPercent, pregenAmount, paths,
				savedSelections, spawnSet ? Optional.of(IntStream.of(spawnX, spawnZ)) : Optional.empty(),
				new Extras(worldBorder, lakes, Optional.of(IntStream.of(heights)), rules, chanceGroups));
	}

	/**
	 * A copy at a new size, centred on the same chunk: every cell keeps the chunk it anchors,
	 * and cells that fall outside the new size are dropped.
	 */
	public WorldPlan resized(int newSize) {
		WorldPlan copy = create(name, newSize);
		copy.defaultBiome = defaultBiome;
		copy.vanillaStructures = vanillaStructures;
		copy.biomeColors.putAll(biomeColors);
		copy.structureIcons.putAll(structureIcons);
		copy.pregenByPercent = pregenByPercent;
		copy.pregenAmount = pregenAmount;
		copy.worldBorder = worldBorder;
		copy.spawnSet = spawnSet;
		copy.spawnX = spawnX;
		copy.spawnZ = spawnZ;
		copy.paths.addAll(paths);
		copy.lakes.addAll(lakes);
		copy.rules.addAll(rules);
		copy.chanceGroups.addAll(chanceGroups);
		copy.savedSelections.addAll(savedSelections);
		// The resized plan keeps the original file, so saving it overwrites the same path.
		copy.file = file;
		// Each old cell is mapped through its chunk coordinate. For example, going from 10 to 8,
		// old cell 1 is chunk -4, which becomes new cell 0. Old cell 0 is chunk -5, which becomes
		// new cell -1 and is skipped.
		for (int czSlot = 0; czSlot < size; czSlot++) {
			int newZ = copy.chunkToCell(cellToChunk(czSlot));
			for (int cxSlot = 0; cxSlot < size; cxSlot++) {
				int newX = copy.chunkToCell(cellToChunk(cxSlot));
				if (!copy.inBounds(newX, newZ)) {
					continue;
				}
				ResourceKey<Biome> biome = paintedBiomeAt(cxSlot, czSlot);
				if (biome != null) {
					// The copy builds its palette afresh through paintBiome. Only biomes actually
					// painted carry over, and unused palette entries are dropped.
					copy.paintBiome(newX, newZ, biome);
				}
				// On a fresh plan every height is already NATURAL. Copying NATURAL is a no-op, and
				// a set height is re-clamped to the same value.
				copy.setTargetHeight(newX, newZ, targetHeightAt(cxSlot, czSlot));
				var placed = structureAt(cxSlot, czSlot);
				if (placed != null) {
					copy.placeStructure(newX, newZ, placed);
				}
			}
		}
		// Set unconditionally, because the size changed even if nothing was painted, placed or
		// raised.
		copy.dirty = true;
		return copy;
	}

	/** Whether every painted chunk, placed structure and target height survives shrinking to {@code newSize}. */
	public boolean fitsWithin(int newSize) {
		if (newSize >= size) {
			return true;
		}
		// This computes the inclusive range of cells kept on each axis. Shrinking 10 to 8 keeps
		// cells 1..8.
		int keptFrom = size / 2 - newSize / 2;
		int keptTo = keptFrom + newSize - 1;
		for (int cz = 0; cz < size; cz++) {
			for (int cx = 0; cx < size; cx++) {
				boolean occupied = paintedBiomeAt(cx, cz) != null || structureAt(cx, cz) != null
						|| targetHeightAt(cx, cz) != NATURAL;
				if (occupied && (cx < keptFrom || cx > keptTo || cz < keptFrom || cz > keptTo)) {
					return false;
				}
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ colours and icons

	public Map<ResourceKey<Biome>, Integer> biomeColors() {
		return Collections.unmodifiableMap(biomeColors);
	}

	public Map<ResourceKey<Structure>, ResourceKey<Item>> structureIcons() {
		return Collections.unmodifiableMap(structureIcons);
	}

	/** The colour assigned to a biome, or null when none is set. */
	@Nullable
	public Integer biomeColor(ResourceKey<Biome> biome) {
		return biomeColors.get(biome);
	}

	/** Null removes the assigned colour. */
	public void setBiomeColor(ResourceKey<Biome> biome, @Nullable Integer color) {
		if (color == null) {
			biomeColors.remove(biome);
		} else {
			biomeColors.put(biome, color);
		}
		markChanged();
	}

	@Nullable
	public ResourceKey<Item> structureIcon(ResourceKey<Structure> structure) {
		return structureIcons.get(structure);
	}

	public void setStructureIcon(ResourceKey<Structure> structure, @Nullable ResourceKey<Item> icon) {
		if (icon == null) {
			structureIcons.remove(structure);
		} else {
			structureIcons.put(structure, icon);
		}
		markChanged();
	}

	public String name() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		markChanged();
	}

	public int size() {
		return size;
	}

	public int sizeInBlocks() {
		return size * BLOCKS_PER_CELL;
	}

	public ResourceKey<Biome> defaultBiome() {
		return defaultBiome;
	}

	public void setDefaultBiome(ResourceKey<Biome> biome) {
		this.defaultBiome = biome;
		markChanged();
	}

	public boolean vanillaStructures() {
		return vanillaStructures;
	}

	public void setVanillaStructures(boolean vanillaStructures) {
		this.vanillaStructures = vanillaStructures;
		markChanged();
	}

	public boolean pregenByPercent() {
		return pregenByPercent;
	}

	public int pregenAmount() {
		return pregenAmount;
	}

	public void setPregen(boolean byPercent, int amount) {
		this.pregenByPercent = byPercent;
		this.pregenAmount = Math.max(0, amount);
		markChanged();
	}

	/** The pregen target as a chunk count, whichever mode the amount is in. */
	public int pregenChunkCount() {
		if (pregenAmount <= 0) {
			return 0;
		}
		int total = size * size;
		if (!pregenByPercent) {
			// In count mode the amount is capped at the number of chunks in the plan.
			return Math.min(pregenAmount, total);
		}
		// The percent is capped at 100 and rounded. For size 8 (64 chunks), 50% gives 32 and 33%
		// gives 21.12, which rounds to 21.
		return (int) Math.min(total, Math.round(total * (double) Math.min(pregenAmount, 100) / 100.0));
	}

	public boolean spawnSet() {
		return spawnSet;
	}

	public int spawnX() {
		return spawnX;
	}

	public int spawnZ() {
		return spawnZ;
	}

	public void setSpawn(int blockX, int blockZ) {
		this.spawnSet = true;
		this.spawnX = blockX;
		this.spawnZ = blockZ;
		markChanged();
	}

	public void clearSpawn() {
		// Clearing an unset spawn is not counted as an edit.
		if (!spawnSet) {
			return;
		}
		spawnSet = false;
		markChanged();
	}

	public boolean worldBorder() {
		return worldBorder;
	}

	public void setWorldBorder(boolean worldBorder) {
		this.worldBorder = worldBorder;
		markChanged();
	}

	@Nullable
	public Path file() {
		return file;
	}

	/**
	 * Setting the file does not count as an edit and leaves dirty unchanged.
	 */
	public void setFile(Path file) {
		this.file = file;
	}

	private void markChanged() {
		this.dirty = true;
		this.revision++;
	}

	public int revision() {
		return revision;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void clearDirty() {
		this.dirty = false;
	}

	// ------------------------------------------------------------------ grid coordinates

	/** Cell index for a chunk coordinate: chunk (0,0) is the centre cell. */
	public int chunkToCell(int chunkCoord) {
		// Integer division puts the centre at size/2. With size 8, cells 0..7 are chunks -4..3.
		// With size 9, cells 0..8 are chunks -4..4.
		return chunkCoord + size / 2;
	}

	public int cellToChunk(int cellCoord) {
		return cellCoord - size / 2;
	}

	public int cellToBlock(int cellCoord) {
		return cellToChunk(cellCoord) * BLOCKS_PER_CELL;
	}

	public boolean inBounds(int cellX, int cellZ) {
		return cellX >= 0 && cellZ >= 0 && cellX < size && cellZ < size;
	}

	/**
	 * X goes in the high 32 bits. Z is masked to the low 32 bits so that a negative Z does not
	 * sign-extend over X. For example, (1, -1) becomes 0x00000001FFFFFFFF. keyToCellX shifts
	 * arithmetically, so a negative X also comes back intact.
	 */
	public static long cellKey(int cellX, int cellZ) {
		return ((long) cellX << 32) | (cellZ & 0xFFFFFFFFL);
	}

	public static int keyToCellX(long key) {
		return (int) (key >> 32);
	}

	public static int keyToCellZ(long key) {
		return (int) key;
	}

	// ------------------------------------------------------------------ biome cells

	public List<ResourceKey<Biome>> palette() {
		return Collections.unmodifiableList(palette);
	}

	/** -1 (UNPAINTED) when the cell is empty or out of bounds. */
	public int paletteIndexAt(int cellX, int cellZ) {
		if (!inBounds(cellX, cellZ)) {
			return UNPAINTED;
		}
		int index = cells[cellZ * size + cellX];
		// A stored index outside the palette reads as unpainted.
		return index >= 0 && index < palette.size() ? index : UNPAINTED;
	}

	/** The biome painted on a chunk, or null when it is unpainted (default biome). */
	@Nullable
	public ResourceKey<Biome> paintedBiomeAt(int cellX, int cellZ) {
		int index = paletteIndexAt(cellX, cellZ);
		return index == UNPAINTED ? null : palette.get(index);
	}

	/** The effective biome of a chunk: its painted biome, or the plan default when unpainted. */
	public ResourceKey<Biome> biomeAt(int cellX, int cellZ) {
		ResourceKey<Biome> painted = paintedBiomeAt(cellX, cellZ);
		return painted != null ? painted : defaultBiome;
	}

	/** Paints a chunk. Returns true when anything actually changed. */
	public boolean paintBiome(int cellX, int cellZ, ResourceKey<Biome> biome) {
		if (!inBounds(cellX, cellZ)) {
			return false;
		}
		// This runs before the equality check, so painting a new biome always yields a new index
		// and counts as a change.
		int index = paletteIndexOf(biome);
		int slot = cellZ * size + cellX;
		if (cells[slot] == index) {
			return false;
		}
		cells[slot] = index;
		markChanged();
		return true;
	}

	public boolean clearBiome(int cellX, int cellZ) {
		if (!inBounds(cellX, cellZ) || cells[cellZ * size + cellX] == UNPAINTED) {
			return false;
		}
		cells[cellZ * size + cellX] = UNPAINTED;
		markChanged();
		return true;
	}

	/** How many chunks each painted biome covers, keyed by biome (unpainted rolls into default). */
	public Map<ResourceKey<Biome>, Integer> biomeCounts() {
		int[] perIndex = new int[palette.size()];
		int unpainted = 0;
		for (int index : cells) {
			if (index >= 0 && index < perIndex.length) {
				perIndex[index]++;
			} else {
				unpainted++;
			}
		}
		Map<ResourceKey<Biome>, Integer> counts = new HashMap<>();
		for (int i = 0; i < perIndex.length; i++) {
			if (perIndex[i] > 0) {
				// The default biome can also appear in the palette. Merging adds its painted cells
				// and unpainted cells into one count.
				counts.merge(palette.get(i), perIndex[i], Integer::sum);
			}
		}
		if (unpainted > 0) {
			counts.merge(defaultBiome, unpainted, Integer::sum);
		}
		return counts;
	}

	/**
	 * A biome not yet in the palette is appended, and the palette never shrinks here. A biome
	 * painted once and then cleared still keeps its entry.
	 */
	private int paletteIndexOf(ResourceKey<Biome> biome) {
		int index = palette.indexOf(biome);
		if (index < 0) {
			index = palette.size();
			palette.add(biome);
		}
		return index;
	}

	// ------------------------------------------------------------------ structure cells

	public Map<Long, ResourceKey<Structure>> structures() {
		return Collections.unmodifiableMap(structures);
	}

	public List<PlannedStructure> structureList() {
		List<PlannedStructure> list = new ArrayList<>(structures.size());
		structures.forEach((key, structure) -> list.add(new PlannedStructure(keyToCellX(key), keyToCellZ(key), structure)));
		return list;
	}

	/** The structure placed on a cell, or null. */
	@Nullable
	public ResourceKey<Structure> structureAt(int cellX, int cellZ) {
		return structures.get(cellKey(cellX, cellZ));
	}

	/** Places a structure on a cell, replacing whatever was there. True when anything changed. */
	public boolean placeStructure(int cellX, int cellZ, ResourceKey<Structure> structure) {
		// structure must be non-null, since equals is called on it. Out-of-bounds cells are
		// refused.
		if (!inBounds(cellX, cellZ) || structure.equals(structureAt(cellX, cellZ))) {
			return false;
		}
		structures.put(cellKey(cellX, cellZ), structure);
		markChanged();
		return true;
	}

	public boolean removeStructure(int cellX, int cellZ) {
		// There is no bounds check, so any key present in the map can be removed.
		if (structures.remove(cellKey(cellX, cellZ)) == null) {
			return false;
		}
		markChanged();
		return true;
	}

	public int structureCount() {
		return structures.size();
	}

	/** How many cells each distinct structure covers. */
	public Map<ResourceKey<Structure>, Integer> structureCounts() {
		Map<ResourceKey<Structure>, Integer> counts = new HashMap<>();
		structures.values().forEach(structure -> counts.merge(structure, 1, Integer::sum));
		return counts;
	}

	// ------------------------------------------------------------------ target heights

	/** The target ground height of a chunk in blocks, or {@link #NATURAL}. */
	public int targetHeightAt(int cellX, int cellZ) {
		// Out-of-bounds cells read as NATURAL rather than throwing.
		return inBounds(cellX, cellZ) ? heights[cellZ * size + cellX] : NATURAL;
	}

	/** Sets an absolute target ground height, clamped to the target height range;
	 *  {@link #NATURAL} clears. */
	public boolean setTargetHeight(int cellX, int cellZ, int blocks) {
		if (!inBounds(cellX, cellZ)) {
			return false;
		}
		// blocks outside -128..256 are stored at the nearest limit. For example, 300 becomes 256.
		int clamped = blocks == NATURAL ? NATURAL : clampHeight(blocks);
		int slot = cellZ * size + cellX;
		if (heights[slot] == clamped) {
			return false;
		}
		heights[slot] = clamped;
		markChanged();
		return true;
	}

	public static int clampHeight(int blocks) {
		return Mth.clamp(blocks, MIN_TARGET_HEIGHT, MAX_TARGET_HEIGHT);
	}

	public boolean hasTargetHeights() {
		for (int height : heights) {
			if (height != NATURAL) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ saved selections and paths

	public List<SavedSelection> savedSelections() {
		return Collections.unmodifiableList(savedSelections);
	}

	public void addSavedSelection(SavedSelection selection) {
		savedSelections.add(selection);
		markChanged();
	}

	public void setSavedSelection(int index, SavedSelection selection) {
		if (index >= 0 && index < savedSelections.size()) {
			savedSelections.set(index, selection);
			markChanged();
		}
	}

	public void removeSavedSelection(int index) {
		if (index >= 0 && index < savedSelections.size()) {
			savedSelections.remove(index);
			markChanged();
		}
	}

	public List<PlannedPath> paths() {
		return Collections.unmodifiableList(paths);
	}

	public int addPath(PlannedPath path) {
		paths.add(path);
		markChanged();
		return paths.size() - 1;
	}

	public void setPath(int index, PlannedPath path) {
		// Unchanged or out-of-range updates return without marking the plan changed.
		if (index < 0 || index >= paths.size() || paths.get(index).equals(path)) {
			return;
		}
		paths.set(index, path);
		markChanged();
	}

	public void removePath(int index) {
		if (index >= 0 && index < paths.size()) {
			paths.remove(index);
			markChanged();
		}
	}

	/** Replaces the whole list. */
	public void setPaths(List<PlannedPath> paths) {
		// Lists are compared element by element, so passing an equal list is not counted as an
		// edit.
		if (this.paths.equals(paths)) {
			return;
		}
		this.paths.clear();
		this.paths.addAll(paths);
		markChanged();
	}

	// ------------------------------------------------------------------ lakes

	public List<PlannedLake> lakes() {
		return Collections.unmodifiableList(lakes);
	}

	public int addLake(PlannedLake lake) {
		lakes.add(lake);
		markChanged();
		return lakes.size() - 1;
	}

	public void setLake(int index, PlannedLake lake) {
		if (index < 0 || index >= lakes.size() || lakes.get(index).equals(lake)) {
			return;
		}
		lakes.set(index, lake);
		markChanged();
	}

	public void removeLake(int index) {
		if (index >= 0 && index < lakes.size()) {
			lakes.remove(index);
			markChanged();
		}
	}

	public void setLakes(List<PlannedLake> lakes) {
		if (this.lakes.equals(lakes)) {
			return;
		}
		this.lakes.clear();
		this.lakes.addAll(lakes);
		markChanged();
	}

	// ------------------------------------------------------------------ rules

	public List<PlanRule> rules() {
		return Collections.unmodifiableList(rules);
	}

	/** Returns the new rule's index, or -1 when the plan already has 64 rules. */
	public int addRule(PlanRule rule) {
		// Only adding is capped at 64. The caller gets -1 and the list is left unchanged.
		if (rules.size() >= PlanRule.MAX_RULES) {
			return -1;
		}
		rules.add(rule);
		markChanged();
		return rules.size() - 1;
	}

	public void setRule(int index, PlanRule rule) {
		if (index < 0 || index >= rules.size() || rules.get(index).equals(rule)) {
			return;
		}
		rules.set(index, rule);
		markChanged();
	}

	public void removeRule(int index) {
		if (index >= 0 && index < rules.size()) {
			rules.remove(index);
			markChanged();
		}
	}

	/** Moves a rule to a new position in the list. */
	public void moveRule(int from, int to) {
		if (from < 0 || from >= rules.size() || to < 0 || to >= rules.size() || from == to) {
			return;
		}
		// After the remove, later indices shift down by one, and the element lands at index "to"
		// in the final list. For example, [A,B,C] with 0→2 becomes [B,C] and then [B,C,A].
		rules.add(to, rules.remove(from));
		markChanged();
	}

	public void setRules(List<PlanRule> rules) {
		if (this.rules.equals(rules)) {
			return;
		}
		this.rules.clear();
		this.rules.addAll(rules);
		markChanged();
	}

	// ------------------------------------------------------------------ chance groups

	public List<ChanceGroup> chanceGroups() {
		return Collections.unmodifiableList(chanceGroups);
	}

	public int addChanceGroup(ChanceGroup group) {
		chanceGroups.add(group);
		markChanged();
		return chanceGroups.size() - 1;
	}

	public void setChanceGroup(int index, ChanceGroup group) {
		if (index < 0 || index >= chanceGroups.size() || chanceGroups.get(index).equals(group)) {
			return;
		}
		chanceGroups.set(index, group);
		markChanged();
	}

	public void removeChanceGroup(int index) {
		if (index >= 0 && index < chanceGroups.size()) {
			chanceGroups.remove(index);
			markChanged();
		}
	}

	public void setChanceGroups(List<ChanceGroup> groups) {
		if (this.chanceGroups.equals(groups)) {
			return;
		}
		this.chanceGroups.clear();
		this.chanceGroups.addAll(groups);
		markChanged();
	}

	public int paintedCellCount() {
		int count = 0;
		for (int cell : cells) {
			if (cell != UNPAINTED) {
				count++;
			}
		}
		return count;
	}
}

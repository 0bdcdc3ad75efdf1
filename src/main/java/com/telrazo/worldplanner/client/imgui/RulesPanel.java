/*
 * Runs the rules mode of a world-plan editor with ImGui. A sidebar lists the rules, where they are
 * added, reordered, deleted, renamed and given an area. A tabbed content view edits the selected
 * rule's spawns, feature amounts and shapes, block swaps and per-structure edits. Every plan write
 * goes through update, which calls mark to open a RuleEdit snapshot and then stores the rule at
 * the selected index; commitIfIdle or commit closes that snapshot into one undo step. Painted
 * chunks live in a scratch CellMask that chunkMask rebuilds and flushArea writes back, and
 * refreshDefaults caches the area's merged biome defaults that every tab reads.
 */
package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.StructureBlockCensus;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.PathBlock;
import com.telrazo.worldplanner.plan.PlanRule;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.telrazo.worldplanner.worldgen.FeatureTweaks;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiDir;
import imgui.flag.ImGuiHoveredFlags;
import imgui.type.ImString;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSpawnOverride;

/**
 * The editor's "Rules" mode: the sidebar rule list, and the per-rule content
 * panels (spawns, ore features, block swaps, structure changes) drawn in the
 * property panel while a rule is selected.
 *
 * The panel owns which rule is selected, the search inputs and the per-rule
 * caches. The plan itself always comes from the host: rules are read from
 * {@link WorldPlan#rules()} by index and every change goes through
 * undo-marked writes.
 */
final class RulesPanel {
	/** What the host plan window provides: the plan, the undo stream and status. */
	interface Host {
		/**
		 * The plan is fetched from the host on each use rather than kept, because it can be
		 * replaced underneath the panel (see afterUndo), and several caches compare the plan by
		 * identity.
		 */
		WorldPlan plan();

		/**
		 * The map's current cell selection, which the area buttons read to replace, add to or
		 * remove from the rule's chunks.
		 */
		CellMask selection();

		/**
		 * Given a fresh copy of the rule's chunk mask by Select these, so the host's selection
		 * never shares the scratch mask that painting keeps changing.
		 */
		void replaceSelection(CellMask cells);

		/**
		 * Receives the closed RuleEdit from commit, and only when the plan differs from the
		 * snapshot taken when the gesture began.
		 */
		void pushUndo(UndoStep step);

		/**
		 * A one-line hint for the user, used after adding a rule, selecting chunks, or painting
		 * with no rule selected.
		 */
		void setStatus(String message);
	}

	/** A mob's default spawn over the area's biomes: weight and group ranges, and how many biomes spawn it. */
	private record DefaultSpawn(int minWeight, int maxWeight, int minCount, int maxCount, int biomes) {
		/**
		 * Combines the same mob's entries from two biomes: the lowest minimum and highest maximum
		 * of weight and group size, with the biome counts summed. For example, (5,5,1,2,1) merged
		 * with (10,10,2,4,1) gives (5,10,1,4,2).
		 */
		DefaultSpawn merge(DefaultSpawn other) {
			return new DefaultSpawn(Math.min(minWeight, other.minWeight), Math.max(maxWeight, other.maxWeight),
					Math.min(minCount, other.minCount), Math.max(maxCount, other.maxCount), biomes + other.biomes);
		}
	}

	/** A feature's earliest decoration step, and how many of the area's biomes place it. */
	private record DefaultFeature(int step, int biomes) {}

	/**
	 * Where a spawn table reads and writes its changes: the rule's spawn list or the open
	 * structure edit's. The implementations re-read the selection on every call, so a second write
	 * in the same frame builds on the first.
	 */
	private interface SpawnTarget {
		List<PlanRule.Spawn> changes();

		void write(List<PlanRule.Spawn> changes, String description);
	}

	/**
	 * The same read and write pair for swap lists, so that drawSwapList serves both rule swaps and
	 * structure-edit swaps.
	 */
	private interface SwapTarget {
		List<PlanRule.Swap> swaps();

		void write(List<PlanRule.Swap> swaps, String description);
	}

	/** Ore features: the underground ore decoration step. */
	private static final int ORE_STEP = GenerationStep.Decoration.UNDERGROUND_ORES.ordinal();

	/**
	 * Base labels of the content tabs. drawContent appends counts by index and switches on the
	 * same index, so the order here must match that switch.
	 */
	private static final String[] TABS = {"Spawns", "Ores", "Blocks", "Structures"};

	/** Height of one list row. */
	private static final float ROW = 22.0F;

	/** Weight a newly added spawn starts at. */
	private static final int NEW_SPAWN_WEIGHT = 10;

	/**
	 * Caps how many rows each search picker draws per frame, so a registry with thousands of
	 * entries does not draw thousands of selectables.
	 */
	private static final int MAX_RESULTS = 200;

	/**
	 * The owner window that supplies the plan, the selection, undo and status; fixed for the
	 * panel's life.
	 */
	private final Host host;

	/** Index of the selected rule, or -1 with none selected. */
	private int selected = -1;

	/**
	 * The rule edit gesture in progress: the plan snapshot from when it began.
	 * The changes made within one gesture make one undo entry; it closes on
	 * {@link #commit}.
	 */
	@Nullable
	private RuleEdit pending;

	/**
	 * The rename field's 64-character buffer. nameFor is the rule index it was seeded from; -2
	 * matches no index, not even -1 for no selection, so it forces a reseed on the next draw.
	 */
	private final ImString name = new ImString(64);
	private int nameFor = -2;

	/**
	 * The selected content tab, 0 to 3 in TABS order.
	 */
	private int tab;

	/** The spawn table's category filter; null shows every category at once. */
	@Nullable
	private MobCategory category;

	/** Placed features whose shape is expanded, by key. */
	private final Set<ResourceKey<PlacedFeature>> expandedFeatures = new HashSet<>();
	/** Described native shapes, cached per registry set. */
	private final Map<ResourceKey<PlacedFeature>, Optional<FeatureTweaks.Shape>> shapes = new HashMap<>();
	/**
	 * The registry set the shapes cache was filled from. When WorldgenRegistries returns a
	 * different instance, shapeOf clears the cache.
	 */
	@Nullable
	private RegistryAccess shapesFrom;

	/** Whether every decoration step is listed, not only ores. */
	private boolean allFeatureSteps;

	/** The open picker's search text, and which picker is open, if any. */
	private final ImString search = new ImString(64);
	/**
	 * The key of the one open picker, such as "biome" or "rule:from:0". Every picker compares its
	 * own key with this, so opening one closes any other, and null means none is open.
	 */
	@Nullable
	private String searching;

	/**
	 * The scratch chunk mask for the selected rule's painted chunks: the same
	 * cell representation the brushes paint, so the editor's brush drawing paints
	 * it, and flushed to {@link PlanRule.Area#chunks} on change.
	 */
	@Nullable
	private CellMask chunkMask;
	/**
	 * The rule the mask was built from or last flushed into. chunkMask compares its chunk array by
	 * identity to notice chunks changed by something other than the brush.
	 */
	@Nullable
	private PlanRule chunkMaskRule;
	/**
	 * The rule index the mask belongs to. flushArea writes there rather than to selected, so
	 * strokes land on the rule they were painted on.
	 */
	private int chunkMaskIndex = -1;
	/**
	 * The plan size the mask was built at; a resized plan forces a rebuild.
	 */
	private int chunkMaskSize;
	/** True while edits to {@link #chunkMask} are not yet in the plan. */
	private boolean chunkMaskDirty;

	/** Cells painted by the selected rule's biome set, rebuilt when it changes. */
	@Nullable
	private CellMask biomeMask;
	/**
	 * The biome list the mask was built for, compared with equals so that an edited list triggers
	 * a rebuild.
	 */
	@Nullable
	private List<ResourceKey<Biome>> biomeMaskBiomes;
	/**
	 * The plan instance the biome mask came from, compared by identity so a replaced plan triggers
	 * a rebuild.
	 */
	@Nullable
	private WorldPlan biomeMaskPlan;
	/**
	 * The plan revision at the last build. It starts at -1, but the first call rebuilds anyway
	 * because biomeMask is null.
	 */
	private int biomeMaskRevision = -1;

	/** What the merged defaults below were computed for. */
	@Nullable
	private PlanRule.Area defaultsArea;

	/**
	 * The plan instance the defaults were scanned from. Together with defaultsArea and
	 * defaultsRevision, it decides whether refreshDefaults can return early.
	 */
	@Nullable
	private WorldPlan defaultsPlan;

	/**
	 * The plan revision at the last scan, -1 before the first one.
	 */
	private int defaultsRevision = -1;
	/** The area's biomes, sorted by name, and the basis of every table. */
	private List<ResourceKey<Biome>> scope = List.of();
	/**
	 * For each category, every mob the scope's biomes spawn, with its merged default. The spawn
	 * table reads it for rows and tooltips, and the add-mob filter reads it too.
	 */
	private Map<MobCategory, Map<ResourceLocation, DefaultSpawn>> spawnDefaults = Map.of();
	/**
	 * Every placed feature the scope's biomes place, with its lowest step and biome count. It
	 * supplies the rows of the features tab and hides those features from the add picker.
	 */
	private Map<ResourceKey<PlacedFeature>, DefaultFeature> featureDefaults = Map.of();
	/** Structures that can appear in the area, with why. */
	private Map<ResourceKey<Structure>, String> scopeStructures = Map.of();

	/** The structure edit being changed ({@link #structureTab}), an index into the rule. */
	private int structureEdit = -1;
	/**
	 * The open structure edit's tab: 0 is blocks, 1 is spawns, and any other value is placed mobs.
	 */
	private int structureTab;

	/**
	 * Each rule's painted chunks as a hash set, keyed by rule identity so an
	 * edited rule gets a fresh set. Cleared once it grows past twice the rule count.
	 */
	private final Map<PlanRule, LongOpenHashSet> chunkSets = new IdentityHashMap<>();

	/**
	 * Only the host is kept; every cache starts empty and fills on first draw.
	 */
	RulesPanel(Host host) {
		this.host = host;
	}

	/** The selected rule, or null with none selected. */
	@Nullable
	private PlanRule selectedRule() {
		// The index is checked on every call because the rule count can shrink under the panel
		// after an undo or delete; an out-of-range index gives null rather than an exception.
		List<PlanRule> rules = host.plan().rules();
		return selected >= 0 && selected < rules.size() ? rules.get(selected) : null;
	}

	/**
	 * Selects another rule. The old rule's painted chunks go into the plan
	 * first: a rule's painting is per selection, like its fields.
	 */
	private void select(int index) {
		// Re-selecting the current rule does nothing, so clicking its row keeps any open picker
		// and the open structure edit.
		if (index == selected) {
			return;
		}
		// This flush must come before selected changes. flushArea writes to chunkMaskIndex, the
		// old rule, so the painting stays with the rule it was made on.
		flushArea();
		selected = index;
		// The open picker, the open structure edit and the scratch mask belong to the old rule. A
		// null mask makes chunkMask rebuild from the new rule's chunks.
		searching = null;
		structureEdit = -1;
		chunkMask = null;
	}

	/** Opens the pending rule-edit gesture, capturing the plan before it. */
	private void mark(String description) {
		// Only the first change of a gesture takes the snapshot and its description. Later calls
		// leave both alone, so undo restores the plan as it was before the whole drag.
		if (pending == null) {
			pending = new RuleEdit(host.plan(), description);
		}
	}

	/** Stores a rule edit, opening (and keeping) its gesture. */
	private void update(PlanRule rule, String description) {
		// mark runs before setRule so the snapshot predates the change. The write goes to the
		// selected index, so callers must pass a rule derived from the one at that index.
		mark(description);
		host.plan().setRule(selected, rule);
	}

	/**
	 * Ends the gesture once nothing of the panel is being dragged or typed into,
	 * so a whole slider drag undoes at once.
	 */
	void commitIfIdle() {
		// A dirty mask alone is enough to commit. Painting opens a gesture but writes nothing to
		// the plan until a flush, so the strokes still need storing.
		if ((pending != null || chunkMaskDirty) && !ImGui.isAnyItemActive() && !ImGui.isAnyMouseDown()) {
			commit();
		}
	}

	/**
	 * Ends the gesture now: flushes painted chunks, and makes the change undoable
	 * if anything differs from where it began.
	 */
	void commit() {
		// The flush comes first so painted chunks are in the plan before isUnchanged compares it
		// with the snapshot; otherwise a painting-only gesture would look unchanged and be lost.
		flushArea();
		RuleEdit edit = pending;
		// pending is cleared before the check, so the next mark starts a new gesture even when
		// this one is discarded.
		pending = null;
		// A gesture that ended where it began, such as a slider dragged away and back, makes no
		// undo entry.
		if (edit != null && !edit.isUnchanged(host.plan())) {
			host.pushUndo(edit);
		}
	}

	/** The plan was replaced underneath: forget picks the plan no longer shows. */
	void afterUndo() {
		// Unflushed strokes are dropped, not flushed, because flushing them would write edits from
		// before the undo into the restored plan.
		chunkMask = null;
		chunkMaskDirty = false;
		nameFor = -2;
		// Pulls the selection back inside the restored rule list; an empty list leaves -1, which
		// means no selection.
		if (selected >= host.plan().rules().size()) {
			selected = host.plan().rules().size() - 1;
		}
	}

	// -- Area painting (brush strokes on the map) --

	/** Paints or erases one cell of the rule's chunks; called per brush stroke cell. */
	void paintCell(int cellX, int cellZ, boolean erase) {
		// Brush cells only touch the scratch mask; the plan sees them at the next flush, on commit
		// or on a selection change.
		if (selectedRule() == null) {
			host.setStatus("Create or pick a rule on the left before painting its area.");
			return;
		}
		CellMask mask = chunkMask();
		if (mask == null) {
			return;
		}
		// add and remove report whether the cell actually changed. Brushing over cells already
		// painted therefore neither opens a gesture nor dirties the mask.
		boolean changed = erase ? mask.remove(cellX, cellZ) : mask.add(cellX, cellZ);
		if (changed) {
			mark("painting a rule's area");
			chunkMaskDirty = true;
		}
	}

	/**
	 * The selected rule's painted chunks as a scratch cell mask, rebuilt when
	 * the rule or plan changes. The editor's brush drawing paints it
	 * like any other mask.
	 */
	@Nullable
	CellMask chunkMask() {
		PlanRule rule = selectedRule();
		if (rule == null) {
			return null;
		}
		WorldPlan plan = host.plan();
		// Rebuilds when there is no mask, the index moved, or the plan was resized. It also
		// rebuilds when the rule's chunk array is not the one last seen, but only while nothing is
		// unflushed, so a rebuild never wipes pending strokes.
		if (chunkMask == null || chunkMaskRule == null || chunkMaskIndex != selected
				|| chunkMaskSize != plan.size()
				|| (!chunkMaskDirty && chunkMaskRule.area().chunks() != rule.area().chunks())) {
			CellMask mask = new CellMask(plan.size());
			// Each stored chunk key is split into x and z and mapped through chunkToCell onto the
			// mask's cell grid.
			for (long chunk : rule.area().chunks()) {
				mask.add(plan.chunkToCell(WorldPlan.keyToCellX(chunk)), plan.chunkToCell(WorldPlan.keyToCellZ(chunk)));
			}
			chunkMask = mask;
			chunkMaskRule = rule;
			chunkMaskIndex = selected;
			chunkMaskSize = plan.size();
			chunkMaskDirty = false;
		}
		return chunkMask;
	}

	/** Writes the scratch chunk mask back into the selected rule's area. */
	private void flushArea() {
		// Nothing is written unless strokes are pending. The flag is cleared before the index
		// check, so strokes for an index that no longer exists are dropped once rather than
		// retried each frame.
		if (!chunkMaskDirty || chunkMask == null) {
			return;
		}
		chunkMaskDirty = false;
		WorldPlan plan = host.plan();
		// After a delete or an undo, the index can point past the rule list.
		if (chunkMaskIndex < 0 || chunkMaskIndex >= plan.rules().size()) {
			return;
		}
		PlanRule rule = plan.rules().get(chunkMaskIndex);
		// The new chunk list is the stored chunks lying outside the plan, followed by every mask
		// cell turned back into a chunk key. The mask therefore fully replaces the in-bounds part,
		// erased cells included.
		LongArrayList chunks = new LongArrayList();
		// Chunks outside the plan's bounds are not on the mask, so they are kept as they are.
		for (long chunk : rule.area().chunks()) {
			if (!plan.inBounds(plan.chunkToCell(WorldPlan.keyToCellX(chunk)), plan.chunkToCell(WorldPlan.keyToCellZ(chunk)))) {
				chunks.add(chunk);
			}
		}
		chunkMask.forEach(cell -> chunks.add(WorldPlan.cellKey(plan.cellToChunk(WorldPlan.keyToCellX(cell)), plan.cellToChunk(WorldPlan.keyToCellZ(cell)))));
		PlanRule updated = rule.withArea(rule.area().withChunks(chunks.toLongArray()));
		plan.setRule(chunkMaskIndex, updated);
		// Recording the stored rule lets chunkMask recognise its own chunk array on the next call
		// and skip a rebuild.
		chunkMaskRule = updated;
	}

	/**
	 * The cells whose biome is one of the selected rule's biomes, rebuilt after a
	 * worldgen remodel changes the shown world (once drags have settled).
	 */
	@Nullable
	CellMask biomeMask() {
		PlanRule rule = selectedRule();
		// No mask is built for rules without named biomes, so the map shows no biome overlay for
		// them.
		if (rule == null || rule.area().biomes().isEmpty()) {
			return null;
		}
		WorldPlan plan = host.plan();
		// A new plan revision only triggers a rebuild once no drag is in progress.
		boolean repainted = biomeMaskRevision != plan.revision() && settled();
		// The mask rebuilds on a new plan instance, a resized plan, a changed biome list, or a
		// revision change once settled. A revision change during a drag waits, so the full grid
		// scan does not run on every drag frame.
		if (biomeMask == null || biomeMaskPlan != plan || biomeMask.size() != plan.size()
				|| repainted || !rule.area().biomes().equals(biomeMaskBiomes)) {
			// Copied into a set so each of the size-by-size cell lookups is a hash check instead
			// of a list scan.
			Set<ResourceKey<Biome>> biomes = Set.copyOf(rule.area().biomes());
			CellMask mask = new CellMask(plan.size());
			for (int cellZ = 0; cellZ < plan.size(); cellZ++) {
				for (int cellX = 0; cellX < plan.size(); cellX++) {
					if (biomes.contains(plan.biomeAt(cellX, cellZ))) {
						mask.add(cellX, cellZ);
					}
				}
			}
			biomeMask = mask;
			biomeMaskPlan = plan;
			biomeMaskRevision = plan.revision();
			biomeMaskBiomes = rule.area().biomes();
		}
		return biomeMask;
	}

	/** Whether the selected rule covers the whole world. */
	boolean coversEverything() {
		PlanRule rule = selectedRule();
		// With no rule selected the answer is false, so the map draws no whole-world overlay.
		return rule != null && rule.area().everywhere();
	}

	/** Enabled rules covering the cell, in list order, as display names. */
	List<String> rulesAt(int cellX, int cellZ) {
		WorldPlan plan = host.plan();
		// Identity-keyed sets of replaced rules pile up; drop them all once the map outgrows the rule list.
		if (chunkSets.size() > plan.rules().size() * 2 + 8) {
			chunkSets.clear();
		}
		// The cell is turned into its chunk key to test painted chunks, and into its plan biome to
		// test named biomes.
		long chunk = WorldPlan.cellKey(plan.cellToChunk(cellX), plan.cellToChunk(cellZ));
		ResourceKey<Biome> biome = plan.biomeAt(cellX, cellZ);
		List<String> names = new ArrayList<>();
		List<PlanRule> rules = plan.rules();
		for (int i = 0; i < rules.size(); i++) {
			PlanRule rule = rules.get(i);
			if (rule.enabled()) {
				// For the selected rule with unflushed strokes, the scratch mask is read, so
				// hovering shows painting not yet in the plan. Other rules use a hash set of their
				// stored chunks, built once per rule instance.
				boolean painted = i == selected && chunkMaskDirty && chunkMask != null
						? chunkMask.contains(cellX, cellZ)
						: chunkSets.computeIfAbsent(rule, ruleRef -> new LongOpenHashSet(ruleRef.area().chunks())).contains(chunk);
				if (rule.area().everywhere() || painted || rule.area().biomes().contains(biome)) {
					names.add(rule.name());
				}
			}
		}
		return names;
	}

	// -- The rule list (sidebar) --

	/** The rule list, unframed, for the shared sidebar. */
	void drawSidebar() {
		WorldPlan plan = host.plan();
		List<PlanRule> rules = plan.rules();
		// The list can shrink between frames, for example after an undo, so the selection is
		// clamped before anything reads it.
		if (selected >= rules.size()) {
			selected = rules.size() - 1;
		}

		ImGui.text("Rules");
		Ui.help("A rule changes which mobs spawn, how much of each ore generates and which blocks are swapped for others, in the part of the world it covers. Anything a rule does not set stays as the world would make it. Where rules overlap, the one lower in the list wins.");
		ImGui.spacing();
		// Each row is two lines (ROW*2 plus 4 pixels), with 8 pixels of padding and a cap of 220.
		// Three rules give 3*48+8 = 152; five would need 248, so the cap applies. An empty list
		// still reserves one row for its message.
		float listHeight = Math.min(220.0F, Math.max(1, rules.size()) * (ROW * 2 + 4.0F) + 8.0F);
		if (ImGui.beginChild("###wp-rule-list", 0.0F, listHeight, true)) {
			if (rules.isEmpty()) {
				Ui.mutedText("No rules yet.");
			}
			for (int i = 0; i < rules.size(); i++) {
				drawRuleRow(i, rules.get(i));
			}
		}
		// endChild is called whether or not beginChild returned true, as ImGui requires.
		ImGui.endChild();

		float half = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX()) / 2.0F;
		// This outer disabled block also covers Duplicate, so both are off at the rule limit.
		// Nested beginDisabled calls are closed in reverse order below.
		ImGui.beginDisabled(rules.size() >= PlanRule.MAX_RULES);
		if (ImGui.button("New rule", half, 0.0F)) {
			// mark runs before addRule so the snapshot is the plan without the new rule. select
			// then flushes the previous rule's strokes into the same gesture.
			mark("adding a rule");
			// The name is numbered from the count before adding, so a plan with two rules gets
			// "Rule 3" whatever the first two are called.
			int index = plan.addRule(PlanRule.create("Rule " + (rules.size() + 1)));
			select(index);
			host.setStatus("Paint the rule's area on the map, then set what it changes on the right.");
		}
		ImGui.sameLine();
		ImGui.beginDisabled(selectedRule() == null);
		if (ImGui.button("Duplicate", half, 0.0F)) {
			PlanRule rule = selectedRule();
			mark("duplicating a rule");
			// The copy keeps the original's area and changes, and its returned index is selected,
			// so further editing works on the copy.
			select(plan.addRule(rule.withName(rule.name() + " copy")));
		}
		ImGui.endDisabled();
		ImGui.endDisabled();

		// Everything from here to the matching endDisabled needs a selected rule, Delete included.
		ImGui.beginDisabled(selectedRule() == null);
		float third = (ImGui.getContentRegionAvailX() - 2 * ImGui.getStyle().getItemSpacingX()) / 3.0F;
		ImGui.beginDisabled(selected <= 0);
		if (ImGui.button("Up", third, 0.0F)) {
			moveSelected(-1);
		}
		ImGui.endDisabled();
		Ui.tip("Rules lower in the list win where rules overlap.");
		ImGui.sameLine();
		// Down is off for the last rule, and for no selection.
		ImGui.beginDisabled(selected < 0 || selected >= rules.size() - 1);
		if (ImGui.button("Down", third, 0.0F)) {
			moveSelected(1);
		}
		ImGui.endDisabled();
		Ui.tip("Rules lower in the list win where rules overlap.");
		ImGui.sameLine();
		if (Ui.dangerButton("Delete", third)) {
			// Strokes are flushed before removal so they reach the rule they were painted on,
			// before the later rules' indices shift down.
			flushArea();
			mark("deleting a rule");
			plan.removeRule(selected);
			chunkMask = null;
			// Keeps the same index, which now holds the next rule, or the new last rule. Deleting
			// the only rule leaves -1.
			selected = Math.min(selected, plan.rules().size() - 1);
			// The rule at this index changed, so the name field reloads.
			nameFor = -2;
		}
		ImGui.endDisabled();
		if (rules.size() >= PlanRule.MAX_RULES) {
			Ui.mutedText("A plan holds at most 64 rules.");
		}

		PlanRule rule = selectedRule();
		if (rule == null) {
			return;
		}
		ImGui.spacing();
		ImGui.separator();
		ImGui.spacing();

		// The name binds to the rule by index; re-seed when the rule switches, so a
		// typing gesture can never write into another rule.
		if (nameFor != selected) {
			name.set(rule.name());
			nameFor = selected;
		}
		ImGui.setNextItemWidth(-1.0F);
		// Each keystroke writes the rule, but the gesture stays open while the field is active, so
		// a whole typed name undoes in one step.
		if (ImGui.inputTextWithHint("##rule-name", "Rule name", name)) {
			update(rule.withName(name.get()), "renaming a rule");
		}

		drawArea(rule);
	}

	/** One rule row: its enable checkbox and a selectable name plus summary. */
	private void drawRuleRow(int index, PlanRule rule) {
		// The id carries the row index so the checkbox and selectable of each row stay distinct
		// even when two rules share a name.
		ImGui.pushID("rule" + index);
		if (ImGui.checkbox("##on", rule.enabled())) {
			// The row is selected before the toggle is written, because update always writes at
			// the selected index.
			select(index);
			update(rule.withEnabled(!rule.enabled()), rule.enabled() ? "switching a rule off" : "switching a rule on");
		}
		Ui.tip(rule.enabled() ? "On. Untick to keep the rule without it changing anything." : "Off: the rule changes nothing.");
		ImGui.sameLine();
		float top = ImGui.getCursorScreenPosY();
		float left = ImGui.getCursorScreenPosX();
		// An empty-labelled selectable two rows tall provides the click area. The name and summary
		// are then drawn over it from positions taken before it was laid out.
		if (ImGui.selectable("##row", index == selected, 0, 0.0F, ROW * 2)) {
			select(index);
		}
		ImDrawList drawList = ImGui.getWindowDrawList();
		drawList.addText(left + 4.0F, top + 1.0F, rule.enabled() ? ImGuiTheme.TEXT : ImGuiTheme.TEXT_MUTED, rule.name());
		drawList.addText(left + 4.0F, top + ROW, ImGuiTheme.TEXT_MUTED, summary(rule));
		ImGui.popID();
	}

	/** Moves the selected rule, selection following the rule. */
	private void moveSelected(int by) {
		// Flushed before the move because chunkMaskIndex would otherwise point at the neighbour
		// after the swap. The mask is then dropped and rebuilt at the new index.
		flushArea();
		mark("reordering rules");
		host.plan().moveRule(selected, selected + by);
		selected += by;
		chunkMask = null;
	}

	/** One line on a rule row: its area, then how much it changes. */
	private static String summary(PlanRule rule) {
		// A rule with 3 chunks, 2 biomes, 1 spawn change and 2 usable swaps reads "3 chunks, 2
		// biomes  -  1 spawn, 2 swap".
		PlanRule.Area area = rule.area();
		List<String> where = new ArrayList<>();
		if (area.everywhere()) {
			where.add("everywhere");
		} else {
			if (area.chunks().length > 0) {
				where.add(area.chunks().length + (area.chunks().length == 1 ? " chunk" : " chunks"));
			}
			if (!area.biomes().isEmpty()) {
				where.add(area.biomes().size() + (area.biomes().size() == 1 ? " biome" : " biomes"));
			}
		}
		List<String> what = new ArrayList<>();
		if (!rule.spawns().isEmpty()) {
			what.add(rule.spawns().size() + " spawn");
		}
		if (!rule.features().isEmpty()) {
			what.add(rule.features().size() + " ore");
		}
		// Only swaps passing isUsable are counted here; the tab label in drawContent counts every
		// swap in the list.
		long swaps = rule.swaps().stream().filter(PlanRule.Swap::isUsable).count();
		if (swaps > 0) {
			what.add(swaps + " swap");
		}
		if (!rule.structures().isEmpty()) {
			what.add(rule.structures().size() + " structure");
		}
		return (where.isEmpty() ? "no area" : String.join(", ", where)) + "  -  " + (what.isEmpty() ? "no changes" : String.join(", ", what));
	}

	// -- Area --

	private void drawArea(PlanRule rule) {
		PlanRule.Area area = rule.area();
		ImGui.spacing();
		ImGui.text("Area");
		Ui.help("Where the rule applies. Paint chunks onto it with the brushes on the map (Ctrl+drag takes them away), take them from the selection, or name biomes. The rule covers everything any of these cover. A biome counts both where the plan paints it and where the world puts it underground, like lush caves.");
		if (ImGui.checkbox("Whole world", area.everywhere())) {
			update(rule.withArea(area.withEverywhere(!area.everywhere())), "changing a rule's area");
		}
		Ui.tip("Every chunk, inside the plan and out.");

		// Counted from the scratch mask, so unflushed painting shows in the figure at once.
		CellMask mask = chunkMask();
		int chunkCount = mask == null ? area.chunks().length : mask.count();
		ImGui.spacing();
		ImGui.text("Chunks: " + chunkCount);
		Ui.help("Paint on the map with any brush while this layer is open. The bucket fills the connected area of one biome.");
		CellMask selection = host.selection();
		float half = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX()) / 2.0F;
		// The three selection buttons share one disabled block, off while the selection is empty.
		ImGui.beginDisabled(selection.isEmpty());
		if (ImGui.button("Use selection", half, 0.0F)) {
			setChunks(selection, false, false);
		}
		Ui.tip("Makes the selected cells the rule's chunks.");
		ImGui.sameLine();
		if (ImGui.button("Add selection", half, 0.0F)) {
			setChunks(selection, true, false);
		}
		if (ImGui.button("Remove selection", half, 0.0F)) {
			setChunks(selection, true, true);
		}
		ImGui.endDisabled();
		ImGui.sameLine();
		// Select these and Clear chunks need at least one chunk.
		ImGui.beginDisabled(chunkCount == 0);
		if (ImGui.button("Select these", half, 0.0F) && mask != null) {
			// The host gets a copy so that later painting on the scratch mask does not change the
			// selection.
			CellMask copy = new CellMask(mask.size());
			mask.forEach(copy::add);
			host.replaceSelection(copy);
			host.setStatus("Selected the rule's " + copy.count() + " chunks.");
		}
		Ui.tip("Replaces the selection with the rule's chunks.");
		if (ImGui.button("Clear chunks", -1.0F, 0.0F)) {
			// Flushes first, then clears through update on a freshly read rule, since the flush
			// may have stored a new one. The null mask makes chunkMask rebuild from the now empty
			// array.
			flushArea();
			PlanRule current = selectedRule();
			update(current.withArea(current.area().withChunks(new long[0])), "clearing a rule's chunks");
			chunkMask = null;
		}
		ImGui.endDisabled();

		ImGui.spacing();
		ImGui.text("Biomes: " + area.biomes().size());
		// The clicked biome is noted during the loop and removed after it, so the list being
		// iterated is never changed under it.
		ResourceKey<Biome> remove = null;
		for (ResourceKey<Biome> biome : area.biomes()) {
			ImGui.pushID("areabiome" + biome.location());
			Ui.biomeSwatchWidget(biome, ROW - 6.0F);
			ImGui.sameLine();
			ImGui.text(PlanVisuals.biomeName(biome.location()).getString());
			ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 26.0F);
			if (ImGui.smallButton("x")) {
				remove = biome;
			}
			ImGui.popID();
		}
		if (remove != null) {
			List<ResourceKey<Biome>> changed = new ArrayList<>(area.biomes());
			changed.remove(remove);
			update(rule.withArea(area.withBiomes(changed)), "removing a biome from a rule");
		}
		if (searchToggle("biome", "Add biome")) {
			ImGui.setNextItemWidth(-1.0F);
			ImGui.inputTextWithHint("##rule-biome-search", "Search biomes", search);
			if (ImGui.beginChild("###wp-rule-biomes", 0.0F, 180.0F, true)) {
				String query = query();
				int shown = 0;
				// Biomes already in the area or not matching the query are skipped. MAX_RESULTS
				// caps the rows drawn, not the biomes scanned.
				for (ResourceKey<Biome> biome : WorldgenRegistries.getNow().biomes()) {
					String biomeName = PlanVisuals.biomeName(biome.location()).getString();
					if (area.biomes().contains(biome) || !matches(query, biome.location(), biomeName)) {
						continue;
					}
					ImGui.pushID(biome.location().toString());
					float top = ImGui.getCursorScreenPosY();
					if (ImGui.selectable("##add", false, 0, 0.0F, ROW)) {
						List<ResourceKey<Biome>> changed = new ArrayList<>(area.biomes());
						changed.add(biome);
						update(rule.withArea(area.withBiomes(changed)), "adding a biome to a rule");
						searching = null;
					}
					// x is the child window's left content edge, so the swatch and name line up
					// over the full-width selectable drawn first.
					float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
					Ui.biomeSwatch(ImGui.getWindowDrawList(), biome, x, top + 3.0F, 16.0F, 3.0F);
					ImGui.getWindowDrawList().addText(x + 24.0F, top + 3.0F, ImGuiTheme.TEXT, biomeName);
					ImGui.popID();
					if (++shown >= MAX_RESULTS) {
						break;
					}
				}
			}
			ImGui.endChild();
		}

		ImGui.spacing();
		// Re-read because actions above may have stored a new rule this frame.
		PlanRule current = selectedRule();
		// chunkCount is checked as well, because unflushed painting does not yet show in
		// area().isEmpty().
		if (current != null && current.area().isEmpty() && chunkCount == 0) {
			Ui.warningWrapped("Covers nothing yet: paint chunks on the map, use the selection, tick Whole world or add a biome.");
		} else if (current != null && !current.hasChanges()) {
			Ui.mutedWrapped("Changes nothing yet: set spawns, ores or block swaps in the panel on the right.");
		}
	}

	/** Sets the rule's chunks from a cell mask: replace, add or remove. */
	private void setChunks(CellMask cells, boolean combine, boolean subtract) {
		// Selection cell keys go into the scratch mask, and flushArea stores them straight away,
		// so the change reaches the plan in the same frame as the click.
		CellMask mask = chunkMask();
		if (mask == null) {
			return;
		}
		mark(subtract ? "removing chunks from a rule" : "setting a rule's chunks");
		// Replace clears the mask first; add and remove work on what is already there, and
		// removing a cell that is not there changes nothing.
		if (!combine) {
			mask.clear();
		}
		cells.forEach(key -> {
			if (subtract) {
				mask.remove(key);
			} else {
				mask.add(key);
			}
		});
		chunkMaskDirty = true;
		flushArea();
	}

	// -- Content panels --

	/** The selected rule's four content panels, in the property panel body. */
	void drawContent() {
		PlanRule rule = selectedRule();
		if (rule == null) {
			ImGui.spacing();
			Ui.mutedWrapped("Create a rule on the left, then set here what it changes: which mobs spawn, how much of each ore generates, which blocks are swapped for others, and what happens in the structures inside it.");
			return;
		}
		// Defaults are refreshed before any tab draws, because every tab reads scope and the
		// default tables.
		refreshDefaults(rule);

		// The Blocks label counts every swap, unlike the sidebar summary, which counts only usable
		// ones.
		long swaps = rule.swaps().size();
		String[] labels = {
				TABS[0] + (rule.spawns().isEmpty() ? "" : " (" + rule.spawns().size() + ")"),
				TABS[1] + (rule.features().isEmpty() ? "" : " (" + rule.features().size() + ")"),
				TABS[2] + (swaps == 0 ? "" : " (" + swaps + ")"),
				TABS[3] + (rule.structures().isEmpty() ? "" : " (" + rule.structures().size() + ")")
		};
		int picked = Ui.wrappingTabs("wp-rule-tabs", labels, tab);
		// Switching tabs closes any open picker, since picker keys belong to a single tab's
		// content.
		if (picked != tab) {
			tab = picked;
			searching = null;
		}
		ImGui.spacing();
		// Only the spawn and feature tabs (0 and 1) show the scope line, because only they list
		// biome defaults.
		if (scope.isEmpty() && tab < 2) {
			Ui.mutedWrapped("The rule covers no biome yet, so there are no defaults to show. Give it an area to see what normally generates there.");
		} else if (tab < 2) {
			String names = describeScope();
			Ui.mutedWrapped("Defaults are those of " + names + ".");
			// The full biome list appears on hover only when the line was cut down to three names.
			if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled) && scope.size() > 3) {
				Ui.beginTooltip();
				for (ResourceKey<Biome> biome : scope) {
					ImGui.text(PlanVisuals.biomeName(biome.location()).getString());
				}
				Ui.endTooltip();
			}
		}
		ImGui.spacing();

		switch (tab) {
			case 0 -> drawSpawns(rule);
			case 1 -> drawFeatures(rule);
			case 2 -> drawRuleSwaps(rule);
			default -> drawStructures(rule);
		}
	}

	/** The scope line's biome names: the first three, then how many more. */
	private String describeScope() {
		// Five biomes read as "A, B, C and 2 more biomes", with the names in scope's sorted order.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < Math.min(3, scope.size()); i++) {
			names.add(PlanVisuals.biomeName(scope.get(i).location()).getString());
		}
		String text = String.join(", ", names);
		if (scope.size() > 3) {
			text += " and " + (scope.size() - 3) + " more biomes";
		}
		return text;
	}

	/**
	 * Merges the area's per-biome generation defaults, rescanned (after drags
	 * settle) when the plan moves: they drive every tab's default columns.
	 */
	private void refreshDefaults(PlanRule rule) {
		WorldPlan plan = host.plan();
		// Returns early when the plan instance and area are unchanged, and either the revision
		// matches or a drag is in progress. A revision change during a drag therefore rescans once
		// it settles, while a new plan or area rescans at once.
		if (plan == defaultsPlan && rule.area().equals(defaultsArea)
				&& (plan.revision() == defaultsRevision || !settled())) {
			return;
		}
		defaultsPlan = plan;
		defaultsRevision = plan.revision();
		defaultsArea = rule.area();

		// Insertion order is: every biome the plan counts for whole-world, then each painted
		// chunk's cell biome, then named biomes. The set drops repeats before the list is sorted
		// by display name.
		Set<ResourceKey<Biome>> biomes = new LinkedHashSet<>();
		PlanRule.Area area = rule.area();
		if (area.everywhere()) {
			biomes.addAll(plan.biomeCounts().keySet());
		}
		for (long chunk : area.chunks()) {
			biomes.add(plan.biomeAt(plan.chunkToCell(WorldPlan.keyToCellX(chunk)), plan.chunkToCell(WorldPlan.keyToCellZ(chunk))));
		}
		biomes.addAll(area.biomes());
		List<ResourceKey<Biome>> sorted = new ArrayList<>(biomes);
		sorted.sort(Comparator.comparing(key -> PlanVisuals.biomeName(key.location()).getString()));
		scope = sorted;

		// Built into new maps and swapped in only at the end, so the tabs never see a half-built
		// table.
		Map<MobCategory, Map<ResourceLocation, DefaultSpawn>> spawns = new HashMap<>();
		Map<ResourceKey<PlacedFeature>, DefaultFeature> features = new HashMap<>();
		Map<ResourceKey<Structure>, String> structures = new LinkedHashMap<>();
		RegistryAccess registries = WorldgenRegistries.getNow().registries();
		// Without loaded registries the tables come out empty, though scope is still set.
		if (registries != null) {
			Registry<Biome> biomeRegistry = registries.registryOrThrow(Registries.BIOME);
			for (ResourceKey<Biome> key : sorted) {
				Biome biome = biomeRegistry.get(key);
				// A biome key missing from the loaded registry is skipped.
				if (biome == null) {
					continue;
				}
				addSpawnDefaults(spawns, biome.getMobSettings());
				List<HolderSet<PlacedFeature>> steps = biome.getGenerationSettings().features();
				for (int step = 0; step < steps.size(); step++) {
					int stepIndex = step;
					Set<ResourceKey<PlacedFeature>> seen = new LinkedHashSet<>(); // dedup per biome
					steps.get(step).stream().map(Holder::unwrapKey).forEach(found -> found.ifPresent(seen::add));
					for (ResourceKey<PlacedFeature> feature : seen) {
						// The merge keeps the lowest step and sums biome counts: (6,1) merged with
						// (4,1) gives (4,2).
						features.merge(feature, new DefaultFeature(stepIndex, 1),
								(a, b) -> new DefaultFeature(Math.min(a.step, b.step), a.biomes + b.biomes));
					}
				}
			}

			// Which structures can appear in the area.
			collectStructures(plan, area, sorted, registries, structures);
		}
		// All three tables are replaced together, matching the scope set above.
		spawnDefaults = spawns;
		featureDefaults = features;
		scopeStructures = structures;
	}

	/** Adds one biome's spawn entries into the running per-category defaults. */
	private static void addSpawnDefaults(Map<MobCategory, Map<ResourceLocation, DefaultSpawn>> into, MobSpawnSettings settings) {
		// Runs for every category, so each one gets a map in into, even an empty one.
		for (MobCategory mobCategory : MobCategory.values()) {
			addSpawnDefaults(into, mobCategory, settings.getMobs(mobCategory));
		}
	}

	/** Adds one category's spawn list; entries for the same mob within it sum their weights. */
	private static void addSpawnDefaults(Map<MobCategory, Map<ResourceLocation, DefaultSpawn>> into, MobCategory category, WeightedRandomList<MobSpawnSettings.SpawnerData> list) {
		// Within one biome, the same mob's weights add up and the biome still counts once: entries
		// weighted 10 and 5 become 15. Across biomes, DefaultSpawn.merge widens the range instead.
		Map<ResourceLocation, DefaultSpawn> perSource = new HashMap<>();
		for (MobSpawnSettings.SpawnerData data : list.unwrap()) {
			perSource.merge(BuiltInRegistries.ENTITY_TYPE.getKey(data.type),
					new DefaultSpawn(data.getWeight().asInt(), data.getWeight().asInt(), data.minCount, data.maxCount, 1),
					(a, b) -> new DefaultSpawn(a.minWeight + b.minWeight, a.maxWeight + b.maxWeight,
							Math.min(a.minCount, b.minCount), Math.max(a.maxCount, b.maxCount), 1));
		}
		Map<ResourceLocation, DefaultSpawn> merged = into.computeIfAbsent(category, c -> new HashMap<>());
		perSource.forEach((entity, spawn) -> merged.merge(entity, spawn, DefaultSpawn::merge));
	}

	/**
	 * The structures that can appear in the area: those stamped on the map inside
	 * it, then, with vanilla structures on, those whose biome list allows one of
	 * the area's biomes.
	 */
	private static void collectStructures(WorldPlan plan, PlanRule.Area area, List<ResourceKey<Biome>> biomes,
			RegistryAccess registries, Map<ResourceKey<Structure>, String> into) {
		// A hash set of the painted chunks, so each stamped structure's chunk is a single lookup.
		LongOpenHashSet chunks = new LongOpenHashSet(area.chunks());
		Map<ResourceKey<Structure>, Integer> planned = new HashMap<>();
		// A stamped structure counts as inside when its cell qualifies by whole-world, by named
		// biome or by painted chunk, the same three tests rulesAt uses.
		plan.structures().forEach((cell, structure) -> {
			int cellX = WorldPlan.keyToCellX(cell);
			int cellZ = WorldPlan.keyToCellZ(cell);
			boolean inside = area.everywhere() || area.biomes().contains(plan.biomeAt(cellX, cellZ))
					|| chunks.contains(WorldPlan.cellKey(plan.cellToChunk(cellX), plan.cellToChunk(cellZ)));
			if (inside) {
				planned.merge(structure, 1, Integer::sum);
			}
		});
		// Reasons such as "2 placed on the map here". They go in first, so the registry scan below
		// skips those structures.
		planned.forEach((structure, count) -> into.put(structure, count + " placed on the map here"));

		// Without vanilla structures, only stamped ones can appear.
		if (!plan.vanillaStructures()) {
			return;
		}
		Registry<Biome> biomeRegistry = registries.registryOrThrow(Registries.BIOME);
		List<Holder<Biome>> holders = new ArrayList<>();
		for (ResourceKey<Biome> biome : biomes) {
			biomeRegistry.getHolder(biome).ifPresent(holders::add);
		}
		Registry<Structure> structures = registries.registryOrThrow(Registries.STRUCTURE);
		// For each registered structure not yet listed, the first area biome, in scope's name
		// order, that its biome set contains supplies the reason.
		for (Map.Entry<ResourceKey<Structure>, Structure> entry : structures.entrySet()) {
			if (into.containsKey(entry.getKey())) {
				continue; // already here by a stamp on the map
			}
			HolderSet<Biome> allowed = entry.getValue().biomes();
			for (Holder<Biome> holder : holders) {
				if (allowed.contains(holder)) {
					// Falls back to the plains name when the holder has no key.
					into.put(entry.getKey(), "can generate in " + PlanVisuals.biomeName(holder.unwrapKey().map(ResourceKey::location).orElse(Biomes.PLAINS.location())).getString());
					break;
				}
			}
		}
	}

	private static String categoryName(MobCategory category) {
		// Friendlier labels for the built-in categories.
		return switch (category) {
			case MONSTER -> "Monsters";
			case CREATURE -> "Animals";
			case AMBIENT -> "Ambient (bats)";
			case AXOLOTLS -> "Axolotls";
			case UNDERGROUND_WATER_CREATURE -> "Underground water";
			case WATER_CREATURE -> "Water creatures";
			case WATER_AMBIENT -> "Fish";
			case MISC -> "Other";
			default -> category.getName(); // categories added by other mods
		};
	}

	/** Changes in one category (null counts every category). */
	private static int changesIn(List<PlanRule.Spawn> changes, @Nullable MobCategory mobCategory) {
		// With a null category, every change counts; this is the figure shown for All categories.
		int count = 0;
		for (PlanRule.Spawn spawn : changes) {
			if (mobCategory == null || spawn.category() == mobCategory) {
				count++;
			}
		}
		return count;
	}

	/** The categories the table shows: the chosen one, or all of them in game order. */
	private List<MobCategory> shownCategories() {
		// The filter's order follows MobCategory.values(), so the All categories view groups mobs
		// in that order.
		return category == null ? List.of(MobCategory.values()) : List.of(category);
	}

	private void drawSpawns(PlanRule rule) {
		// Each call re-reads the selected rule, so several writes in one frame each build on the
		// last.
		SpawnTarget target = new SpawnTarget() {
			@Override
			public List<PlanRule.Spawn> changes() {
				PlanRule current = selectedRule();
				return current == null ? List.of() : current.spawns();
			}

			@Override
			public void write(List<PlanRule.Spawn> changes, String description) {
				update(selectedRule().withSpawns(changes), description);
			}
		};
		// The rule itself is passed as warnFor, so this table shows structure warnings; the scope
		// size fills the row tooltips' "in N of M biomes".
		drawSpawnTable("rule", target, spawnDefaults, rule, scope.size() + " biomes");
	}

	/** The category filter, with the changed count from the current spawn list. */
	private void drawCategoryCombo(List<PlanRule.Spawn> changes) {
		ImGui.setNextItemWidth(-1.0F);
		// The closed combo shows how many changes the current filter covers.
		int current = changesIn(changes, category);
		String label = (category == null ? "All categories" : categoryName(category))
				+ (current == 0 ? "" : "  (" + current + " changed)");
		// The "All categories" view is WorldPlanner's own, so it gets WorldPlanner's colour.
		if (category == null) {
			ImGui.pushStyleColor(ImGuiCol.Text, ImGuiTheme.WORLDPLANNER);
		}
		// The colour is pushed only around beginCombo, so it tints the closed label. It is popped
		// whether or not the combo opened, keeping the style stack balanced.
		boolean open = ImGui.beginCombo("##category", label);
		if (category == null) {
			ImGui.popStyleColor();
		}
		if (open) {
			int all = changesIn(changes, null);
			ImGui.pushStyleColor(ImGuiCol.Text, ImGuiTheme.WORLDPLANNER);
			// Picking a category closes any open picker, since the add-mob filter depends on the
			// category.
			if (ImGui.selectable("All categories" + (all == 0 ? "" : "  (" + all + " changed)"), category == null)) {
				category = null;
				searching = null;
			}
			ImGui.popStyleColor();
			Ui.tip("A WorldPlanner view, not a Minecraft category: every category's mobs in one list.");
			for (MobCategory mobCategory : MobCategory.values()) {
				int count = changesIn(changes, mobCategory);
				if (ImGui.selectable(categoryName(mobCategory) + (count == 0 ? "" : "  (" + count + " changed)"), mobCategory == category)) {
					category = mobCategory;
					searching = null;
				}
			}
			ImGui.endCombo();
		}
		Ui.tip("Mobs of a category share one spawn cap: more monsters means fewer of each kind, not more in total.");
	}

	/**
	 * Draws a spawn table with add and reset actions. {@code warnFor} is the
	 * rule behind the table, whose structures are warned about; null (a
	 * structure's own table) warns about nothing.
	 */
	private void drawSpawnTable(String id, SpawnTarget target, Map<MobCategory, Map<ResourceLocation, DefaultSpawn>> defaultsByCategory, @Nullable PlanRule warnFor, String scopeText) {
		ImGui.pushID(id);
		List<PlanRule.Spawn> changes = target.changes();
		drawCategoryCombo(changes);
		// Only rule tables get warnings; a structure's own table passes null and gets an empty
		// map.
		Map<String, List<String>> warnings = warnFor == null ? Map.of() : structureWarnings(warnFor, changes);
		if (!warnings.isEmpty()) {
			Ui.warningWrapped("Structures here also spawn mobs you changed - hover the (!) for which.");
		}
		ImGui.spacing();
		Ui.mutedText("Mob");
		// 214 is where drawSpawnRow puts the weight box: its 222-pixel control area less the
		// 8-pixel shift, so the header sits over the column.
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 214.0F);
		Ui.mutedText("Weight");
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 150.0F);
		Ui.mutedText("Group size");

		boolean any = false;
		boolean anyDefaults = false;
		for (MobCategory mobCategory : shownCategories()) {
			Map<ResourceLocation, DefaultSpawn> defaults = defaultsByCategory.getOrDefault(mobCategory, Map.of());
			List<ResourceLocation> rows = new ArrayList<>(defaults.keySet());
			// Default rows sort by highest weight first, then by id, so a mob weighted 100 sits
			// above one weighted 8. Mobs only the rule adds follow, in the order of the change
			// list.
			rows.sort(Comparator.<ResourceLocation>comparingInt(entity -> -defaults.get(entity).maxWeight).thenComparing(ResourceLocation::toString));
			for (PlanRule.Spawn spawn : changes) {
				if (spawn.category() == mobCategory && !defaults.containsKey(spawn.entity())) {
					rows.add(spawn.entity()); // added by the rule: always shown
				}
			}
			if (rows.isEmpty()) {
				continue;
			}
			// Turn all off is enabled only when a shown category has defaults; rows the rule adds
			// do not count.
			anyDefaults |= !defaults.isEmpty();
			if (category == null) {
				ImGui.spacing(); // the per-category groups: a muted header per spawn-cap bucket
				ImGui.textColored(ImGuiTheme.TEXT_MUTED, categoryName(mobCategory));
				ImGui.separator();
			}
			for (ResourceLocation entity : rows) {
				drawSpawnRow(target, mobCategory, entity, defaults.get(entity), warnings.get(warningKey(mobCategory, entity)), scopeText);
			}
			any = true;
		}
		if (!any) {
			Ui.mutedText(category == null ? "Nothing spawns here." : "Nothing spawns in this category here.");
		}

		ImGui.spacing();
		float half = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX()) / 2.0F;
		ImGui.beginDisabled(!anyDefaults);
		if (ImGui.button("Turn all off", half, 0.0F)) { // every mob that normally spawns goes to weight 0
			// Starts from the current changes and sets each shown default mob to weight 0 with its
			// default group range. Added mobs and changes in hidden categories stay as they are.
			List<PlanRule.Spawn> changed = target.changes();
			for (MobCategory mobCategory : shownCategories()) {
				for (Map.Entry<ResourceLocation, DefaultSpawn> entry : defaultsByCategory.getOrDefault(mobCategory, Map.of()).entrySet()) {
					changed = PlanRule.Spawn.set(changed, mobCategory, entry.getKey(), new PlanRule.Spawn(mobCategory, entry.getKey(), 0, entry.getValue().minCount, entry.getValue().maxCount));
				}
			}
			target.write(changed, "turning spawns off");
		}
		ImGui.endDisabled();
		Ui.tip("Stops every mob listed that normally spawns. Add mobs afterwards to spawn only those.");
		ImGui.sameLine();
		int shownChanges = changesIn(changes, category);
		ImGui.beginDisabled(shownChanges == 0);
		if (ImGui.button(category == null ? "Reset all" : "Reset category", half, 0.0F)) {
			// With All categories nothing is kept; with a filter, only the other categories'
			// changes are kept.
			List<PlanRule.Spawn> kept = new ArrayList<>();
			for (PlanRule.Spawn spawn : changes) {
				if (category != null && spawn.category() != category) {
					kept.add(spawn);
				}
			}
			target.write(kept, "resetting spawns");
		}
		ImGui.endDisabled();

		drawAddMob(id, target, defaultsByCategory);
		ImGui.popID();
	}

	/** The lookup key for a table row's structure warnings. */
	private static String warningKey(MobCategory category, ResourceLocation entity) {
		// Joins the category and the mob, so the same mob in two categories gets its own warnings
		// in each.
		return category.getName() + "/" + entity;
	}

	/**
	 * The structures in the area that also spawn the mobs the rule changes from
	 * their own spawn lists, by the row's warning key: editing the rule cannot
	 * reach inside those structures.
	 */
	private Map<String, List<String>> structureWarnings(PlanRule rule, List<PlanRule.Spawn> changes) {
		Map<String, List<String>> warnings = new HashMap<>();
		RegistryAccess registries = WorldgenRegistries.getNow().registries();
		// Nothing to warn about without registries, or when no structure can appear in the area.
		if (registries == null || scopeStructures.isEmpty()) {
			return warnings;
		}
		Registry<Structure> registry = registries.registryOrThrow(Registries.STRUCTURE);
		Map<ResourceKey<Structure>, StructureBlockCensus.Mobs> census = WorldgenRegistries.getNow().structureMobs();
		for (PlanRule.Spawn change : changes) {
			// Only the categories the table shows.
			if (category != null && change.category() != category) {
				continue;
			}
			String key = warningKey(change.category(), change.entity());
			String verb = change.removes() ? "turned off" : "changed";
			for (Map.Entry<ResourceKey<Structure>, String> entry : scopeStructures.entrySet()) {
				Structure structure = registry.get(entry.getKey());
				if (structure == null) {
					continue;
				}
				String name = PlanVisuals.structureName(entry.getKey().location()).getString();
				// The rule's edit covering this structure, by id or tag. An edit that sets this
				// mob for the structure stops the matching warning.
				PlanRule.StructureEdit edit = editFor(rule, entry.getKey(), registry);

				// Structures with their own spawn list for the category that holds the mob.
				StructureSpawnOverride override = structure.spawnOverrides().get(change.category());
				// Checks whether the structure's own spawn list for the change's category contains
				// the mob.
				boolean listed = override != null && override.spawns().unwrap().stream()
						.anyMatch(data -> BuiltInRegistries.ENTITY_TYPE.getKey(data.type).equals(change.entity()));
				// Warns when the structure's own list holds the mob and no covering edit sets a
				// spawn for that mob.
				if (listed && (edit == null || PlanRule.Spawn.find(edit.spawns(), change.category(), change.entity()) == null)) {
					warnings.computeIfAbsent(key, unused -> new ArrayList<>()).add(name + " (" + entry.getValue() + ") spawns it from a list of its own. This rule's change is " + verb + " there too; give " + name + " its own spawns in the Structures tab to keep it apart.");
				}

				// What the template files place or which of its spawners hold it.
				StructureBlockCensus.Mobs mobs = census.getOrDefault(entry.getKey(), StructureBlockCensus.Mobs.NONE);
				// The second check uses the census of what the structure's templates place or put
				// in spawners. It is silenced by a covering edit with a mob change for it.
				if (mobs.contains(change.entity())
						&& (edit == null || edit.mobChange(change.entity()) == null)) {
					// When the census finds the mob both ways, the spawner wording is used.
					String how = mobs.spawners().contains(change.entity())
							? "has spawners for it"
							: "places it as it generates";
					warnings.computeIfAbsent(key, unused -> new ArrayList<>()).add(name + " (" + entry.getValue() + ") " + how + ", which spawn changes do not reach. Remove or replace it for " + name + " in the Structures tab.");
				}
			}
		}
		return warnings;
	}

	/** The rule's structure edit covering the structure (its last, if several do), if any. */
	@Nullable
	private static PlanRule.StructureEdit editFor(PlanRule rule, ResourceKey<Structure> key, Registry<Structure> registry) {
		// Later matches overwrite found, so the last covering edit wins. Tags are resolved afresh
		// through targetMembers on each check.
		PlanRule.StructureEdit found = null;
		for (PlanRule.StructureEdit edit : rule.structures()) {
			if (targetMembers(edit.target(), registry).contains(key)) {
				found = edit;
			}
		}
		return found;
	}

	/** One spawn row: icon and name, weight and group size, and reset or off. */
	private void drawSpawnRow(SpawnTarget target, MobCategory mobCategory, ResourceLocation entity, @Nullable DefaultSpawn base, @Nullable List<String> warnings, String scopeText) {
		PlanRule.Spawn change = PlanRule.Spawn.find(target.changes(), mobCategory, entity);
		// An id that is no longer registered gives a null type, which the row shows in the warning
		// colour.
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entity).orElse(null);
		ImGui.pushID("spawn" + mobCategory.getName() + entity);

		mobIcon(type);
		ImGui.sameLine();
		String mobName = type == null ? entity + " (missing)" : type.getDescription().getString();
		boolean off = change != null && change.removes();
		float controls = 222.0F; // keep the name clear of the weight
		// Wrap the name before the controls on the right.
		ImGui.pushTextWrapPos(ImGui.getWindowContentRegionMaxX() - controls - (warnings == null ? 0.0F : 24.0F));
		if (type == null) {
			// A mob no longer registered: shown so the change stays removable.
			ImGui.textColored(ImGuiTheme.WARNING, mobName);
		} else if (off) {
			Ui.mutedText(mobName + " (off)");
		} else if (change != null) {
			ImGui.textColored(ImGuiTheme.ACCENT, mobName);
		} else {
			ImGui.text(mobName);
		}
		ImGui.popTextWrapPos();
		if (ImGui.isItemHovered()) {
			// The tooltip gives the id and category, then either the default ranges and biome
			// count or a note that the rule adds the mob, plus a line when the rule changes it.
			Ui.setTooltip(entity + " (" + categoryName(mobCategory).toLowerCase(Locale.ROOT) + ")\n"
					+ (base == null ? "Not normally spawned here: added by this rule."
					: "Normally weight " + range(base.minWeight, base.maxWeight) + ", groups of " + range(base.minCount, base.maxCount) + ", in " + base.biomes + " of " + scopeText + ".")
					+ (change == null ? "" : "\nChanged by this rule (shown in blue)."));
		}
		if (warnings != null) {
			ImGui.sameLine();
			ImGui.textColored(ImGuiTheme.WARNING, "(!)");
			if (ImGui.isItemHovered()) {
				Ui.beginTooltip();
				ImGui.pushTextWrapPos(ImGui.getFontSize() * 26.0F);
				for (String warning : warnings) {
					ImGui.bulletText(warning);
				}
				ImGui.popTextWrapPos();
				Ui.endTooltip();
			}
		}

		// Shown values are the change if there is one, else the default's highest weight and its
		// group range, else weight 0 with groups of 1.
		int weight = change != null ? change.weight() : (base == null ? 0 : base.maxWeight);
		int min = change != null ? change.minCount() : (base == null ? 1 : base.minCount);
		int max = change != null ? change.maxCount() : (base == null ? 1 : base.maxCount);
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - controls + 8.0F);
		int[] weightBox = {weight};
		ImGui.setNextItemWidth(56.0F);
		// The weight drags from 0 to 1000. The write carries the shown group range, so a
		// weight-only edit also pins the group.
		if (ImGui.dragInt("##weight", weightBox, 0.3F, 0, 1000)) {
			setSpawn(target, mobCategory, entity, new PlanRule.Spawn(mobCategory, entity, weightBox[0], min, max), "changing a spawn weight");
		}
		Ui.tip("How often this mob is picked against the others of its category. 0 stops it spawning.");
		ImGui.sameLine();
		int[] group = {min, max};
		ImGui.setNextItemWidth(84.0F);
		if (ImGui.dragInt2("##group", group, 0.1F, 1, 64)) {
			// The maximum is raised to at least the minimum, so dragging min 5 past max 3 stores
			// 5-5.
			setSpawn(target, mobCategory, entity, new PlanRule.Spawn(mobCategory, entity, weight, group[0], Math.max(group[0], group[1])), "changing a spawn group");
		}
		Ui.tip("Smallest and largest group it spawns in.");
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 46.0F);
		// Three states: Reset for a changed default, x for an added mob, and Off for an unchanged
		// default. Reset and x pass null as the new spawn; Off writes a zero-weight entry with the
		// shown group.
		if (change != null && base != null) {
			if (ImGui.smallButton("Reset")) {
				setSpawn(target, mobCategory, entity, null, "resetting a spawn");
			}
			Ui.tip("Back to the default.");
		} else if (change != null) {
			if (ImGui.smallButton("  x  ")) { // added entry, no default to reset to
				setSpawn(target, mobCategory, entity, null, "removing an added spawn");
			}
			Ui.tip("Stop adding this mob.");
		} else {
			if (ImGui.smallButton(" Off ")) { // default exists: write the zero-weight entry
				setSpawn(target, mobCategory, entity, new PlanRule.Spawn(mobCategory, entity, 0, min, max), "turning a spawn off");
			}
			Ui.tip("Stop this mob spawning here.");
		}
		ImGui.popID();
	}

	/**
	 * Reads the target's current list at call time and writes PlanRule.Spawn.set's result, so each
	 * write builds on the latest list.
	 */
	private static void setSpawn(SpawnTarget target, MobCategory mobCategory, ResourceLocation entity, @Nullable PlanRule.Spawn spawn, String description) {
		target.write(PlanRule.Spawn.set(target.changes(), mobCategory, entity, spawn), description);
	}

	/** A mob's spawn egg as a row icon; mobs without one leave the slot empty. */
	private static void mobIcon(@Nullable EntityType<?> type) {
		// SpawnEggItem.byId gives null for mobs without an egg; a same-sized dummy then keeps the
		// row aligned.
		SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
		if (egg != null) {
			Ui.itemWidget(new ItemStack(egg), 20.0F);
		} else {
			ImGui.dummy(20.0F, 20.0F);
		}
	}

	/**
	 * The category a newly added mob lands in: the filtered one, or otherwise
	 * the mob's own, with MISC mobs going to CREATURE.
	 */
	private MobCategory addedCategory(EntityType<?> type) {
		// With no filter, a MISC mob is added under CREATURE and any other mob under its own
		// category; with a filter, every mob goes into the filtered one.
		if (category != null) {
			return category;
		}
		return type.getCategory() == MobCategory.MISC ? MobCategory.CREATURE : type.getCategory();
	}

	/** The "Add a mob" picker, offering mobs not yet in the table. */
	private void drawAddMob(String id, SpawnTarget target, Map<MobCategory, Map<ResourceLocation, DefaultSpawn>> defaults) {
		if (!searchToggle(id + ":mob", "Add a mob")) {
			return;
		}
		List<PlanRule.Spawn> changes = target.changes();
		// The offer test uses the category addedCategory would choose. A mob is hidden only when
		// that exact category already has it as a default or a change.
		EntityType<?> picked = drawMobSearch(category, type -> {
			ResourceLocation offeredEntity = BuiltInRegistries.ENTITY_TYPE.getKey(type);
			MobCategory offeredCategory = addedCategory(type);
			return !defaults.getOrDefault(offeredCategory, Map.of()).containsKey(offeredEntity)
					&& PlanRule.Spawn.find(changes, offeredCategory, offeredEntity) == null;
		});
		if (picked != null) {
			ResourceLocation entity = BuiltInRegistries.ENTITY_TYPE.getKey(picked);
			MobCategory into = addedCategory(picked);
			// New spawns start at NEW_SPAWN_WEIGHT with groups of 1 to 4, and the picker closes.
			setSpawn(target, into, entity, new PlanRule.Spawn(into, entity, NEW_SPAWN_WEIGHT, 1, 4), "adding a spawn");
			searching = null;
		}
	}

	/**
	 * A searchable entity list with spawn eggs, returning the entity picked this
	 * frame or null; {@code offered} filters out what is already there. Mobs
	 * outside the preferred category sort last and muted; MISC mobs are only
	 * listed once something is typed, unless MISC is preferred.
	 */
	@Nullable
	private EntityType<?> drawMobSearch(@Nullable MobCategory preferred, Predicate<EntityType<?>> offered) {
		ImGui.setNextItemWidth(-1.0F);
		ImGui.inputTextWithHint("##mob-search", "Search mobs", search);
		EntityType<?> picked = null;
		if (ImGui.beginChild("###wp-rule-mobs", 0.0F, 200.0F, true)) {
			String query = query();
			List<EntityType<?>> types = new ArrayList<>();
			for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
				ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
				// MISC mobs are left out of an empty search unless MISC is the preferred category;
				// typing anything lists them too.
				if (offered.test(type) && matches(query, id, type.getDescription().getString())
						&& (type.getCategory() != MobCategory.MISC || preferred == MobCategory.MISC || !query.isEmpty())) {
					types.add(type);
				}
			}
			// false sorts before true, so mobs of the preferred category come first, each part
			// ordered by display name; with no preference, everything is one name-sorted list.
			types.sort(Comparator.<EntityType<?>, Boolean>comparing(sortType -> preferred != null && sortType.getCategory() != preferred)
					.thenComparing(sortType -> sortType.getDescription().getString()));
			int shown = 0;
			for (EntityType<?> type : types) {
				ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
				ImGui.pushID(id.toString());
				float top = ImGui.getCursorScreenPosY();
				// Only the clicked row sets picked, and it is returned after the whole list is
				// drawn.
				if (ImGui.selectable("##add", false, 0, 0.0F, ROW)) {
					picked = type;
				}
				if (ImGui.isItemHovered()) {
					Ui.setTooltip(preferred != null && type.getCategory() != preferred
							? id + "\nNormally a " + categoryName(type.getCategory()).toLowerCase(Locale.ROOT) + " mob; it counts against this category's cap here."
							: id.toString());
				}
				float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
				SpawnEggItem egg = SpawnEggItem.byId(type);
				if (egg != null) {
					Ui.drawItem(ImGui.getWindowDrawList(), new ItemStack(egg), x, top + 1.0F, ROW - 2.0F);
				}
				ImGui.getWindowDrawList().addText(x + ROW + 6.0F, top + 2.0F,
						preferred != null && type.getCategory() != preferred ? ImGuiTheme.TEXT_MUTED : ImGuiTheme.TEXT, type.getDescription().getString());
				ImGui.popID();
				// The cap applies after sorting, so preferred mobs are never pushed out by others.
				if (++shown >= MAX_RESULTS) {
					break;
				}
			}
		}
		ImGui.endChild();
		return picked;
	}

	// -- Features (ores, and the rest of the feature list) --

	private void drawFeatures(PlanRule rule) {
		// The checkbox returns true on a click and the flag is flipped here, because the value is
		// passed by copy.
		if (ImGui.checkbox("Every feature, not just ores", allFeatureSteps)) {
			allFeatureSteps = !allFeatureSteps;
		}
		Ui.tip("Also lists trees, flowers, geodes, lakes and everything else the biomes place, which can be turned up, down or off the same way.");
		Ui.mutedWrapped("x1 is what the world would do; 0 turns it off, 2 places it twice as often. Open a row's arrow to reshape it: tries per chunk, rarity, vein size, heights. Ores are decided per chunk, by every biome in it.");
		List<ResourceKey<PlacedFeature>> rows = new ArrayList<>();
		// Default rows are ore-step features only, or every feature while the box is ticked.
		featureDefaults.forEach((featureKey, featureBase) -> {
			if (allFeatureSteps || featureBase.step == ORE_STEP) {
				rows.add(featureKey);
			}
		});
		// Sorting by step, then by id, keeps each step together so every step header below appears
		// once.
		rows.sort(Comparator.<ResourceKey<PlacedFeature>>comparingInt(featureKey -> featureDefaults.get(featureKey).step)
				.thenComparing(featureKey -> featureKey.location().toString()));
		// Appends features the rule tweaks but the row list lacks: added features, or non-ore
		// defaults while the box is off, so they stay editable.
		for (ResourceKey<PlacedFeature> key : rule.features().keySet()) {
			if (!rows.contains(key)) {
				rows.add(key); // added by the rule: always shown
			}
		}

		ImGui.spacing();
		if (rows.isEmpty()) {
			Ui.mutedText("No ores generate here.");
		}
		int lastStep = -1;
		for (ResourceKey<PlacedFeature> key : rows) {
			DefaultFeature base = featureDefaults.get(key);
			// Rule-added features take MAX_VALUE as their step, so they group under their own
			// header.
			int step = base == null ? Integer.MAX_VALUE : base.step;
			if (allFeatureSteps && step != lastStep) {
				ImGui.spacing(); // group separator: the decoration step
				Ui.mutedText(step == Integer.MAX_VALUE ? "Added by this rule" : stepName(step));
				lastStep = step;
			}
			drawFeatureRow(rule, key, base);
		}
		ImGui.spacing();
		float half = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX()) / 2.0F;
		if (ImGui.button("Turn all off", half, 0.0F)) { // every listed feature goes to x0
			// Folds withFeature over every listed row and stores once, making the action a single
			// update.
			PlanRule changed = rule;
			for (ResourceKey<PlacedFeature> key : rows) {
				changed = changed.withFeature(key, 0.0F);
			}
			update(changed, "turning features off");
		}
		Ui.tip("Turns off everything listed above. Add features afterwards to generate only those.");
		ImGui.sameLine();
		ImGui.beginDisabled(rule.features().isEmpty());
		if (ImGui.button("Reset all", half, 0.0F)) {
			// Clears every feature tweak of the rule, including shape-only ones and features the
			// rule added.
			update(rule.withFeatures(Map.of()), "resetting features");
		}
		ImGui.endDisabled();
		drawAddFeature(rule);
	}

	/** A decorator step's display name. */
	private static String stepName(int step) {
		GenerationStep.Decoration[] steps = GenerationStep.Decoration.values();
		if (step >= 0 && step < steps.length) {
			return pretty(steps[step].getName());
		}
		return "Step " + step;
	}

	/** A placed feature's display name from its id, with the namespace unless it is minecraft. */
	private static String featureName(ResourceLocation id) {
		String path = pretty(id.getPath().replace('/', ' '));
		return id.getNamespace().equals("minecraft") ? path : path + " (" + id.getNamespace() + ")";
	}

	private static String pretty(String raw) {
		String spaced = raw.replace('_', ' ').trim();
		return spaced.isEmpty() ? raw : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
	}

	/** One feature amount row + its expandable shape editor. */
	private void drawFeatureRow(PlanRule rule, ResourceKey<PlacedFeature> key, @Nullable DefaultFeature base) {
		PlanRule.FeatureTweak tweak = rule.features().get(key);
		ImGui.pushID("feature" + key.location());

		// Expansion is kept per feature key, so a feature stays open across rules and frames.
		boolean open = expandedFeatures.contains(key);
		if (ImGui.arrowButton("##shape", open ? ImGuiDir.Down : ImGuiDir.Right)) {
			if (open) {
				expandedFeatures.remove(key);
			} else {
				expandedFeatures.add(key);
			}
			open = !open;
		}
		Ui.tip("Its shape: tries per chunk, rarity, vein size and heights.");
		ImGui.sameLine();

		float controls = 200.0F;
		ImGui.pushTextWrapPos(ImGui.getWindowContentRegionMaxX() - controls);
		String label = featureName(key.location());
		if (tweak != null && tweak.turnsOff()) {
			Ui.mutedText(label + " (off)");
		} else if (tweak != null) {
			// The asterisk marks a tweak that changes more than the amount.
			ImGui.textColored(ImGuiTheme.ACCENT, label + (tweak.onlyAmount() ? "" : " *"));
		} else {
			ImGui.text(label);
		}
		ImGui.popTextWrapPos();
		if (ImGui.isItemHovered()) {
			Ui.setTooltip(key.location() + "\n"
					+ (base == null
					? "Not normally placed here: added by this rule."
					: "Placed by " + base.biomes + " of " + scope.size() + " biomes, in the " + stepName(base.step).toLowerCase(Locale.ROOT) + " step.")
					+ (tweak == null || tweak.onlyAmount() ? "" : "\n* Its shape is changed too."));
		}
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - controls + 8.0F);

		// An untweaked row shows x1.
		float[] value = {tweak == null ? 1.0F : tweak.amount()};
		ImGui.setNextItemWidth(130.0F);
		// The slider covers 0 to 8, and its format says Off at 0; Ctrl+click typing can go past 8.
		if (ImGui.sliderFloat("##amount", value, 0.0F, 8.0F, value[0] == 0.0F ? "Off" : "x%.2f")) {
			// Rounded to steps of 0.05: 1.23 becomes round(24.6) = 25, stored as 1.25.
			update(rule.withFeature(key, Math.round(value[0] * 20) / 20.0F), "changing a feature amount");
		}
		Ui.tip("How many times as often it is placed. Ctrl+click to type a value, up to 16.");
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 46.0F);
		if (tweak != null) {
			// An added feature gets x to remove it; a default gets Reset, both clearing the tweak.
			if (ImGui.smallButton(base == null ? "  x  " : "Reset")) {
				update(rule.withFeatureTweak(key, null), base == null ? "removing an added feature" : "resetting a feature");
			}
			Ui.tip(base == null ? "Stop adding it." : "Back to what the biomes place, shape included.");
		} else {
			if (ImGui.smallButton(" Off ")) {
				update(rule.withFeature(key, 0.0F), "turning a feature off");
			}
		}

		if (open) {
			drawFeatureShape(key, base != null);
		}
		ImGui.popID();
	}

	/** The feature's native shape, described once and cached per registry set. */
	@Nullable
	private FeatureTweaks.Shape shapeOf(ResourceKey<PlacedFeature> key) {
		// Without registries there is no shape, and the editor says so.
		RegistryAccess registries = WorldgenRegistries.getNow().registries();
		if (registries == null) {
			return null;
		}
		if (registries != shapesFrom) {
			shapes.clear();
			shapesFrom = registries;
		}
		// Optional values are cached, so a feature missing from the registry is looked up once
		// rather than every frame.
		return shapes.computeIfAbsent(key, k -> registries.registryOrThrow(Registries.PLACED_FEATURE)
				.getOptional(k).map(FeatureTweaks::describe)).orElse(null);
	}

	/** A feature's shape editor: native values as defaults, set-only overrides, per-field reset. */
	private void drawFeatureShape(ResourceKey<PlacedFeature> key, boolean natural) {
		FeatureTweaks.Shape shape = shapeOf(key);
		ImGui.indent(28.0F);
		// Every path out of the editor must unindent by the same 28 pixels it indented.
		if (shape == null) {
			Ui.mutedText("Not in the loaded datapacks.");
			ImGui.unindent(28.0F);
			return;
		}
		// Re-read because the amount slider above may have stored a new rule this frame.
		PlanRule rule = selectedRule();
		PlanRule.FeatureTweak current = rule.features().get(key);
		// An untweaked feature edits a fresh x1 tweak; writeShape decides whether it is worth
		// storing.
		PlanRule.FeatureTweak tweak = current == null ? PlanRule.FeatureTweak.of(1.0F) : current;

		float column = 190.0F;
		// Count
		ImGui.text("Tries per chunk");
		Ui.tip("How many veins it attempts in a chunk; a range picks a number between them each time.");
		ImGui.sameLine(column);
		// Each field shows the tweak's override, else the native value, else a fallback: count
		// 1-1, rarity 1.
		PlanRule.IntRange count = tweak.count().orElse(shape.count() != null ? shape.count() : new PlanRule.IntRange(1, 1));
		int[] counts = {count.min(), count.max()};
		ImGui.setNextItemWidth(120.0F);
		if (ImGui.dragInt2("##count", counts, 0.1F, 0, 256)) {
			// As with groups, the maximum is raised to at least the minimum: dragging 4 past 2
			// stores 4-4.
			writeShape(key, tweak.withCount(Optional.of(new PlanRule.IntRange(counts[0], Math.max(counts[0], counts[1])))), natural);
		}
		shapeReset("count", tweak.count().isPresent(), shape.countText() == null ? "none set (once)" : shape.countText(), () -> writeShape(key, tweak.withCount(Optional.empty()), natural));

		// Rarity
		ImGui.text("One chunk in");
		Ui.tip("How many chunks, on average, for each one that gets it at all. 1 is every chunk.");
		ImGui.sameLine(column);
		// A missing native rarity counts as 1, every chunk.
		int[] rarity = {tweak.rarity().orElse(shape.rarity() == null ? 1 : shape.rarity())};
		ImGui.setNextItemWidth(120.0F);
		if (ImGui.dragInt("##rarity", rarity, 0.2F, 1, 10000)) {
			writeShape(key, tweak.withRarity(Optional.of(rarity[0])), natural);
		}
		shapeReset("rarity", tweak.rarity().isPresent(), shape.rarity() == null ? "every chunk" : "1 in " + shape.rarity(), () -> writeShape(key, tweak.withRarity(Optional.empty()), natural));

		// Ores also have a vein size and a share hidden from air.
		if (shape.isOre()) {
			ImGui.text("Vein size");
			Ui.tip("Roughly how many blocks one vein can hold.");
			ImGui.sameLine(column);
			int[] size = {tweak.size().orElse(shape.size())};
			ImGui.setNextItemWidth(120.0F);
			if (ImGui.dragInt("##size", size, 0.1F, 0, 64)) {
				writeShape(key, tweak.withSize(Optional.of(size[0])), natural);
			}
			shapeReset("size", tweak.size().isPresent(), String.valueOf(shape.size()), () -> writeShape(key, tweak.withSize(Optional.empty()), natural));

			ImGui.text("Hidden from air");
			Ui.tip("The share of a vein's blocks left out where they would touch air, so less of it shows in caves.");
			ImGui.sameLine(column);
			// Shown as a percentage and stored as a fraction: 25% is stored as 0.25.
			float[] air = {tweak.airDiscard().orElse(shape.airDiscard()) * 100.0F};
			ImGui.setNextItemWidth(120.0F);
			if (ImGui.sliderFloat("##air", air, 0.0F, 100.0F, "%.0f%%")) {
				writeShape(key, tweak.withAirDiscard(Optional.of(air[0] / 100.0F)), natural);
			}
			shapeReset("air", tweak.airDiscard().isPresent(), Math.round(shape.airDiscard() * 100) + "%", () -> writeShape(key, tweak.withAirDiscard(Optional.empty()), natural));
		}

		// Heights: shown when the feature has a range, the tweak sets one, or it is an ore.
		if (shape.heightText() != null || tweak.height().isPresent() || shape.isOre()) {
			// With no override and no native height, editing starts from an even spread over -64
			// to 64 with no plateau.
			PlanRule.Height height = tweak.height().orElse(shape.height() != null ? shape.height() : new PlanRule.Height(PlanRule.Height.Shape.UNIFORM, -64, 64, 0));
			ImGui.text("Heights");
			Ui.tip("The block heights it is spread over, and how: evenly, or most in the middle.");
			ImGui.sameLine(column);
			ImGui.setNextItemWidth(120.0F);
			// Picking a shape keeps the current bounds and plateau and only swaps the
			// distribution.
			if (ImGui.beginCombo("##heightshape", height.shape().label)) {
				for (PlanRule.Height.Shape option : PlanRule.Height.Shape.values()) {
					if (ImGui.selectable(option.label, option == height.shape())) {
						writeShape(key, tweak.withHeight(Optional.of(new PlanRule.Height(option, height.minY(), height.maxY(), height.plateau()))), natural);
					}
				}
				ImGui.endCombo();
			}
			shapeReset("height", tweak.height().isPresent(), shape.heightText() == null ? "none set" : shape.heightText(), () -> writeShape(key, tweak.withHeight(Optional.empty()), natural));
			ImGui.text("  from / to y");
			ImGui.sameLine(column);
			int[] ys = {height.minY(), height.maxY()};
			ImGui.setNextItemWidth(120.0F);
			// The y range is kept ordered by raising the top to at least the bottom.
			if (ImGui.dragInt2("##heights", ys, 0.5F, -2032, 2031)) {
				writeShape(key, tweak.withHeight(Optional.of(new PlanRule.Height(height.shape(), ys[0], Math.max(ys[0], ys[1]), height.plateau()))), natural);
			}
			if (height.shape() == PlanRule.Height.Shape.TRAPEZOID) {
				ImGui.text("  flat top");
				Ui.tip("How many blocks across the middle are equally dense. 0 makes it a triangle.");
				ImGui.sameLine(column);
				int[] plateau = {height.plateau()};
				ImGui.setNextItemWidth(120.0F);
				// The plateau is bounded by the span, so -64 to 64 allows up to 128.
				if (ImGui.dragInt("##plateau", plateau, 0.3F, 0, height.maxY() - height.minY())) {
					writeShape(key, tweak.withHeight(Optional.of(new PlanRule.Height(height.shape(), height.minY(), height.maxY(), plateau[0]))), natural);
				}
			}
			if (shape.heightText() == null && tweak.height().isPresent()) {
				Ui.mutedWrapped("It has no height range of its own; this one is added to it.");
			}
		}
		ImGui.unindent(28.0F);
		ImGui.spacing();
	}

	/** After a shape field: its default, muted when unchanged, or a Reset button when overridden. */
	private static void shapeReset(String id, boolean changed, String defaultText, Runnable reset) {
		// Default texts longer than 18 characters show as "default" inline, with the full text in
		// the tooltip.
		ImGui.sameLine();
		if (changed) {
			if (ImGui.smallButton("Reset##" + id)) {
				reset.run();
			}
			Ui.tip("Default: " + defaultText);
		} else {
			Ui.mutedText(defaultText.length() > 18 ? "default" : defaultText);
			Ui.tip("Default: " + defaultText);
		}
	}

	/** Stores a feature shape, dropping the tweak entirely once it sets nothing and changes nothing. */
	private void writeShape(ResourceKey<PlacedFeature> key, PlanRule.FeatureTweak tweak, boolean natural) {
		// A tweak setting nothing but an amount of 1 changes nothing. It is removed only for a
		// natural feature, because for an added feature the entry itself is what adds it.
		boolean nothing = tweak.onlyAmount() && tweak.amount() == 1.0F;
		update(selectedRule().withFeatureTweak(key, nothing && natural ? null : tweak), "reshaping a feature");
	}

	private void drawAddFeature(PlanRule rule) {
		if (!searchToggle("feature", "Add a feature")) {
			return;
		}
		RegistryAccess registries = WorldgenRegistries.getNow().registries();
		if (registries == null) {
			return;
		}
		ImGui.setNextItemWidth(-1.0F);
		ImGui.inputTextWithHint("##rule-feature-search", "Search features (try \"ore\")", search);
		if (ImGui.beginChild("###wp-rule-features", 0.0F, 200.0F, true)) {
			String query = query();
			// Every registered placed feature, sorted by id so the list order is stable between
			// frames.
			List<ResourceKey<PlacedFeature>> keys = new ArrayList<>(registries.registryOrThrow(Registries.PLACED_FEATURE).registryKeySet());
			keys.sort(Comparator.comparing(key -> key.location().toString()));
			int shown = 0;
			for (ResourceKey<PlacedFeature> key : keys) {
				// Features already tweaked or placed by default are left out, so the picker offers
				// only features new to the area.
				if (rule.features().containsKey(key) || featureDefaults.containsKey(key)
						|| !matches(query, key.location(), featureName(key.location()))) {
					continue;
				}
				ImGui.pushID(key.location().toString());
				if (ImGui.selectable(featureName(key.location()) + "##add")) {
					// An added feature starts at x1.
					update(rule.withFeature(key, 1.0F), "adding a feature");
					searching = null;
				}
				if (ImGui.isItemHovered()) {
					Ui.setTooltip(key.location().toString());
				}
				ImGui.popID();
				if (++shown >= MAX_RESULTS) {
					break;
				}
			}
		}
		ImGui.endChild();
	}

	// -- Block swaps --

	private void drawRuleSwaps(PlanRule rule) {
		Ui.mutedWrapped("Swaps happen once a chunk is otherwise finished, so they also catch blocks put down by ores, trees and structures. Properties the blocks share - a log's direction, a slab's half - carry over.");
		drawSwapList("rule", new SwapTarget() {
			@Override
			public List<PlanRule.Swap> swaps() {
				PlanRule current = selectedRule();
				return current == null ? List.of() : current.swaps();
			}

			@Override
			public void write(List<PlanRule.Swap> swaps, String description) {
				update(selectedRule().withSwaps(swaps), description);
			}
		});
	}

	/** A block swap list with add and remove, shared by rules and structure edits. */
	private void drawSwapList(String id, SwapTarget target) {
		// The clicked row is noted and removed after the loop, so the list is not changed while it
		// is drawn.
		int removeAt = -1;
		List<PlanRule.Swap> swaps = target.swaps();
		for (int i = 0; i < swaps.size(); i++) {
			// The id carries the swap index, so the widgets of each swap stay distinct.
			ImGui.pushID(id + "swap" + i);
			ImGui.spacing();
			ImGui.separator();
			ImGui.text("Swap " + (i + 1));
			ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 60.0F);
			if (ImGui.smallButton("Remove")) {
				removeAt = i;
			}
			drawSwap(id, target, i, swaps.get(i));
			ImGui.popID();
		}
		if (removeAt >= 0) {
			List<PlanRule.Swap> changed = new ArrayList<>(swaps);
			changed.remove(removeAt);
			target.write(changed, "removing a block swap");
			// The open picker is closed because its key carries a swap index that may now point at
			// another swap.
			searching = null;
		}
		ImGui.spacing();
		ImGui.separator();
		if (ImGui.button("Add a swap##" + id, -1.0F, 0.0F)) {
			addSwap(id, target, PlanRule.Swap.EMPTY);
		}
	}

	/** Appends the swap and opens the block picker of its first empty side. */
	private void addSwap(String id, SwapTarget target, PlanRule.Swap swap) {
		// The picker key follows the same id:from:/id:to: pattern as drawBlockSearch, with the new
		// swap's index, so the matching picker is open on the next draw with an empty search.
		List<PlanRule.Swap> changed = new ArrayList<>(target.swaps());
		changed.add(swap);
		target.write(changed, "adding a block swap");
		searching = id + (swap.from().isEmpty() ? ":from:" : ":to:") + (changed.size() - 1);
		search.set("");
	}

	private static void setSwap(SwapTarget target, int index, PlanRule.Swap swap, String description) {
		// Replaces one swap in a copy of the target's current list and writes the copy back.
		List<PlanRule.Swap> changed = new ArrayList<>(target.swaps());
		changed.set(index, swap);
		target.write(changed, description);
	}

	/** One swap: Replace on top, With below. */
	private void drawSwap(String id, SwapTarget target, int index, PlanRule.Swap swap) {
		Ui.mutedText("Replace");
		int removeFrom = -1;
		for (int i = 0; i < swap.from().size(); i++) {
			String entry = swap.from().get(i);
			ImGui.pushID("from" + i);
			// Tags are stored with a leading #, which is stripped before parsing the id.
			if (PlanRule.Swap.isTag(entry)) {
				ImGui.dummy(22.0F, 22.0F);
				ImGui.sameLine();
				ResourceLocation tagId = ResourceLocation.tryParse(entry.substring(1));
				// A tag counts as known when the block registry has it; otherwise it is flagged
				// but stays removable.
				boolean known = tagId != null && BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, tagId)).isPresent();
				if (known) {
					ImGui.text(entry);
				} else {
					ImGui.textColored(ImGuiTheme.WARNING, entry + " (unknown tag)");
				}
				Ui.tip("Every block in the tag.");
			} else {
				ResourceLocation blockId = ResourceLocation.tryParse(entry);
				blockLabel(blockId);
			}
			ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 26.0F);
			if (ImGui.smallButton("x")) {
				removeFrom = i;
			}
			ImGui.popID();
		}
		if (removeFrom >= 0) {
			List<String> changed = new ArrayList<>(swap.from());
			changed.remove(removeFrom);
			setSwap(target, index, swap.withFrom(changed), "changing a block swap");
		}
		if (swap.from().isEmpty()) {
			Ui.warningWrapped("Pick the blocks to replace.");
		}
		drawBlockSearch(id, target, index, swap, true);

		ImGui.spacing();
		Ui.mutedText("With");
		Ui.help("Weights are shares: a block weighted twice another takes twice as many spots. Add the original block too to leave some of it in place.");
		// The total of the With weights, used for each entry's share.
		int total = PathBlock.totalWeight(swap.to());
		int removeTo = -1;
		for (int i = 0; i < swap.to().size(); i++) {
			PathBlock entry = swap.to().get(i);
			ImGui.pushID("to" + i);
			float controls = 150.0F;
			blockLabel(entry.block(), controls);
			ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - controls);
			int[] weight = {entry.weight()};
			ImGui.setNextItemWidth(56.0F);
			if (ImGui.dragInt("##weight", weight, 0.2F, 1, 100)) {
				List<PathBlock> changed = new ArrayList<>(swap.to());
				changed.set(i, entry.withWeight(weight[0]));
				setSwap(target, index, swap.withTo(changed), "changing a block weight");
			}
			ImGui.sameLine();
			// Each entry's share of the total: weights 3 and 1 show 75% and 25%. max(1, total)
			// keeps the division off zero.
			Ui.mutedText(Math.round(entry.weight() * 100.0F / Math.max(1, total)) + "%");
			ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 26.0F);
			if (ImGui.smallButton("x")) {
				removeTo = i;
			}
			ImGui.popID();
		}
		if (removeTo >= 0) {
			List<PathBlock> changed = new ArrayList<>(swap.to());
			changed.remove(removeTo);
			setSwap(target, index, swap.withTo(changed), "changing a block swap");
		}
		if (swap.to().isEmpty()) {
			Ui.warningWrapped("Pick what they become.");
		}
		drawBlockSearch(id, target, index, swap, false);

		ImGui.spacing();
		boolean limited = swap.limitsHeight();
		if (ImGui.checkbox("Only between heights", limited)) {
			// Ticking starts the range at -64 to 64; unticking widens it to -2048 to 2047.
			setSwap(target, index, limited ? swap.withHeights(-2048, 2047) : swap.withHeights(-64, 64), "changing a block swap's heights");
		}
		if (limited) {
			int[] heights = {swap.minY(), swap.maxY()};
			ImGui.setNextItemWidth(-1.0F);
			// The drag itself stays within -512 to 1024, and both ends are written as dragged.
			if (ImGui.dragInt2("##heights", heights, 0.5F, -512, 1024, "y %d")) {
				setSwap(target, index, swap.withHeights(heights[0], heights[1]), "changing a block swap's heights");
			}
			Ui.tip("Lowest and highest block y the swap reaches, both included.");
		}
	}

	/** A block row: its item icon and its name with the id behind it. */
	private static void blockLabel(@Nullable ResourceLocation id) {
		blockLabel(id, 30.0F);
	}

	private static void blockLabel(@Nullable ResourceLocation id, float controls) {
		// Unknown ids and blocks without an item show a barrier icon.
		Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
		Ui.itemWidget(new ItemStack(block == null || block.asItem() == Items.AIR ? Items.BARRIER : block.asItem()), 22.0F);
		ImGui.sameLine();
		ImGui.pushTextWrapPos(ImGui.getWindowContentRegionMaxX() - controls);
		if (block == null) {
			ImGui.textColored(ImGuiTheme.WARNING, id + " (missing)");
		} else {
			ImGui.text(block.getName().getString());
		}
		ImGui.popTextWrapPos();
		if (id != null) {
			Ui.tip(id.toString());
		}
	}

	/**
	 * The block/tag picker for one swap side: toggles like every other add
	 * button. Tags are listed for the Replace side when the search starts with #.
	 */
	private void drawBlockSearch(String id, SwapTarget target, int index, PlanRule.Swap swap, boolean from) {
		// Each swap side has its own key, so only one side of one swap shows its picker at a time.
		String key = id + (from ? ":from:" : ":to:") + index;
		if (!searchToggle(key, from ? "Add block or tag" : "Add block")) {
			return;
		}
		ImGui.setNextItemWidth(-1.0F);
		ImGui.inputTextWithHint("##block-search", from ? "Search blocks, or # for tags" : "Search blocks", search);
		if (ImGui.beginChild("###wp-rule-blocks", 0.0F, 200.0F, true)) {
			String query = query();
			int shown = 0;
			// Tags are offered only on the Replace side, and only when the search starts with #.
			if (from && query.startsWith("#")) {
				String tagQuery = query.substring(1);
				// A tag matches when its full id contains the text after the #.
				List<TagKey<Block>> tags = BuiltInRegistries.BLOCK.getTagNames()
						.filter(blockTag -> blockTag.location().toString().contains(tagQuery))
						.sorted(Comparator.comparing(blockTag -> blockTag.location().toString()))
						.toList();
				for (TagKey<Block> tag : tags) {
					String entry = "#" + tag.location();
					if (swap.from().contains(entry)) {
						continue;
					}
					if (ImGui.selectable(entry + "##tag")) {
						List<String> changed = new ArrayList<>(swap.from());
						changed.add(entry);
						setSwap(target, index, swap.withFrom(changed), "changing a block swap");
						searching = null;
					}
					if (++shown >= MAX_RESULTS) {
						break;
					}
				}
			} else {
				for (Block block : BuiltInRegistries.BLOCK) {
					ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
					String blockName = block.getName().getString();
					// A block is hidden when it is already on this side. Air is also hidden from
					// Replace, though With may pick it.
					boolean present = from ? swap.from().contains(blockId.toString())
							: swap.to().stream().anyMatch(pathBlock -> pathBlock.block().equals(blockId));
					if (present || (from && block == Blocks.AIR)
							|| !matches(query, blockId, blockName)) {
						continue;
					}
					ImGui.pushID(blockId.toString());
					float top = ImGui.getCursorScreenPosY();
					if (ImGui.selectable("##add", false, 0, 0.0F, ROW)) {
						if (from) {
							List<String> changed = new ArrayList<>(swap.from());
							changed.add(blockId.toString());
							setSwap(target, index, swap.withFrom(changed), "changing a block swap");
						} else {
							List<PathBlock> changed = new ArrayList<>(swap.to());
							changed.add(PathBlock.of(blockId));
							setSwap(target, index, swap.withTo(changed), "changing a block swap");
						}
						searching = null;
					}
					float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
					// Blocks without an item get no icon but keep their name.
					if (block.asItem() != Items.AIR) {
						Ui.drawItem(ImGui.getWindowDrawList(), new ItemStack(block), x, top + 1.0F, ROW - 2.0F);
					}
					ImGui.getWindowDrawList().addText(x + ROW + 6.0F, top + 2.0F, ImGuiTheme.TEXT, blockName);
					ImGui.popID();
					if (++shown >= MAX_RESULTS) {
						break;
					}
				}
			}
		}
		ImGui.endChild();
	}

	// -- Structures --

	/** The structures a "#tag" or plain id target covers, resolved freshly each use. */
	private static List<ResourceKey<Structure>> targetMembers(String target, Registry<Structure> registry) {
		// A plain id gives that single key whether or not it is registered; a tag gives its
		// current members, or nothing if the tag is unknown or the id does not parse.
		boolean tag = target.startsWith("#");
		ResourceLocation id = ResourceLocation.tryParse(tag ? target.substring(1) : target);
		if (id == null) {
			return List.of();
		}
		if (!tag) {
			return List.of(ResourceKey.create(Registries.STRUCTURE, id));
		}
		List<ResourceKey<Structure>> members = new ArrayList<>();
		registry.getTag(TagKey.create(Registries.STRUCTURE, id))
				.ifPresent(set -> set.forEach(holder -> holder.unwrapKey().ifPresent(members::add)));
		return members;
	}

	/** A structure edit's target for the list: the name, or the tag. */
	private static String targetName(String target) {
		// A tag target shows as written; an id shows the structure's display name, or the raw text
		// if it does not parse.
		if (target.startsWith("#")) {
			return target;
		}
		ResourceLocation id = ResourceLocation.tryParse(target);
		return id == null ? target : PlanVisuals.structureName(id).getString();
	}

	private void drawStructures(PlanRule rule) {
		Ui.mutedWrapped("Changes to structures that start inside this rule's area. They change the whole structure, even the parts that reach past the area's edge.");
		if (!scopeStructures.isEmpty()) {
			List<String> names = new ArrayList<>();
			// At most four names are shown, in the table's order, with the remainder as a count.
			scopeStructures.keySet().stream().limit(4).forEach(key -> names.add(PlanVisuals.structureName(key.location()).getString()));
			Ui.mutedWrapped("Can appear here: " + String.join(", ", names) + (scopeStructures.size() > 4 ? " and " + (scopeStructures.size() - 4) + " more." : "."));
		} else {
			Ui.mutedWrapped("No structure can appear in the area yet: stamp one on the map, or let vanilla structures generate in the plan's settings.");
		}

		List<PlanRule.StructureEdit> edits = rule.structures();
		// Clamps the open edit after an undo or another change shortened the list; an empty list
		// leaves -1.
		if (structureEdit >= edits.size()) {
			structureEdit = edits.size() - 1;
		}
		ImGui.spacing();
		int remove = -1;
		for (int i = 0; i < edits.size(); i++) {
			PlanRule.StructureEdit edit = edits.get(i);
			ImGui.pushID("structure" + i);
			// The selectable stops 34 pixels short, leaving room for the x button on the same
			// line.
			if (ImGui.selectable(targetName(edit.target()) + "##pick", i == structureEdit, 0, ImGui.getContentRegionAvailX() - 34.0F, 0.0F)) {
				structureEdit = i;
				searching = null;
			}
			if (ImGui.isItemHovered()) {
				Ui.setTooltip(edit.target() + "\n" + structureSummary(edit));
			}
			ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 26.0F);
			if (ImGui.smallButton("x")) {
				remove = i;
			}
			ImGui.popID();
		}
		if (remove >= 0) {
			List<PlanRule.StructureEdit> changed = new ArrayList<>(edits);
			changed.remove(remove);
			update(rule.withStructures(changed), "removing a structure's changes");
			// An open edit below the removed one moves up with it. Removing the open edit lets the
			// one after it take its place, or the list end if it was the last.
			structureEdit = Math.min(remove < structureEdit ? structureEdit - 1 : structureEdit, changed.size() - 1);
			searching = null;
			// Drawing stops for this frame, because edits and the open index still refer to the
			// list before the removal.
			return;
		}
		drawAddStructure(rule);

		if (structureEdit < 0 || structureEdit >= edits.size()) {
			return;
		}
		PlanRule.StructureEdit edit = edits.get(structureEdit);
		ImGui.spacing();
		ImGui.separator();
		ImGui.text(targetName(edit.target()));
		String[] labels = {
				"Blocks" + (edit.swaps().isEmpty() ? "" : " (" + edit.swaps().size() + ")"),
				"Spawns" + (edit.spawns().isEmpty() ? "" : " (" + edit.spawns().size() + ")"),
				"Placed mobs" + (edit.mobs().size() + edit.adds().size() == 0 ? "" : " (" + (edit.mobs().size() + edit.adds().size()) + ")")
		};
		int picked = Ui.wrappingTabs("wp-structure-tabs", labels, structureTab);
		if (picked != structureTab) {
			structureTab = picked;
			searching = null;
		}
		ImGui.spacing();
		// The id carries the edit index, so picker keys and widget ids differ between structure
		// edits.
		String id = "structure" + structureEdit;
		switch (structureTab) {
			case 0 -> drawStructureBlocks(id, edit);
			case 1 -> drawStructureSpawns(id, edit);
			default -> drawStructureMobs(id, edit);
		}
	}

	/** A structure edit as "3 block swaps, 2 spawn changes", for the list tooltip. */
	private static String structureSummary(PlanRule.StructureEdit edit) {
		// Counts only the parts an edit sets; an edit setting nothing reads as "Changes nothing
		// yet."
		List<String> parts = new ArrayList<>();
		if (!edit.swaps().isEmpty()) {
			parts.add(edit.swaps().size() + " block swaps");
		}
		if (!edit.spawns().isEmpty()) {
			parts.add(edit.spawns().size() + " spawn changes");
		}
		if (!edit.mobs().isEmpty()) {
			parts.add(edit.mobs().size() + " placed mobs changed");
		}
		if (!edit.adds().isEmpty()) {
			parts.add(edit.adds().size() + " mobs added");
		}
		return parts.isEmpty() ? "Changes nothing yet." : String.join(", ", parts);
	}

	/** Replaces the currently selected structure edit and stores the rule. */
	private void writeEdit(PlanRule.StructureEdit edit, String description) {
		// Writes into the rule at structureEdit, and does nothing when that index no longer
		// exists.
		PlanRule rule = selectedRule();
		if (rule == null || structureEdit < 0 || structureEdit >= rule.structures().size()) {
			return;
		}
		List<PlanRule.StructureEdit> changed = new ArrayList<>(rule.structures());
		changed.set(structureEdit, edit);
		update(rule.withStructures(changed), description);
	}

	@Nullable
	private PlanRule.StructureEdit currentEdit() {
		// The open edit, read fresh from the selected rule, or null when there is no rule or no
		// open edit.
		PlanRule rule = selectedRule();
		return rule == null || structureEdit < 0 || structureEdit >= rule.structures().size()
				? null : rule.structures().get(structureEdit);
	}

	/** The structure picker: those that can appear in the area first, or tags when the search starts with #. */
	private void drawAddStructure(PlanRule rule) {
		if (!searchToggle("structure", "Change a structure")) {
			return;
		}
		RegistryAccess registries = WorldgenRegistries.getNow().registries();
		if (registries == null) {
			return;
		}
		Registry<Structure> registry = registries.registryOrThrow(Registries.STRUCTURE);
		// Targets are compared as strings, so an id and a tag covering the same structure can both
		// be added.
		Set<String> taken = new HashSet<>();
		rule.structures().forEach(edit -> taken.add(edit.target()));
		ImGui.setNextItemWidth(-1.0F);
		ImGui.inputTextWithHint("##structure-search", "Search structures, or # for tags", search);
		String picked = null;
		if (ImGui.beginChild("###wp-rule-structures", 0.0F, 200.0F, true)) {
			String query = query();
			int shown = 0;
			if (query.startsWith("#")) {
				String tagQuery = query.substring(1);
				List<TagKey<Structure>> tags = registry.getTagNames()
						.filter(structureTag -> structureTag.location().toString().contains(tagQuery))
						.sorted(Comparator.comparing(structureTag -> structureTag.location().toString()))
						.toList();
				for (TagKey<Structure> tag : tags) {
					String entry = "#" + tag.location();
					// Taken tags are not offered but still count toward the result cap.
					if (!taken.contains(entry) && ImGui.selectable(entry + "##tag")) {
						picked = entry;
					}
					if (++shown >= MAX_RESULTS) {
						break;
					}
				}
			} else {
				List<ResourceKey<Structure>> keys = new ArrayList<>(WorldgenRegistries.getNow().structures());
				// false sorts first, so structures that can appear in the area come before the
				// rest, then by name.
				keys.sort(Comparator.<ResourceKey<Structure>, Boolean>comparing(key -> !scopeStructures.containsKey(key))
						.thenComparing(key -> PlanVisuals.structureName(key.location()).getString()));
				for (ResourceKey<Structure> key : keys) {
					String entry = key.location().toString();
					String name = PlanVisuals.structureName(key.location()).getString();
					if (taken.contains(entry) || !matches(query, key.location(), name)) {
						continue;
					}
					String where = scopeStructures.get(key);
					ImGui.pushID(entry);
					if (ImGui.selectable(name + "##add")) {
						picked = entry;
					}
					if (ImGui.isItemHovered()) {
						// The reason text is capitalised by pretty for the tooltip.
						Ui.setTooltip(entry + (where == null ? "\nCannot appear in this rule's area as it stands." : "\n" + pretty(where) + "."));
					}
					if (where != null) {
						ImGui.sameLine();
						Ui.mutedText("(here)");
					}
					ImGui.popID();
					if (++shown >= MAX_RESULTS) {
						break;
					}
				}
			}
		}
		ImGui.endChild();
		// The pick is applied after endChild, so the child window closes before the rule is
		// written.
		if (picked != null) {
			List<PlanRule.StructureEdit> changed = new ArrayList<>(rule.structures());
			changed.add(PlanRule.StructureEdit.of(picked));
			update(rule.withStructures(changed), "adding a structure's changes");
			// The new edit opens on its Blocks tab.
			structureEdit = changed.size() - 1;
			structureTab = 0;
			searching = null;
		}
	}

	private void drawStructureBlocks(String id, PlanRule.StructureEdit edit) {
		Ui.mutedWrapped("Swaps only the blocks this structure puts down, as it generates. The ground it sits on and the terrain around it stay as they are.");
		RegistryAccess registries = WorldgenRegistries.getNow().registries();
		if (registries != null) {
			// The items the census found in every member's templates, merged without repeats.
			Set<Item> built = new LinkedHashSet<>();
			for (ResourceKey<Structure> member : targetMembers(edit.target(), registries.registryOrThrow(Registries.STRUCTURE))) {
				built.addAll(WorldgenRegistries.getNow().structureBlocks().getOrDefault(member, List.of()));
			}
			if (!built.isEmpty()) {
				Ui.mutedText("Built from (click to swap it):");
				float size = ROW + 2.0F;
				float right = ImGui.getWindowContentRegionMaxX();
				int shown = 0;
				for (Item item : built) {
					Block block = Block.byItem(item);
					// Items that map to air, such as items that are not blocks, are skipped.
					if (block == Blocks.AIR) {
						continue;
					}
					if (shown > 0) {
						ImGui.sameLine();
						// Icons wrap to a new line when the next one would pass the right edge.
						if (ImGui.getCursorPosX() + size > right) {
							ImGui.newLine();
						}
					}
					Ui.itemWidget(new ItemStack(item), size);
					if (ImGui.isItemHovered()) {
						Ui.setTooltip(block.getName().getString());
					}
					if (ImGui.isItemClicked()) {
						startSwap(id, edit, block);
					}
					// At most 24 icons are shown.
					if (++shown >= 24) {
						break;
					}
				}
			}
		}
		drawSwapList(id, new SwapTarget() {
			@Override
			public List<PlanRule.Swap> swaps() {
				PlanRule.StructureEdit current = currentEdit();
				return current == null ? List.of() : current.swaps();
			}

			@Override
			public void write(List<PlanRule.Swap> swaps, String description) {
				PlanRule.StructureEdit current = currentEdit();
				if (current != null) {
					writeEdit(current.withSwaps(swaps), description);
				}
			}
		});
	}

	/** Begins a swap from a built-from block's click: appends a swap with it to Replace. */
	private void startSwap(String id, PlanRule.StructureEdit edit, Block block) {
		// A swap with the clicked block as Replace is appended, and the With picker opens, since
		// that side is still empty.
		List<PlanRule.Swap> changed = new ArrayList<>(edit.swaps());
		changed.add(PlanRule.Swap.EMPTY.withFrom(List.of(BuiltInRegistries.BLOCK.getKey(block).toString())));
		writeEdit(edit.withSwaps(changed), "adding a block swap");
		searching = id + ":to:" + (changed.size() - 1);
		search.set("");
	}

	private void drawStructureSpawns(String id, PlanRule.StructureEdit edit) {
		Ui.mutedWrapped("What spawns inside the structure over time. These win over the rule's own spawn changes there.");
		// Defaults come from each member's own spawn lists, merged like biome defaults, so the
		// table shows what the structures spawn by themselves.
		Map<MobCategory, Map<ResourceLocation, DefaultSpawn>> defaults = new HashMap<>();
		int members = 0;
		// Whether any member has its own spawn list for the shown categories.
		boolean ownList = false;
		RegistryAccess registries = WorldgenRegistries.getNow().registries();
		if (registries != null) {
			Registry<Structure> registry = registries.registryOrThrow(Registries.STRUCTURE);
			for (ResourceKey<Structure> member : targetMembers(edit.target(), registry)) {
				Structure structure = registry.get(member);
				if (structure == null) {
					continue; // not in the loaded registries
				}
				members++;
				for (Map.Entry<MobCategory, StructureSpawnOverride> entry : structure.spawnOverrides().entrySet()) {
					addSpawnDefaults(defaults, entry.getKey(), entry.getValue().spawns());
					// Set when a member has a list in a shown category; all of them count when no
					// filter is set.
					ownList |= category == null || entry.getKey() == category;
				}
			}
		}
		if (!ownList) {
			Ui.mutedWrapped((category == null ? "It has no spawn list of its own" : "It has no spawn list of its own for this category")
					+ ", so the biome's list applies inside it. Mobs added here spawn only inside it, on top of that list.");
		}
		drawSpawnTable(id, new SpawnTarget() {
			@Override
			public List<PlanRule.Spawn> changes() {
				PlanRule.StructureEdit current = currentEdit();
				return current == null ? List.of() : current.spawns();
			}

			@Override
			public void write(List<PlanRule.Spawn> changes, String description) {
				PlanRule.StructureEdit current = currentEdit();
				if (current != null) {
					writeEdit(current.withSpawns(changes), description);
				}
			}
		}, defaults, null, Math.max(1, members) + (members == 1 ? " structure" : " structures"));
	}

	private void drawStructureMobs(String id, PlanRule.StructureEdit edit) {
		Ui.mutedWrapped("Mobs the structure places as it generates, and the mobs its spawners hold. Remove them or swap them for another mob; a removed spawner goes too.");
		RegistryAccess registries = WorldgenRegistries.getNow().registries();
		// Linked sets keep the census order and drop repeats across members.
		Set<ResourceLocation> placed = new LinkedHashSet<>();
		Set<ResourceLocation> spawners = new LinkedHashSet<>();
		if (registries != null) {
			for (ResourceKey<Structure> member : targetMembers(edit.target(), registries.registryOrThrow(Registries.STRUCTURE))) {
				StructureBlockCensus.Mobs found = WorldgenRegistries.getNow().structureMobs().getOrDefault(member, StructureBlockCensus.Mobs.NONE);
				placed.addAll(found.placed());
				spawners.addAll(found.spawners());
			}
		}
		// Rows: placed mobs, then spawner mobs, then changed mobs the census did not
		// find, so those stay removable.
		List<ResourceLocation> rows = new ArrayList<>(placed);
		spawners.forEach(spawner -> {
			if (!rows.contains(spawner)) {
				rows.add(spawner);
			}
		});
		for (PlanRule.MobChange change : edit.mobs()) {
			if (!rows.contains(change.from())) {
				rows.add(change.from());
			}
		}

		ImGui.spacing();
		if (rows.isEmpty()) {
			Ui.mutedWrapped("None found in its template files. Mobs a mod's code places can still be changed: add them below by name.");
		}
		for (ResourceLocation entity : rows) {
			drawMobChangeRow(id, edit, entity, placed.contains(entity), spawners.contains(entity));
		}
		if (searchToggle(id + ":change", "Change another mob")) {
			// No preferred category is given, and only mobs without a row are offered.
			EntityType<?> picked = drawMobSearch(null, type -> !rows.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
			if (picked != null) {
				ResourceLocation entity = BuiltInRegistries.ENTITY_TYPE.getKey(picked);
				// A mob picked here starts as removed; its new row then offers Keep or Replace.
				writeEdit(edit.withMobChange(entity, PlanRule.MobChange.remove(entity)), "changing a placed mob");
				searching = null;
			}
		}

		ImGui.spacing();
		ImGui.separator();
		ImGui.text("Also place");
		Ui.help("More mobs placed in the structure when it generates, on open floor inside its pieces. They stay, as structure mobs do.");
		int remove = -1;
		for (int i = 0; i < edit.adds().size(); i++) {
			PlanRule.MobAdd add = edit.adds().get(i);
			EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(add.entity()).orElse(null);
			ImGui.pushID(id + "add" + i);
			mobIcon(type);
			ImGui.sameLine();
			ImGui.text(type == null ? add.entity() + " (missing)" : type.getDescription().getString());
			ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 110.0F);
			int[] count = {add.count()};
			ImGui.setNextItemWidth(70.0F);
			// From 1 to 32 of the mob in each structure.
			if (ImGui.dragInt("##count", count, 0.1F, 1, 32, "%d each")) {
				List<PlanRule.MobAdd> changed = new ArrayList<>(edit.adds());
				changed.set(i, new PlanRule.MobAdd(add.entity(), count[0]));
				writeEdit(edit.withAdds(changed), "changing an added mob");
			}
			Ui.tip("How many are placed in each such structure.");
			ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 26.0F);
			if (ImGui.smallButton("x")) {
				remove = i;
			}
			ImGui.popID();
		}
		if (remove >= 0) {
			List<PlanRule.MobAdd> changed = new ArrayList<>(edit.adds());
			changed.remove(remove);
			writeEdit(edit.withAdds(changed), "removing an added mob");
		}
		if (searchToggle(id + ":add", "Add a mob to place")) {
			EntityType<?> picked = drawMobSearch(null, type -> edit.adds().stream().noneMatch(existing -> existing.entity().equals(BuiltInRegistries.ENTITY_TYPE.getKey(type))));
			if (picked != null) {
				List<PlanRule.MobAdd> changed = new ArrayList<>(edit.adds());
				// An added mob starts at a count of 1.
				changed.add(new PlanRule.MobAdd(BuiltInRegistries.ENTITY_TYPE.getKey(picked), 1));
				writeEdit(edit.withAdds(changed), "adding a mob to place");
				searching = null;
			}
		}
	}

	/** One placed-mob row: keep, remove, or replace with another mob. */
	private void drawMobChangeRow(String id, PlanRule.StructureEdit edit, ResourceLocation entity, boolean placed, boolean spawner) {
		PlanRule.MobChange change = edit.mobChange(entity);
		// An unregistered id gives a null type, shown by id with a note.
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entity).orElse(null);
		ImGui.pushID(id + "mob" + entity);
		mobIcon(type);
		ImGui.sameLine();
		String name = type == null ? entity + " (missing)" : type.getDescription().getString();
		float controls = 190.0F;
		ImGui.pushTextWrapPos(ImGui.getWindowContentRegionMaxX() - controls);
		if (change == null) {
			ImGui.text(name);
		} else if (change.removes()) {
			Ui.mutedText(name + " (removed)");
		} else {
			ImGui.textColored(ImGuiTheme.ACCENT, name);
		}
		ImGui.popTextWrapPos();
		if (ImGui.isItemHovered()) {
			Ui.setTooltip(entity + "\n"
					+ (placed && spawner ? "Placed by it, and held by its spawners."
					: placed ? "Placed by it as it generates." : spawner ? "Held by its spawners." : "Not found in its template files."));
		}
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - controls + 8.0F);
		// Keep, Remove, or an arrow with the replacement's name, or its id if that mob is not
		// registered.
		String state = change == null ? "Keep" : change.removes() ? "Remove"
				: "-> " + BuiltInRegistries.ENTITY_TYPE.getOptional(change.to().get()).map(t -> t.getDescription().getString()).orElse(change.to().get().toString());
		ImGui.setNextItemWidth(controls - 16.0F);
		if (ImGui.beginCombo("##what", state)) {
			if (ImGui.selectable("Keep", change == null)) {
				writeEdit(edit.withMobChange(entity, null), "keeping a placed mob");
			}
			if (ImGui.selectable("Remove", change != null && change.removes())) {
				writeEdit(edit.withMobChange(entity, PlanRule.MobChange.remove(entity)), "removing a placed mob");
			}
			if (ImGui.selectable("Replace with...", change != null && !change.removes())) {
				// Opens a picker keyed to this mob, below the combo, so each row replaces
				// independently.
				searching = id + ":replace:" + entity;
				search.set("");
			}
			ImGui.endCombo();
		}
		String replaceKey = id + ":replace:" + entity;
		if (replaceKey.equals(searching)) {
			if (ImGui.button("Cancel##" + replaceKey, -1.0F, 0.0F)) {
				searching = null;
			} else {
				// The original mob's category is preferred, and the mob itself is not offered.
				EntityType<?> picked = drawMobSearch(type == null ? null : type.getCategory(), other -> other != type);
				if (picked != null) {
					writeEdit(edit.withMobChange(entity, new PlanRule.MobChange(entity, Optional.of(BuiltInRegistries.ENTITY_TYPE.getKey(picked)))), "replacing a placed mob");
					searching = null;
				}
			}
		}
		ImGui.popID();
	}

	// -- small shared helpers --

	/** The add-button toggle, shared by every picker section; true while open. */
	private boolean searchToggle(String key, String label) {
		// Clicking the open picker's button closes it; clicking another opens that one instead.
		// The search text resets either way.
		boolean open = key.equals(searching);
		if (ImGui.button((open ? "Cancel" : label) + "##toggle-" + key, -1.0F, 0.0F)) {
			searching = open ? null : key;
			search.set("");
			open = !open;
		}
		return open;
	}

	/** True while no widget is active and no mouse button is held. */
	private static boolean settled() {
		// Checks the same two conditions as commitIfIdle, so caches and undo both wait for drags
		// to end.
		return !ImGui.isAnyItemActive() && !ImGui.isAnyMouseDown();
	}

	private String query() {
		// Lower-cased and trimmed, so the matching ignores case and surrounding spaces.
		return search.get().toLowerCase(Locale.ROOT).trim();
	}

	private static boolean matches(String query, ResourceLocation id, String name) {
		// An empty query matches everything; otherwise the query must appear in the search key
		// built from the id and name.
		return query.isEmpty() || PlanVisuals.searchKey(id, Component.literal(name)).contains(query);
	}

	/** "4-8", or "4" when both bounds are equal. */
	private static String range(int low, int high) {
		// Used for the tooltip ranges: 4 and 8 give "4-8", and 4 and 4 give "4".
		return low == high ? low + "" : low + "-" + high;
	}
}

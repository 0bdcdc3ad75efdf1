package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.RandomizerSettings;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.worldgen.BiomeTerrainParameters;
import imgui.ImGui;
import imgui.flag.ImGuiInputTextFlags;
import imgui.type.ImBoolean;
import imgui.type.ImString;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.Structure;

public class PlannerEditorScreen extends ImGuiScreen {
	private final ImBoolean randomTerrain = new ImBoolean(false);
	private final ImBoolean randomFollowBiomes = new ImBoolean(true);
	private final int[] randomDensity = {50};
	// Randomized terrain height, in blocks: an offset for the whole area, how
	// far the noise swings around it, and how far from sea level it may end up.
	private final int[] randomHeightOffset = {0};
	private final int[] randomHeightAmplitude = {48};
	private final int[] randomHeightMax = {128};
	// When on, each cell starts from the natural elevation of its biome.
	private final ImBoolean randomHeightFollowsBiome = new ImBoolean(true);
	private final ImBoolean randomAllStructures = new ImBoolean(false);
	private final AllowFilter structureFilter = new AllowFilter();
	private final Set<ResourceKey<Structure>> excludedStructures = new HashSet<>();
	// Last row ticked or unticked in each allow-list, so shift-click can
	// apply to the whole range between it and the latest click.
	private final Map<String, Object> allowListAnchors = new HashMap<>();
	// Rows currently grouped with Ctrl-click, one set per allow-list. If this
	// holds more than one row, typing into any min/max box sets every one of
	// them to the same value.
	private final Map<String, Set<Object>> allowListGroups = new HashMap<>();
	private final Map<ResourceKey<Structure>, ImString[]> structureLimits = new HashMap<>();

	/** Which rows the "Show" dropdown keeps. */
	private enum Show {
		ALL("All"),
		TICKED("Ticked"),
		UNTICKED("Unticked"),
		LIMITED("With min/max"),
		IN_PLAN("In the plan"),
		NOT_IN_PLAN("Not in the plan");

		final String label;
		Show(String label) {
			this.label = label;
		}
	}

	/** What the rows are ordered by; the direction says which way up. */
	private enum Sort {
		NAME("Name"),
		COUNT("Count in plan");

		final String label;
		Sort(String label) {
			this.label = label;
		}
	}

	/**
	 * The search box and dropdowns above an allow-list. Only filters what is
	 * shown; the All/None/Invert buttons act on the rows that are shown.
	 */
	private static final class AllowFilter {
		final ImString search = new ImString(128);
		Show show = Show.ALL;
		// Either may be null, meaning "any".
		@Nullable
		ResourceLocation tag;
		@Nullable
		String namespace;
		Sort sort = Sort.NAME;
		/** True is Z-A, or most-placed first when sorting by count. */
		boolean descending;

		boolean active() {
			// A search box holding only spaces does not count as filtering.
			return !search.get().isBlank() || dropdownsActive();
		}

		/**
		 * Whether anything besides the search box is narrowing the list.
		 * Sorting does not count: it reorders rather than hides.
		 */
		boolean dropdownsActive() {
			return show != Show.ALL || tag != null || namespace != null;
		}

		/**
		 * Leaves the sort and its direction as they are.
		 */
		void reset() {
			search.set("");
			show = Show.ALL;
			tag = null;
			namespace = null;
		}
	}

	/** Draws extra widgets on a row, given its key and display name. */
	@FunctionalInterface
	private interface RowDecoration<T> {
		void draw(T key, String name);
	}

	/**
	 * The structure randomizer's options: placement density, the biome rule,
	 * limits and the list of structures that may be placed.
	 */
	private void drawStructureOptions(boolean disabled) {
		ImGui.beginDisabled(disabled);
		ImGui.setNextItemWidth(320);
		ImGui.sliderInt("##wp-density", randomDensity, 1, 100, "Density: %d%%");
		ImGui.checkbox("Only where the biome allows it", randomFollowBiomes);
		Ui.tip(randomFollowBiomes.get()
				? "A structure is only placed where its own biome tag accepts the biome underneath."
				: "Structures are scattered wherever they land, biome tags ignored.");
		// Only offered while some limit is set.
		if (!structureLimits.isEmpty() && ImGui.smallButton("Clear all limits")) {
			structureLimits.clear();
		}
		ImGui.checkbox("All ticked structures must appear", randomAllStructures);
		Ui.tip("Every ticked structure is placed at least once, unless its max is 0, like a minimum of 1 on each.");

		ImGui.spacing();
		List<ResourceKey<Structure>> all = WorldgenRegistries.getNow().structures();
		drawAllowList("structure", all, excludedStructures, structureFilter,
				tagsOf(Registries.STRUCTURE),
				structureLimits, structureCounts(), "Placed",
				key -> PlanVisuals.structureName(key.location()).getString(),
				(key, name) -> {
					Ui.itemWidget(PlanVisuals.structureIcon(key), 18);
					ImGui.sameLine();
				},
				(key, name) -> drawLimitBoxes(key, structureLimits, allowListGroup("structure"),
						"min", "max", "Min and max bound how many of this structure turn up; leave them blank for no limit. A minimum is met even if it means ignoring the density and the biome."),
				disabled, this::drawStructureMenuItems
		);
		ImGui.endDisabled();
	}

	private void drawRandomTerrainTab() {
		ImGui.spacing();
		ImGui.checkbox("Randomize terrain height", randomTerrain);
		ImGui.beginDisabled(!randomTerrain.get());
		ImGui.spacing();
		ImGui.setNextItemWidth(360);
		ImGui.sliderInt("##wp-height-offset", randomHeightOffset, -128, 256, "Height offset: %d blocks");
		Ui.tip("Added to every cell, to lift or sink the whole area.");
		ImGui.spacing();
		ImGui.setNextItemWidth(360);
		ImGui.sliderInt("##wp-height-amplitude", randomHeightAmplitude, 0, 128, "Height amplitude: %d blocks");
		Ui.tip("How far the noise swings either side of the offset.");
		ImGui.spacing();
		ImGui.setNextItemWidth(360);
		ImGui.sliderInt("##wp-height-max", randomHeightMax, 0, 256, "Height max: %d blocks");
		Ui.tip("Nothing ends up further than this from sea level, either way.");
		ImGui.spacing();
		ImGui.checkbox("Height follows the biome", randomHeightFollowsBiome);
		Ui.tip("Each cell starts from the height its biome's terrain sits at in vanilla, so peaks come out as mountains and oceans as basins instead of everything wandering around sea level.");
		if (randomHeightFollowsBiome.get()) {
			// A few extremes, to show where the current settings put them.
			ImGui.spacing();
			Ui.mutedText("For example: " + heightExample(Biomes.STONY_PEAKS) + ",   "
					+ heightExample(Biomes.PLAINS) + ",   "
					+ heightExample(Biomes.DEEP_OCEAN));
		}
		ImGui.endDisabled();
	}

	/** The biome's own elevation plus the offset, clamped to the max either way. */
	private String heightExample(ResourceKey<Biome> biome) {
		// For example, with an offset of 10 and a max of 128, an elevation of -40 gives -30, and
		// an elevation of 200 is clamped to 128.
		int height = Mth.clamp(randomHeightOffset[0] + BiomeTerrainParameters.naturalElevation(biome),
				-randomHeightMax[0], randomHeightMax[0]);
		// Only positives get a sign added; negatives already carry their minus and zero is shown
		// bare.
		return PlanVisuals.biomeName(biome.location()).getString() + " " + (height > 0 ? "+" : "") + height;
	}

	/** The set of rows sharing min/max, one per list kind. */
	private Set<Object> allowListGroup(String kind) {
		// Created on first use and kept across frames, so groups last until cleared or filtered
		// away.
		return allowListGroups.computeIfAbsent(kind, k -> new HashSet<>());
	}

	/**
	 * The minimum and maximum boxes on one of the allow-list rows. If this
	 * row is part of a Ctrl-click group, every other row in it gets the same
	 * value.
	 */
	private static <T> void drawLimitBoxes(T key, Map<T, ImString[]> limits, Set<Object> group, String minHint, String maxHint, String tip) {
		var boxes = limits.get(key);
		// A row without limits gets throwaway buffers each frame; they are stored only once
		// something is typed.
		var min = boxes == null ? new ImString(6) : boxes[0];
		var max = boxes == null ? new ImString(6) : boxes[1];
		float boxWidth = 56;
		// Right-aligned against the row's edge.
		ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - boxWidth * 2 - ImGui.getStyle().getItemSpacingX());
		int flags = ImGuiInputTextFlags.CharsDecimal;
		ImGui.setNextItemWidth(boxWidth);
		boolean changed = ImGui.inputTextWithHint("##min", minHint, min, flags);
		Ui.tip(tip);
		ImGui.sameLine();
		ImGui.setNextItemWidth(boxWidth);
		changed |= ImGui.inputTextWithHint("##max", maxHint, max, flags);
		Ui.tip(tip);
		if (changed) {
			// The map only keeps rows with some text, which is what the "With min/max" filter
			// tests through containsKey.
			if (min.get().isBlank() && max.get().isBlank()) {
				limits.remove(key);
			} else {
				limits.put(key, new ImString[]{min, max});
			}
			if (group.contains(key)) {
				for (Object other : group) {
					// The clicked row already holds its own boxes.
					if (other.equals(key)) continue;
					if (min.get().isBlank() && max.get().isBlank()) {
						limits.remove(other);
					} else {
						// Each other row gets fresh copies of the text rather than the same
						// ImString objects, so after the group breaks up each row's boxes can be
						// edited on their own. The cast holds because each group only ever
						// collects keys of its own list kind.
						limits.put((T) other, new ImString[]{new ImString(min.get(), 6), new ImString(max.get(), 6)});
					}
				}
			}
		}
	}

	/** Non-empty boxes as limits, clamped to the cap. */
	private static <T> Map<T, RandomizerSettings.Limit> limits(Map<T, ImString[]> boxesByKey, int cap) {
		Map<T, RandomizerSettings.Limit> limits = new HashMap<>();
		boxesByKey.forEach((key, boxes) -> {
			// parseCount's -1 for "no limit" stays -1 through Math.min, so only real numbers are
			// capped. With a cap of 100, "250" becomes 100 and a blank stays -1.
			int min = Math.min(parseCount(boxes[0].get()), cap);
			int max = Math.min(parseCount(boxes[1].get()), cap);
			// A min above the max is lowered to it.
			if (max != -1 && min > max) min = max;
			var limit = new RandomizerSettings.Limit(min, max);
			if (!limit.isNone()) limits.put(key, limit);
		});
		return limits;
	}

	/** The text boxes' words as numbers: blank or garbage mean no limit (-1), negatives count as 0. */
	private static int parseCount(String text) {
		try {
			// Text too large for an int also throws, so it counts as no limit rather than as a
			// large number.
			return text.isBlank() ? -1 : Math.max(0, Integer.parseInt(text.trim()));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The allow-list body: search, filter dropdowns, All/None/Invert, sorting
	 * and the list itself. Shift-click ticks or unticks everything from the
	 * last row touched up to this one; Ctrl-click groups rows.
	 */
	private <K> void drawAllowList(String kind, List<ResourceKey<K>> all, Set<ResourceKey<K>> excluded,
			AllowFilter filter, Map<ResourceKey<K>, Set<ResourceLocation>> tags,
			Map<ResourceKey<K>, ImString[]> limits,
			Map<ResourceKey<K>, Integer> counts, String countLabel,
			Function<ResourceKey<K>, String> naming,
			RowDecoration<ResourceKey<K>> decorate, @Nullable RowDecoration<ResourceKey<K>> trailing,
			boolean disabled, Consumer<ResourceKey<K>> menu) {
		drawAllowFilters(kind, all, filter, tags);
		var shown = filterRows(all, filter, tags, counts, naming, key -> !excluded.contains(key),
				limits::containsKey);
		boolean filtering = filter.active();
		// Counts only excluded keys that are in this list, so the total stays within 0 and
		// all.size().
		int selected = all.size() - (int) all.stream().filter(excluded::contains).count();
		Ui.mutedText(selected + " of " + all.size() + " " + kind + "s selected."
				+ (filtering ? " Showing " + shown.size() + "." : ""));
		if (ImGui.button("All", 90, 0)) {
			// All, None and Invert only touch the shown rows; hidden rows keep their state.
			shown.forEach(excluded::remove);
		}
		if (ImGui.isItemHovered() && filtering) {
			Ui.setTooltip("Ticks only the " + kind + "s the filters show.");
		}
		ImGui.sameLine();
		if (ImGui.button("None", 90, 0)) {
			excluded.addAll(shown);
		}
		if (ImGui.isItemHovered() && filtering) {
			Ui.setTooltip("Unticks only the " + kind + "s the filters show.");
		}
		ImGui.sameLine();
		if (ImGui.button("Invert", 90, 0)) {
			for (var key : shown) {
				// remove returns false if the row was ticked, so it is unticked instead.
				if (!excluded.remove(key)) excluded.add(key);
			}
		}
		ImGui.sameLine();
		drawSortControls(filter);
		// At least 260 pixels tall even when little room is left. endChild runs whether or not the
		// child is visible, as ImGui expects.
		if (ImGui.beginChild("##wp-allow-list", 0, Math.max(260, ImGui.getContentRegionAvailY()), true)) {
			var group = allowListGroup(kind);
			// Rows hidden by the current filters drop out of the group, so typing a limit never
			// changes rows the user cannot see.
			group.retainAll(shown);
			Ui.mutedText(group.size() > 1
					? group.size() + " rows grouped: typing a min or max in one fills them all. Click a row to ungroup."
					: "Shift-click ticks a range; Ctrl-click groups rows to set their min and max together.");
			if (shown.isEmpty()) {
				Ui.mutedText("Nothing matches the filters.");
			} else {
				ImGui.separator();
				Ui.mutedText(Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
				ImGui.sameLine(countColumnX(countLabel));
				Ui.mutedText(countLabel);
			}
			for (int i = 0; i < shown.size(); i++) {
				var key = shown.get(i);
				var name = naming.apply(key);
				// Scopes the ##min, ##max and menu popup IDs to this row, since every row uses the
				// same labels.
				ImGui.pushID(key.toString());
				if (group.size() > 1 && group.contains(key)) {
					// Highlight grouped rows.
					float x = ImGui.getCursorScreenPosX();
					float y = ImGui.getCursorScreenPosY();
					ImGui.getWindowDrawList().addRectFilled(x - 4, y, x + ImGui.getContentRegionAvailX() + 4,
							y + ImGui.getFrameHeight(), ImGuiTheme.SELECTION_FILL);
				}
				decorate.draw(key, name);
				// The tick state lives in excluded, not in the widget; true here only means the
				// row was clicked this frame.
				if (ImGui.checkbox(name, !excluded.contains(key))) {
					boolean shift = ImGui.getIO().getKeyShift();
					boolean ctrl = ImGui.getIO().getKeyCtrl();
					// indexOf gives -1 when there is no anchor yet or it is filtered out; a
					// shift-click then acts on the clicked row alone.
					int anchor = shown.indexOf(allowListAnchors.get(kind));
					List<ResourceKey<K>> range = shift && anchor >= 0
							? shown.subList(Math.min(anchor, i), Math.max(anchor, i) + 1)
							: List.of(key);
					if (ctrl) {
						// Ctrl groups instead of ticking; with Shift it adds the whole range.
						if (shift) {
							group.addAll(range);
						} else if (!group.remove(key)) {
							group.add(key);
						}
					} else {
						// The whole range follows the clicked row's new state.
						boolean tick = excluded.contains(key);
						for (var ranged : range) {
							if (tick) {
								excluded.remove(ranged);
							} else {
								excluded.add(ranged);
							}
						}
						// A plain click ends any grouping; a shift-click makes the ticked range
						// the new group.
						group.clear();
						if (shift) group.addAll(range);
					}
					// Ctrl-clicks move the anchor too, so a following shift-click starts from the
					// row last grouped.
					allowListAnchors.put(kind, key);
				}
				// Right-click opens the row's menu.
				if (ImGui.isItemHovered(1024) && ImGui.isMouseReleased(1)) {
					ImGui.openPopup("##wp-allow-menu");
				}
				// The menu stays usable while the list is disabled.
				if (disabled) ImGui.endDisabled();
				if (ImGui.beginPopup("##wp-allow-menu")) {
					menu.accept(key);
					ImGui.endPopup();
				}
				// Restores the disabled state for the rest of the row, keeping begin and end
				// paired.
				if (disabled) ImGui.beginDisabled();
				// Rows missing from counts show 0, muted like any row not in the plan.
				int count = counts.getOrDefault(key, 0);
				String countText = formatCount(count);
				// Right-aligned under the count column's header.
				ImGui.sameLine(countColumnX(countLabel) + ImGui.calcTextSizeX(countLabel)
						- ImGui.calcTextSizeX(countText));
				if (count == 0) {
					Ui.mutedText(countText);
				} else {
					ImGui.text(countText);
				}
				if (trailing != null) trailing.draw(key, name);
				ImGui.popID();
			}
		}
		ImGui.endChild();
	}

	/** One label's left edge for every row's count, wide enough for the widest possible thousands grouping. */
	private static float countColumnX(String label) {
		return countColumnX(label, true);
	}

	private static float countColumnX(String label, boolean limitBoxes) {
		// The count ends where the limit boxes, if any, begin.
		float boxes = limitBoxes ? 112 + ImGui.getStyle().getItemSpacingX() : 0;
		// Wide enough for "0,000,000", so the column does not shift as counts grow.
		float width = Math.max(ImGui.calcTextSizeX(label), ImGui.calcTextSizeX("0,000,000"));
		return ImGui.getWindowContentRegionMaxX() - boxes - ImGui.getStyle().getItemSpacingX() * 3 - width;
	}

	/**
	 * Every Show option, in declaration order.
	 */
	private static final Show[] DIALOG_SHOW = {Show.ALL, Show.TICKED, Show.UNTICKED,
			Show.LIMITED, Show.IN_PLAN, Show.NOT_IN_PLAN};
	/** The palette has no checkbox to filter on: a row either is in the plan or it is not. */
	private static final Show[] PALETTE_SHOW = {Show.ALL, Show.IN_PLAN, Show.NOT_IN_PLAN};

	/**
	 * The rows that pass the "Show", tag and mod filters and match the search
	 * terms, sorted by the filter's order.
	 */
	private static <K> List<ResourceKey<K>> filterRows(List<ResourceKey<K>> all, AllowFilter filter,
			Map<ResourceKey<K>, Set<ResourceLocation>> tags,
			Map<ResourceKey<K>, Integer> counts,
			Function<ResourceKey<K>, String> naming,
			Predicate<ResourceKey<K>> ticked, Predicate<ResourceKey<K>> limited) {
		var terms = List.of(filter.search.get().toLowerCase(Locale.ROOT).trim().split("\\s+"));
		// Lower-case names of the shown rows, for sorting.
		var names = new HashMap<ResourceKey<K>, String>();
		var shown = new ArrayList<ResourceKey<K>>();
		for (var key : all) {
			int count = counts.getOrDefault(key, 0);
			boolean passes = switch (filter.show) {
				case ALL -> true;
				case TICKED -> ticked.test(key);
				case UNTICKED -> !ticked.test(key);
				case LIMITED -> limited.test(key);
				case IN_PLAN -> count > 0;
				case NOT_IN_PLAN -> count == 0;
			};
			// Rows with no tags get an empty set, so any chosen tag rejects them.
			var keyTags = tags.getOrDefault(key, Set.of());
			passes = passes && (filter.tag == null || keyTags.contains(filter.tag))
					&& (filter.namespace == null || filter.namespace.equals(key.location().getNamespace()));
			if (passes) {
				var name = naming.apply(key);
				if (matchesTerms(terms, key, name, keyTags, count)) {
					// Lower-cased so the name sort ignores case. Only shown rows are stored, and
					// only shown rows are sorted, so names::get always finds an entry.
					names.put(key, name.toLowerCase(Locale.ROOT));
					shown.add(key);
				}
			}
		}
		// Equal counts fall back to the name, then the id.
		var byName = Comparator.<ResourceKey<K>, String>comparing(names::get)
				.thenComparing(key -> key.location().toString());
		if (filter.sort == Sort.COUNT) {
			var byCount = Comparator.<ResourceKey<K>>comparingInt(key -> counts.getOrDefault(key, 0));
			// Only the count part is reversed; ties stay A-Z by name, then by id.
			shown.sort((filter.descending ? byCount.reversed() : byCount).thenComparing(byName));
		} else {
			// Reversing byName also reverses the id tie-break.
			shown.sort(filter.descending ? byName.reversed() : byName);
		}
		return shown;
	}

	private static <K> void drawAllowFilters(String kind, List<ResourceKey<K>> all, AllowFilter filter,
			Map<ResourceKey<K>, Set<ResourceLocation>> tags) {
		ImGui.setNextItemWidth(-1);
		drawSearchBox(kind, filter);
		drawFilterCombos(kind, all, filter, tags, DIALOG_SHOW, false);
		if (filter.active()) {
			ImGui.sameLine();
			if (ImGui.button("Clear filters")) {
				filter.reset();
			}
		}
	}

	/**
	 * A compact version of the filters: the search box with the dropdowns and
	 * sort controls behind a button. The button says "Filters*" while a
	 * dropdown or a non-default sort is in effect.
	 */
	private static <K> void drawCompactFilters(String kind, List<ResourceKey<K>> all, AllowFilter filter,
			Map<ResourceKey<K>, Set<ResourceLocation>> tags, Show[] options) {
		// The ### part keeps the button's ID the same with or without the star.
		var label = (filter.dropdownsActive() || filter.sort != Sort.NAME || filter.descending
				? "Filters*" : "Filters") + "###wp-filters";
		float buttonWidth = 80;
		// Leaves room on the same line for the Filters button and the gap before it.
		ImGui.setNextItemWidth(ImGui.getContentRegionAvailX() - buttonWidth - ImGui.getStyle().getItemSpacingX());
		drawSearchBox(kind, filter);
		ImGui.sameLine();
		if (ImGui.button(label, buttonWidth, 0)) {
			ImGui.openPopup("##wp-filter-popup");
		}
		if (ImGui.beginPopup("##wp-filter-popup")) {
			drawFilterCombos(kind, all, filter, tags, options, true);
			drawSortControls(filter);
			ImGui.spacing();
			// Nothing to clear while no filter is active; the sort is not part of that.
			ImGui.beginDisabled(!filter.active());
			if (ImGui.button("Clear filters", 230, 0)) {
				filter.reset();
			}
			ImGui.endDisabled();
			ImGui.endPopup();
		}
	}

	private static void drawSearchBox(String kind, AllowFilter filter) {
		ImGui.inputTextWithHint("##wp-allow-search",
				"Search " + kind + "s   (#tag  @mod  -exclude)", filter.search);
		if (ImGui.isItemHovered()) {
			Ui.setTooltip("Every word has to match the name or id.\n#word matches a tag, @word matches the mod, and a leading - excludes instead.\ncount>5, count<=2 or count=0 match how many are already in the plan.\nFor example: #is_overworld -ocean count=0");
		}
	}

	/** The "Show", tag and mod dropdowns, either stacked or on one line. */
	private static <K> void drawFilterCombos(String kind, List<ResourceKey<K>> all, AllowFilter filter,
			Map<ResourceKey<K>, Set<ResourceLocation>> tags, Show[] options, boolean stacked) {
		ImGui.setNextItemWidth(stacked ? 230 : 160);
		if (ImGui.beginCombo("##wp-allow-show", "Show: " + filter.show.label)) {
			for (var option : options) {
				if (ImGui.selectable(option.label, filter.show == option)) {
					filter.show = option;
				}
			}
			ImGui.endCombo();
		}
		if (!stacked) ImGui.sameLine();

		// Which tags occur among these rows and how often, ordered by id.
		var tagCounts = new TreeMap<ResourceLocation, Integer>(Comparator.comparing(ResourceLocation::toString));
		for (var key : all) {
			// Counts cover every row, not just the shown ones, so the numbers do not change as
			// other filters narrow the list.
			tags.getOrDefault(key, Set.of()).forEach(tag -> tagCounts.merge(tag, 1, Integer::sum));
		}
		ImGui.setNextItemWidth(stacked ? 230 : 240);
		// A taller popup, as there can be many tags.
		if (ImGui.beginCombo("##wp-allow-tag",
				filter.tag == null ? "Tag: any" : "#" + filter.tag, 8)) {
			if (ImGui.selectable("Any tag", filter.tag == null)) filter.tag = null;
			if (tagCounts.isEmpty()) {
				Ui.mutedText("No " + kind + " tags loaded.");
			}
			tagCounts.forEach((tag, count) -> {
				if (ImGui.selectable("#" + tag + "  (" + count + ")", tag.equals(filter.tag))) {
					filter.tag = tag;
				}
			});
			ImGui.endCombo();
		}
		if (!stacked) ImGui.sameLine();

		var namespaces = new TreeMap<String, Integer>();
		all.forEach(key -> namespaces.merge(key.location().getNamespace(), 1, Integer::sum));
		ImGui.setNextItemWidth(stacked ? 230 : 170);
		if (ImGui.beginCombo("##wp-allow-mod",
				filter.namespace == null ? "Mod: any" : "Mod: " + filter.namespace)) {
			if (ImGui.selectable("Any mod", filter.namespace == null)) filter.namespace = null;
			namespaces.forEach((namespace, count) -> {
				if (ImGui.selectable(namespace + "  (" + count + ")", namespace.equals(filter.namespace))) {
					filter.namespace = namespace;
				}
			});
			ImGui.endCombo();
		}
	}

	private static void drawSortControls(AllowFilter filter) {
		ImGui.setNextItemWidth(170);
		if (ImGui.beginCombo("##wp-allow-sort", "Sort: " + filter.sort.label)) {
			for (var option : Sort.values()) {
				if (ImGui.selectable(option.label, filter.sort == option)) {
					// Switching to the count sort starts with most first,
					// switching to the name sort with A-Z.
					if (filter.sort != option) filter.descending = option == Sort.COUNT;
					filter.sort = option;
				}
			}
			ImGui.endCombo();
		}
		ImGui.sameLine();
		String direction = filter.sort == Sort.COUNT
				? (filter.descending ? "Most first" : "Fewest first")
				: (filter.descending ? "Z-A" : "A-Z");
		// The ### keeps the button's ID the same while its label changes between directions.
		if (ImGui.button(direction + "###wp-allow-direction", 110, 0)) {
			filter.descending = !filter.descending;
		}
	}

}

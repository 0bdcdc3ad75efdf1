package com.telrazo.worldplanner.client.imgui;
import com.telrazo.worldplanner.client.BiomeTextures;
import com.telrazo.worldplanner.client.PlanRandomizer;
import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.RandomizerSettings;
import com.telrazo.worldplanner.client.VisualOverrides;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.WorldPlan;
import imgui.ImGui;
import imgui.flag.ImGuiMouseButton;
import imgui.flag.ImGuiWindowFlags;
import imgui.type.ImBoolean;
import imgui.type.ImString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * ImGui screen for editing a WorldPlan. It holds the widget state for the randomize footer and for
 * the biome display and structure icon popups.
 */
public class PlannerEditorScreen extends ImGuiScreen {

    private WorldPlan plan;

    /**
     * Cleared after every successful randomize, so undo cannot step back past a re-roll.
     */
    private final Deque<UndoStep> undoStack = new ArrayDeque<>();

    /** The selected cells. */
    private CellMask selection;

    /** The saved selection being edited. -1 means none. */
    private int activeSavedSelection = -1;

    @Nullable private ResourceKey<Biome> contextBiome;
    @Nullable private ResourceKey<Structure> contextStructure;
    private String status = "";

    private boolean openDisplayPicker;
    private boolean openIconPicker;
    /** Empty means a fresh random seed. */
    private final ImString randomSeed = new ImString(64);
    private final ImBoolean randomBiomes = new ImBoolean(true);
    private final ImBoolean randomStructures = new ImBoolean(true);
    private final ImBoolean randomTerrain = new ImBoolean(false);
    private final ImBoolean randomUseTemperature = new ImBoolean(true);
    private final ImBoolean randomUseDepth = new ImBoolean(true);
    private final ImBoolean randomFollowBiomes = new ImBoolean(true);
    /**
     * One-element arrays so ImGui integer widgets can write the value in place.
     */
    private final int[] randomDensity = {50};
    private final int[] randomHeightOffset = {0};
    private final int[] randomHeightAmplitude = {48};
    private final int[] randomHeightMax = {128};
    private final ImBoolean randomHeightFollowsBiome = new ImBoolean(true);
    private final ImBoolean randomAllBiomes = new ImBoolean(false);
    private final ImBoolean randomAllStructures = new ImBoolean(false);
    /**
     * Tag membership per registry, keyed by entry. Cleared whenever the bound
     * registry contents change.
     */
    private final Map<ResourceKey<?>, Map<ResourceKey<?>, Set<ResourceLocation>>> tagCache = new HashMap<>();
    @Nullable private WorldgenRegistries.Contents tagCacheSource;

    /** Allowed is the registry minus these. */
    private final Set<ResourceKey<Biome>> excludedBiomes = new HashSet<>();
    private final Set<ResourceKey<Structure>> excludedStructures = new HashSet<>();
    /** Min and max boxes per structure. */
    private final Map<ResourceKey<Structure>, ImString[]> structureLimits = new HashMap<>();
    /** Per-biome share boxes for the randomizer, capped at 100. */
    private final Map<ResourceKey<Biome>, ImString[]> biomeShares = new HashMap<>();

    /**
     * RGB components in 0..1, the form colorPicker3 edits.
     */
    private final float[] colorEdit = new float[3];
    private final float[] tintEdit = {1f, 1f, 1f};
    /** 0 = colour, 1 = texture, 2 = tint. */
    private int displayTab;
    /** Set while a picker is being edited; the overrides are flushed once the mouse is released. */
    private boolean displayColorDirty;
    private boolean displayTintDirty;
    /** Search over the block's id or its name. */
    private final ImString textureSearch = new ImString(64);
    private final ImString iconSearch = new ImString(64);

    /**
     * Whether an entry matches every search term.
     *
     * <ul>
     *   <li>{@code @mod} matches the namespace.</li>
     *   <li>{@code #tag} matches membership in a tag.</li>
     *   <li>{@code count<=0} and the like compare the count in the plan.</li>
     *   <li>A leading {@code -} negates a term.</li>
     * </ul>
     *
     * <p>Plain words are substrings of the name or the id.
     */
    private static boolean matchesTerms(List<String> terms, ResourceKey<?> key, String name, Set<ResourceLocation> tags, int count) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        String id = key.location().toString();
        for (String raw : terms) {
            // A lone "-" is not a negation; it stays a plain term and matches names or ids
            // containing "-".
            boolean negate = raw.startsWith("-") && raw.length() > 1;
            String term = negate ? raw.substring(1) : raw;
            // Empty terms and a bare "#" or "@" (negated or not) are skipped, so they never filter
            // anything out.
            if (term.isEmpty() || term.equals("#") || term.equals("@")) continue;
            Matcher countTerm = COUNT_TERM.matcher(term);
            boolean hit;
            if (countTerm.matches()) {
                // COUNT_TERM allows at most 18 digits, so this parse cannot overflow.
                long wanted = Long.parseLong(countTerm.group(2));
                hit = switch (countTerm.group(1)) {
                    case ">" -> count > wanted;
                    case ">=" -> count >= wanted;
                    case "<" -> count < wanted;
                    case "<=" -> count <= wanted;
                    default -> count == wanted;
                };
            } else if (term.startsWith("#")) {
                String wanted = term.substring(1);
                // Substring match on the full tag id, so "#forest" also matches a tag like
                // "minecraft:is_forest".
                hit = tags.stream().anyMatch(t -> t.toString().contains(wanted));
            } else if (term.startsWith("@")) {
                hit = key.location().getNamespace().contains(term.substring(1));
            } else {
                // Only the name is lowercased; the id and the term are compared as they are.
                hit = lowerName.contains(term) || id.contains(term);
            }
            // A plain term must hit and a negated term must miss; otherwise the entry fails.
            if (hit == negate) return false;
        }
        return true;
    }

    /** At most 18 digits, so Long.parseLong cannot overflow. */
    private static final Pattern COUNT_TERM = Pattern.compile("count(>=|<=|>|<|=)(\\d{1,18})");

    @SuppressWarnings("unchecked")
    private <K> Map<ResourceKey<K>, Set<ResourceLocation>> tagsOf(ResourceKey<? extends Registry<K>> registryKey) {
        WorldgenRegistries.Contents contents = WorldgenRegistries.getNow();
        // Compared by identity, so any new Contents object drops every cached tag map.
        if (contents != tagCacheSource) {
            tagCache.clear();
            tagCacheSource = contents;
        }
        // Nothing is cached here, so the maps are built once registries become available.
        if (contents.registries() == null) return Map.of();
        return (Map<ResourceKey<K>, Set<ResourceLocation>>) (Map<?, ?>) tagCache.computeIfAbsent(registryKey, k -> {
            Map<ResourceKey<?>, Set<ResourceLocation>> byKey = new HashMap<>();
            // The registry lists tag to holders; this flips it to entry key to tag ids. Holders
            // without a key are skipped.
            contents.registries().registry(registryKey).ifPresent(registry -> registry.getTags().forEach(pair -> pair.getSecond().forEach(holder ->
                    holder.unwrapKey().ifPresent(key ->
                            byKey.computeIfAbsent(key, x -> new HashSet<>()).add(pair.getFirst().location())))));
            return byKey;
        });
    }

    private enum Show {
        ALL("All"),
        TICKED("Ticked"),
        UNTICKED("Unticked"),
        /** Entries with a min or max set. */
        LIMITED("With min/max"),
        IN_PLAN("In the plan"),
        NOT_IN_PLAN("Not in the plan");
        final String label;
        Show(String label) { this.label = label; }
    }

    private enum Sort {
        NAME("Name"),
        COUNT("Count in plan");
        final String label;
        Sort(String label) { this.label = label; }
    }

    /** Search and dropdown filter state for one picker list. */
    private static final class AllowFilter {
        final ImString search = new ImString(128);
        Show show = Show.ALL;
        @Nullable ResourceLocation tag;
        @Nullable String namespace;
        Sort sort = Sort.NAME;
        boolean descending;

        /**
         * A search that is only whitespace does not count as active.
         */
        boolean active() { return !search.get().isBlank() || dropdownsActive(); }
        boolean dropdownsActive() { return show != Show.ALL || tag != null || namespace != null; }
        void reset() { search.set(""); show = Show.ALL; tag = null; namespace = null; }
    }

    /** Draws extra content for a row. */
    @FunctionalInterface
    private interface RowDecoration<T> { void draw(T entry, String label); }

    private void drawRandomizeFooter() {
        RandomizerSettings settings = randomizerSettings();
        boolean loaded = !WorldgenRegistries.getNow().isEmpty();
        // A null allowed set means nothing is excluded. An empty set means everything was
        // unticked, and the button below is disabled.
        boolean noBiomes = settings.biomes().enabled() && settings.biomes().allowed() != null && settings.biomes().allowed().isEmpty();
        boolean noStructures = settings.structures().enabled() && settings.structures().allowed() != null && settings.structures().allowed().isEmpty();
        // Say why the button below is disabled.
        if (!WorldgenRegistries.isReady()) {
            Ui.mutedText("Loading registries...");
        } else if (settings.isEmpty()) {
            ImGui.textColored(ImGuiTheme.WARNING, "Nothing is turned on, so nothing would change.");
        } else if (noBiomes) {
            ImGui.textColored(ImGuiTheme.WARNING, "No biomes are selected on the Biomes tab.");
        } else if (noStructures) {
            ImGui.textColored(ImGuiTheme.WARNING, "No structures are selected on the Structures tab.");
        } else {
            Ui.mutedWrapped(selection.isEmpty()
                    ? "The whole plan will be re-rolled. Randomizing clears the undo history."
                    : "Only the " + selection.count() + " selected cells will be re-rolled.");
        }
        ImGui.spacing();
        ImGui.beginDisabled(!loaded || settings.isEmpty() || noBiomes || noStructures);
        if (Ui.primaryButton("Randomize", 160)) {
            // A null region tells the randomizer to re-roll the whole plan.
            Set<Long> region = selection.isEmpty() ? null : selection.toSet();
            // The plan is persisted and undo cleared only when randomize reports success.
            if (PlanRandomizer.randomize(plan, resolveSeed(), settings, region)) {
                // Store the settings on the saved selection being edited.
                if (region != null && activeSavedSelection >= 0 && activeSavedSelection < plan.savedSelections().size()) {
                    plan.setSavedSelection(activeSavedSelection, plan.savedSelections().get(activeSavedSelection).withRandomizeState(captureRandomizeState()));
                }
                persist();
                undoStack.clear();
                status = region == null ? "Randomized the whole plan." : "Randomized " + region.size() + " selected cells.";
            }
            // The popup closes whether or not the randomize succeeded.
            ImGui.closeCurrentPopup();
        }
        ImGui.endDisabled();
        ImGui.sameLine();
        if (ImGui.button("Cancel", 140, 0)) {
            ImGui.closeCurrentPopup();
        }
    }

    /**
     * Built fresh from the widget state on every call.
     */
    private RandomizerSettings randomizerSettings() {
        WorldgenRegistries.Contents contents = WorldgenRegistries.getNow();
        return new RandomizerSettings(
                new RandomizerSettings.Biomes(randomBiomes.get(), allowed(contents.biomes(), excludedBiomes),
                        randomUseTemperature.get(), randomUseDepth.get(), limits(biomeShares, 100),
                        randomAllBiomes.get()),
                new RandomizerSettings.Structures(randomStructures.get(), randomDensity[0],
                        allowed(contents.structures(), excludedStructures), randomFollowBiomes.get(),
                        limits(structureLimits, Integer.MAX_VALUE), randomAllStructures.get()),
                new RandomizerSettings.Terrain(randomTerrain.get(), randomHeightOffset[0], randomHeightAmplitude[0], randomHeightMax[0], randomHeightFollowsBiome.get()));
    }

    /** The whole registry minus what was unticked, or null when nothing is excluded. */
    @Nullable
    private static <T> Set<T> allowed(List<T> all, Set<T> excluded) {
        // Returning null instead of the full registry lets the randomizer tell "no exclusions"
        // apart from an explicit list.
        if (excluded.isEmpty()) return null;
        // LinkedHashSet keeps the registry order of the remaining entries.
        Set<T> set = new LinkedHashSet<>(all);
        set.removeAll(excluded);
        return set;
    }

    /** Empty means a random seed; text that is not a number is hashed. */
    private long resolveSeed() {
        // Trimmed first, so " 42 " parses as 42 and blank text counts as empty.
        String text = randomSeed.get().trim();
        if (text.isEmpty()) return RandomSupport.generateUniqueSeed();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // The same text always gives the same seed. It is an int hash widened to long, so text
            // seeds cover only the int range.
            return text.hashCode();
        }
    }

    private void drawDisplayPopup() {
        if (openDisplayPicker) {
            // openPopup runs once per request. The text after ### is the popup id, so it must
            // match beginPopupModal exactly.
            ImGui.openPopup("Biome display###wp-display");
            openDisplayPicker = false;
        }
        if (!ImGui.beginPopupModal("Biome display###wp-display", ImGuiWindowFlags.AlwaysAutoResize)) return;
        IconLayer.beginLayer();
        ResourceKey<Biome> biome = contextBiome;
        // beginPopupModal returned true, so endPopup is still required before returning.
        if (biome == null) {
            ImGui.closeCurrentPopup();
            ImGui.endPopup();
            return;
        }

        Ui.biomeSwatchWidget(biome, 22);
        ImGui.sameLine();
        ImGui.text(PlanVisuals.biomeName(biome.location()).getString());

        displayTab = Ui.wrappingTabs("wp-display-tabs",
                new String[]{"Colour", "Texture", "Tint"},
                new String[]{"The colour the map paints this biome, and what shows through a texture wherever it is transparent.",
                        "A block's top texture, one block a cell. Zoomed far out the map goes back to the one colour that texture comes out as.",
                        "Multiplies the whole display - the texture if one is set, otherwise just the colour - by another colour."},
                displayTab);
        // endChild must run whether or not beginChild returned true.
        if (ImGui.beginChild("###wp-display-body", 440, 372)) {
            if (displayTab == 0) drawDisplayColorTab(biome);
            else if (displayTab == 1) drawDisplayTextureTab(biome);
            else drawDisplayTintTab(biome);
        }
        ImGui.endChild();
        // A drag changes the overrides every frame. Those changes are flushed once, after the left
        // button is released.
        if ((displayColorDirty || displayTintDirty) && !ImGui.isMouseDown(ImGuiMouseButton.Left)) {
            VisualOverrides.flush();
            displayColorDirty = false;
            displayTintDirty = false;
        }

        ImGui.separator();
        if (Ui.primaryButton("Done", 140)) ImGui.closeCurrentPopup();
        ImGui.sameLine();
        boolean changed = VisualOverrides.biomeColor(biome) != null || VisualOverrides.biomeTexture(biome) != null || VisualOverrides.biomeTint(biome) != null;
        ImGui.beginDisabled(!changed);
        // The editors are reseeded so the pickers show the defaults again, and the pending flushes
        // are dropped.
        if (ImGui.button("Reset display", 140, 0)) {
            VisualOverrides.setBiomeColor(biome, null);
            VisualOverrides.setBiomeTexture(biome, null);
            VisualOverrides.setBiomeTint(biome, null);
            seedColorEdit(biome);
            seedTintEdit(biome);
            displayColorDirty = false;
            displayTintDirty = false;
        }
        ImGui.endDisabled();
        ImGui.endPopup();
    }

    private void drawDisplayColorTab(ResourceKey<Biome> biome) {
        ImGui.setNextItemWidth(300);
        if (ImGui.colorPicker3("##colour", colorEdit)) {
            // Each 0..1 channel is rounded to 0..255 and packed as RGB, e.g. (1, 0.5, 0) gives
            // 0xFF8000, since 127.5 rounds to 128.
            int packed = (Math.round(colorEdit[0] * 255) << 16) | (Math.round(colorEdit[1] * 255) << 8) | Math.round(colorEdit[2] * 255);
            // Dropping back onto the built-in default removes the override.
            int fallback = PlanVisuals.defaultBiomeColor(biome.location()) & 0xFFFFFF;
            VisualOverrides.setBiomeColor(biome, packed == fallback ? null : packed, false);
            displayColorDirty = true;
        }
    }

    private void drawDisplayTintTab(ResourceKey<Biome> biome) {
        Ui.mutedText("White leaves the display alone; anything else multiplies it, texture or not.");
        ImGui.setNextItemWidth(300);
        if (ImGui.colorPicker3("##tint", tintEdit)) {
            int packed = (Math.round(tintEdit[0] * 255) << 16) | (Math.round(tintEdit[1] * 255) << 8) | Math.round(tintEdit[2] * 255);
            // White multiplies by one, so it is stored as no tint.
            VisualOverrides.setBiomeTint(biome, packed == 0xFFFFFF ? null : packed, false);
            displayTintDirty = true;
        }
    }

    private void drawDisplayTextureTab(ResourceKey<Biome> biome) {
        ImGui.setNextItemWidth(-1);
        ImGui.inputTextWithHint("##texturesearch", "Search blocks", textureSearch);
        ResourceKey<Block> chosen = null;
        boolean clear = false;
        Biome value = PlanVisuals.biomeValue(biome);
        // The list fills the remaining height of the tab body.
        if (ImGui.beginChild("###wp-textures", 0, ImGui.getContentRegionAvailY(), true)) {
            if (ImGui.selectable("No texture - just the colour", PlanVisuals.biomeTexture(biome) == null, 0, 0, 24)) clear = true;
            String query = textureSearch.get().toLowerCase(Locale.ROOT).trim();
            int shown = 0;
            // At most 400 rows are drawn. Blocks without a tile are skipped and do not count
            // toward the cap.
            for (Block block : BuiltInRegistries.BLOCK) {
                if (block == Blocks.AIR) continue;
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                String name = block.getName().getString();
                if (!matches(query, id, name)) continue;
                ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
                BiomeTextures.Tile tile = BiomeTextures.of(key, value);
                if (tile == null) continue;
                // Every row's selectable has the label "##t", so the block id in the ID stack
                // keeps the rows apart.
                ImGui.pushID(id.toString());
                float top = ImGui.getCursorScreenPosY();
                // The selectable only reserves the 24-pixel row. The swatch, image and name are
                // drawn over it at fixed offsets.
                if (ImGui.selectable("##t", key.equals(PlanVisuals.biomeTexture(biome)), 0, 0, 24)) chosen = key;
                float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
                // Transparent tiles show the biome background behind them.
                if (!tile.opaque()) ImGui.getWindowDrawList().addRectFilled(x, top + 2, x + 20, top + 22,
                        ImGuiTheme.fromArgb(PlanVisuals.tint(biome, PlanVisuals.biomeBackground(biome))));
                ImGui.getWindowDrawList().addImage(tile.atlas(), x, top + 2, x + 20, top + 22,
                        tile.u0(), tile.v0(), tile.u1(), tile.v1(),
                        ImGuiTheme.fromArgb(PlanVisuals.tileTint(biome, tile)));
                ImGui.getWindowDrawList().addText(x + 28, top + 4, ImGuiTheme.TEXT, name);
                ImGui.popID();
                if (++shown >= 400) break;
            }
        }
        ImGui.endChild();
        // Applied after the list is drawn. A picked block wins over "No texture" if both happen in
        // one frame.
        if (chosen != null) {
            PlanVisuals.setBiomeTexture(biome, chosen);
        } else if (clear) {
            PlanVisuals.setBiomeTexture(biome, null);
        }
    }

    /** Searchable list of registered items; selecting one sets the structure's
     *  map icon.
     */
    private void drawIconPopup() {
        if (openIconPicker) {
            ImGui.openPopup("Structure icon###wp-icon");
            openIconPicker = false;
        }
        if (!ImGui.beginPopupModal("Structure icon###wp-icon", ImGuiWindowFlags.AlwaysAutoResize)) return;
        IconLayer.beginLayer();
        ResourceKey<Structure> structure = contextStructure;
        if (structure == null) {
            ImGui.closeCurrentPopup();
            ImGui.endPopup();
            return;
        }

        ImGui.text(PlanVisuals.structureName(structure.location()).getString());
        ImGui.setNextItemWidth(320);
        ImGui.inputTextWithHint("##iconsearch", "Search items", iconSearch);
        if (ImGui.beginChild("###wp-items", 340, 300, true)) {
            String query = iconSearch.get().toLowerCase(Locale.ROOT).trim();
            List<Item> matches = new ArrayList<>();
            // Only the lowercased id is searched, not the display name. Collection stops at 400
            // matches.
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR) continue;
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                if (query.isEmpty() || id.toString().toLowerCase(Locale.ROOT).contains(query)) matches.add(item);
                if (matches.size() >= 400) break;
            }
            for (Item item : matches) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                ImGui.pushID(id.toString());
                float top = ImGui.getCursorScreenPosY();
                // No row is shown as selected. Picking one sets the icon and closes the popup.
                if (ImGui.selectable("##i", false, 0, 0, 24)) {
                    VisualOverrides.setStructureIcon(structure, ResourceKey.create(Registries.ITEM, id));
                    ImGui.closeCurrentPopup();
                }
                float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
                Ui.drawItem(ImGui.getWindowDrawList(), new ItemStack(item), x, top + 2, 20f);
                ImGui.getWindowDrawList().addText(x + 28, top + 4, ImGuiTheme.TEXT, item.getDescription().getString());
                ImGui.popID();
            }
        }
        ImGui.endChild();
        if (ImGui.button("Cancel", 140, 0)) ImGui.closeCurrentPopup();
        ImGui.endPopup();
    }
}

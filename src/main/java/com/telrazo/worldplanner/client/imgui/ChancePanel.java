/*
 * Edits a plan's chance groups: it draws the group list and spot editor in the sidebar, the
 * options and test roll in the content pane, and turns map brush cells into spot edits. Every
 * change goes through update(), which opens at most one ChanceEdit per editing session through
 * mark() and writes the changed group back at index selected; commitIfIdle() or commit() later
 * hands that edit to the host's undo stack unless the plan reports it unchanged. The selected and
 * selectedSpot indices are shared by drawing, painting and the map queries, and they are
 * re-checked against the current lists because undo or delete can shrink them. Map masks and the
 * test roll are cached and rebuilt only when a snapshot of the group list, the selection or the
 * seed text differs.
 */
package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.client.PlanVisuals;
import com.telrazo.worldplanner.client.WorldgenRegistries;
import com.telrazo.worldplanner.plan.CellMask;
import com.telrazo.worldplanner.plan.ChanceGroup;
import com.telrazo.worldplanner.plan.ChanceRoll;
import com.telrazo.worldplanner.plan.WorldPlan;

import imgui.ImDrawList;
import imgui.ImGui;
import imgui.type.ImString;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.RandomSupport;

/**
 * The Chance layer: groups of spots that each world fills from a weighted list
 * of structures or biomes.
 *
 * <ul>
 *   <li><b>Spots</b> — where a chance group may place an option. Painted on the map
 *       with any brush while this layer is open; Ctrl+drag takes them back.</li>
 *   <li><b>Options</b> — the structures or biomes the group picks from, with
 *       weights.</li>
 *   <li><b>Test roll</b> — what a world made with a given seed would pick.</li>
 * </ul>
 */
final class ChancePanel {
    /**
     * Supplies the plan, selection, undo stack and status line; the panel keeps no plan of its own
     * and reads host.plan() anew on each call, so an undo that swaps the plan is seen at once.
     */
    private final Host host;

    /**
     * Callbacks from the panel's owner; the panel never edits the selection or undo stack
     * directly.
     */
    interface Host {
        WorldPlan plan();

        /** The current cell selection, for "fill spots from my selection". */
        CellMask selection();

        /** Replace the cell selection, for a spot's "select these cells" button. */
        void replaceSelection(CellMask cells);

        /**
         * Receives a finished ChanceEdit from commit(), and only when that edit reports a change.
         */
        void pushUndo(UndoStep step);

        /**
         * Shows a one-line message; used for refusals such as painting with no group or going past
         * 256 spots.
         */
        void setStatus(String text);
    }

    /**
     * Row height in pixels: the spot list and search results use one ROW per entry, group rows use
     * two.
     */
    private static final float ROW = 22.0f;
    /**
     * Caps the matching ids drawn in the option picker each frame; the loop stops after the 200th
     * drawn row.
     */
    private static final int MAX_RESULTS = 200;

    /** One label drawn on the map over a spot. */
    record MapLabel(int cellX, int cellZ, String text, boolean picked) {}

    /** Selected chance group, -1 for none. */
    private int selected = -1;
    /** The spot picked in the list, -1 for none. */
    private int selectedSpot = -1;
    /** One edit per drag / typing session. */
    @Nullable private ChanceEdit pending;

    /**
     * Buffer for the group-name field; 64 is the ImString capacity.
     */
    private final ImString name = new ImString(64);
    /**
     * Index whose name is loaded into the name buffer. -2 matches no index, not even -1, so
     * setting it forces drawSidebar to reload the name on the next frame.
     */
    private int nameFor = -2;
    /** New strokes start their own spot; an open spot takes them when this is off. */
    private boolean spotPerChunk = true;
    /** The option picker, and what is typed into it. */
    private final ImString search = new ImString(64);
    /**
     * Whether the option picker is open; select() closes it so it never stays open for a different
     * group.
     */
    private boolean searching;
    /**
     * Seed text of the test roll, parsed by parseSeed; 32 is the buffer capacity.
     */
    private final ImString seed = new ImString(32);
    /**
     * Only affects mapLabels: with it off the map shows plain spot numbers, while the test roll
     * list in the content pane is still drawn.
     */
    private boolean showRoll = true;

    /** Derived masks, recomputed lazily when the plan or the selection changes. */
    @Nullable private CellMask groupMask;
    /**
     * Only set when selectedSpot is a valid index into the selected group's spots.
     */
    @Nullable private CellMask spotMask;
    /**
     * Holds the spots of all groups except the selected one; built even when no group is selected.
     */
    @Nullable private CellMask otherMask;
    /**
     * Snapshot of the group list the masks were built from, compared with equals; null forces a
     * rebuild, which afterUndo relies on.
     */
    @Nullable private List<ChanceGroup> maskedFrom;
    /**
     * Starts at -2 so the first comparison differs from any real selection, including -1.
     */
    private int maskedSelection = -2;
    private int maskedSpot = -2;
    /**
     * The plan size is part of the key because each CellMask is created with plan.size().
     */
    private int maskedSize = -1;

    /**
     * Cached result of ChanceRoll.roll for the whole plan, not just the selected group.
     */
    @Nullable private List<ChanceRoll.Pick> roll;
    /**
     * Key for the roll cache alongside rolledSeed; the trimmed seed text is compared, not the
     * parsed number.
     */
    @Nullable private List<ChanceGroup> rolledFrom;
    private String rolledSeed = "";

    /**
     * Needs a host; the constructor only stores it and seeds the test roll field.
     */
    ChancePanel(Host host) {
        this.host = host;
        // Any seed will do: a fresh one per session is a good starting roll.
        seed.set(String.valueOf(RandomSupport.generateUniqueSeed()));
    }

    /**
     * Returns null when selected is -1 or past the end of the list, for example after a delete or
     * an undo.
     */
    @Nullable
    private ChanceGroup selectedGroup() {
        // Read from the plan each time rather than cached, so the result always matches the
        // current plan.
        List<ChanceGroup> list = host.plan().chanceGroups();
        return selected >= 0 && selected < list.size() ? list.get(selected) : null;
    }

    /**
     * A no-op when the index is already selected, so clicking the open row keeps the picked spot
     * and the open picker; addGroup sets selected to -1 first to get around this.
     */
    private void select(int index) {
        if (index == selected) return;
        selected = index;
        // Spot indices belong to the old group, so the picked spot is dropped.
        selectedSpot = -1;
        searching = false;
        ChanceGroup group = selectedGroup();
        // Structure groups default to one spot per chunk, biome groups to growing patches.
        if (group != null) spotPerChunk = group.kind() == ChanceGroup.Kind.STRUCTURE;
    }

    /* ------------------------------------------------------------------ */
    /* Undo plumbing                                                       */
    /* ------------------------------------------------------------------ */

    private void mark(String description) {
        // Only the first mark of a session creates the edit, so a drag or typing run keeps its
        // first description.
        if (pending == null) pending = new ChanceEdit(host.plan(), description);
    }

    /**
     * Writes at index selected, so callers must pass a group derived from the selected one;
     * drawGroupRow selects its row before toggling for this reason.
     */
    private void update(ChanceGroup group, String description) {
        mark(description);
        host.plan().setChanceGroup(selected, group);
    }

    /** Call once per frame: commits a slider / text edit once it goes idle. */
    void commitIfIdle() {
        // Both checks must pass: while a slider is held or the mouse is down the edit stays open,
        // so one drag becomes one undo step.
        if (pending != null && !ImGui.isAnyItemActive() && !ImGui.isAnyMouseDown()) commit();
    }

    /** Forces the open edit, if any, onto the undo stack. */
    void commit() {
        // pending is cleared before pushing, so the next mark() starts a fresh edit whether or not
        // this one is kept.
        ChanceEdit edit = pending;
        pending = null;
        // An edit whose plan reports no change is discarded rather than added as an empty undo
        // step.
        if (edit != null && !edit.isUnchanged(host.plan())) host.pushUndo(edit);
    }

    /** After an undo / redo the plan may be missing the group being edited. */
    void afterUndo() {
        // Forces the name field to reload, since the group at this index may now have a different
        // name.
        nameFor = -2;
        // Forces refreshMasks to rebuild even if the restored list happens to equal the cached
        // snapshot.
        maskedFrom = null;
        int count = host.plan().chanceGroups().size();
        // Clamps to the last group; with no groups left, count - 1 gives -1, meaning none.
        if (selected >= count) selected = count - 1;
        ChanceGroup group = selectedGroup();
        // A spot index past the restored group's spot count, or any spot with no group, becomes
        // -1.
        if (group == null || selectedSpot >= group.spots().size()) selectedSpot = -1;
    }

    /* ------------------------------------------------------------------ */
    /* The brush                                                           */
    /* ------------------------------------------------------------------ */

    /** The chunk packed key of one painted cell. */
    private long chunkOf(int cellX, int cellZ) {
        // Maps each cell coordinate to its chunk and packs the pair with cellKey; the same packing
        // is decoded later with keyToCellX and keyToCellZ.
        WorldPlan plan = host.plan();
        return WorldPlan.cellKey(plan.cellToChunk(cellX), plan.cellToChunk(cellZ));
    }

    /**
     * Paints (or, with {@code erase}, clears) one cell of the layer.
     *
     * <p>Erasing removes the cell's chunk from whichever spot holds it; painting
     * adds a new spot, or grows the picked spot when one spot per chunk is off.</p>
     */
    void paintCell(int cellX, int cellZ, boolean erase) {
        // Painting needs a selected group; without one the status line explains and nothing
        // changes.
        ChanceGroup group = selectedGroup();
        if (group == null) {
            host.setStatus("Create or pick a chance group on the left before painting its spots.");
            return;
        }
        long chunk = chunkOf(cellX, cellZ);
        // Index of the spot in this group that already holds the chunk, or negative when none
        // does.
        int holder = group.spotAt(chunk);
        // Mutable copy of the spots; the group itself is replaced through withSpots, never changed
        // in place.
        List<ChanceGroup.Spot> spots = new ArrayList<>(group.spots());

        if (erase) {
            if (holder < 0) return;
            ChanceGroup.Spot spot = spots.get(holder);
            // Rebuilds the spot from its chunks minus this one, passed as a stream to Spot.with.
            ChanceGroup.Spot shrunk = spot.with(Arrays.stream(spot.chunks()).filter(c -> c != chunk));
            // A spot whose last chunk is erased is removed entirely; selectedSpot then shifts so
            // it keeps pointing at the same spot. With spots 0-3, spot 3 picked and spot 1
            // removed, the pick becomes 2.
            if (shrunk.chunks().length == 0) {
                spots.remove(holder);
                if (selectedSpot == holder) selectedSpot = -1;
                else if (selectedSpot > holder) selectedSpot--;
            } else {
                spots.set(holder, shrunk);
            }
            update(group.withSpots(spots), "erasing a chance spot");
            return;
        }

        // A chunk already in any spot of this group is left alone, so painting never puts one
        // chunk into two spots of the same group.
        if (holder >= 0) return; // Already in a spot.

        // Grows the picked spot only when one-spot-per-chunk is off and the picked index is still
        // valid; otherwise a new spot is started.
        if (!spotPerChunk && selectedSpot >= 0 && selectedSpot < spots.size()) {
            // The stroke grows the picked spot.
            ChanceGroup.Spot spot = spots.get(selectedSpot);
            LongArrayList chunks = new LongArrayList(spot.chunks());
            chunks.add(chunk);
            spots.set(selectedSpot, new ChanceGroup.Spot(chunks.toLongArray()));
        } else {
            // The 256 limit is checked only when starting a new spot; growing an existing spot has
            // no limit here.
            if (spots.size() >= 256) {
                host.setStatus("A chance group holds at most 256 spots.");
                return;
            }
            spots.add(new ChanceGroup.Spot(new long[] {chunk}));
            // With one-spot-per-chunk off, the new spot becomes the picked one, so the rest of the
            // stroke grows it: the first cell makes spot 5, later cells join spot 5.
            if (!spotPerChunk) selectedSpot = spots.size() - 1; // The stroke becomes the new open spot.
        }
        update(group.withSpots(spots), "painting a chance spot");
    }

    /** Cells inside any spot of the selected group, null with nothing selected. */
    @Nullable CellMask groupMask() { refreshMasks(); return groupMask; }

    /** Cells of the selected spot alone. */
    @Nullable CellMask spotMask() { refreshMasks(); return spotMask; }

    /** Cells of every OTHER group's spots. */
    @Nullable CellMask otherMask() { refreshMasks(); return otherMask; }

    /**
     * Rebuilds all three masks only when the group list, selection, picked spot or plan size
     * differs from the last build; otherwise the cached masks are returned as they are.
     */
    private void refreshMasks() {
        WorldPlan plan = host.plan();
        List<ChanceGroup> groups = plan.chanceGroups();
        if (maskedFrom != null && maskedFrom.equals(groups) && maskedSelection == selected
                && maskedSpot == selectedSpot && maskedSize == plan.size()) return;
        // A copy, so the next comparison is against the list as it was when these masks were
        // built.
        maskedFrom = List.copyOf(groups);
        maskedSelection = selected;
        maskedSpot = selectedSpot;
        maskedSize = plan.size();

        ChanceGroup group = selectedGroup();
        groupMask = null;
        spotMask = null;
        // Skips index selected; with selected at -1 no index is skipped, so every group's spots
        // land in otherMask.
        otherMask = new CellMask(plan.size());
        for (int i = 0; i < groups.size(); i++) {
            if (i == selected) continue;
            for (ChanceGroup.Spot spot : groups.get(i).spots()) addChunks(plan, otherMask, spot);
        }
        // With no group selected, groupMask and spotMask stay null while otherMask is still set.
        if (group == null) return;
        groupMask = new CellMask(plan.size());
        for (ChanceGroup.Spot spot : group.spots()) addChunks(plan, groupMask, spot);
        // The spot mask exists only for a valid picked index.
        if (selectedSpot >= 0 && selectedSpot < group.spots().size()) {
            spotMask = new CellMask(plan.size());
            addChunks(plan, spotMask, group.spots().get(selectedSpot));
        }
    }

    /**
     * Decodes each packed chunk key and makes one mask.add call per chunk, at the cell that
     * chunkToCell gives for it.
     */
    private static void addChunks(WorldPlan plan, CellMask mask, ChanceGroup.Spot spot) {
        for (long chunk : spot.chunks()) {
            mask.add(plan.chunkToCell(WorldPlan.keyToCellX(chunk)), plan.chunkToCell(WorldPlan.keyToCellZ(chunk)));
        }
    }

    /**
     * The labels that go on the canvas over the selected group's spots: the
     * rolled option's name where the test roll picked one, otherwise just the
     * spot's number.
     */
    List<MapLabel> mapLabels() {
        // Gives no labels with no group selected.
        ChanceGroup group = selectedGroup();
        if (group == null) return List.of();
        WorldPlan plan = host.plan();
        List<MapLabel> labels = new ArrayList<>();
        // With showRoll off the pick list is empty, so every spot gets a plain number label.
        List<ChanceRoll.Pick> picks = showRoll ? currentRoll() : List.of();
        // Picked spots first.
        boolean[] picked = new boolean[group.spots().size()];
        for (ChanceRoll.Pick pick : picks) {
            // The roll covers every group in the plan; only the selected group's picks are
            // labelled.
            if (pick.group() != selected) continue;
            picked[pick.spot()] = true;
            // Labels the picked chunk with a 1-based spot number and the option name, e.g. "3:
            // Nothing" for an empty pick on the third spot.
            labels.add(new MapLabel(plan.chunkToCell(WorldPlan.keyToCellX(pick.chunk())),
                    plan.chunkToCell(WorldPlan.keyToCellZ(pick.chunk())), (pick.spot() + 1) + ": " + optionName(group.kind(), pick.id()), true));
        }
        // A number for every spot that rolled nothing, pinned to its first chunk.
        for (int i = 0; i < group.spots().size(); i++) {
            long[] chunks = group.spots().get(i).chunks();
            // Spots that have no chunks get no label, since there is no place to pin one.
            if (picked[i] || chunks.length == 0) continue;
            labels.add(new MapLabel(plan.chunkToCell(WorldPlan.keyToCellX(chunks[0])), plan.chunkToCell(WorldPlan.keyToCellZ(chunks[0])),
                    String.valueOf(i + 1), false));
        }
        return labels;
    }

    /** The groups that put a spot on the cell the cursor is over. */
    List<String> groupsAt(int cellX, int cellZ) {
        // Checks every group, enabled or not, and lists each that holds the chunk, e.g. "Ruins
        // (spot 2)".
        long chunk = chunkOf(cellX, cellZ);
        List<String> names = new ArrayList<>();
        List<ChanceGroup> groups = host.plan().chanceGroups();
        for (ChanceGroup group : groups) {
            int spot = group.spotAt(chunk);
            if (spot >= 0) names.add(group.name() + " (spot " + (spot + 1) + ")");
        }
        return names;
    }

    /* ------------------------------------------------------------------ */
    /* Sidebar: the groups                                                 */
    /* ------------------------------------------------------------------ */

    void drawSidebar() {
        // Draws the group list, the add/duplicate/delete buttons, the name field and the selected
        // group's spot editor, in that order.
        WorldPlan plan = host.plan();
        List<ChanceGroup> groups = plan.chanceGroups();
        // Clamps a stale selection before anything reads it; with no groups it becomes -1.
        if (selected >= groups.size()) selected = groups.size() - 1;

        ImGui.text("Chance");
        Ui.help("Leave part of the plan to the world seed. A chance group is a set of spots and a list of structures or biomes; each world made from the plan picks which spots get used and what goes in each. One spot with several options means \"one of these goes here\", several spots with one option means \"this goes in one of these places\".");
        ImGui.spacing();

        // 48 pixels per group plus 8, at least one row and at most 200: two groups give 104, five
        // give 248, which is capped at 200.
        float listHeight = Math.min(200f, Math.max(1, groups.size()) * 48f + 8f);
        if (ImGui.beginChild("###wp-chance-list", 0, listHeight, true)) {
            if (groups.isEmpty()) Ui.mutedText("No chance groups yet.");
            // Rows are drawn even when the child is clipped, and endChild is always called to
            // match beginChild.
            for (int i = 0; i < groups.size(); i++) drawGroupRow(i, groups.get(i));
        }
        ImGui.endChild();

        // Two buttons share a line, so each gets half the width minus one item spacing.
        float half = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX()) / 2f;
        if (ImGui.button("New structure group", half, 0)) addGroup(ChanceGroup.Kind.STRUCTURE);
        Ui.tip("Picks structures. Each chunk you paint is a spot, and a picked structure starts right there.");
        ImGui.sameLine();
        if (ImGui.button("New biome group", half, 0)) addGroup(ChanceGroup.Kind.BIOME);
        Ui.tip("Picks biomes. Paint patches as spots, and a picked biome covers its whole patch.");

        // Duplicate and Delete are disabled with no group; the matching endDisabled comes after
        // both buttons.
        ImGui.beginDisabled(selectedGroup() == null);
        if (ImGui.button("Duplicate", half, 0)) {
            ChanceGroup group = selectedGroup();
            mark("duplicating a chance group");
            // addChanceGroup returns the index of the copy, and select switches to it.
            select(plan.addChanceGroup(group.withName(group.name() + " copy")));
        }
        ImGui.sameLine();
        if (Ui.dangerButton("Delete", half)) {
            mark("deleting a chance group");
            // After removal the index clamps to the new last group: deleting index 2 of 3 selects
            // 1, deleting the only group gives -1.
            plan.removeChanceGroup(selected);
            selected = Math.min(selected, plan.chanceGroups().size() - 1);
            selectedSpot = -1;
            // The group at this index changed, so the name field reloads.
            nameFor = -2;
        }
        ImGui.endDisabled();

        ChanceGroup group = selectedGroup();
        if (group == null) return;
        ImGui.spacing();
        ImGui.separator();
        ImGui.spacing();

        // Reloads the buffer only when the selection changes, so the text being typed is not
        // overwritten every frame.
        if (nameFor != selected) {
            name.set(group.name());
            nameFor = selected;
        }
        ImGui.setNextItemWidth(-1);
        // Each keystroke calls update, but all keystrokes share one pending edit until the field
        // goes idle.
        if (ImGui.inputTextWithHint("##chance-name", "Group name", name)) {
            update(group.withName(name.get()), "renaming a chance group");
        }
        Ui.mutedText(group.kind().label + " group");

        drawSpots(group);
    }

    /**
     * Adds a new group of the given kind and selects it.
     */
    private void addGroup(ChanceGroup.Kind kind) {
        WorldPlan plan = host.plan();
        mark("adding a chance group");
        // The number is counted before adding, so with two groups the new one is named with
        // "chance 3".
        int index = plan.addChanceGroup(ChanceGroup.create(
                kind.label + " chance " + (plan.chanceGroups().size() + 1), kind));
        // Without this, select would ignore an index equal to the current selection.
        selected = -1; // Force select() to actually switch.
        select(index);
        host.setStatus(kind == ChanceGroup.Kind.STRUCTURE
                ? "Click chunks on the map to add spots, then list the structures on the right."
                : "Paint patches on the map as spots, then list the biomes on the right.");
    }

    /**
     * pushID gives each row its own widget ids, since every row uses the same "##on" and "##row"
     * labels.
     */
    private void drawGroupRow(int index, ChanceGroup group) {
        ImGui.pushID("chance" + index);
        // Selects the row before toggling because update writes to index selected; the description
        // reads the state before the toggle.
        if (ImGui.checkbox("##on", group.enabled())) {
            select(index);
            update(group.withEnabled(!group.enabled()),
                    group.enabled() ? "switching a chance group off" : "switching a chance group on");
        }
        Ui.tip(group.enabled() ? "On. Untick to keep the group without it placing anything."
                : "Off: the group places nothing.");
        ImGui.sameLine();

        // One selectable for the whole row outside the checkbox, so the name and
        // its spot count share a click target.
        float top = ImGui.getCursorScreenPosY();
        float left = ImGui.getCursorScreenPosX();
        // One selectable two ROWs tall under both text lines; the name and summary are then drawn
        // over it at the saved position.
        if (ImGui.selectable("##row", index == selected, 0, 0, ROW * 2)) select(index);
        ImDrawList drawList = ImGui.getWindowDrawList();
        // Disabled groups show their name in the muted color.
        drawList.addText(left + 4, top + 1, group.enabled() ? ImGuiTheme.TEXT : ImGuiTheme.TEXT_MUTED, group.name());
        drawList.addText(left + 4, top + ROW, ImGuiTheme.TEXT_MUTED, summary(group));
        ImGui.popID();
    }

    /** "12 spots, 5 options, fills 1-2" — the row's second line. */
    private static String summary(ChanceGroup group) {
        // Options marked Nothing are not counted: 12 spots, six options including Nothing and a
        // 1-to-2 fill give "12 spots, 5 options, fills 1-2".
        long options = group.options().stream().filter(option -> !option.isNothing()).count();
        return group.spots().size() + (group.spots().size() == 1 ? " spot" : " spots") + ", "
                + options + (options == 1 ? " option" : " options") + ", fills "
                + range(group.minSpots(), group.maxSpots());
    }

    /** The selected group's spots and the buttons that edit them. */
    private void drawSpots(ChanceGroup group) {
        // Draws the spot list, the selection and clear buttons, and any warnings for the given
        // group.
        ImGui.spacing();
        ImGui.text("Spots: " + group.spots().size());
        Ui.help("The places this group may use. Paint on the map with any brush while this layer is open; Ctrl+drag takes chunks away. Click a spot in the list to see it on the map.");
        // The checkbox gets the value and reports a click, so the field is flipped by hand.
        if (ImGui.checkbox("One spot per painted chunk", spotPerChunk)) spotPerChunk = !spotPerChunk;
        Ui.tip("On: every chunk you paint is a spot of its own. Off: painting grows the spot picked below, or starts a new one when none is picked.");

        // One ROW per spot plus 10, at least one row and capped at 160.
        if (ImGui.beginChild("###wp-chance-spots", 0, Math.min(160f, Math.max(1, group.spots().size()) * ROW + 10f), true)) {
            if (group.spots().isEmpty()) Ui.mutedText("No spots yet.");
            // A removal is held until after the loop so the list being drawn doesn't shift
            // mid-loop.
            int remove = -1;
            for (int i = 0; i < group.spots().size(); i++) {
                long[] chunks = group.spots().get(i).chunks();
                ImGui.pushID("spot" + i);
                String label = "Spot " + (i + 1) + "  -  ";
                if (chunks.length == 1) {
                    // A one-chunk spot shows its chunk coordinates, read from the packed key.
                    label += "chunk " + WorldPlan.keyToCellX(chunks[0]) + ", " + WorldPlan.keyToCellZ(chunks[0]);
                } else {
                    label += chunks.length + " chunks";
                }
                // Clicking the picked spot again unpicks it.
                if (ImGui.selectable(label, i == selectedSpot, 0, ImGui.getContentRegionAvailX() - 30, 0)) {
                    selectedSpot = i == selectedSpot ? -1 : i;
                }
                // Puts the remove button 22 pixels from the right edge of the content region.
                ImGui.sameLine(ImGui.getWindowContentRegionMaxX() - 22);
                if (ImGui.smallButton("x")) remove = i;
                ImGui.popID();
            }
            if (remove >= 0) {
                List<ChanceGroup.Spot> spots = new ArrayList<>(group.spots());
                spots.remove(remove);
                update(group.withSpots(spots), "removing a chance spot");
                // Unpicks any spot, since removal can shift the indices after it.
                selectedSpot = -1;
            }
        }
        ImGui.endChild();

        CellMask selection = host.selection();
        float half = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX()) / 2f;
        ImGui.beginDisabled(selection.isEmpty());
        // false adds one spot from all selected chunks; the other button passes true for one spot
        // per chunk.
        if (ImGui.button("Selection as a spot", half, 0)) addSpots(group, selection, false);
        Ui.tip("Adds one spot covering every selected chunk.");
        ImGui.sameLine();
        if (ImGui.button("Each selected chunk", half, 0)) addSpots(group, selection, true);
        Ui.tip("Adds a spot for each selected chunk.");
        ImGui.endDisabled();

        // Null when nothing is picked or the picked index is out of range for this group.
        ChanceGroup.Spot picked = selectedSpot >= 0 && selectedSpot < group.spots().size()
                ? group.spots().get(selectedSpot) : null;
        ImGui.beginDisabled(picked == null);
        // The extra null check keeps the body from running on a disabled button's click.
        if (ImGui.button("Select this spot", half, 0) && picked != null) {
            WorldPlan plan = host.plan();
            CellMask cells = new CellMask(plan.size());
            addChunks(plan, cells, picked);
            host.replaceSelection(cells);
        }
        ImGui.endDisabled();
        ImGui.sameLine();
        ImGui.beginDisabled(group.spots().isEmpty());
        if (ImGui.button("Clear spots", half, 0)) {
            // Replaces all spots with an empty list as one undo step.
            update(group.withSpots(List.of()), "clearing chance spots");
            selectedSpot = -1;
        }
        ImGui.endDisabled();

        ImGui.spacing();
        if (group.spots().isEmpty()) {
            Ui.warningWrapped("No spots yet: paint some on the map or add the selection.");
        } else if (group.options().stream().allMatch(ChanceGroup.Option::isNothing)) {
            Ui.mutedWrapped("Nothing to pick yet: add "
                    + (group.kind() == ChanceGroup.Kind.STRUCTURE ? "structures" : "biomes") + " in the panel on the right.");
        }
    }

    /**
     * Turns the host's selected cells into spots; each cell is mapped to its chunk, and chunks
     * already in this group's spots are skipped.
     */
    private void addSpots(ChanceGroup group, CellMask cells, boolean eachChunk) {
        List<ChanceGroup.Spot> spots = new ArrayList<>(group.spots());
        // Chunks already in one of this group's spots are skipped.
        LongArrayList together = new LongArrayList();
        // One-element array so the lambda can set it.
        boolean[] full = {false};
        cells.forEach(cell -> {
            long chunk = chunkOf(WorldPlan.keyToCellX(cell), WorldPlan.keyToCellZ(cell));
            if (group.spotAt(chunk) >= 0) return;
            if (!eachChunk) {
                together.add(chunk);
            } else if (spots.size() < 256) {
                spots.add(new ChanceGroup.Spot(new long[] {chunk}));
            } else {
                full[0] = true;
            }
        });
        // The combined spot is added only while the group has fewer than 256 spots.
        if (!together.isEmpty() && spots.size() < 256) {
            spots.add(new ChanceGroup.Spot(together.toLongArray()));
        }
        if (full[0]) host.setStatus("A chance group holds at most 256 spots; the rest were left out.");
        update(group.withSpots(spots), "adding chance spots");
    }

    /* ------------------------------------------------------------------ */
    /* Content panel: options and the test roll                            */
    /* ------------------------------------------------------------------ */

    void drawContent() {
        // Shows the options, the spot-count sliders, the no-repeat toggle and the test roll for
        // the selected group.
        ChanceGroup group = selectedGroup();
        if (group == null) {
            ImGui.spacing();
            Ui.mutedWrapped("Pick or create a chance group on the left.");
            return;
        }
        boolean structures = group.kind() == ChanceGroup.Kind.STRUCTURE;

        ImGui.spacing();
        ImGui.text("Options");
        Ui.help("What a used spot may get. Each is picked in proportion to its weight. Add \"Nothing\" to leave a spot empty some of the time.");
        drawOptions(group, structures);

        // Re-read because drawOptions may have replaced the group, so the widgets below show
        // current values.
        group = selectedGroup();
        ImGui.spacing();
        ImGui.separator();
        ImGui.spacing();
        ImGui.text("Spots filled per world");
        Ui.help("How many of the spots each world uses, picked at random between the two. The rest stay as the plan paints them.");
        int spotCount = group.spots().size();
        // One-element arrays are how the slider reads and returns its value.
        int[] min = {group.minSpots()};
        int[] max = {group.maxSpots()};
        // The slider range is 0 to the spot count, but at least 1 so the range is never empty.
        int top = Math.max(1, spotCount);
        float half = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX()) / 2f;
        ImGui.setNextItemWidth(half);
        if (Ui.sliderIntTypable("##chance-min", min, 0, top, "At least %d")) {
            // Raising the minimum past the maximum lifts both: min 3 with max 2 stores 3 and 3.
            update(group.withSpotCount(min[0], Math.max(min[0], max[0])), "changing how many spots are filled");
        }
        ImGui.sameLine();
        ImGui.setNextItemWidth(half);
        if (Ui.sliderIntTypable("##chance-max", max, 0, top, "At most %d")) {
            // Lowering the maximum below the minimum pulls both down: max 1 with min 2 stores 1
            // and 1.
            update(group.withSpotCount(Math.min(min[0], max[0]), max[0]), "changing how many spots are filled");
        }
        // The stored maximum may exceed the spot count, for example after spots are removed; this
        // note explains the cap.
        if (group.maxSpots() > spotCount && spotCount > 0) {
            Ui.mutedWrapped("Only " + spotCount + (spotCount == 1 ? " spot exists" : " spots exist") + ", so at most that many are filled.");
        }

        // Re-read after the sliders may have replaced the group.
        group = selectedGroup();
        if (ImGui.checkbox("Each option at most once", group.noRepeat())) {
            update(group.withNoRepeat(!group.noRepeat()), "changing whether options repeat");
        }
        Ui.tip("Once an option is picked for one spot, the other spots of this world pick from the rest. When the options run out, the remaining spots stay empty.");

        ImGui.spacing();
        ImGui.separator();
        ImGui.spacing();
        // Re-read again, as the checkbox may have replaced the group.
        drawTestRoll(selectedGroup());
    }

    /**
     * Draws one row per option with icon, name, weight slider, share and remove button, then the
     * add buttons and the picker.
     */
    private void drawOptions(ChanceGroup group, boolean structures) {
        // Total taken once at the start of the frame, so the shares shown all use the same
        // weights: weights 10 and 30 give 25% and 75%.
        int total = group.totalWeight();
        int remove = -1;
        float width = ImGui.getContentRegionAvailX();
        for (int i = 0; i < group.options().size(); i++) {
            ChanceGroup.Option option = group.options().get(i);
            ImGui.pushID("option" + i);
            drawOptionIcon(group.kind(), option.id().orElse(null));
            ImGui.sameLine();
            String label = optionName(group.kind(), option.id().orElse(null));
            // A total of zero shows 0% rather than dividing by zero.
            float share = total > 0 ? option.weight() * 100f / total : 0f;
            ImGui.alignTextToFramePadding();
            ImGui.text(label);
            ImGui.sameLine(width - 190);
            ImGui.setNextItemWidth(120);
            int[] weight = {option.weight()};
            if (Ui.sliderIntTypable("##weight", weight, 0, 100, "Weight %d")) {
                update(group.withOptions(ChanceGroup.replaced(group.options(), i, option.withWeight(weight[0]))),
                        "changing an option's weight");
                // Later rows and the removal below must build on the updated group, not the stale
                // copy.
                group = selectedGroup();
            }
            ImGui.sameLine();
            ImGui.textDisabled(String.format(Locale.ROOT, "%.0f%%%%", share));
            ImGui.sameLine(width - 18);
            if (ImGui.smallButton("x")) remove = i;
            ImGui.popID();
        }
        if (group.options().isEmpty()) Ui.mutedText("No options yet.");
        // Held until after the loop, like the spot removal, and applied to the latest group.
        if (remove >= 0) {
            List<ChanceGroup.Option> options = new ArrayList<>(group.options());
            options.remove(remove);
            update(group.withOptions(options), "removing an option");
            group = selectedGroup();
        }

        ImGui.spacing();
        // Nothing may appear only once, so its button is disabled while one exists.
        boolean hasNothing = group.options().stream().anyMatch(ChanceGroup.Option::isNothing);
        // At 128 options both add buttons are disabled and the picker is hidden.
        boolean full = group.options().size() >= 128;
        float half = (ImGui.getContentRegionAvailX() - ImGui.getStyle().getItemSpacingX()) / 2f;
        ImGui.beginDisabled(full);
        // The "##chance-add" suffix keeps one ImGui id while the label switches between Add and
        // Cancel.
        if (ImGui.button((searching ? "Cancel" : structures ? "Add structure" : "Add biome") + "##chance-add", half, 0)) {
            searching = !searching;
            search.set("");
        }
        ImGui.sameLine();
        ImGui.beginDisabled(hasNothing);
        if (ImGui.button("Add \"Nothing\"", half, 0)) {
            List<ChanceGroup.Option> options = new ArrayList<>(group.options());
            // A null id is the Nothing option, added with weight 1.
            options.add(ChanceGroup.Option.of(null, 1));
            update(group.withOptions(options), "adding a \"nothing\" option");
        }
        Ui.tip("A chance for a used spot to stay as the plan paints it.");
        ImGui.endDisabled();
        ImGui.endDisabled();

        // Passes the latest group, since the button above may have just replaced it.
        if (searching && !full) drawSearch(selectedGroup(), structures);
    }

    /** Picks more options from the world's own structure / biome registry. */
    private void drawSearch(ChanceGroup group, boolean structures) {
        // Lists registry ids not yet among the options, filtered by the typed query; clicking one
        // adds it.
        ImGui.setNextItemWidth(-1);
        ImGui.inputTextWithHint("##chance-search", structures ? "Search structures" : "Search biomes", search);
        if (ImGui.beginChild("###wp-chance-search", 0, 200f, true)) {
            // The query is lowercased and trimmed; an empty query matches every id.
            String query = search.get().toLowerCase(Locale.ROOT).trim();
            // getNow returns what is loaded so far; empty lists show a loading note instead.
            WorldgenRegistries.Contents contents = WorldgenRegistries.getNow();
            List<ResourceLocation> ids = new ArrayList<>();
            if (structures) contents.structures().forEach(key -> ids.add(key.location()));
            else contents.biomes().forEach(key -> ids.add(key.location()));
            if (ids.isEmpty()) Ui.mutedText("Still loading...");
            int shown = 0;
            for (ResourceLocation id : ids) {
                // Ids already present as options are left out.
                if (group.options().stream().anyMatch(option -> option.id().filter(id::equals).isPresent())) continue;
                String display = optionName(group.kind(), id);
                // Matches the query against PlanVisuals.searchKey, built from the id and its
                // display name.
                if (!query.isEmpty() && !PlanVisuals.searchKey(id, Component.literal(display)).contains(query)) continue;
                ImGui.pushID(id.toString());
                float top = ImGui.getCursorScreenPosY();
                // An empty-label selectable reserves the row; the icon and name are drawn over it
                // at the saved top.
                if (ImGui.selectable("##add", false, 0, 0, ROW)) {
                    List<ChanceGroup.Option> options = new ArrayList<>(group.options());
                    // New options start at weight 10.
                    options.add(ChanceGroup.Option.of(id, 10));
                    update(group.withOptions(options), "adding an option");
                    // Later rows check against the updated options, so the same id can't be added
                    // twice in one frame.
                    group = selectedGroup();
                }
                float x = ImGui.getWindowPosX() + ImGui.getStyle().getWindowPaddingX();
                ImDrawList drawList = ImGui.getWindowDrawList();
                if (structures) {
                    Ui.drawItem(drawList, PlanVisuals.structureIcon(ResourceKey.create(Registries.STRUCTURE, id)), x, top + 2, 16);
                } else {
                    Ui.biomeSwatch(drawList, ResourceKey.create(Registries.BIOME, id), x, top + 3, 16, 3);
                }
                drawList.addText(x + 24, top + 3, ImGuiTheme.TEXT, display);
                ImGui.popID();
                // Counts drawn rows only; skipped ids don't use up the 200.
                if (++shown >= MAX_RESULTS) break;
            }
        }
        ImGui.endChild();
    }

    /**
     * Called only with a non-null group, since drawContent returns earlier when none is selected.
     */
    private void drawTestRoll(ChanceGroup group) {
        ImGui.text("Test roll");
        Ui.help("What a world made with this seed would pick. The 3D preview settles them with the seed shown in its window. Real worlds roll their own seed when they are generated.");
        if (ImGui.checkbox("Show on map", showRoll)) showRoll = !showRoll;

        float avail = ImGui.getContentRegionAvailX();
        ImGui.setNextItemWidth(avail - 90);
        ImGui.inputTextWithHint("##chance-seed", "Seed", seed);
        ImGui.sameLine();
        // Only changes the seed text; currentRoll notices the new text and rolls again.
        if (ImGui.button("Reroll", -1, 0)) seed.set(String.valueOf(RandomSupport.generateUniqueSeed()));

        List<ChanceRoll.Pick> picks = currentRoll();
        boolean any = false;
        for (ChanceRoll.Pick pick : picks) {
            // The cached roll covers every group; only the selected group's picks are listed.
            if (pick.group() != selected) continue;
            any = true;
            ImGui.pushID("pick" + pick.spot());
            drawOptionIcon(group.kind(), pick.id());
            ImGui.sameLine();
            ImGui.alignTextToFramePadding();
            ImGui.text("Spot " + (pick.spot() + 1) + ":  " + optionName(group.kind(), pick.id()));
            ImGui.popID();
        }
        // A group reporting itself active but with no picks gets a different message than one
        // lacking spots or options.
        if (!any) Ui.mutedWrapped(group.isActive() ? "This seed fills no spots." : "Give the group spots and options to roll it.");
    }

    /**
     * Rolls the whole plan again only when there is no cached roll, the group list differs from
     * the snapshot, or the trimmed seed text changed.
     */
    private List<ChanceRoll.Pick> currentRoll() {
        List<ChanceGroup> groups = host.plan().chanceGroups();
        String seedText = seed.get().trim();
        if (roll == null || !groups.equals(rolledFrom) || !seedText.equals(rolledSeed)) {
            roll = ChanceRoll.roll(host.plan(), parseSeed(seedText));
            rolledFrom = List.copyOf(groups);
            rolledSeed = seedText;
        }
        return roll;
    }

    /**
     * An empty text gives 0, a number parses as itself, e.g. "42" gives 42, and any other text
     * uses its String hashCode, e.g. "abc" gives 96354.
     */
    private static long parseSeed(String text) {
        if (text.isEmpty()) return 0L;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            return text.hashCode();
        }
    }

    /* ------------------------------------------------------------------ */
    /* Rendering helpers                                                   */
    /* ------------------------------------------------------------------ */

    private static void drawOptionIcon(ChanceGroup.Kind kind, @Nullable ResourceLocation id) {
        // The Nothing option gets a plain swatch instead of an icon.
        if (id == null) {
            Ui.swatchWidget(0xFF404040, 16);
        } else if (kind == ChanceGroup.Kind.STRUCTURE) {
            Ui.itemWidget(PlanVisuals.structureIcon(ResourceKey.create(Registries.STRUCTURE, id)), 16);
        } else {
            Ui.biomeSwatchWidget(ResourceKey.create(Registries.BIOME, id), 16);
        }
    }

    /**
     * A null id reads as "Nothing"; other ids take the structure or biome display name from
     * PlanVisuals.
     */
    static String optionName(ChanceGroup.Kind kind, @Nullable ResourceLocation id) {
        if (id == null) return "Nothing";
        return (kind == ChanceGroup.Kind.STRUCTURE ? PlanVisuals.structureName(id) : PlanVisuals.biomeName(id)).getString();
    }

    /**
     * Equal bounds print one number, "2"; otherwise a span such as "1-3".
     */
    private static String range(int a, int b) {
        return a == b ? String.valueOf(a) : a + "-" + b;
    }
}

package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.plan.PlannedPath;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.List;

/** Whole-list snapshot of {@link WorldPlan#paths()}, restored on undo. */
public final class PathEdit implements UndoStep {

    private final List<PlannedPath> before;
    private final String description;

    public PathEdit(WorldPlan plan, String description) {
        // Immutable copy taken when the edit begins; List.copyOf rejects null elements.
        this.before = List.copyOf(plan.paths());
        this.description = description;
    }

    /** True when the plan's paths still equal the snapshot. */
    public boolean isUnchanged(WorldPlan plan) {
        // Equal only when the plan holds equal paths in the same order.
        return before.equals(plan.paths());
    }

    @Override
    public void undo(WorldPlan plan) {
        // Hands the snapshot back to the plan as the whole path list.
        plan.setPaths(before);
    }

    @Override
    public String describe() {
        return description;
    }
}

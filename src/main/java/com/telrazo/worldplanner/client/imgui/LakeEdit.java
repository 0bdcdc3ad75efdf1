/*
 * Snapshots a plan's lake list before an edit so that undo can restore the whole list.
 */
package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.plan.PlannedLake;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.List;

/** Whole-list snapshot of {@link WorldPlan#lakes()}, as {@link PathEdit} does for paths. */
public final class LakeEdit implements UndoStep {

    /**
     * List.copyOf makes an unmodifiable copy, so later changes to the plan's lakes leave the
     * snapshot untouched.
     */
    private final List<PlannedLake> before;
    private final String description;

    public LakeEdit(WorldPlan plan, String description) {
        this.before = List.copyOf(plan.lakes());
        this.description = description;
    }

    /**
     * List equality is element by element, so this is true when the lakes match the snapshot
     * again.
     */
    public boolean isUnchanged(WorldPlan plan) {
        return before.equals(plan.lakes());
    }

    @Override
    public void undo(WorldPlan plan) {
        plan.setLakes(before);
    }

    @Override
    public String describe() {
        return description;
    }
}

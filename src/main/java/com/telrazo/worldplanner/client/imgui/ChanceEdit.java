package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.plan.ChanceGroup;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.List;

/**
 * A snapshot of the plan's {@link ChanceGroup}s, taken before an edit.
 */
public final class ChanceEdit implements UndoStep {
	private final List<ChanceGroup> before;
	private final String description;

	/** Snapshots the plan's chance groups. */
	public ChanceEdit(WorldPlan plan, String description) {
		// Copying the list means later additions and removals in the plan do not reach the
		// snapshot.
		this.before = List.copyOf(plan.chanceGroups());
		this.description = description;
	}

	/** Whether the plan's chance groups still match the snapshot. */
	public boolean isUnchanged(WorldPlan plan) {
		// Lets the caller drop an edit that changed nothing. Equality follows ChanceGroup.equals.
		return before.equals(plan.chanceGroups());
	}

	/** Puts the snapshot back into the plan. */
	@Override
	public void undo(WorldPlan plan) {
		plan.setChanceGroups(before);
	}

	@Override
	public String describe() {
		return description;
	}
}

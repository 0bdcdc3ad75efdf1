package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.plan.PlanRule;
import com.telrazo.worldplanner.plan.WorldPlan;

import java.util.List;

/**
 * Undo step that snapshots the plan's rule list before an edit and restores it on undo.
 */
public final class RuleEdit implements UndoStep {
  private final List<PlanRule> before;
  private final String description;

  public RuleEdit(WorldPlan plan, String description) {
    // List.copyOf keeps an unmodifiable copy, so later edits to the plan's rules cannot change
    // what undo restores.
    this.before = List.copyOf(plan.rules());
    this.description = description;
  }

  /**
   * Compares elements with List.equals, so a rule list rebuilt with equal rules still counts as
   * unchanged.
   */
  public boolean isUnchanged(WorldPlan plan) {
    return before.equals(plan.rules());
  }

  @Override
  public void undo(WorldPlan plan) {
    plan.setRules(before);
  }

  @Override
  public String describe() {
    return description;
  }
}

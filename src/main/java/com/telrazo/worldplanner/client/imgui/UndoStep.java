package com.telrazo.worldplanner.client.imgui;

import com.telrazo.worldplanner.plan.WorldPlan;

/**
 * An edit to the plan that can be reversed.
 */
public interface UndoStep {
  /** Reverses this edit. */
  void undo(WorldPlan plan);

  /** Describes the edit that would be undone. */
  String describe();
}

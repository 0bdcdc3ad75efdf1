package com.telrazo.worldplanner.client.imgui;

import java.util.ArrayList;
import java.util.List;

/**
 * 3D scenes recorded while the UI is built and replayed later, once per frame.
 */
public final class SceneLayer {
  /**
   * Filled while the UI is built and emptied by every flush. A recorded scene runs at most once
   * and never carries over to the next frame.
   */
  private static final List<Runnable> SCENES = new ArrayList<>();

  private SceneLayer() {}

  /** Queues a scene to replay during {@link #flush()}. */
  public static void record(Runnable scene) {
    SCENES.add(scene);
  }

  /** Runs every recorded scene, then empties the queue even if one of them throws. */
  public static void flush() {
    // Without the finally, a throwing scene would leave the queue full, and every later frame
    // would replay the stale scenes.
    try {
      for (Runnable scene : SCENES) {
        scene.run();
      }
    } finally {
      SCENES.clear();
    }
  }
}

package com.telrazo.worldplanner.client.preview;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cooperative progress and cancellation for preview generation.
 */
public final class PreviewProgress
{
    private final AtomicInteger done = new AtomicInteger();
    /**
     * Starts at 1 so that fraction has a non-zero denominator before any work is added.
     */
    private volatile int total = 1;
    private volatile String stage = "Starting";
    private volatile boolean cancelled;

    /** Estimate the work for the given area: three units per shown chunk. */
    public static PreviewProgress forMesh(PreviewArea area)
    {
        PreviewProgress progress = new PreviewProgress();
        // For example, 100 shown chunks add 300 units, for a total of 301.
        progress.addTotal(area.shownChunkCount() * PreviewArea.UNITS_MESH);
        return progress;
    }

    void addTotal(int units)
    {
        this.total += units;
    }

    void stage(String stage)
    {
        this.stage = stage;
        // Every stage change is also a cancellation point.
        checkCancelled();
    }

    void step(int units)
    {
        this.done.addAndGet(units);
    }

    public String stage() { return this.stage; }

    /** Best-effort progress, in [0, 1]. */
    public float fraction()
    {
        // Clamped because completed work can overshoot the estimate.
        return Math.min(1.0F, (float) this.done.get() / Math.max(1, this.total));
    }

    /** Request cooperative cancellation; honoured at the next cancellation check. */
    public void cancel()
    {
        this.cancelled = true;
    }

    public boolean isCancelled()
    {
        return this.cancelled;
    }

    void checkCancelled()
    {
        if (this.cancelled) throw new CancellationException("Preview cancelled");
    }
}

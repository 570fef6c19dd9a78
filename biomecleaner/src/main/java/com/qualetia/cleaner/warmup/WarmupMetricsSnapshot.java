package com.qualetia.cleaner.warmup;

/**
 * Immutable snapshot of warmup metrics and tuning state.
 *
 * <p>All fields are primitive types — no shared mutable state.
 * Produced by {@link WarmupManager#currentSnapshot()}, consumed by
 * platform debug commands or monitoring.
 *
 * @param queueDepth            current warming queue size (tasks waiting)
 * @param hitRate               cache hit rate
 * @param latenessRate          fraction of swaps that arrived late
 * @param wasteRate             fraction of results discarded
 * @param avgWarmCostMicros     average warming processing time in μs
 * @param avgMissCostMicros     average immediate processing time on miss in μs
 * @param activePermits         currently active workers
 * @param maxPermits            target worker count
 * @param predictionHorizonTicks prediction horizon in ticks
 * @param coneAngleDegrees      prediction cone angle in degrees
 * @param noiseCacheEntries     current total entries in the noise cache
 * @param stabilityCacheEntries current total entries in the stability cache
 */
public record WarmupMetricsSnapshot(
    long queueDepth,
    double hitRate,
    double latenessRate,
    double wasteRate,
    double avgWarmCostMicros,
    double avgMissCostMicros,
    int activePermits,
    int maxPermits,
    int predictionHorizonTicks,
    int coneAngleDegrees,
    long noiseCacheEntries,
    long stabilityCacheEntries
) {}

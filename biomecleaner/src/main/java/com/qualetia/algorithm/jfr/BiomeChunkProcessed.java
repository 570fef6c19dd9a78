/*
 * Defines a JFR event type that reports diagnostic counters for one processed chunk: its
 * coordinates, a source biome and dominant replacement target, and integer tallies for caching,
 * exploration, replacement chains, noise-cache contention and range-based region classification.
 * Most int fields mirror, by name, an index constant in ProcessingCounters. The event is recorded
 * only when it is committed while a recording has it enabled. It is enabled by default and
 * captures no stack trace, which keeps each commit cheap.
 */
package com.qualetia.algorithm.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * JFR event carrying the per-chunk diagnostic counters.
 */
@Name("com.qualetia.algorithm.BiomeChunkProcessed")
@Label("Biome Chunk Processed")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class BiomeChunkProcessed extends Event {
    @Label("Chunk X") public int chunkX;
    @Label("Chunk Z") public int chunkZ;
    /**
     * Fields through noiseCacheMissesPhase2 follow ProcessingCounters indices 0 to 9 in order.
     * EXPLORATION_PHASE, index 10, has no field here.
     */
    @Label("Stability Cache Hits") public int stabilityCacheHits;
    @Label("Exploration Count") public int explorationCount;
    @Label("Stable Region Quarts") public int stableRegionQuarts;
    @Label("Small Region Quarts") public int smallRegionQuarts;
    @Label("Replacements Applied") public int replacementsApplied;
    @Label("Max Chain Depth") public int maxChainDepth;
    @Label("Chains At Limit") public int chainsAtLimit;
    @Label("Noise Cache Misses") public int noiseCacheMisses;
    @Label("Noise Cache Misses Phase 1") public int noiseCacheMissesPhase1;
    @Label("Noise Cache Misses Phase 2") public int noiseCacheMissesPhase2;
    /**
     * ProcessingCounters also has a separate NOISE_CONTENDED_STRIPES_HIGH slot, which has no field
     * of its own on this event.
     */
    @Label("Noise Contended Acquires") public int noiseContendedAcquires;
    @Label("Noise Contended Stripes") public int noiseContendedStripes;
    /**
     * Unlike its neighbours, this field has no identically named index in ProcessingCounters; its
     * slot by position is STABILITY_STRIPE_MASK.
     */
    @Label("Stability Stripe Fanout") public int stabilityStripeFanout;
    @Label("Source Biome") public String sourceBiome;
    @Label("Dominant Replacement Target") public String dominantReplacementTarget;
    @Label("Sampler Mismatch Corrections") public int samplerMismatchCorrections;
    @Label("Range Min-Only Scans") public int rangeMinOnlyScans;
    @Label("Range Max-Enabled Scans") public int rangeMaxEnabledScans;
    @Label("Range Stable Classifications") public int rangeStableClassifications;
    @Label("Range In-Range Classifications") public int rangeInRangeClassifications;
    @Label("Range Small Classifications") public int rangeSmallClassifications;
    @Label("Range Small Forced Classifications") public int rangeSmallForcedClassifications;
    @Label("Range Oversized Classifications") public int rangeOversizedClassifications;
    /**
     * Budget aborts and oversized no-ops sit after the classification fields here, though their
     * indices, 14 and 15, come first. The field names are plural while the matching constants are
     * singular.
     */
    @Label("Range Budget Aborts") public int rangeBudgetAborts;
    @Label("Range Oversized Policy No-Ops") public int rangeOversizedNoops;
    @Label("Range Oversized Successes") public int rangeOversizedSuccesses;
    @Label("Range Never-Replace Fast Exits") public int rangeNeverReplaceFastExits;
    @Label("Range Max Region Quarts") public int rangeMaxRegionQuarts;
    @Label("Range Max Oversized Region Quarts") public int rangeMaxOversizedRegionQuarts;
    @Label("Range Boundary Contacts") public int rangeBoundaryContacts;
    @Label("Range Max Boundary Contacts") public int rangeMaxBoundaryContacts;
    @Label("Range Oversized Shell Quarts") public int rangeOversizedShellQuarts;
    @Label("Range Oversized Keep Quarts") public int rangeOversizedKeepQuarts;
    @Label("Range Small Region Memo Hits") public int rangeSmallRegionMemoHits;
    @Label("Range XRegion Memo Hits") public int rangeXRegionMemoHits;
    @Label("Range Oversized Single-Flight Waits") public int rangeOversizedSingleFlightWaits;
    @Label("Range Oversized Single-Flight Hits") public int rangeOversizedSingleFlightHits;
    @Label("Range Oversized Local Projections") public int rangeOversizedLocalProjections;
    @Label("Range Oversized Local Projection Quarts") public int rangeOversizedLocalProjectionQuarts;
    @Label("Range Oversized Single-Flight Defers") public int rangeOversizedSingleFlightDefers;
    @Label("Range Oversized Prefetches") public int rangeOversizedPrefetches;
    @Label("Range Oversized Prefetch Requested Quarts") public int rangeOversizedPrefetchRequestedQuarts;
    @Label("Range Oversized Prefetch Hits Before") public int rangeOversizedPrefetchHitsBefore;
    @Label("Range Oversized Prefetch Cap Limited") public int rangeOversizedPrefetchCapLimited;
    @Label("Range Oversized Prefetch Misses After Phase 1") public int rangeOversizedPrefetchMissesAfterPhase1;
    /**
     * Renaming or retyping a field changes the recorded event layout, so tools that read these
     * fields by name need matching updates.
     */
    @Label("Range Oversized Prefetch Misses After Phase 2") public int rangeOversizedPrefetchMissesAfterPhase2;
}

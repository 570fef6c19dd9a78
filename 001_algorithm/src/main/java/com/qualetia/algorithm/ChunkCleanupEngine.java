package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.jfr.BiomeChunkProcessed;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;

import java.util.Map;
import java.util.Set;

/**
 * Core cleanup engine — orchestrates the full per-chunk processing pipeline.
 *
 * <h3>Algorithm steps (per chunk)</h3>
 * <ol>
 *   <li><b>Sampler-mismatch pre-step</b>: scan every local quart and compare
 *       the noise biome against the palette biome. When they differ, the
 *       palette biome is registered as a local noise override and the quart
 *       is recorded as a mismatch.</li>
 *   <li><b>Process</b>: the range-enabled main pipeline runs via
 *       {@link RangeChunkProcessor} and its plan buffer is committed to the chunk.</li>
 * </ol>
 */
public final class ChunkCleanupEngine {

    private ChunkCleanupEngine() {}

    /**
     * Result of processing a chunk.
     *
     * @param chunk           the same Chunk instance (mutated in place)
     * @param correctionCount number of quarts corrected during pre-step
     */
    public record ProcessResult(
            Chunk chunk,
            /** corrections applied during pre-step */
            int correctionCount) {}

    /**
     * Result of the pre-step (sampler mismatch detection).
     */
    public record PreStepResult(
            /** quarts where a mismatch was found, or null if none */
            LongOpenHashSet samplerMismatchQuarts,
            /** number of mismatched quarts */
            int correctionCount) {}

    /**
     * Process a single chunk: run the sampler-mismatch pre-step followed by the
     * main algorithm.
     *
     * @param chunk  the chunk to process (mutated in-place)
     * @param caches all caches instance
     * @param config the resolved configuration
     * @return a {@link ProcessResult} summary
     */
    public static ProcessResult process(Chunk chunk, Caches caches, Config config) {
        ProcessingCounters.reset();
        BiomeChunkProcessed event = new BiomeChunkProcessed();
        event.begin();

        try {
            // Pre-step: detect quarts where the noise biome differs from the
            // palette biome and override the noise with the palette biome so the
            // processing step treats those quarts consistently.
            PreStepResult preStep = applyPreStep(chunk, caches, config);

            // Calls the overload that takes the already-started event, so counters are not reset a
            // second time. The event's duration and noise-miss counters therefore include the
            // pre-step.
            return processRangeEnabledMain(chunk, caches, config, preStep.samplerMismatchQuarts(), preStep.correctionCount(), event);
        } finally {
            // Local overrides registered by the pre-step are removed even when processing throws.
            // Otherwise they would keep redirecting noise lookups for those quarts after this
            // chunk is done.
            NoiseCache.clearLocalOverrides();
        }
    }

    /**
     * Process a chunk with equivalent behavior to {@link #process} after pre-step.
     *
     * @param chunk   the chunk to process (mutated in place)
     * @param caches  all caches
     * @param config  resolved configuration snapshot
     * @param preStep result of {@link #applyPreStep}
     * @return {@link ProcessResult} summary
     */
    public static ProcessResult processWithPreStep(Chunk chunk, Caches caches, Config config, PreStepResult preStep) {
        try {
            return processRangeEnabledMain(chunk, caches, config, preStep.samplerMismatchQuarts(), preStep.correctionCount());
        } finally {
            // The caller must have run applyPreStep first. Any overrides it registered are cleared
            // here, just as in process.
            NoiseCache.clearLocalOverrides();
        }
    }

    /**
     * Sampler-mismatch pre-step.
     *
     * @param chunk  chunk to scan
     * @param caches cache bundle (noise lookups; local overrides registered on mismatch)
     * @param config configuration (not used by this step)
     * @return mismatch quart set and mismatch count
     */
    public static PreStepResult applyPreStep(Chunk chunk, Caches caches, Config config) {
        // Chunk coordinates become quart coordinates at four quarts per chunk axis. For example,
        // chunk X = -2 gives base -8, so local x 0..3 maps to world x -8..-5.
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        // Stays null until the first mismatch, so a chunk with no mismatches allocates nothing and
        // downstream code receives null.
        LongOpenHashSet samplerMismatchQuarts = null;

        for (long localPacked : chunk.allLocalQuarts()) {
            int plx = Helpers.unpackX(localPacked);
            int plz = Helpers.unpackZ(localPacked);
            int pwx = baseWx + plx;
            int pwz = baseWz + plz;

            // Only check quarts that have a palette biome.
            BiomeType paletteBiome = chunk.getBiomeData().getBiomeOrNull(plx, plz);
            // Quarts without a palette biome are never overridden and never counted as
            // corrections.
            if (paletteBiome == null) {
                continue;
            }

            BiomeType noiseBiome = caches.getNoise().getBiome(pwx, pwz);

            // Biomes are compared by reference identity, not by equals.
            if (noiseBiome != paletteBiome) {
                // Make subsequent noise lookups for this quart return the palette biome.
                NoiseCache.putLocalOverride(pwx, pwz, paletteBiome);

                if (samplerMismatchQuarts == null) {
                    samplerMismatchQuarts = new LongOpenHashSet(4);
                }
                // The set holds world-packed quart coordinates, not the local ones being iterated.
                long wp = Helpers.packQuart(pwx, pwz);
                samplerMismatchQuarts.add(wp);

                if (DebugTrace.enabled() && DebugTrace.isTarget(wp)) {
                    DebugTrace.log("[NOISE-OVERRIDE] quart(" + pwx + "," + pwz
                            + ") " + noiseBiome.getMinecraftId()
                            + " -> " + paletteBiome.getMinecraftId());
                }
            }
        }

        // Count unique quarts corrected (not total quarts iterated).
        int correctionCount = samplerMismatchQuarts != null ? samplerMismatchQuarts.size() : 0;

        return new PreStepResult(samplerMismatchQuarts, correctionCount);
    }

    // ═══════════════════════════════════════════
    // Range-enabled main pipeline
    // ═══════════════════════════════════════════

    /**
     * Entry point for the range-enabled algorithm. Resets the processing
     * counters, starts the JFR event and delegates to {@link RangeChunkProcessor}.
     *
     * @param chunk             chunk (mutated in place)
     * @param caches            all caches
     * @param config            config snapshot
     * @param samplerMismatchQuarts mismatched quarts from the pre-step
     * @param correctionCount   mismatches found in pre-step
     * @return generic {@link ProcessResult} summary
     */
    static ProcessResult processRangeEnabledMain(Chunk chunk, Caches caches, Config config,
                                                 LongOpenHashSet samplerMismatchQuarts, int correctionCount) {
        // Counters reset and the event starts only here. When reached through processWithPreStep,
        // the event excludes the pre-step's time and noise lookups, unlike process.
        ProcessingCounters.reset();
        BiomeChunkProcessed event = new BiomeChunkProcessed();
        event.begin();
        return processRangeEnabledMain(chunk, caches, config, samplerMismatchQuarts, correctionCount, event);
    }

    /**
     * Internal run with JFR event already started.
     */
    private static ProcessResult processRangeEnabledMain(Chunk chunk, Caches caches, Config config,
                                                         LongOpenHashSet samplerMismatchQuarts,
                                                         int correctionCount, BiomeChunkProcessed event) {
        // Scratch state for this chunk invocation.
        RangeLocalScratch scratch = RangeScratchPool.acquireLocalScratch();
        ChunkPlanBuffer planBuffer = RangeScratchPool.acquirePlanBuffer();
        RangeSolveContext ctx = RangeScratchPool.acquireSolveContext();
        try {
            // The buffer is bound to this chunk before the processor records any planned changes
            // into it.
            planBuffer.beginChunk(chunk);

            RangeChunkProcessor processor = new RangeChunkProcessor(
                    chunk, caches, config, samplerMismatchQuarts, scratch, planBuffer, ctx);
            processor.run();

            // Gather change statistics, then commit plan buffer mutations to the chunk.
            int replacementsApplied = planBuffer.changedCount();
            // The dominant queries run only when something changed. With no changes, source and
            // target stay null and the event records empty strings.
            BiomeType dominantSource = replacementsApplied > 0 ? planBuffer.dominantChangedSource() : null;
            BiomeType dominantTarget = replacementsApplied > 0 ? planBuffer.dominantChangedTarget() : null;

            // Statistics are read from the plan buffer before this commit writes its mutations
            // into the chunk.
            planBuffer.commit(chunk);

            populateChunkProcessedEvent(
                    event, chunk, correctionCount,
                    replacementsApplied, dominantSource, dominantTarget
            );
            // The fields are filled regardless, but JFR records the event only when it is enabled
            // and passes its configured threshold.
            if (event.shouldCommit()) {
                event.commit();
            }

            return new ProcessResult(chunk, correctionCount);
        } finally {
            // Every pooled object is released even if processing throws, in reverse order of
            // acquisition. None of them escapes through ProcessResult, which carries only the
            // chunk and the count.
            RangeScratchPool.releaseSolveContext(ctx);
            RangeScratchPool.releasePlanBuffer(planBuffer);
            RangeScratchPool.releaseLocalScratch(scratch);
        }
    }

    /** Extract the 29 processing counters into a {@link BiomeChunkProcessed}. */
    private static void populateChunkProcessedEvent(BiomeChunkProcessed event, Chunk chunk,
                                                    int correctionCount, int replacementsApplied,
                                                    BiomeType dominantSource, BiomeType dominantTarget) {
        int[] counters = ProcessingCounters.get();
        event.chunkX = chunk.getX();
        event.chunkZ = chunk.getZ();
        event.stabilityCacheHits = counters[ProcessingCounters.STABILITY_CACHE_HITS];
        event.explorationCount = counters[ProcessingCounters.EXPLORATION_COUNT];
        event.stableRegionQuarts = counters[ProcessingCounters.STABLE_REGION_QUARTS];
        event.smallRegionQuarts = counters[ProcessingCounters.SMALL_REGION_QUARTS];
        event.replacementsApplied = replacementsApplied;
        event.maxChainDepth = counters[ProcessingCounters.MAX_CHAIN_DEPTH];
        event.chainsAtLimit = counters[ProcessingCounters.CHAINS_AT_LIMIT];
        event.noiseCacheMisses = counters[ProcessingCounters.NOISE_CACHE_MISSES];
        event.noiseCacheMissesPhase1 = counters[ProcessingCounters.NOISE_CACHE_MISSES_PHASE1];
        event.noiseCacheMissesPhase2 = counters[ProcessingCounters.NOISE_CACHE_MISSES_PHASE2];
        event.noiseContendedAcquires = counters[ProcessingCounters.NOISE_CONTENDED_ACQUIRES];
        // Contended stripes are tracked as two 32-bit masks, and their set bits are summed. For
        // example, a low mask of 0b1011 and a high mask of 0b1 give 4 distinct stripes.
        event.noiseContendedStripes = Integer.bitCount(counters[ProcessingCounters.NOISE_CONTENDED_STRIPES]) + Integer.bitCount(counters[ProcessingCounters.NOISE_CONTENDED_STRIPES_HIGH]);
        // Fanout is the number of distinct stability stripes touched, taken from the set bits of
        // the mask.
        event.stabilityStripeFanout = Integer.bitCount(counters[ProcessingCounters.STABILITY_STRIPE_MASK]);
        event.sourceBiome = dominantSource != null ? dominantSource.getMinecraftId() : "";
        event.dominantReplacementTarget = dominantTarget != null ? dominantTarget.getMinecraftId() : "";
        event.samplerMismatchCorrections = correctionCount;
        // Range-enabled instrumentation counters.
        event.rangeMinOnlyScans = counters[ProcessingCounters.RANGE_MIN_ONLY_SCANS];
        event.rangeMaxEnabledScans = counters[ProcessingCounters.RANGE_MAX_ENABLED_SCANS];
        event.rangeStableClassifications = counters[ProcessingCounters.RANGE_STABLE_CLASSIFICATIONS];
        event.rangeInRangeClassifications = counters[ProcessingCounters.RANGE_IN_RANGE_CLASSIFICATIONS];
        event.rangeSmallClassifications = counters[ProcessingCounters.RANGE_SMALL_CLASSIFICATIONS];
        event.rangeSmallForcedClassifications = counters[ProcessingCounters.RANGE_SMALL_FORCED_CLASSIFICATIONS];
        event.rangeOversizedClassifications = counters[ProcessingCounters.RANGE_OVERSIZED_CLASSIFICATIONS];
        event.rangeBudgetAborts = counters[ProcessingCounters.RANGE_BUDGET_ABORT];
        event.rangeOversizedNoops = counters[ProcessingCounters.RANGE_OVERSIZED_NOOP];
        event.rangeOversizedSuccesses = counters[ProcessingCounters.RANGE_OVERSIZED_SUCCESS];
        event.rangeNeverReplaceFastExits = counters[ProcessingCounters.RANGE_NEVER_REPLACE_FAST_EXIT];
        event.rangeMaxRegionQuarts = counters[ProcessingCounters.RANGE_MAX_REGION_QUARTS];
        event.rangeMaxOversizedRegionQuarts = counters[ProcessingCounters.RANGE_MAX_OVERSIZED_REGION_QUARTS];
        event.rangeBoundaryContacts = counters[ProcessingCounters.RANGE_BOUNDARY_CONTACTS];
        event.rangeMaxBoundaryContacts = counters[ProcessingCounters.RANGE_MAX_BOUNDARY_CONTACTS];
        event.rangeOversizedShellQuarts = counters[ProcessingCounters.RANGE_OVERSIZED_SHELL_QUARTS];
        event.rangeOversizedKeepQuarts = counters[ProcessingCounters.RANGE_OVERSIZED_KEEP_QUARTS];
    }

    // ═══════════════════════════════════════════
    // Mismatched quart processing (range-enabled main pipeline)
    // ═══════════════════════════════════════════

    /**
     * Process a single mismatched quart through the canonical range-enabled
     * scanner, small-region planner, and oversized-region planner.
     *
     * @param wx quart world X
     * @param wz quart world Z
     * @param caches cache references
     * @param config algorithm configuration
     * @return corrected target biome, or null if source should be preserved
     */
    public static BiomeType processMismatchedQuart(int wx, int wz, Caches caches, Config config) {
        long worldPacked = Helpers.packQuart(wx, wz);
        BiomeType biome = caches.getNoise().getBiome(wx, wz);
        // With no noise biome for the quart, there is nothing to classify, and the source is kept.
        if (biome == null) return null;

        // NeverReplace fast-exit: a NeverReplace biome is preserved unless
        // intra-group replacement groups are configured.
        boolean biomeInNeverReplace = config.getNeverReplace().contains(biome);
        boolean mayHaveIntraGroupException = biomeInNeverReplace
                && !config.getIntraGroupReplacementGroups().isEmpty();
        // The fast exit applies only when no intra-group groups are configured at all. If any
        // group exists, a NeverReplace biome still goes through the full scan.
        if (biomeInNeverReplace && !mayHaveIntraGroupException) return null;

        // Fresh scratch + solve context for this correction.
        RangeLocalScratch scratch = new RangeLocalScratch();
        RangeSolveContext ctx = new RangeSolveContext();

        // Canonical range-enabled scan: max-enabled when the biome has a max
        // threshold, min-only otherwise.
        boolean hasMax = config.hasMaxSizeThresholdForBiome(biome);
        // The minimum threshold is always read. The maximum is read only when the biome has one,
        // which decides between the max-enabled and min-only scans.
        int minInclusive = config.getSizeThresholdForBiome(biome);
        CanonicalRegionScanner.Result scanResult;
        if (hasMax) {
            int maxInclusive = config.getMaxSizeThresholdForBiome(biome);
            scanResult = CanonicalRegionScanner.scanMaxEnabled(
                    worldPacked, biome, caches, config, minInclusive, maxInclusive, scratch);
        } else {
            scanResult = CanonicalRegionScanner.scanMinOnly(
                    worldPacked, biome, caches, config, minInclusive, scratch);
        }
        RegionSnapshot snapshot = scanResult.snapshot();
        CanonicalRegionScanner.Classification cls = scanResult.classification();

        // Neighbor resolution per classification target.
        return switch (cls) {
            // A budget abort is treated like a stable region, and the source biome is kept.
            case STABLE, IN_RANGE, BUDGET_ABORT -> null;  // preserve source
            case SMALL, SMALL_FORCED -> {
                // Both small classifications route through SmallRegionPlanner.
                BiomeType target = SmallRegionPlanner.resolve(
                        snapshot, caches, config, scratch, ctx);
                yield target;  // null = preserve source
            }
            case OVERSIZED -> {
                // The maximum is read again because the value from the scan branch is out of scope
                // here.
                int maxInclusive = config.getMaxSizeThresholdForBiome(biome);
                OversizedRegionPlanner.Result planResult = OversizedRegionPlanner.plan(
                        snapshot, biome, maxInclusive, caches, config);
                yield labelForOversizedQuart(planResult, worldPacked);
            }
            // Any classification not listed above keeps the source biome.
            default -> null;
        };
    }

    /**
     * Resolve an oversized-region planner result to the label for a single
     * target quart.
     */
    private static BiomeType labelForOversizedQuart(OversizedRegionPlanner.Result planResult,
                                                    long worldPacked) {
        // Any outcome other than SUCCESS, or a missing plan, keeps the source biome.
        if (planResult.outcome() != OversizedRegionPlanner.Outcome.SUCCESS) return null;
        OversizedRegionPlan plan = planResult.plan();
        if (plan == null) return null;
        // Keep membership is checked before shell targets, so a quart present in both is kept.
        if (plan.keepQuarts().contains(worldPacked)) return null;
        return plan.shellTargets().get(worldPacked);
    }

    /**
     * Intra-group exception: returns true if the target biome shares an
     * intra-group replacement group with at least one boundary neighbor.
     */
    static boolean checkIntraGroupException(BiomeType targetBiome,
                                            Map<BiomeType, Integer> boundaryNeighbors,
                                            Config config) {
        // With no boundary neighbors, no group can match, so the groups are not scanned.
        if (boundaryNeighbors.isEmpty()) return false;

        for (Set<BiomeType> group : config.getIntraGroupReplacementGroups()) {
            // The target may belong to several groups, and a match in any one of them is enough.
            // Only the neighbor biomes (the map keys) matter, not their counts.
            if (!group.contains(targetBiome)) continue;
            // Check if any adjacent neighbor is in the same group
            for (BiomeType adj : boundaryNeighbors.keySet()) {
                if (group.contains(adj)) return true;
            }
        }
        return false;
    }

}

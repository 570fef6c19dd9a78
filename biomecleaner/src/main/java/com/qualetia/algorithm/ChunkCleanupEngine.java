/*
 * Cleans one chunk in two stages. applyPreStep compares each local quart's palette biome with the
 * noise sampler, installs thread-local noise overrides where they disagree, and records the
 * mismatches. The main pass then borrows pooled scratch, a plan buffer and a solve context, and
 * runs RangeChunkProcessor, which stages replacements. It commits those replacements to the chunk
 * and fills a BiomeChunkProcessed event from ProcessingCounters. process and processWithPreStep
 * both clear the overrides and the noise cache's local L0 state on exit, even when the pass fails.
 * processMismatchedQuart classifies a single world quart outside this pipeline.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongOpenHashMap;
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
 * Main pipeline: range-enabled scanning, presence pre-step, replacement.
 */
public final class ChunkCleanupEngine {

    /**
     * Passed through unchanged to RangeChunkProcessor. Every entry point that does not take a
     * policy uses WAIT.
     */
    public enum OversizedPlanWaitPolicy {
        WAIT,
        DEFER_ON_IN_FLIGHT
    }

    /**
     * Only static methods; no instances.
     */
    private ChunkCleanupEngine() {
    }

    /**
     * correctionCount is the pre-step mismatch count, not the number of replacements applied;
     * replacements are reported only in the event.
     */
    public record ProcessResult(Chunk chunk, int correctionCount) {
    }

    /**
     * Both collections stay null when no quart mismatched, and correctionCount is then 0.
     */
    public record PreStepResult(LongOpenHashSet samplerMismatchQuarts,
                                LongOpenHashMap<BiomeType> samplerMismatchNaturalBiomes,
                                int correctionCount) {
    }

    /**
     * Run the full cleanup pipeline on a single chunk.
     * Clears the thread-local noise overrides and the noise cache's local L0 state in a finally block.
     */
    public static ProcessResult process(Chunk chunk, Caches caches, Config config) {
        return process(chunk, caches, config, OversizedPlanWaitPolicy.WAIT);
    }

    public static ProcessResult process(Chunk chunk, Caches caches, Config config,
            OversizedPlanWaitPolicy oversizedPlanWaitPolicy) {
        // Counters are reset and the event begins before the pre-step, so counts and timing from
        // applyPreStep are included in this event.
        ProcessingCounters.reset();
        BiomeChunkProcessed event = new BiomeChunkProcessed();
        event.begin();
        try {
            // If the pre-step throws partway through, the finally block still clears any overrides
            // it had already installed.
            PreStepResult preStep = applyPreStep(chunk, caches, config);

            return processRangeEnabledMain(chunk, caches, config,
                preStep.samplerMismatchQuarts(), preStep.correctionCount(), event,
                oversizedPlanWaitPolicy);
        } finally {
            // Clear the thread-local noise override map after each job.
            NoiseCache.clearLocalOverrides();
            // Clear the noise cache's thread-local L0 state so it does not carry over to the next chunk.
            caches.getNoise().clearLocalL0();
        }
    }

    /**
     * Runs the main path with a pre-step result that was computed earlier.
     */
    public static ProcessResult processWithPreStep(
            Chunk chunk,
            Caches caches,
            Config config,
            PreStepResult preStep) {

        try {
            // The five-argument overload resets the counters and starts a fresh event here, so
            // pre-step work done earlier is not reflected. applyPreStep is not called, so the
            // overrides in effect are whatever this thread installed before; they are cleared on
            // exit.
            return processRangeEnabledMain(chunk, caches, config,
                preStep.samplerMismatchQuarts(), preStep.correctionCount());
        } finally {
            NoiseCache.clearLocalOverrides();
            caches.getNoise().clearLocalL0();
        }
    }

    /**
     * Populates the thread-local NoiseCache override for every quart whose noise-sampler
     * biome differs from the chunk's palette biome, and returns the mismatched world quarts.
     */
    public static PreStepResult applyPreStep(
            Chunk chunk,
            Caches caches,
            Config config) {

        // Quart coordinates are the chunk coordinate times 4. Chunk (-2, 3) gives base (-8, 12),
        // so local quart (1, 2) becomes world quart (-7, 14).
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        // Allocated lazily and together, so when every quart agrees with the sampler nothing is
        // allocated and both stay null.
        LongOpenHashSet samplerMismatchQuarts = null;
        LongOpenHashMap<BiomeType> samplerMismatchNaturalBiomes = null;

        for (long localPacked : chunk.allLocalQuarts()) {
            int plx = Helpers.unpackX(localPacked);
            int plz = Helpers.unpackZ(localPacked);
            int pwx = baseWx + plx;
            int pwz = baseWz + plz;

            // The biome the palette actually contains at this position.
            BiomeType paletteBiome = chunk.getBiomeData().getBiomeOrNull(plx, plz);
            // Quarts with no palette biome are neither overridden nor counted.
            if (paletteBiome == null) continue;

            // What the noise sampler says at this position.
            BiomeType noiseBiome = caches.getNoise().getBiome(pwx, pwz);

            // If the noise sampler disagrees with the palette, override it with the palette biome.
            if (noiseBiome != paletteBiome) {
                NoiseCache.putLocalOverride(pwx, pwz, paletteBiome);
                // Both collections are created at the same moment, so they are either both null or
                // both present.
                if (samplerMismatchQuarts == null) {
                    samplerMismatchQuarts = new LongOpenHashSet(4);
                    samplerMismatchNaturalBiomes = new LongOpenHashMap<>(4);
                }
                long wp = Helpers.packQuart(pwx, pwz);
                samplerMismatchQuarts.add(wp);
                // The map keeps the biome the sampler originally reported, keyed by the same
                // packed world quart as the set.
                samplerMismatchNaturalBiomes.put(wp, noiseBiome);
                // The trace string is built only when tracing is enabled and this quart is a
                // target.
                if (DebugTrace.enabled() && DebugTrace.isTarget(wp)) {
                    DebugTrace.logQuart(pwx, pwz,
                        "[NOISE-OVERRIDE] quart(" + pwx + "," + pwz + ") "
                        + noiseBiome.getMinecraftId() + " -> " + paletteBiome.getMinecraftId());
                }
            }
        }

        // This is the set's size, so a world quart reached twice is counted once.
        int correctionCount = samplerMismatchQuarts != null ? samplerMismatchQuarts.size() : 0;
        return new PreStepResult(samplerMismatchQuarts, samplerMismatchNaturalBiomes, correctionCount);
    }

    /**
     * Package-private entry used by processWithPreStep. It starts its own counters and event, and
     * uses the WAIT policy.
     */
    static ProcessResult processRangeEnabledMain(
            Chunk chunk,
            Caches caches,
            Config config,
            LongOpenHashSet samplerMismatchQuarts,
            int correctionCount) {

        ProcessingCounters.reset();
        BiomeChunkProcessed event = new BiomeChunkProcessed();
        event.begin();
        return processRangeEnabledMain(chunk, caches, config,
            samplerMismatchQuarts, correctionCount, event, OversizedPlanWaitPolicy.WAIT);
    }

    private static ProcessResult processRangeEnabledMain(
            Chunk chunk,
            Caches caches,
            Config config,
            LongOpenHashSet samplerMismatchQuarts,
            int correctionCount,
            BiomeChunkProcessed event,
            OversizedPlanWaitPolicy oversizedPlanWaitPolicy) {

        // Pooled objects are acquired on every call and released in reverse order in the finally
        // block, even when processing throws.
        RangeLocalScratch scratch = RangeScratchPool.acquireLocalScratch();
        ChunkPlanBuffer planBuffer = RangeScratchPool.acquirePlanBuffer();
        RangeSolveContext ctx = RangeScratchPool.acquireSolveContext();

        try {
            // beginChunk must come before the processor stages anything. commit later checks that
            // it receives this same chunk instance.
            planBuffer.beginChunk(chunk);
            RangeChunkProcessor processor = new RangeChunkProcessor(
                chunk, caches, config, samplerMismatchQuarts,
                scratch, planBuffer, ctx, oversizedPlanWaitPolicy);
            processor.run();
            // The changed count and dominant labels are read before commit, as a diff against the
            // palette captured at beginChunk. Dominant labels are computed only when something
            // changed; otherwise they stay null and become empty strings in the event.
            int replacementsApplied = planBuffer.changedCount();
            BiomeType dominantSource = replacementsApplied > 0 ? planBuffer.dominantChangedSource() : null;
            BiomeType dominantTarget = replacementsApplied > 0 ? planBuffer.dominantChangedTarget() : null;
            planBuffer.commit(chunk);
            populateChunkProcessedEvent(event, chunk, correctionCount,
                replacementsApplied, dominantSource, dominantTarget);
            // The event is committed only when shouldCommit allows it.
            if (event.shouldCommit()) {
                event.commit();
            }
            // The returned chunk is the same instance passed in, now mutated in place by commit.
            return new ProcessResult(chunk, correctionCount);
        } finally {
            RangeScratchPool.releaseSolveContext(ctx);
            RangeScratchPool.releasePlanBuffer(planBuffer);
            RangeScratchPool.releaseLocalScratch(scratch);
        }
    }

    /**
     * Copies the per-thread counter array into event fields after the pass has run.
     */
    private static void populateChunkProcessedEvent(
            BiomeChunkProcessed event,
            Chunk chunk,
            int correctionCount,
            int replacementsApplied,
            BiomeType dominantSource,
            BiomeType dominantTarget) {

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
        // Stripe masks are counted by set bits across two masks. Masks 0b1011 and 0b1 give 3 + 1 =
        // 4.
        event.noiseContendedStripes = Integer.bitCount(counters[ProcessingCounters.NOISE_CONTENDED_STRIPES]) + Integer.bitCount(counters[ProcessingCounters.NOISE_CONTENDED_STRIPES_HIGH]);
        event.stabilityStripeFanout = Integer.bitCount(counters[ProcessingCounters.STABILITY_STRIPE_MASK]);
        // An empty string means no quart changed.
        event.sourceBiome = dominantSource != null ? dominantSource.getMinecraftId() : "";
        event.dominantReplacementTarget = dominantTarget != null ? dominantTarget.getMinecraftId() : "";
        event.samplerMismatchCorrections = correctionCount;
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
        event.rangeSmallRegionMemoHits = counters[ProcessingCounters.RANGE_SMALL_REGION_MEMO_HITS];
        event.rangeXRegionMemoHits = counters[ProcessingCounters.RANGE_XREGION_MEMO_HITS];
        event.rangeOversizedSingleFlightWaits = counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_WAITS];
        event.rangeOversizedSingleFlightHits = counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_HITS];
        event.rangeOversizedLocalProjections = counters[ProcessingCounters.RANGE_OVERSIZED_LOCAL_PROJECTIONS];
        event.rangeOversizedLocalProjectionQuarts = counters[ProcessingCounters.RANGE_OVERSIZED_LOCAL_PROJECTION_QUARTS];
        event.rangeOversizedSingleFlightDefers = counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_DEFERS];
        event.rangeOversizedPrefetches = counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCHES];
        event.rangeOversizedPrefetchRequestedQuarts = counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_REQUESTED_QUARTS];
        event.rangeOversizedPrefetchHitsBefore = counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_HITS_BEFORE];
        event.rangeOversizedPrefetchCapLimited = counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_CAP_LIMITED];
        event.rangeOversizedPrefetchMissesAfterPhase1 = counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_MISSES_AFTER_PHASE1];
        event.rangeOversizedPrefetchMissesAfterPhase2 = counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_MISSES_AFTER_PHASE2];
    }

    /**
     * Returns the replacement biome for the region containing world quart (wx, wz), or null to
     * keep it. The region is classified for the biome the noise cache reports there.
     */
    public static BiomeType processMismatchedQuart(int wx, int wz, Caches caches, Config config) {

        long worldPacked = Helpers.packQuart(wx, wz);
        BiomeType biome = caches.getNoise().getBiome(wx, wz);
        if (biome == null) {
            return null;
        }

        // A never-replace biome returns null at once, unless intra-group replacement groups are
        // configured. In that case it continues to the scan.
        boolean biomeInNeverReplace = config.getNeverReplace().contains(biome);
        boolean mayHaveIntraGroupException =
            biomeInNeverReplace && !config.getIntraGroupReplacementGroups().isEmpty();
        if (biomeInNeverReplace && !mayHaveIntraGroupException) {
            return null;
        }

        // Fresh scratch and context objects are created instead of pooled ones, so nothing needs
        // releasing on exit.
        RangeLocalScratch scratch = new RangeLocalScratch();
        RangeSolveContext ctx = new RangeSolveContext();

        // Without a per-biome maximum only the minimum threshold is scanned. With one, the scan
        // also receives the inclusive maximum.
        boolean hasMax = config.hasMaxSizeThresholdForBiome(biome);
        int minInclusive = config.getSizeThresholdForBiome(biome);

        CanonicalRegionScanner.Result scanResult;
        if (hasMax) {
            int maxInclusive = config.getMaxSizeThresholdForBiome(biome);
            scanResult = CanonicalRegionScanner.scanMaxEnabled(worldPacked, biome, caches, config,
                minInclusive, maxInclusive, scratch);
        } else {
            scanResult = CanonicalRegionScanner.scanMinOnly(worldPacked, biome, caches, config,
                minInclusive, scratch);
        }

        RegionSnapshot snapshot = scanResult.snapshot();
        CanonicalRegionScanner.Classification cls = scanResult.classification();

        switch (cls) {
            // Stable, in-range and budget-aborted regions keep their biome.
            case STABLE, IN_RANGE, BUDGET_ABORT -> {
                return null;
            }
            case SMALL, SMALL_FORCED -> {
                // A null target from the small-region planner means no replacement.
                BiomeType target = SmallRegionPlanner.resolve(snapshot, caches, config, scratch, ctx);
                if (target == null) return null;
                return target;
            }
            case OVERSIZED -> {
                // Oversized regions take their label from a plan built for the whole region, so
                // the answer depends on where this quart falls in that plan.
                int maxInclusive = config.getMaxSizeThresholdForBiome(biome);
                OversizedRegionPlanner.Result planResult =
                    caches.computeOversizedPlanSingleFlight(snapshot, biome, maxInclusive, config);
                return labelForOversizedQuart(planResult, worldPacked);
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Returns null unless the plan succeeded, is present, and does not list this quart among its
     * kept quarts. Otherwise the quart's shell target is returned.
     */
    private static BiomeType labelForOversizedQuart(
            OversizedRegionPlanner.Result planResult, long worldPacked) {

        if (planResult.outcome() != OversizedRegionPlanner.Outcome.SUCCESS) {
            return null;
        }
        OversizedRegionPlan plan = planResult.plan();
        if (plan == null) {
            return null;
        }
        if (plan.keepQuarts().contains(worldPacked)) {
            return null;
        }
        return plan.shellTargets().get(worldPacked);
    }

    /**
     * Returns whether the target biome shares an intra-group replacement group with any boundary neighbor.
     */
    static boolean checkIntraGroupException(
            BiomeType targetBiome,
            Map<BiomeType, Integer> boundaryNeighbors,
            Config config) {
        // With no neighbors the answer is false without reading the groups. Only neighbor keys
        // matter, not their counts. Groups {A, B}, target A and neighbors {C: 3, B: 1} give true
        // through B.
        if (boundaryNeighbors.isEmpty()) return false;
        for (Set<BiomeType> group : config.getIntraGroupReplacementGroups()) {
            if (!group.contains(targetBiome)) continue;
            for (BiomeType neighbor : boundaryNeighbors.keySet()) {
                if (group.contains(neighbor)) return true;
            }
        }
        return false;
    }
}

/*
 * Decides a biome for each of the 4x4 local quarts of one chunk and records each decision in the
 * plan buffer. run makes a discovery pass over the quarts and then a reconciliation pass.
 * Discovery reuses a cached stability status where it can, and otherwise scans the same-biome
 * region around the quart, classifies it, and publishes the statuses it settles to the shared
 * stability cache. Because a region may cover several local quarts, a single scan can stage many
 * of them. Reconciliation then stages, from the cache, any local quart that discovery left
 * unstaged.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.algorithm.types.StabilityStatus;


public final class RangeChunkProcessor {

    private final Chunk chunk;
    private final Caches caches;
    private final Config config;
    /**
     * May be null. When it is null, no quart bypasses the stability cache lookup.
     */
    private final LongOpenHashSet samplerMismatchQuarts;
    /**
     * Its stablePublishKeys array is reused by both publish helpers, so each batch publish must
     * finish before the next request for keys.
     */
    private final RangeLocalScratch scratch;
    /**
     * A non-null stagedAt means the local quart is already decided, and both passes skip it.
     */
    private final ChunkPlanBuffer planBuffer;
    private final RangeSolveContext ctx;

    public RangeChunkProcessor(Chunk chunk, Caches caches, Config config,
                               LongOpenHashSet samplerMismatchQuarts,
                               RangeLocalScratch scratch,
                               ChunkPlanBuffer planBuffer,
                               RangeSolveContext ctx) {
        this.chunk = chunk;
        this.caches = caches;
        this.config = config;
        this.samplerMismatchQuarts = samplerMismatchQuarts;
        this.scratch = scratch;
        this.planBuffer = planBuffer;
        this.ctx = ctx;
    }

    /**
     * Reconciliation must come second because it reads only cache entries that discovery wrote or
     * left in place.
     */
    public void run() {
        discoveryPass();
        reconciliationPass();
    }

    // ── discovery pass ────────────────────────────────────────────────────────

    private void discoveryPass() {
        // The chunk coordinate times four gives the world quart coordinate of the chunk's corner.
        // For chunk x=3, baseWx=12, so local lx 0..3 maps to wx 12..15.
        int baseWx  = chunk.getX() * 4;
        int baseWz  = chunk.getZ() * 4;
        for (long localPacked : chunk.allLocalQuarts()) {
            int lx      = Helpers.unpackX(localPacked);
            int lz      = Helpers.unpackZ(localPacked);
            int wx      = baseWx + lx;
            int wz      = baseWz + lz;
            long worldPacked = Helpers.packQuart(wx, wz);

            // An earlier region in this pass may already have staged this quart, so it is skipped
            // rather than scanned again.
            if (planBuffer.stagedAt(lx, lz) != null) continue;

            // A quart in the mismatch set ignores any cached status and always goes to
            // resolveQuart.
            boolean isSamplerMismatch = samplerMismatchQuarts != null
                    && samplerMismatchQuarts.contains(worldPacked);

            if (!isSamplerMismatch) {
                StabilityStatus cached = caches.getStability().getStatus(wx, wz);
                if (cached != null) {
                    // The cached value is staged before the check below. Stable and
                    // context-independent entries end here, while a context-dependent Replaced
                    // entry also falls through to resolveQuart.
                    stageFromCache(lx, lz, wx, wz, cached);
                    if (cached.isStable() || isPureReplaced(cached)) {
                        // Cached as Stable or context-independent Replaced.
                        ProcessingCounters.get()[ProcessingCounters.STABILITY_CACHE_HITS]++;
                        continue;
                    }
                    // context-dependent Replaced; fall through to resolve
                }
            }

            resolveQuart(wx, wz, worldPacked, lx, lz);
        }
    }

    /**
     * Looks up the quart's noise biome, chooses a fast exit or a scan, then acts on the scan's
     * classification by publishing, staging, or handing off to a planner.
     */
    private void resolveQuart(int wx, int wz, long worldPacked, int lx, int lz) {
        BiomeType biome = caches.getNoise().getBiome(wx, wz);
        boolean biomeInNeverReplace = config.getNeverReplace().contains(biome);
        boolean mayHaveIntraGroupException =
                biomeInNeverReplace && !config.getIntraGroupReplacementGroups().isEmpty();
        // The fast exit applies only when the biome is in neverReplace and no intra-group
        // replacement groups are configured. If any groups exist, even neverReplace biomes are
        // scanned.
        if (biomeInNeverReplace && !mayHaveIntraGroupException) {
            ProcessingCounters.get()[ProcessingCounters.RANGE_NEVER_REPLACE_FAST_EXIT]++;
            caches.getStability().setStatus(wx, wz, StabilityStatus.STABLE);
            planBuffer.stageLocal(lx, lz, biome);
            return;
        }

        ProcessingCounters.get()[ProcessingCounters.EXPLORATION_COUNT]++;

        // Whether a maximum size is configured for the biome selects the scan variant, and the
        // minimum is read in both cases.
        boolean hasMax       = config.hasMaxSizeThresholdForBiome(biome);
        int minInclusive     = config.getSizeThresholdForBiome(biome);

        CanonicalRegionScanner.Result scanResult;
        if (hasMax) {
            ProcessingCounters.get()[ProcessingCounters.RANGE_MAX_ENABLED_SCANS]++;
            int maxInclusive = config.getMaxSizeThresholdForBiome(biome);
            scanResult = CanonicalRegionScanner.scanMaxEnabled(
                    worldPacked, biome, caches, config,
                    minInclusive, maxInclusive, scratch);
        } else {
            ProcessingCounters.get()[ProcessingCounters.RANGE_MIN_ONLY_SCANS]++;
            scanResult = CanonicalRegionScanner.scanMinOnly(
                    worldPacked, biome, caches, config, minInclusive, scratch);
        }

        RegionSnapshot snapshot = scanResult.snapshot();
        CanonicalRegionScanner.Classification cls = scanResult.classification();

        // This runs before the switch, so every classification contributes to the shape counters.
        recordScanShape(snapshot);

        // STABLE, IN_RANGE and BUDGET_ABORT all keep the region's own biome and publish it as
        // stable; only their counters differ.
        switch (cls) {
            case STABLE -> {
                ProcessingCounters.get()[ProcessingCounters.RANGE_STABLE_CLASSIFICATIONS]++;
                publishStableRegion(snapshot);
                stageRegionRaw(snapshot, biome);
            }
            case IN_RANGE -> {
                ProcessingCounters.get()[ProcessingCounters.RANGE_IN_RANGE_CLASSIFICATIONS]++;
                publishStableRegion(snapshot);
                stageRegionRaw(snapshot, biome);
            }
            case BUDGET_ABORT -> {
                ProcessingCounters.get()[ProcessingCounters.RANGE_BUDGET_ABORT]++;
                publishStableRegion(snapshot);
                stageRegionRaw(snapshot, biome);
            }
            // Tracks the largest oversized region seen, then passes the region to the oversized
            // planner with the biome's maximum size.
            case OVERSIZED -> {
                ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_CLASSIFICATIONS]++;
                int[] counters = ProcessingCounters.get();
                counters[ProcessingCounters.RANGE_MAX_OVERSIZED_REGION_QUARTS] =
                        Math.max(counters[ProcessingCounters.RANGE_MAX_OVERSIZED_REGION_QUARTS],
                                 snapshot.regionQuarts().size());
                runOversizedPlan(snapshot, biome, config.getMaxSizeThresholdForBiome(biome));
            }
            case SMALL, SMALL_FORCED -> {
                ProcessingCounters.get()[cls == CanonicalRegionScanner.Classification.SMALL_FORCED
                        ? ProcessingCounters.RANGE_SMALL_FORCED_CLASSIFICATIONS
                        : ProcessingCounters.RANGE_SMALL_CLASSIFICATIONS]++;
                ProcessingCounters.get()[ProcessingCounters.SMALL_REGION_QUARTS]
                        += snapshot.regionQuarts().size();
                // A null target keeps the region as it is, after clearing the context's pending
                // SCC. A non-null target is staged for the region's local quarts. This branch
                // writes nothing to the stability cache.
                BiomeType target = SmallRegionPlanner.resolve(snapshot, caches, config, scratch, ctx);
                if (target == null) {
                    ctx.clearPendingScc();
                    stageRegionRaw(snapshot, biome);
                } else {
                    stageRegionReplacement(snapshot, target);
                }
            }
        }
    }

    // ── oversized plan ────────────────────────────────────────────────────────

    private void runOversizedPlan(RegionSnapshot snapshot, BiomeType biome, int maxInclusive) {
        // Both abort outcomes publish every visited quart as stable and keep the original biome.
        // SUCCESS splits the region into a keep set, which is treated the same way, and shell
        // quarts that are each given their own target.
        OversizedRegionPlanner.Result result =
                OversizedRegionPlanner.plan(snapshot, biome, maxInclusive, caches, config);

        switch (result.outcome()) {
            case BUDGET_ABORT -> {
                ProcessingCounters.get()[ProcessingCounters.RANGE_BUDGET_ABORT]++;
                publishSetAsStable(result.visitedQuarts());
                stageSetRaw(result.visitedQuarts(), biome);
            }
            case POLICY_ABORT -> {
                ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_NOOP]++;
                publishSetAsStable(result.visitedQuarts());
                stageSetRaw(result.visitedQuarts(), biome);
            }
            case SUCCESS -> {
                ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_SUCCESS]++;
                OversizedRegionPlan plan = result.plan();
                // Publish and stage keep set
                publishSetAsStable(plan.keepQuarts());
                stageSetRaw(plan.keepQuarts(), biome);
                // Publish and stage each shell quart with its target
                for (var e : plan.shellTargets().entrySet()) {
                    long q              = e.getKey();
                    BiomeType target    = e.getValue();
                    // Shell quarts may lie outside this chunk. All of them are cached, but
                    // stageOneIfLocal stages only the ones inside it.
                    caches.getStability().setStatus(Helpers.unpackX(q), Helpers.unpackZ(q),
                            StabilityStatus.replaced(target, true));
                    stageOneIfLocal(q, target);
                }
                // Plan-level observability
                ProcessingCounters.get()[ProcessingCounters.STABLE_REGION_QUARTS] += plan.keepQuarts().size();
                ProcessingCounters.get()[ProcessingCounters.SMALL_REGION_QUARTS] += plan.shellTargets().size();
                ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_KEEP_QUARTS] += plan.keepQuarts().size();
                ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_SHELL_QUARTS] += plan.shellTargets().size();
            }
        }
    }

    /**
     * Keeps running maximums of region size and boundary-contact count, plus a running sum of
     * boundary contacts, in the shared counter array.
     */
    private static void recordScanShape(RegionSnapshot snapshot) {
        int[] counters = ProcessingCounters.get();
        int size = snapshot.regionQuarts().size();
        int boundaryContacts = snapshot.boundaryContacts().size();
        counters[ProcessingCounters.RANGE_MAX_REGION_QUARTS] =
                Math.max(counters[ProcessingCounters.RANGE_MAX_REGION_QUARTS], size);
        counters[ProcessingCounters.RANGE_BOUNDARY_CONTACTS] += boundaryContacts;
        counters[ProcessingCounters.RANGE_MAX_BOUNDARY_CONTACTS] =
                Math.max(counters[ProcessingCounters.RANGE_MAX_BOUNDARY_CONTACTS], boundaryContacts);
    }

    // ── reconciliation pass ───────────────────────────────────────────────────

    private void reconciliationPass() {
        // Unlike discovery, this pass never scans. A quart that is still unstaged and has no cache
        // entry stays unstaged.
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        for (long localPacked : chunk.allLocalQuarts()) {
            int lx = Helpers.unpackX(localPacked);
            int lz = Helpers.unpackZ(localPacked);
            if (planBuffer.stagedAt(lx, lz) != null) continue;
            int wx = baseWx + lx;
            int wz = baseWz + lz;
            StabilityStatus cached = caches.getStability().getStatus(wx, wz);
            if (cached != null) {
                stageFromCache(lx, lz, wx, wz, cached);
            }
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private void stageFromCache(int lx, int lz, int wx, int wz, StabilityStatus cached) {
        // A Stable status carries no biome, so the noise biome is read again. Both kinds of
        // Replaced stage their stored target, and any other status stages nothing.
        if (cached.isStable()) {
            BiomeType biome = caches.getNoise().getBiome(wx, wz);
            planBuffer.stageLocal(lx, lz, biome);
        } else if (isPureReplaced(cached)) {
            planBuffer.stageLocal(lx, lz, cached.getReplacement());
        } else if (cached instanceof StabilityStatus.Replaced r) {
            // context-dependent Replaced
            planBuffer.stageLocal(lx, lz, r.target());
        }
    }

    private static boolean isPureReplaced(StabilityStatus status) {
        // Returns false for null or for a non-Replaced status, because instanceof fails on both.
        return status instanceof StabilityStatus.Replaced r && r.contextIndependent();
    }

    private void publishStableRegion(RegionSnapshot snapshot) {
        int size = snapshot.regionQuarts().size();
        // An empty region returns early, before it requests scratch keys or makes a batch call.
        if (size == 0) return;
        long[] keys = scratch.stablePublishKeys(size);
        // The scratch array may be longer than size, so size is passed to batchSetStatus
        // explicitly to mark how many keys are valid.
        snapshot.regionQuarts().copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.STABLE);
        ProcessingCounters.get()[ProcessingCounters.STABLE_REGION_QUARTS] += size;
    }

    /**
     * Does the same as publishStableRegion but without the counter; the SUCCESS branch counts keep
     * quarts itself.
     */
    private void publishSetAsStable(LongOpenHashSet quarts) {
        int size = quarts.size();
        if (size == 0) return;
        long[] keys = scratch.stablePublishKeys(size);
        quarts.copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.STABLE);
    }

    private void stageRegionRaw(RegionSnapshot snapshot, BiomeType biome) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        snapshot.regionQuarts().forEach(q -> {
            int qx = Helpers.unpackX(q), qz = Helpers.unpackZ(q);
            int lx = qx - baseWx, lz = qz - baseWz;
            // The region can extend into other chunks, so only offsets of 0..3 on both axes are
            // staged. With baseWx=12, a quart at x=17 gives lx=5 and one at x=10 gives lx=-2, and
            // both are skipped.
            if (lx >= 0 && lx < 4 && lz >= 0 && lz < 4) {
                planBuffer.stageLocal(lx, lz, biome);
            }
        });
    }

    /**
     * Applies the same in-chunk filter as stageRegionRaw, to an arbitrary quart set from the
     * oversized planner.
     */
    private void stageSetRaw(LongOpenHashSet quarts, BiomeType biome) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        quarts.forEach(q -> {
            int qx = Helpers.unpackX(q), qz = Helpers.unpackZ(q);
            int lx = qx - baseWx, lz = qz - baseWz;
            if (lx >= 0 && lx < 4 && lz >= 0 && lz < 4) {
                planBuffer.stageLocal(lx, lz, biome);
            }
        });
    }

    /**
     * Applies the same in-chunk filter, but stages the planner's replacement target instead of the
     * region's biome.
     */
    private void stageRegionReplacement(RegionSnapshot snapshot, BiomeType target) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        snapshot.regionQuarts().forEach(q -> {
            int qx = Helpers.unpackX(q), qz = Helpers.unpackZ(q);
            int lx = qx - baseWx, lz = qz - baseWz;
            if (lx >= 0 && lx < 4 && lz >= 0 && lz < 4) {
                planBuffer.stageLocal(lx, lz, target);
            }
        });
    }

    /**
     * A single-quart form of the in-chunk filter, used for each oversized shell quart.
     */
    private void stageOneIfLocal(long q, BiomeType target) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        int qx = Helpers.unpackX(q), qz = Helpers.unpackZ(q);
        int lx = qx - baseWx, lz = qz - baseWz;
        if (lx >= 0 && lx < 4 && lz >= 0 && lz < 4) {
            planBuffer.stageLocal(lx, lz, target);
        }
    }
}

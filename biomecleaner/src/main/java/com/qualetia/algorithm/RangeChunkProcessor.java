/*
 * Decides the final biome of each local quart in one chunk's 4 by 4 grid, staging it into a plan
 * buffer and publishing stability statuses to a shared cache. The discovery pass works through
 * several sources in turn for each unstaged quart: the stability cache, then the cross-region
 * memo, then the small-region memo, and finally a fresh scan of the quart's region, acted on by
 * its classification. Memos and scans cover whole regions, so one resolution can stage several
 * local quarts and publish statuses outside the chunk. A reconciliation pass then stages leftover
 * quarts from whatever status is now cached.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.XRegionMemo;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.jfr.BiomeRegionProcessed;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.algorithm.types.StabilityStatus;

public final class RangeChunkProcessor {

    private final Chunk chunk;
    private final Caches caches;
    private final Config config;
    /**
     * World-packed quarts that bypass the stability cache and both memos and always get a fresh
     * scan; may be null.
     */
    private final LongOpenHashSet samplerMismatchQuarts;
    private final RangeLocalScratch scratch;
    private final ChunkPlanBuffer planBuffer;
    private final RangeSolveContext ctx;
    /**
     * Only WAIT turns into a true wait flag for the single-flight oversized planner call.
     */
    private final ChunkCleanupEngine.OversizedPlanWaitPolicy oversizedPlanWaitPolicy;

    public RangeChunkProcessor(Chunk chunk,
                               Caches caches,
                               Config config,
                               LongOpenHashSet samplerMismatchQuarts,
                               RangeLocalScratch scratch,
                               ChunkPlanBuffer planBuffer,
                               RangeSolveContext ctx,
                               ChunkCleanupEngine.OversizedPlanWaitPolicy oversizedPlanWaitPolicy) {
        this.chunk = chunk;
        this.caches = caches;
        this.config = config;
        this.samplerMismatchQuarts = samplerMismatchQuarts;
        this.scratch = scratch;
        this.planBuffer = planBuffer;
        this.ctx = ctx;
        this.oversizedPlanWaitPolicy = oversizedPlanWaitPolicy;
    }

    /**
     * Discovery must come first, because reconciliation only reads statuses already published. It
     * fills local quarts discovery left unstaged, such as one an oversized plan neither kept nor
     * retargeted.
     */
    public void run() {
        discoveryPass();
        reconciliationPass();
    }

    private void discoveryPass() {
        // Chunk coordinate times 4 is the world quart origin; for example, chunk x -2 gives -8, so
        // local 0..3 maps to world -8..-5.
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        for (long localPacked : chunk.allLocalQuarts()) {
            int lx = Helpers.unpackX(localPacked);
            int lz = Helpers.unpackZ(localPacked);
            int wx = baseWx + lx;
            int wz = baseWz + lz;
            long worldPacked = Helpers.packQuart(wx, wz);
            // Quarts staged by an earlier region in this same loop are skipped.
            if (planBuffer.stagedAt(lx, lz) != null) {
                continue;
            }

            boolean isSamplerMismatch = samplerMismatchQuarts != null && samplerMismatchQuarts.contains(worldPacked);
            if (!isSamplerMismatch) {
                StabilityStatus cached = caches.getStability().getStatus(wx, wz);
                if (cached != null) {
                    // The cached status is staged even when it does not end the search. Only
                    // STABLE or a context-independent replacement stops here; other statuses fall
                    // through to the memos and then a scan.
                    stageFromCache(lx, lz, wx, wz, cached);
                    if (cached.isStable() || isPureReplaced(cached)) {
                        ProcessingCounters.get()[ProcessingCounters.STABILITY_CACHE_HITS]++;
                        continue;
                    }
                }

                // The cross-region memo is tried before the small-region memo. A hit in either
                // stages its whole recorded region.
                if (tryStageFromRegionMemo(wx, wz, worldPacked) || tryStageFromSmallRegionMemo(wx, wz, worldPacked)) {
                    continue;
                }
            }

            resolveQuart(wx, wz, worldPacked, lx, lz);
        }
    }

    /**
     * Extra quarts on each side of the chunk for which an applied oversized plan still writes
     * statuses. With 4, the window is 12 by 12 quarts around the 4 by 4 chunk.
     */
    private static final int OVERSIZED_STATUS_PROJECTION_HALO_QUARTS = 4;

    /**
     * Reuses a sealed cross-region outcome only if it fits the biome's current max-threshold
     * setting. NoMaxStable needs no max threshold, while InRangeStable and OversizedPlan need one.
     * Both stable kinds also require the recorded biome to equal the quart's noise biome. Missing
     * or unsealed entries return false.
     */
    private boolean tryStageFromRegionMemo(int wx, int wz, long worldPacked) {
        XRegionMemo.XRegionEntry entry = caches.getXRegionMemo().getByQuart(worldPacked);
        if (!(entry instanceof XRegionMemo.XRegionEntry.Sealed sealed)) {
            return false;
        }
        BiomeType biome = caches.getNoise().getBiome(wx, wz);
        XRegionMemo.XRegionOutcome outcome = sealed.outcome();
        if (outcome instanceof XRegionMemo.XRegionOutcome.NoMaxStable stable) {
            if (config.hasMaxSizeThresholdForBiome(biome) || stable.biome() != biome) {
                return false;
            }
            // If the region cannot be warmed by key, the memo is not used and the quart falls
            // through to the next source.
            if (!caches.getNoise().warmRegionByKey(stable.regionKey())) {
                return false;
            }
            LongOpenHashSet quarts = caches.getXRegionMemo().regionQuartsFromSecondary(stable.regionKey());
            publishSetAsStable(quarts);
            stageSetRaw(quarts, biome);
            ProcessingCounters.get()[ProcessingCounters.RANGE_XREGION_MEMO_HITS]++;
            return true;
        }
        if (outcome instanceof XRegionMemo.XRegionOutcome.InRangeStable inRange) {
            if (!config.hasMaxSizeThresholdForBiome(biome) || inRange.biome() != biome) {
                return false;
            }
            LongOpenHashSet quarts = inRange.regionQuarts();
            // The in-range outcome may carry its quart set inline; otherwise the set is rebuilt
            // from the secondary index by region key.
            if (quarts == null) {
                quarts = caches.getXRegionMemo().regionQuartsFromSecondary(inRange.regionKey());
            }
            publishSetAsStable(quarts);
            stageSetRaw(quarts, biome);
            ProcessingCounters.get()[ProcessingCounters.RANGE_XREGION_MEMO_HITS]++;
            return true;
        }
        if (outcome instanceof XRegionMemo.XRegionOutcome.OversizedPlan oversized) {
            if (!config.hasMaxSizeThresholdForBiome(biome)) {
                return false;
            }
            applyOversizedSuccessPlan(oversized.plan(), biome);
            ProcessingCounters.get()[ProcessingCounters.RANGE_XREGION_MEMO_HITS]++;
            return true;
        }
        return false;
    }

    /**
     * Reuses a remembered small-region outcome only if every condition still holds. Its source
     * biome and min threshold must equal the current ones, and it must not be a forced
     * replacement. Its max must match the current max, with -1 standing for none; for example, a
     * memo stored with max 40 is ignored once the max becomes 50 or is removed.
     */
    private boolean tryStageFromSmallRegionMemo(int wx, int wz, long worldPacked) {
        Caches.SmallRegionMemoValue memo = caches.getSmallRegionOutcomeByQuart(worldPacked);
        if (memo == null || memo.regionQuarts() == null) {
            return false;
        }
        BiomeType biome = caches.getNoise().getBiome(wx, wz);
        if (memo.source() != biome
                || memo.forcedReplacement()
                || memo.minInclusive() != config.getSizeThresholdForBiome(biome)) {
            return false;
        }
        int currentMax = config.hasMaxSizeThresholdForBiome(biome)
                ? config.getMaxSizeThresholdForBiome(biome)
                : -1;
        if (memo.maxInclusive() != currentMax) {
            return false;
        }

        // A remembered replacement publishes context-independent replaced statuses for the whole
        // region; otherwise the region is published STABLE.
        if (memo.isReplacement()) {
            publishReplacedRegion(memo.regionQuarts(), memo.replacement());
            stageSetReplacement(memo.regionQuarts(), memo.replacement());
        } else {
            publishSetAsStable(memo.regionQuarts());
            stageSetRaw(memo.regionQuarts(), biome);
        }
        ProcessingCounters.get()[ProcessingCounters.RANGE_SMALL_REGION_MEMO_HITS]++;
        return true;
    }

    /**
     * Scans the region around the quart, classifies it, then publishes and stages the result for
     * the region's quarts. Only quarts inside this chunk are staged. Also records scan counters
     * and a profiling event.
     */
    private void resolveQuart(int wx, int wz, long worldPacked, int lx, int lz) {
        BiomeType biome = caches.getNoise().getBiome(wx, wz);

        boolean biomeInNeverReplace = config.getNeverReplace().contains(biome);
        // A never-replace biome may still be replaced inside an intra-group. The fast exit is
        // therefore taken only when no intra-groups exist, and it marks just this one quart STABLE
        // without scanning.
        boolean mayHaveIntraGroupException = biomeInNeverReplace && !config.getIntraGroupReplacementGroups().isEmpty();
        if (biomeInNeverReplace && !mayHaveIntraGroupException) {
            ProcessingCounters.get()[ProcessingCounters.RANGE_NEVER_REPLACE_FAST_EXIT]++;
            caches.getStability().setStatus(wx, wz, StabilityStatus.STABLE);
            planBuffer.stageLocal(lx, lz, biome);
            return;
        }

        ProcessingCounters.get()[ProcessingCounters.EXPLORATION_COUNT]++;

        boolean hasMax = config.hasMaxSizeThresholdForBiome(biome);
        int minInclusive = config.getSizeThresholdForBiome(biome);

        var regionEvent = new BiomeRegionProcessed();
        regionEvent.begin();
        // Counters are sampled before the scan, so the event can report this region's noise misses
        // and prefetched quarts as differences.
        int missCountBefore = ProcessingCounters.get()[ProcessingCounters.NOISE_CACHE_MISSES];
        int prefetchRequestedBefore = ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_REQUESTED_QUARTS];

        CanonicalRegionScanner.Result scanResult;
        // Biomes with a max threshold use the scan that takes both bounds; others pass only the
        // minimum.
        if (hasMax) {
            ProcessingCounters.get()[ProcessingCounters.RANGE_MAX_ENABLED_SCANS]++;
            int maxInclusive = config.getMaxSizeThresholdForBiome(biome);
            scanResult = CanonicalRegionScanner.scanMaxEnabled(worldPacked, biome, caches, config,
                    minInclusive, maxInclusive, scratch);
        } else {
            ProcessingCounters.get()[ProcessingCounters.RANGE_MIN_ONLY_SCANS]++;
            scanResult = CanonicalRegionScanner.scanMinOnly(worldPacked, biome, caches, config,
                    minInclusive, scratch);
        }
        RegionSnapshot snapshot = scanResult.snapshot();
        CanonicalRegionScanner.Classification cls = scanResult.classification();
        recordScanShape(snapshot);

        // STABLE, IN_RANGE and BUDGET_ABORT are all handled alike: the region is published STABLE
        // and keeps its biome, and only the counter differs.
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
            case OVERSIZED -> {
                ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_CLASSIFICATIONS]++;
                int[] c = ProcessingCounters.get();
                // Tracks the largest oversized region seen, in quarts.
                c[ProcessingCounters.RANGE_MAX_OVERSIZED_REGION_QUARTS] = Math.max(c[ProcessingCounters.RANGE_MAX_OVERSIZED_REGION_QUARTS], snapshot.regionQuarts().size());
                runOversizedPlan(snapshot, biome, config.getMaxSizeThresholdForBiome(biome));
            }
            case SMALL, SMALL_FORCED -> {
                ProcessingCounters.get()[cls == CanonicalRegionScanner.Classification.SMALL_FORCED
                        ? ProcessingCounters.RANGE_SMALL_FORCED_CLASSIFICATIONS
                        : ProcessingCounters.RANGE_SMALL_CLASSIFICATIONS]++;
                ProcessingCounters.get()[ProcessingCounters.SMALL_REGION_QUARTS] += snapshot.regionQuarts().size();
                Caches.SmallRegionMemoValue memo = caches.getSmallRegionOutcome(
                        snapshot.regionKey(),
                        biome,
                        snapshot.forcedReplacement(),
                        snapshot.minInclusive(),
                        snapshot.maxInclusiveOrMinusOne());
                // A hit on region key, biome, forced flag and both thresholds reuses the earlier
                // decision instead of running the planner again.
                if (memo != null) {
                    ProcessingCounters.get()[ProcessingCounters.RANGE_SMALL_REGION_MEMO_HITS]++;
                    if (memo.isReplacement()) {
                        publishReplacedRegion(snapshot, memo.replacement());
                        stageRegionReplacement(snapshot, memo.replacement());
                    } else {
                        publishStableRegion(snapshot);
                        stageRegionRaw(snapshot, biome);
                    }
                    break;
                }

                // A null target means the region keeps its biome; the pending SCC state in the
                // context is then cleared. Either outcome, null included, is remembered so a later
                // scan of the same region and thresholds hits the memo above.
                BiomeType target = SmallRegionPlanner.resolve(snapshot, caches, config, scratch, ctx);
                if (target == null) {
                    ctx.clearPendingScc();
                    stageRegionRaw(snapshot, biome);
                } else {
                    stageRegionReplacement(snapshot, target);
                }
                caches.rememberSmallRegionOutcome(
                        snapshot.regionKey(),
                        biome,
                        snapshot.forcedReplacement(),
                        snapshot.minInclusive(),
                        snapshot.maxInclusiveOrMinusOne(),
                        target,
                        snapshot.regionQuarts());
            }
        }
        // Event fields are filled after the switch, so they describe the region whichever branch
        // ran. The event is committed only when shouldCommit allows it.
        regionEvent.regionKey = snapshot.regionKey();
        regionEvent.regionSizeQuarts = snapshot.regionQuarts().size();
        regionEvent.boundaryContacts = snapshot.boundaryContacts().size();
        regionEvent.firstOwnerChunkX = chunk.getX();
        regionEvent.firstOwnerChunkZ = chunk.getZ();
        regionEvent.classification = classificationName(cls);
        regionEvent.missCountAfter = ProcessingCounters.get()[ProcessingCounters.NOISE_CACHE_MISSES] - missCountBefore;
        regionEvent.prefetchedQuarts = ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_REQUESTED_QUARTS] - prefetchRequestedBefore;
        if (regionEvent.shouldCommit()) regionEvent.commit();
    }

    private static String classificationName(CanonicalRegionScanner.Classification cls) {
        return switch (cls) {
            case STABLE -> "STABLE";
            case IN_RANGE -> "IN_RANGE";
            case BUDGET_ABORT -> "BUDGET_ABORT";
            case OVERSIZED -> "OVERSIZED";
            case SMALL -> "SMALL";
            case SMALL_FORCED -> "SMALL_FORCED";
        };
    }

    /**
     * Gets the plan through the caches' single-flight call. Budget and policy aborts both treat
     * every visited quart as STABLE with the original biome and differ only in their counter.
     * Success projects the plan onto this chunk's window.
     */
    private void runOversizedPlan(RegionSnapshot snapshot, BiomeType biome, int maxInclusive) {
        OversizedRegionPlanner.Result result = caches.computeOversizedPlanSingleFlight(
                snapshot,
                biome,
                maxInclusive,
                config,
                oversizedPlanWaitPolicy == ChunkCleanupEngine.OversizedPlanWaitPolicy.WAIT
        );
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
                applyOversizedSuccessPlan(result.plan(), biome);
            }
        }
    }

    /**
     * Writes statuses only for plan quarts inside the halo window, not the whole region. Shell
     * targets become context-independent replacements and take priority over keep quarts, and keep
     * quarts become STABLE. Quarts in neither set are untouched. Only quarts inside the 4 by 4
     * chunk are staged; for example, chunk x 1 covers world x 0..11 but stages only 4..7.
     */
    private void applyOversizedSuccessPlan(OversizedRegionPlan plan, BiomeType biome) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        int localQuarts = 0;
        int minWx = baseWx - OVERSIZED_STATUS_PROJECTION_HALO_QUARTS;
        int minWz = baseWz - OVERSIZED_STATUS_PROJECTION_HALO_QUARTS;
        int maxWx = baseWx + 3 + OVERSIZED_STATUS_PROJECTION_HALO_QUARTS;
        int maxWz = baseWz + 3 + OVERSIZED_STATUS_PROJECTION_HALO_QUARTS;
        for (int wx = minWx; wx <= maxWx; wx++) {
            for (int wz = minWz; wz <= maxWz; wz++) {
                long q = Helpers.packQuart(wx, wz);
                BiomeType target = plan.shellTargets().get(q);
                if (target != null) {
                    caches.getStability().setStatus(wx, wz, StabilityStatus.replaced(target, true));
                    int lx = wx - baseWx;
                    int lz = wz - baseWz;
                    if (lx >= 0 && lx < 4 && lz >= 0 && lz < 4) {
                        planBuffer.stageLocal(lx, lz, target);
                        localQuarts++;
                    }
                } else if (plan.keepQuarts().contains(q)) {
                    caches.getStability().setStatus(wx, wz, StabilityStatus.STABLE);
                    int lx = wx - baseWx;
                    int lz = wz - baseWz;
                    if (lx >= 0 && lx < 4 && lz >= 0 && lz < 4) {
                        planBuffer.stageLocal(lx, lz, biome);
                        localQuarts++;
                    }
                }
            }
        }
        ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_LOCAL_PROJECTIONS]++;
        ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_LOCAL_PROJECTION_QUARTS] += localQuarts;
        // These counters add the full plan sizes even though only the window was projected.
        ProcessingCounters.get()[ProcessingCounters.STABLE_REGION_QUARTS] += plan.keepQuarts().size();
        ProcessingCounters.get()[ProcessingCounters.SMALL_REGION_QUARTS] += plan.shellTargets().size();
        ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_KEEP_QUARTS] += plan.keepQuarts().size();
        ProcessingCounters.get()[ProcessingCounters.RANGE_OVERSIZED_SHELL_QUARTS] += plan.shellTargets().size();
    }

    /**
     * Keeps running maxima of region size and boundary contacts, plus a total of contacts across
     * scans.
     */
    private static void recordScanShape(RegionSnapshot snapshot) {
        int[] counters = ProcessingCounters.get();
        int size = snapshot.regionQuarts().size();
        int boundaryContacts = snapshot.boundaryContacts().size();
        counters[ProcessingCounters.RANGE_MAX_REGION_QUARTS] = Math.max(counters[ProcessingCounters.RANGE_MAX_REGION_QUARTS], size);
        counters[ProcessingCounters.RANGE_BOUNDARY_CONTACTS] += boundaryContacts;
        counters[ProcessingCounters.RANGE_MAX_BOUNDARY_CONTACTS] = Math.max(counters[ProcessingCounters.RANGE_MAX_BOUNDARY_CONTACTS], boundaryContacts);
    }

    private void reconciliationPass() {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        for (long localPacked : chunk.allLocalQuarts()) {
            int lx = Helpers.unpackX(localPacked);
            int lz = Helpers.unpackZ(localPacked);
            if (planBuffer.stagedAt(lx, lz) != null) {
                continue;
            }
            int wx = baseWx + lx;
            int wz = baseWz + lz;
            StabilityStatus cached = caches.getStability().getStatus(wx, wz);
            if (cached == null) {
                continue;
            }
            // Statuses here may have been published by this chunk's own scans or by other chunks;
            // quarts with no status stay unstaged.
            stageFromCache(lx, lz, wx, wz, cached);
        }
    }

    /**
     * STABLE stages the quart's current noise biome, and any Replaced status stages its target,
     * context-independent or not. Any other status stages nothing.
     */
    private void stageFromCache(int lx, int lz, int wx, int wz, StabilityStatus cached) {
        if (cached.isStable()) {
            BiomeType biome = caches.getNoise().getBiome(wx, wz);
            planBuffer.stageLocal(lx, lz, biome);
        } else if (isPureReplaced(cached)) {
            planBuffer.stageLocal(lx, lz, cached.getReplacement());
        } else if (cached instanceof StabilityStatus.Replaced r) {
            planBuffer.stageLocal(lx, lz, r.target());
        }
    }

    /**
     * A replacement marked context-independent, the only kind that lets a cached status end
     * discovery for a quart.
     */
    private static boolean isPureReplaced(StabilityStatus status) {
        return status instanceof StabilityStatus.Replaced r && r.contextIndependent();
    }

    /**
     * Copies the region's world keys into the shared scratch buffer and sets them all STABLE in
     * one batch. Only the first size entries count, since the buffer may be longer and hold old
     * keys. Unlike publishSetAsStable, this also adds to the stable-region counter.
     */
    private void publishStableRegion(RegionSnapshot snapshot) {
        int size = snapshot.regionQuarts().size();
        if (size == 0) {
            return;
        }
        long[] keys = scratch.stablePublishKeys(size);
        snapshot.regionQuarts().copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.STABLE);
        ProcessingCounters.get()[ProcessingCounters.STABLE_REGION_QUARTS] += size;
    }

    /**
     * Same batch publish as publishStableRegion, for a bare set and without updating a counter.
     */
    private void publishSetAsStable(LongOpenHashSet quarts) {
        int size = quarts.size();
        if (size == 0) {
            return;
        }
        long[] keys = scratch.stablePublishKeys(size);
        quarts.copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.STABLE);
    }

    /**
     * Publishes every region quart as a context-independent replacement by the target and counts
     * them as small-region quarts.
     */
    private void publishReplacedRegion(RegionSnapshot snapshot, BiomeType target) {
        int size = snapshot.regionQuarts().size();
        if (size == 0) {
            return;
        }
        long[] keys = scratch.stablePublishKeys(size);
        snapshot.regionQuarts().copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.replaced(target, true));
        ProcessingCounters.get()[ProcessingCounters.SMALL_REGION_QUARTS] += size;
    }

    private void publishReplacedRegion(LongOpenHashSet quarts, BiomeType target) {
        int size = quarts.size();
        if (size == 0) {
            return;
        }
        long[] keys = scratch.stablePublishKeys(size);
        quarts.copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.replaced(target, true));
        ProcessingCounters.get()[ProcessingCounters.SMALL_REGION_QUARTS] += size;
    }

    /**
     * Region keys are world-packed; only those inside this chunk's 4 by 4 grid are staged, and the
     * rest are left for their own chunks.
     */
    private void stageRegionRaw(RegionSnapshot snapshot, BiomeType biome) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        snapshot.regionQuarts().forEach(q -> {
            int qx = Helpers.unpackX(q);
            int qz = Helpers.unpackZ(q);
            int lx = qx - baseWx;
            int lz = qz - baseWz;
            if (lx < 0 || lx >= 4 || lz < 0 || lz >= 4) {
                return;
            }
            planBuffer.stageLocal(lx, lz, biome);
        });
    }

    /**
     * Same local filtering as stageRegionRaw, for a bare set of world-packed quarts.
     */
    private void stageSetRaw(LongOpenHashSet quarts, BiomeType biome) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        quarts.forEach(q -> {
            int qx = Helpers.unpackX(q);
            int qz = Helpers.unpackZ(q);
            int lx = qx - baseWx;
            int lz = qz - baseWz;
            if (lx < 0 || lx >= 4 || lz < 0 || lz >= 4) {
                return;
            }
            planBuffer.stageLocal(lx, lz, biome);
        });
    }

    /**
     * Stages the replacement target for every region quart that falls inside this chunk.
     */
    private void stageRegionReplacement(RegionSnapshot snapshot, BiomeType target) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        snapshot.regionQuarts().forEach(q -> {
            int qx = Helpers.unpackX(q);
            int qz = Helpers.unpackZ(q);
            int lx = qx - baseWx;
            int lz = qz - baseWz;
            if (lx < 0 || lx >= 4 || lz < 0 || lz >= 4) {
                return;
            }
            planBuffer.stageLocal(lx, lz, target);
        });
    }

    private void stageSetReplacement(LongOpenHashSet quarts, BiomeType target) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        quarts.forEach(q -> {
            int qx = Helpers.unpackX(q);
            int qz = Helpers.unpackZ(q);
            int lx = qx - baseWx;
            int lz = qz - baseWz;
            if (lx < 0 || lx >= 4 || lz < 0 || lz >= 4) {
                return;
            }
            planBuffer.stageLocal(lx, lz, target);
        });
    }

    private void stageOneIfLocal(long q, BiomeType target) {
        int baseWx = chunk.getX() * 4;
        int baseWz = chunk.getZ() * 4;
        int qx = Helpers.unpackX(q);
        int qz = Helpers.unpackZ(q);
        int lx = qx - baseWx;
        int lz = qz - baseWz;
        if (lx < 0 || lx >= 4 || lz < 0 || lz >= 4) {
            return;
        }
        planBuffer.stageLocal(lx, lz, target);
    }
}

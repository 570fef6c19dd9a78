package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.algorithm.types.StabilityStatus;

import java.util.Map;

public final class RangeChunkProcessor {

    private final Chunk chunk;
    private final Caches caches;
    private final Config config;
    private final LongOpenHashSet samplerMismatchQuarts;
    private final RangeLocalScratch scratch;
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

    public void run() {
        discoveryPass();
        reconciliationPass();
    }

    // ── discovery pass ────────────────────────────────────────────────────────

    private void discoveryPass() {
        int baseWx  = chunk.getX() * 4;
        int baseWz  = chunk.getZ() * 4;
        for (long localPacked : chunk.allLocalQuarts()) {
            int lx      = Helpers.unpackX(localPacked);
            int lz      = Helpers.unpackZ(localPacked);
            int wx      = baseWx + lx;
            int wz      = baseWz + lz;
            long worldPacked = Helpers.packQuart(wx, wz);

            if (planBuffer.stagedAt(lx, lz) != null) continue;

            boolean isSamplerMismatch = samplerMismatchQuarts != null
                    && samplerMismatchQuarts.contains(worldPacked);

            if (!isSamplerMismatch) {
                StabilityStatus cached = caches.getStability().getStatus(wx, wz);
                if (cached != null) {
                    stageFromCache(lx, lz, wx, wz, cached);
                    if (cached.isStable() || isPureReplaced(cached)) {
                        // Cached as Stable or context-independent Replaced.
                        ProcessingCounters.get()[0]++;
                        continue;
                    }
                    // context-dependent Replaced; fall through to resolve
                }
            }

            resolveQuart(wx, wz, worldPacked, lx, lz);
        }
    }

    private void resolveQuart(int wx, int wz, long worldPacked, int lx, int lz) {
        BiomeType biome = caches.getNoise().getBiome(wx, wz);
        boolean biomeInNeverReplace = config.getNeverReplace().contains(biome);
        boolean mayHaveIntraGroupException =
                biomeInNeverReplace && !config.getIntraGroupReplacementGroups().isEmpty();
        if (biomeInNeverReplace && !mayHaveIntraGroupException) {
            ProcessingCounters.get()[24]++;
            caches.getStability().setStatus(wx, wz, StabilityStatus.STABLE);
            planBuffer.stageLocal(lx, lz, biome);
            return;
        }

        ProcessingCounters.get()[1]++;

        boolean hasMax       = config.hasMaxSizeThresholdForBiome(biome);
        int minInclusive     = config.getSizeThresholdForBiome(biome);

        CanonicalRegionScanner.Result scanResult;
        if (hasMax) {
            ProcessingCounters.get()[17]++;
            int maxInclusive = config.getMaxSizeThresholdForBiome(biome);
            scanResult = CanonicalRegionScanner.scanMaxEnabled(
                    worldPacked, biome, caches, config,
                    minInclusive, maxInclusive, scratch);
        } else {
            ProcessingCounters.get()[16]++;
            scanResult = CanonicalRegionScanner.scanMinOnly(
                    worldPacked, biome, caches, config, minInclusive, scratch);
        }

        RegionSnapshot snapshot = scanResult.snapshot();
        CanonicalRegionScanner.Classification cls = scanResult.classification();

        recordScanShape(snapshot);

        switch (cls) {
            case STABLE -> {
                ProcessingCounters.get()[18]++;
                publishStableRegion(snapshot);
                stageRegionRaw(snapshot, biome);
            }
            case IN_RANGE -> {
                ProcessingCounters.get()[19]++;
                publishStableRegion(snapshot);
                stageRegionRaw(snapshot, biome);
            }
            case BUDGET_ABORT -> {
                ProcessingCounters.get()[14]++;
                publishStableRegion(snapshot);
                stageRegionRaw(snapshot, biome);
            }
            case OVERSIZED -> {
                ProcessingCounters.get()[22]++;
                int[] counters = ProcessingCounters.get();
                counters[26] =
                        Math.max(counters[26],
                                 snapshot.regionQuarts().size());
                runOversizedPlan(snapshot, biome, config.getMaxSizeThresholdForBiome(biome));
            }
            case SMALL, SMALL_FORCED -> {
                ProcessingCounters.get()[cls == CanonicalRegionScanner.Classification.SMALL_FORCED
                        ? 21 : 20]++;
                ProcessingCounters.get()[3]
                        += snapshot.regionQuarts().size();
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
        OversizedRegionPlanner.Result result =
                OversizedRegionPlanner.plan(snapshot, biome, maxInclusive, caches, config);

        switch (result.outcome()) {
            case BUDGET_ABORT -> {
                ProcessingCounters.get()[14]++;
                publishSetAsStable(result.visitedQuarts());
                stageSetRaw(result.visitedQuarts(), biome);
            }
            case POLICY_ABORT -> {
                ProcessingCounters.get()[15]++;
                publishSetAsStable(result.visitedQuarts());
                stageSetRaw(result.visitedQuarts(), biome);
            }
            case SUCCESS -> {
                ProcessingCounters.get()[23]++;
                OversizedRegionPlan plan = result.plan();
                // Publish and stage keep set
                publishSetAsStable(plan.keepQuarts());
                stageSetRaw(plan.keepQuarts(), biome);
                // Publish and stage each shell quart with its target
                for (var e : plan.shellTargets().entrySet()) {
                    long q              = e.getKey();
                    BiomeType target    = e.getValue();
                    caches.getStability().setStatus(Helpers.unpackX(q), Helpers.unpackZ(q),
                            StabilityStatus.replaced(target, true));
                    stageOneIfLocal(q, target);
                }
                // Plan-level observability
                ProcessingCounters.get()[2] += plan.keepQuarts().size();
                ProcessingCounters.get()[3] += plan.shellTargets().size();
                ProcessingCounters.get()[30] += plan.keepQuarts().size();
                ProcessingCounters.get()[29] += plan.shellTargets().size();
            }
        }
    }

    private static void recordScanShape(RegionSnapshot snapshot) {
        int[] counters = ProcessingCounters.get();
        int size = snapshot.regionQuarts().size();
        int boundaryContacts = snapshot.boundaryContacts().size();
        counters[25] =
                Math.max(counters[25], size);
        counters[27] += boundaryContacts;
        counters[28] =
                Math.max(counters[28], boundaryContacts);
    }

    // ── reconciliation pass ───────────────────────────────────────────────────

    private void reconciliationPass() {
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
        return status instanceof StabilityStatus.Replaced r && r.contextIndependent();
    }

    private void publishStableRegion(RegionSnapshot snapshot) {
        int size = snapshot.regionQuarts().size();
        if (size == 0) return;
        long[] keys = scratch.stablePublishKeys(size);
        snapshot.regionQuarts().copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.STABLE);
        ProcessingCounters.get()[2] += size;
    }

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
            if (lx >= 0 && lx < 4 && lz >= 0 && lz < 4) {
                planBuffer.stageLocal(lx, lz, biome);
            }
        });
    }

    private void stageSetRaw(com.qualetia.algorithm.cache.LongOpenHashSet quarts, BiomeType biome) {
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

package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.XRegionMemo;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.ExteriorCandidate;

/**
 * Per-quart exterior region resolver. Given a {@link BoundaryContact}, reuses a locally remembered or
 * sealed outcome for the exterior region when one is available; otherwise scans the exterior region
 * (min-only when the exterior biome has no max size threshold, max-enabled otherwise), seals accepted
 * outcomes in the {@link XRegionMemo}, and runs oversize planning for regions that exceed the exterior cap.
 * Returns {@code null} when the exterior is dropped; otherwise returns an {@link ExteriorCandidate}.
 *
 * <h2>Local memo / drop contract</h2>
 * <ul>
 *   <li>Drop paths write {@code exteriorFinalLabelMemo.put(packedQuart, null)} (except where a label is
 *       already known) and usually add the packed quart to {@code exteriorDroppedPackedQuarts}, so later
 *       resolves of the same exterior return {@code null} without re-scanning.</li>
 *   <li>Accept paths write the accepted label to {@code exteriorFinalLabelMemo} and remember the outcome
 *       locally by packed quart and by region key.</li>
 * </ul>
 */
public final class ExteriorCandidateOracle {

    private ExteriorCandidateOracle() {}

    /**
     * Resolve a contact to an exterior candidate descriptor. See class Javadoc for the memo contract.
     *
     * <p>Returns {@code null} when the exterior biome equals the source biome, when the exterior was
     * already dropped, or on any drop path of the scan / plan. Returns an {@link ExteriorCandidate} on
     * any accept path.
     */
    public static ExteriorCandidate resolveContact(BoundaryContact contact,
                                                   BiomeType sourceBiome,
                                                   int sourceSize,
                                                   Caches caches,
                                                   Config config,
                                                   RangeLocalScratch scratch,
                                                   RangeSolveContext ctx) {
        BiomeType rawExt = contact.exteriorBiome();

        // ==== (1) Same-biome exterior is never a candidate ====
        if (rawExt == sourceBiome) return null;

        long exteriorPacked = contact.exteriorPackedQuart();

        // ==== (2) Per-exterior outcome cache check ====
        // Outcomes remembered locally during this solve resolve without re-scanning.
        XRegionMemo.XRegionOutcome cachedOutcome = ctx.exteriorOutcomeByPackedQuart.get(exteriorPacked);
        if (cachedOutcome != null) {
            return resolveViaSealedOutcome(cachedOutcome, exteriorPacked, rawExt, sourceBiome, sourceSize, config, ctx);
        }
        // Exteriors already dropped during this solve stay dropped.
        if (ctx.exteriorDroppedPackedQuarts.contains(exteriorPacked)) return null;
        XRegionMemo memo = caches.getXRegionMemo();
        XRegionMemo.XRegionEntry memoEntry = memo.getByQuart(exteriorPacked);
        if (memoEntry instanceof XRegionMemo.XRegionEntry.Sealed sealed) {
            XRegionMemo.XRegionOutcome outcome = sealed.outcome();
            // A sealed NoMaxStable outcome is only reused when its regionKey is already known locally,
            // or when the noise cache can warm that region.
            if (!(outcome instanceof XRegionMemo.XRegionOutcome.NoMaxStable noMax)) {
                rememberLocal(ctx, exteriorPacked, regionKeyOf(outcome), outcome);
                return resolveViaSealedOutcome(outcome, exteriorPacked, rawExt, sourceBiome, sourceSize, config, ctx);
            }
            if (ctx.exteriorOutcomeByRegionKey.containsKey(noMax.regionKey())) {
                rememberLocal(ctx, exteriorPacked, noMax.regionKey(), outcome);
                return resolveViaSealedOutcome(outcome, exteriorPacked, rawExt, sourceBiome, sourceSize, config, ctx);
            }
            if (caches.getNoise().warmRegionByKey(noMax.regionKey())) {
                rememberLocal(ctx, exteriorPacked, noMax.regionKey(), outcome);
                return resolveViaSealedOutcome(outcome, exteriorPacked, rawExt, sourceBiome, sourceSize, config, ctx);
            }
        }

        // ==== (3) Max-branch split — exteriors without a max threshold use the min-only scan, ====
        // the rest use the max-enabled scan (including oversized planning).
        boolean extHasMax = config.hasMaxSizeThresholdForBiome(rawExt);

        if (!extHasMax) {
            return resolveNoMaxExterior(contact, sourceBiome, sourceSize, caches, config, scratch, ctx);
        }

        return resolveMaxEnabledExterior(contact, sourceBiome, sourceSize, caches, config, scratch, ctx);
    }

    // ============================================================================================
    // No-max exterior leaf — min-only scanner and a stability-based seal.
    // ============================================================================================

    private static ExteriorCandidate resolveNoMaxExterior(
            BoundaryContact contact,
            BiomeType sourceBiome,
            int sourceSize,
            Caches caches,
            Config config,
            RangeLocalScratch scratch,
            RangeSolveContext ctx) {

        long exteriorPacked = contact.exteriorPackedQuart();
        BiomeType ext = contact.exteriorBiome();

        // 1 — Scan the exterior region against its min size threshold only.
        int minExt = config.getSizeThresholdForBiome(ext);
        CanonicalRegionScanner.Result scan = CanonicalRegionScanner.scanMinOnly(
                exteriorPacked, ext, caches, config, minExt, scratch);
        RegionSnapshot snapshot = scan.snapshot();

        // 2 — Switch on scanner classification; only STABLE is accepted.
        switch (scan.classification()) {
            case BUDGET_ABORT -> {
                // Budget exhaustion drops the region.
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            case SMALL -> {
                // Region ended under minExt — drop.
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            case SMALL_FORCED -> {
                snapshot.regionQuarts().forEach(ctx.exteriorDroppedPackedQuarts::add);
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            case STABLE -> { /* fall through to shared accept path */ }
            default -> {
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
        }

        ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
        LongOpenHashSet frozenRegionQuarts = snapshot.regionQuarts().frozenCopy();
        caches.getXRegionMemo().seal(snapshot.regionKey(),
                new XRegionMemo.XRegionOutcome.NoMaxStable(ext, snapshot.exploredSize(), snapshot.regionKey()),
                frozenRegionQuarts);
        // Register the region quarts so the noise cache can warm this region later.
        caches.getNoise().recordRegionQuartsForWarming(snapshot.regionKey(), frozenRegionQuarts);
        rememberLocal(ctx, exteriorPacked, snapshot.regionKey(),
                new XRegionMemo.XRegionOutcome.NoMaxStable(ext, snapshot.exploredSize(), snapshot.regionKey()));
        return new ExteriorCandidate(ext, ExteriorCandidate.CandidateKind.RAW_STABLE,
                exteriorPacked, snapshot.regionKey(), snapshot.exploredSize(), -1, true);
    }

    // ============================================================================================
    // Max-enabled exterior leaf — in-range seal and oversized planning.
    // ============================================================================================

    private static ExteriorCandidate resolveMaxEnabledExterior(
            BoundaryContact contact,
            BiomeType sourceBiome,
            int sourceSize,
            Caches caches,
            Config config,
            RangeLocalScratch scratch,
            RangeSolveContext ctx) {

        long exteriorPacked = contact.exteriorPackedQuart();
        BiomeType ext = contact.exteriorBiome();
        int minExt = config.getSizeThresholdForBiome(ext);
        int maxExt = config.getMaxSizeThresholdForBiome(ext);

        CanonicalRegionScanner.Result scan = CanonicalRegionScanner.scanMaxEnabled(
                exteriorPacked, ext, caches, config, minExt, maxExt, scratch);
        RegionSnapshot snapshot = scan.snapshot();

        switch (scan.classification()) {
            case BUDGET_ABORT -> {
                // Budget exhaustion drops the region.
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            case SMALL -> {
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            case SMALL_FORCED -> {
                snapshot.regionQuarts().forEach(ctx.exteriorDroppedPackedQuarts::add);
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            case STABLE -> {
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            default -> { /* IN_RANGE / OVERSIZED fall through */ }
        }

        // 3 — IN_RANGE: seal the component size as the exterior region's contribution.
        if (scan.classification() == CanonicalRegionScanner.Classification.IN_RANGE) {
            int componentSize = snapshot.exploredSize();
            // IN_RANGE means componentSize <= maxExt, but the combined size with the source can exceed it.
            boolean strict = componentSize + sourceSize <= maxExt;
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
            XRegionMemo.XRegionOutcome sealedIrs = new XRegionMemo.XRegionOutcome.InRangeStable(
                    ext, componentSize, maxExt, snapshot.regionKey(), null);
            caches.getXRegionMemo().seal(snapshot.regionKey(), sealedIrs, snapshot.regionQuarts());
            rememberLocal(ctx, exteriorPacked, snapshot.regionKey(), sealedIrs);
            return new ExteriorCandidate(ext, ExteriorCandidate.CandidateKind.RAW_STABLE,
                    exteriorPacked, snapshot.regionKey(), componentSize, maxExt, strict);
        }

        // 4 — OVERSIZED: hand the snapshot to OversizedRegionPlanner; anything else is dropped.
        return switch (scan.classification()) {
            case OVERSIZED ->
                    resolveOversizedExterior(snapshot, exteriorPacked, ext, sourceBiome, sourceSize, maxExt, caches, config, ctx);
            default -> {
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                yield null;
            }
        };
    }

    /**
     * OVERSIZED plan dispatch: invoke {@link OversizedRegionPlanner#plan} and map the
     * resulting outcome into the appropriate {@link ExteriorCandidate.CandidateKind}.
     * <ul>
     *   <li>SUCCESS: returns {@link ExteriorCandidate.CandidateKind#OVERSIZED_SHELL} if
     *       {@code exteriorPacked} appears in {@code plan.shellTargets} with a label other than the source
     *       biome, or {@link ExteriorCandidate.CandidateKind#OVERSIZED_KEEP} if it is retained in
     *       {@code plan.keepQuarts} and the exterior biome differs from the source biome.</li>
     *   <li>Any other outcome, including SUCCESS where the quart is neither shell nor keep, drops the
     *       exterior and returns {@code null}.</li>
     * </ul>
     */
    private static ExteriorCandidate resolveOversizedExterior(
            RegionSnapshot snapshot,
            long exteriorPacked,
            BiomeType ext,
            BiomeType sourceBiome,
            int sourceSize,
            int maxExt,
            Caches caches,
            Config config,
            RangeSolveContext ctx) {

        OversizedRegionPlanner.Result planResult = OversizedRegionPlanner.plan(snapshot, ext, maxExt, caches, config);
        if (planResult.outcome() == OversizedRegionPlanner.Outcome.SUCCESS && planResult.plan() != null) {
            OversizedRegionPlan plan = planResult.plan();
            // Record the final label for this quart: keep -> ext, shell -> plan target.
            BiomeType shellLabel = plan.shellTargets().get(exteriorPacked);
            if (shellLabel != null) {
                if (shellLabel == sourceBiome) {
                    ctx.exteriorFinalLabelMemo.put(exteriorPacked, shellLabel);
                    ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                    return null;
                }
                Integer componentSize = plan.shellComponentSizes().get(exteriorPacked);
                int shellComponentSize = componentSize != null ? componentSize : -1;
                boolean strict = true;
                int shellMax = -1;
                if (config.hasMaxSizeThresholdForBiome(shellLabel)) {
                    shellMax = config.getMaxSizeThresholdForBiome(shellLabel);
                    if (shellComponentSize > 0) {
                        strict = shellComponentSize + sourceSize <= shellMax;
                    } else {
                        strict = sourceSize <= shellMax;
                    }
                }
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, shellLabel);
                rememberLocal(ctx, exteriorPacked, snapshot.regionKey(),
                        new XRegionMemo.XRegionOutcome.OversizedPlan(
                                planResult.plan(),
                                snapshot.regionKey(),
                                maxExt));
                return new ExteriorCandidate(
                        shellLabel,
                        ExteriorCandidate.CandidateKind.OVERSIZED_SHELL,
                        exteriorPacked,
                        snapshot.regionKey(),
                        shellComponentSize,
                        shellMax,
                        strict);
            }
            if (plan.keepQuarts().contains(exteriorPacked)) {
                if (ext == sourceBiome) {
                    ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
                    ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                    return null;
                }
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
                rememberLocal(ctx, exteriorPacked, snapshot.regionKey(),
                        new XRegionMemo.XRegionOutcome.OversizedPlan(
                                planResult.plan(),
                                snapshot.regionKey(),
                                maxExt));
                return new ExteriorCandidate(
                        ext,
                        ExteriorCandidate.CandidateKind.OVERSIZED_KEEP,
                        exteriorPacked,
                        snapshot.regionKey(),
                        plan.keepQuarts().size(),
                        maxExt,
                        false);
            }
            // SUCCESS, but the contact quart is neither a keep nor a shell — drop.
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
            ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
            return null;
        }
        // Non-SUCCESS outcome: drop both the final label and the packed quart so later resolves do not re-scan.
        ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
        ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
        return null;
    }

    /**
     * Translate a sealed {@link XRegionMemo.XRegionOutcome sealed outcome} into an
     * {@link ExteriorCandidate}. Handles the {@code OversizedPlan}, {@code InRangeStable} and
     * {@link XRegionMemo.XRegionOutcome.NoMaxStable NoMaxStable} shapes; any other outcome yields
     * {@code null}. Each handled shape also updates the local final-label memo.
     */
    private static ExteriorCandidate resolveViaSealedOutcome(
            XRegionMemo.XRegionOutcome outcome,
            long exteriorPacked,
            BiomeType rawExt,
            BiomeType sourceBiome,
            int sourceSize,
            Config config,
            RangeSolveContext ctx) {

        if (outcome instanceof XRegionMemo.XRegionOutcome.OversizedPlan cachedPlan) {
            OversizedRegionPlan plan = cachedPlan.plan();
            long regionKey = cachedPlan.regionKey();
            BiomeType ext = rawExt;
            int maxExt = config.getMaxSizeThresholdForBiome(ext);
            // Same mapping as the planner path: keep -> ext, shell -> plan target.
            BiomeType shellLabel = plan.shellTargets().get(exteriorPacked);
            if (shellLabel != null) {
                if (shellLabel == sourceBiome) {
                    ctx.exteriorFinalLabelMemo.put(exteriorPacked, shellLabel);
                    return null;
                }
                Integer componentSize = plan.shellComponentSizes().get(exteriorPacked);
                int shellComponentSize = componentSize != null ? componentSize : -1;
                boolean strict = true;
                int shellMax = -1;
                if (config.hasMaxSizeThresholdForBiome(shellLabel)) {
                    shellMax = config.getMaxSizeThresholdForBiome(shellLabel);
                    if (shellComponentSize > 0) {
                        strict = shellComponentSize + sourceSize <= shellMax;
                    } else {
                        strict = sourceSize <= shellMax;
                    }
                }
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, shellLabel);
                return new ExteriorCandidate(
                        shellLabel,
                        ExteriorCandidate.CandidateKind.OVERSIZED_SHELL,
                        exteriorPacked,
                        regionKey,
                        shellComponentSize,
                        shellMax,
                        strict);
            }
            if (plan.keepQuarts().contains(exteriorPacked)) {
                if (ext == sourceBiome) {
                    ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
                    return null;
                }
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
                return new ExteriorCandidate(
                        ext,
                        ExteriorCandidate.CandidateKind.OVERSIZED_KEEP,
                        exteriorPacked,
                        regionKey,
                        plan.keepQuarts().size(),
                        maxExt,
                        false);
            }
            // Neither shell nor keep — no candidate.
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
            return null;
        }

        if (outcome instanceof XRegionMemo.XRegionOutcome.InRangeStable inRange) {
            BiomeType ext = inRange.biome();
            int componentSize = inRange.componentSize();
            int maxExt = inRange.maxInclusive();
            boolean strict = componentSize + sourceSize <= maxExt;
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
            return new ExteriorCandidate(ext, ExteriorCandidate.CandidateKind.RAW_STABLE,
                    exteriorPacked, inRange.regionKey(), componentSize, maxExt, strict);
        }

        if (outcome instanceof XRegionMemo.XRegionOutcome.NoMaxStable noMax) {
            BiomeType ext = noMax.biome();
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
            return new ExteriorCandidate(ext, ExteriorCandidate.CandidateKind.RAW_STABLE,
                    exteriorPacked, noMax.regionKey(), noMax.componentSize(), -1, true);
        }
        return null;
    }

    private static void rememberLocal(RangeSolveContext ctx, long packedQuart, long regionKey,
                                      XRegionMemo.XRegionOutcome outcome) {
        ctx.exteriorOutcomeByPackedQuart.put(packedQuart, outcome);
        ctx.exteriorOutcomeByRegionKey.put(regionKey, outcome);
    }

    /** Extract the primary-index regionKey from a sealed outcome variant the resolver issues. */
    private static long regionKeyOf(XRegionMemo.XRegionOutcome o) {
        if (o instanceof XRegionMemo.XRegionOutcome.NoMaxStable n) return n.regionKey();
        if (o instanceof XRegionMemo.XRegionOutcome.InRangeStable i) return i.regionKey();
        if (o instanceof XRegionMemo.XRegionOutcome.OversizedPlan p) return p.regionKey();
        throw new IllegalStateException(
                "regionKeyOf expects a primary-index outcome variant (NoMaxStable / InRangeStable / "
                + "OversizedPlan); got: " + o.getClass().getSimpleName());
    }

}

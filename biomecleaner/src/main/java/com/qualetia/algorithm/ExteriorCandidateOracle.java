/*
 * Decides which biome, if any, one exterior quart touching a source region offers as a replacement
 * candidate, returning null when it offers none. resolveContact checks three sources in order: the
 * per-solve outcome map, the per-solve drop set and the shared sealed-region memo. It scans the
 * exterior region only when none of these settles the quart. Fresh scans branch on whether the
 * exterior biome has a maximum size: no-max regions are accepted once stable, while max-enabled
 * regions are accepted when in range or handed to the oversized planner. Each path writes
 * exteriorFinalLabelMemo and either records the outcome through rememberLocal or adds the quart to
 * the drop set, so later contacts skip the work.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.XRegionMemo;
import com.qualetia.algorithm.cache.XRegionMemo.XRegionOutcome;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.ExteriorCandidate;

/**
 * Holds only static methods; all state lives in the passed Caches, RangeLocalScratch and
 * RangeSolveContext.
 */
public final class ExteriorCandidateOracle {

    private ExteriorCandidateOracle() {
    }

    /**
     * Unpacks the contact's packed quarts and exterior biome and defers to the packed overload.
     */
    public static ExteriorCandidate resolveContact(
            BoundaryContact contact,
            BiomeType sourceBiome,
            int sourceSize,
            Caches caches,
            Config config,
            RangeLocalScratch scratch,
            RangeSolveContext ctx) {
        return resolveContact(
                contact.sourcePackedQuart(),
                contact.exteriorPackedQuart(),
                contact.exteriorBiome(),
                sourceBiome,
                sourceSize,
                caches,
                config,
                scratch,
                ctx);
    }

    /**
     * Returns a candidate describing the biome the exterior quart would give, or null when the
     * quart has the source's biome, was dropped earlier, or its region yields no candidate.
     */
    public static ExteriorCandidate resolveContact(
            long sourcePackedQuart,
            long exteriorPacked,
            BiomeType rawExt,
            BiomeType sourceBiome,
            int sourceSize,
            Caches caches,
            Config config,
            RangeLocalScratch scratch,
            RangeSolveContext ctx) {
        // A same-biome contact is no boundary and offers nothing; nothing is memoized for it.
        if (rawExt == sourceBiome) {
            return null;
        }

        // Per-solve hit: an outcome recorded by rememberLocal earlier in this solve is
        // reinterpreted for this source without touching the shared memo.
        XRegionOutcome cachedOutcome = ctx.exteriorOutcomeByPackedQuart.get(exteriorPacked);
        if (cachedOutcome != null) {
            return resolveViaSealedOutcome(cachedOutcome, exteriorPacked, rawExt, sourceBiome, sourceSize, config, ctx);
        }
        // Quarts dropped earlier in this solve stay dropped. This check comes after the outcome
        // map, so a quart present in both is still resolved from its outcome.
        if (ctx.exteriorDroppedPackedQuarts.contains(exteriorPacked)) {
            return null;
        }

        XRegionMemo memo = caches.getXRegionMemo();
        XRegionMemo.XRegionEntry memoEntry = memo.getByQuart(exteriorPacked);
        // The shared memo outlives one solve. Sealed outcomes other than NoMaxStable are reused
        // directly and copied into the per-solve maps, so the next contact hits them at the first
        // check.
        if (memoEntry instanceof XRegionMemo.XRegionEntry.Sealed sealed) {
            XRegionOutcome sealedOutcome = sealed.outcome();
            if (!(sealedOutcome instanceof XRegionOutcome.NoMaxStable noMaxCached)) {
                rememberLocal(ctx, exteriorPacked, regionKeyOf(sealedOutcome), sealedOutcome);
                return resolveViaSealedOutcome(sealedOutcome, exteriorPacked, rawExt, sourceBiome, sourceSize, config, ctx);
            }

            // A NoMaxStable entry is reused only if this solve already holds an outcome for its
            // region, or if warmRegionByKey reports true. Otherwise control falls through to a
            // fresh scan.
            if (ctx.exteriorOutcomeByRegionKey.containsKey(noMaxCached.regionKey())) {
                rememberLocal(ctx, exteriorPacked, noMaxCached.regionKey(), sealedOutcome);
                return resolveViaSealedOutcome(sealedOutcome, exteriorPacked, rawExt, sourceBiome, sourceSize, config, ctx);
            }

            if (caches.getNoise().warmRegionByKey(noMaxCached.regionKey())) {
                rememberLocal(ctx, exteriorPacked, noMaxCached.regionKey(), sealedOutcome);
                return resolveViaSealedOutcome(sealedOutcome, exteriorPacked, rawExt, sourceBiome, sourceSize, config, ctx);
            }
        }

        // Reached on a memo miss, a non-sealed entry, or a NoMaxStable entry that was neither
        // known locally nor warmed.
        boolean extHasMax = config.hasMaxSizeThresholdForBiome(rawExt);
        if (!extHasMax) {
            return resolveNoMaxExterior(exteriorPacked, rawExt, sourceBiome, sourceSize, caches, config, scratch, ctx);
        }

        return resolveMaxEnabledExterior(
                exteriorPacked,
                rawExt,
                sourceBiome,
                sourceSize,
                caches,
                config,
                scratch,
                ctx);
    }

    /**
     * Scans with only the minimum threshold. Only STABLE yields a candidate: it is sealed in the
     * shared memo, its quarts are recorded for warming, and it carries max -1 with strict true
     * because no size cap applies.
     */
    private static ExteriorCandidate resolveNoMaxExterior(
            long exteriorPacked,
            BiomeType ext,
            BiomeType sourceBiome,
            int sourceSize,
            Caches caches,
            Config config,
            RangeLocalScratch scratch,
            RangeSolveContext ctx) {
        int minExt = config.getSizeThresholdForBiome(ext);
        CanonicalRegionScanner.Result scan = CanonicalRegionScanner.scanMinOnly(
                exteriorPacked,
                ext,
                caches,
                config,
                minExt,
                scratch);

        RegionSnapshot snapshot = scan.snapshot();
        if (scan.classification() == CanonicalRegionScanner.Classification.STABLE) {
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
            // One frozen copy is made and shared by the memo seal and the warming record.
            LongOpenHashSet frozenRegionQuarts = snapshot.regionQuarts().frozenCopy();
            caches.getXRegionMemo().seal(
                    snapshot.regionKey(),
                    new XRegionOutcome.NoMaxStable(ext, snapshot.exploredSize(), snapshot.regionKey()),
                    frozenRegionQuarts);
            caches.getNoise().recordRegionQuartsForWarming(snapshot.regionKey(), frozenRegionQuarts);
            rememberLocal(ctx, exteriorPacked, snapshot.regionKey(),
                    new XRegionOutcome.NoMaxStable(ext, snapshot.exploredSize(), snapshot.regionKey()));
            return new ExteriorCandidate(
                    ext,
                    ExteriorCandidate.CandidateKind.RAW_STABLE,
                    exteriorPacked,
                    snapshot.regionKey(),
                    snapshot.exploredSize(),
                    -1,
                    true);
        }
        switch (scan.classification()) {
            case SMALL -> {
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            case SMALL_FORCED -> {
                // SMALL_FORCED drops every quart of the scanned region, so later contacts into
                // that region stop at the drop-set check without rescanning. SMALL and other
                // classifications drop only this quart.
                snapshot.regionQuarts().forEach(ctx.exteriorDroppedPackedQuarts::add);
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            default -> {
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
        }
    }

    /**
     * Scans with both thresholds. SMALL, SMALL_FORCED and BUDGET_ABORT give null, IN_RANGE gives a
     * RAW_STABLE candidate sealed as InRangeStable, and OVERSIZED goes to the planner.
     */
    private static ExteriorCandidate resolveMaxEnabledExterior(
            long exteriorPacked,
            BiomeType ext,
            BiomeType sourceBiome,
            int sourceSize,
            Caches caches,
            Config config,
            RangeLocalScratch scratch,
            RangeSolveContext ctx) {
        int minExt = config.getSizeThresholdForBiome(ext);
        int maxExt = config.getMaxSizeThresholdForBiome(ext);

        CanonicalRegionScanner.Result scan = CanonicalRegionScanner.scanMaxEnabled(
                exteriorPacked,
                ext,
                caches,
                config,
                minExt,
                maxExt,
                scratch);

        RegionSnapshot snapshot = scan.snapshot();
        switch (scan.classification()) {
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
            case BUDGET_ABORT -> {
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
            case IN_RANGE -> {
                int componentSize = snapshot.exploredSize();
                // strict is true only if absorbing the source keeps the region within its maximum.
                // For example, component 30, source 15 and max 40 give 45 > 40, so strict is
                // false, while source 10 gives 40 and strict is true.
                boolean strict = componentSize + sourceSize <= maxExt;
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
                XRegionOutcome sealedIrs = new XRegionOutcome.InRangeStable(ext, componentSize, maxExt, snapshot.regionKey(), null);
                // Sealing lets later solves reuse this range result; rememberLocal covers the rest
                // of this solve.
                caches.getXRegionMemo().seal(snapshot.regionKey(), sealedIrs, snapshot.regionQuarts());
                rememberLocal(ctx, exteriorPacked, snapshot.regionKey(), sealedIrs);
                return new ExteriorCandidate(
                        ext,
                        ExteriorCandidate.CandidateKind.RAW_STABLE,
                        exteriorPacked,
                        snapshot.regionKey(),
                        componentSize,
                        maxExt,
                        strict);
            }
            case OVERSIZED -> {
                return resolveOversizedExterior(
                        snapshot,
                        exteriorPacked,
                        ext,
                        sourceBiome,
                        sourceSize,
                        maxExt,
                        caches,
                        config,
                        ctx);
            }
            default -> {
                // Unlisted classifications drop the quart without writing a final label.
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }
        }
    }

    /**
     * Plans how an oversized exterior region is split and classifies this quart by that plan. A
     * shell target yields an OVERSIZED_SHELL candidate under the shell biome, a keep quart yields
     * an OVERSIZED_KEEP candidate under the raw biome, and any other quart is dropped. The plan is
     * stored as an OversizedPlan outcome only in the per-solve maps.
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
        // A failed plan, or a success without a plan, drops the quart.
        if (planResult.outcome() != OversizedRegionPlanner.Outcome.SUCCESS || planResult.plan() == null) {
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
            ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
            return null;
        }

        OversizedRegionPlan plan = planResult.plan();
        BiomeType shellLabel = plan.shellTargets().get(exteriorPacked);
        if (shellLabel != null) {
            // A shell quart relabelled to the source biome would merge into the source, so it is
            // labelled but offers no candidate.
            if (shellLabel == sourceBiome) {
                ctx.exteriorFinalLabelMemo.put(exteriorPacked, shellLabel);
                ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
                return null;
            }

            Integer componentSize = plan.shellComponentSizes().get(exteriorPacked);
            // -1 marks a shell component size the plan does not hold.
            int shellComponentSize = componentSize != null ? componentSize : -1;
            boolean strict = true;
            int shellMax = -1;
            // strict stays true when the shell biome has no maximum. With a maximum, a known size
            // adds the source to it, and an unknown size checks the source alone: shellMax 20,
            // size -1 and source 12 give strict true.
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
                    new XRegionOutcome.OversizedPlan(planResult.plan(), snapshot.regionKey(), maxExt));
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
                    new XRegionOutcome.OversizedPlan(planResult.plan(), snapshot.regionKey(), maxExt));
            // Keep candidates report the keep-set size as their component size and are never
            // strict.
            return new ExteriorCandidate(
                    ext,
                    ExteriorCandidate.CandidateKind.OVERSIZED_KEEP,
                    exteriorPacked,
                    snapshot.regionKey(),
                    plan.keepQuarts().size(),
                    maxExt,
                    false);
        }

        // Neither a shell target nor a keep quart, so the plan gives this quart nothing to offer.
        ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
        ctx.exteriorDroppedPackedQuarts.add(exteriorPacked);
        return null;
    }

    /**
     * Turns a recorded outcome into a candidate for this source without scanning. It mirrors the
     * fresh-scan paths but neither adds to the drop set nor calls rememberLocal. strict is
     * recomputed because it depends on this call's sourceSize.
     */
    private static ExteriorCandidate resolveViaSealedOutcome(
            XRegionOutcome outcome,
            long exteriorPacked,
            BiomeType rawExt,
            BiomeType sourceBiome,
            int sourceSize,
            Config config,
            RangeSolveContext ctx) {
        if (outcome instanceof XRegionOutcome.OversizedPlan oversizedCached) {
            OversizedRegionPlan plan = oversizedCached.plan();
            long regionKey = oversizedCached.regionKey();
            BiomeType ext = rawExt;
            // The maximum for the keep candidate is read from config for the raw exterior biome.
            int maxExt = config.getMaxSizeThresholdForBiome(ext);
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

            ctx.exteriorFinalLabelMemo.put(exteriorPacked, null);
            return null;
        }

        if (outcome instanceof XRegionOutcome.InRangeStable inRange) {
            BiomeType ext = inRange.biome();
            int componentSize = inRange.componentSize();
            int maxExt = inRange.maxInclusive();
            // Uses the stored biome and inclusive maximum, so one region can be strict for a small
            // source and not for a large one.
            boolean strict = componentSize + sourceSize <= maxExt;
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
            return new ExteriorCandidate(
                    ext,
                    ExteriorCandidate.CandidateKind.RAW_STABLE,
                    exteriorPacked,
                    inRange.regionKey(),
                    componentSize,
                    maxExt,
                    strict);
        }

        if (outcome instanceof XRegionOutcome.NoMaxStable noMax) {
            BiomeType ext = noMax.biome();
            ctx.exteriorFinalLabelMemo.put(exteriorPacked, ext);
            return new ExteriorCandidate(
                    ext,
                    ExteriorCandidate.CandidateKind.RAW_STABLE,
                    exteriorPacked,
                    noMax.regionKey(),
                    noMax.componentSize(),
                    -1,
                    true);
        }

        // Any other outcome variant yields no candidate.
        return null;
    }

    /**
     * Records the outcome under both the quart and its region key. The quart entry serves the
     * first check in resolveContact, and the region entry lets a NoMaxStable memo hit for another
     * quart of the same region be reused.
     */
    private static void rememberLocal(RangeSolveContext ctx, long packedQuart, long regionKey, XRegionOutcome outcome) {
        ctx.exteriorOutcomeByPackedQuart.put(packedQuart, outcome);
        ctx.exteriorOutcomeByRegionKey.put(regionKey, outcome);
    }

    /**
     * Extracts the region key from the three variants this method handles; any other variant
     * throws IllegalStateException.
     */
    private static long regionKeyOf(XRegionOutcome o) {
        if (o instanceof XRegionOutcome.NoMaxStable n) {
            return n.regionKey();
        }
        if (o instanceof XRegionOutcome.InRangeStable i) {
            return i.regionKey();
        }
        if (o instanceof XRegionOutcome.OversizedPlan p) {
            return p.regionKey();
        }
        throw new IllegalStateException(
                "regionKeyOf expects a primary-index outcome variant (NoMaxStable / InRangeStable / OversizedPlan); got: "
                        + o.getClass().getSimpleName());
    }
}

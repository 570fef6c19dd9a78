package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongArrayQueue;
import com.qualetia.algorithm.cache.LongHeapPriorityQueue;
import com.qualetia.algorithm.cache.LongIntOpenHashMap;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.XRegionMemo;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Keep-side / shell-side planner for oversized regions.
 *
 * <p>For an oversized region, the planner partitions the region quarts
 * into a contiguous keep side of at most {@code maxInclusive} quarts,
 * which stays the region biome, and a shell, whose quarts are labelled
 * with legal replacement biomes taken from the region's boundary
 * contacts.
 *
 * <h2>Steps</h2>
 *
 * <ol>
 *   <li><b>Region scan.</b> BFS from the discovery quart over the region
 *       biome under canonical 8-connectivity (diagonals only count when
 *       one of the two quarts is thin). Aborts when the region exceeds
 *       {@link #plannerBudget(int)}.</li>
 *   <li><b>Boundary snapshot.</b> Collect boundary contacts and the
 *       boundary-neighbour count per non-region biome.</li>
 *   <li><b>Policy floor.</b> Reject never-replace biomes (outside the
 *       intra-group exception) before keep-side seeding.</li>
 *   <li><b>Keep metric.</b> Multi-source BFS distance over the region.
 *       When any contact's exterior is not a legal replacement label,
 *       those contact sources are the BFS sources (ANCHORED mode);
 *       otherwise all boundary sources are used (LEGACY_INTERIOR mode).</li>
 *   <li><b>Keep-side selection + growth.</b> The seed is the region
 *       quart that is best under the mode's ordering: ANCHORED minimises
 *       the metric, LEGACY_INTERIOR maximises it; ties go to higher
 *       centrality. The frontier then grows by the mode's comparator
 *       until the keep side reaches {@code maxInclusive}.</li>
 *   <li><b>Shell fill.</b> Shell = region quarts minus keep quarts.
 *       Seeds come from boundary contacts whose exterior component is
 *       context-independently stable; the fill orders candidates by
 *       distance, then label multiplicity, then biome sort key, then
 *       source seed. Unreached shell quarts get the label with the
 *       highest multiplicity.</li>
 *   <li><b>Minimum-size repair.</b> Sub-min shell components are
 *       relabelled, folded into the keep side, or left as they are.</li>
 *   <li><b>Degenerate merge.</b> When the shell fill fails, a
 *       single-label merge plan is tried, preferring a stabilising
 *       target (see {@link #predictStabilisingTarget}) and falling back
 *       to {@link MergeTargetPredictor}.</li>
 * </ol>
 *
 * <p>The returned {@link Result#visitedQuarts()} holds the region
 * quarts visited during planning; budget aborts return a partial
 * visited set.
 */
public final class OversizedRegionPlanner {
    private static final ThreadLocal<long[]> ORTHOGONAL_NEIGHBOUR_SCRATCH =
            ThreadLocal.withInitial(() -> new long[4]);
    private static final ThreadLocal<long[]> DIAGONAL_NEIGHBOUR_SCRATCH =
            ThreadLocal.withInitial(() -> new long[4]);

    private OversizedRegionPlanner() {}

    public enum Outcome {
        SUCCESS,
        BUDGET_ABORT,
        POLICY_ABORT
    }

    public record Result(
            Outcome outcome,
            LongOpenHashSet visitedQuarts,
            OversizedRegionPlan plan
    ) {}

    /**
     * Plans an oversized region discovered from a single quart.
     *
     * @param startPacked      world-absolute packed quart of the
     *                         discovery seed.
     * @param biome            region biome type at the seed.
     * @param minInclusive     region biome's minimum size (only used
     *                         for debug output).
     * @param maxInclusive     region biome's inclusive maximum size;
     *                         the keep side grows up to this size.
     * @param caches           cache facade.
     * @param config           runtime config.
     */
    public static Result plan(long startPacked, BiomeType biome,
                              int minInclusive, int maxInclusive,
                              Caches caches, Config config) {
        // Budget example: maxInclusive = 20 gives 1280. maxInclusive = 100 would give 6400 and is
        // capped at 4096.
        int plannerBudget = plannerBudget(maxInclusive);
        double t = config.getWidthThreshold();
        boolean dbg = DebugTrace.isTarget(startPacked);
        if (dbg) DebugTrace.log("====== [PLANNER] plan(" + Helpers.unpackX(startPacked) + "," + Helpers.unpackZ(startPacked) + ") biome=" + biome.getMinecraftId() + " min=" + minInclusive + " max=" + maxInclusive + " plannerBudget=" + plannerBudget + " ======");
        Snapshot snapshot =
                collectFullSnapshot(startPacked, biome, caches, config, plannerBudget, t);
        if (snapshot == null) {
            if (dbg) DebugTrace.log("  [PLANNER] BUDGET_ABORT (region > " + plannerBudget + ")");
            // The full scan keeps no visited set on abort, so this is a second, cheaper scan. It
            // uses the same canonical-8 rule with hardLimit = plannerBudget + 1 and records no
            // contacts, so the partial set holds at most plannerBudget + 1 quarts.
            return new Result(
                    Outcome.BUDGET_ABORT,
                    collectVisitedOnlyForBudgetAbort(
                            startPacked, biome, caches, config, plannerBudget + 1, t),
                    null);
        }

        // The key is the signed-minimum quart of the region, so every discovery seed inside the
        // same region maps to the same memo entry. The memo lookup needs this key, which is why it
        // can only happen after the full scan.
        long regionKey = signedMinimum(snapshot.regionQuarts);
        XRegionMemo memo = caches.getXRegionMemo();
        XRegionMemo.XRegionEntry entry = memo.get(regionKey);
        if (entry instanceof XRegionMemo.XRegionEntry.Sealed s
                && s.outcome() instanceof XRegionMemo.XRegionOutcome.OversizedPlan cached) {
            // A memo hit returns the sealed plan's region set as the visited quarts, without
            // replanning.
            return new Result(Outcome.SUCCESS, cached.plan().regionQuarts(), cached.plan());
        }

        Result result = planFromInternalSnapshot(snapshot, biome, maxInclusive, caches, config, dbg, t);
        maybeSealOversized(memo, regionKey, maxInclusive, result);
        return result;
    }

    private static void maybeSealOversized(XRegionMemo memo, long regionKey, int maxInclusive, Result result) {
        // Only successful plans are sealed. Budget and policy aborts are recomputed on every call
        // for the region.
        if (result.outcome() == Outcome.SUCCESS && result.plan() != null) {
            // The memo stores the frozen plan; this call still returns the plan it just built.
            OversizedRegionPlan frozen = result.plan().freezeForSeal();
            memo.seal(
                    regionKey,
                    new XRegionMemo.XRegionOutcome.OversizedPlan(frozen, regionKey, maxInclusive),
                    frozen.regionQuarts());
        }
    }

    /**
     * Plans from a pre-scanned region snapshot. Reuses the already
     * collected region set and boundary contacts; only the keep-side
     * growth and shell fill are run (see {@link #plan(long, BiomeType,
     * int, int, Caches, Config)}).
     */
    public static Result plan(
            RegionSnapshot preScanned,
            BiomeType biome,
            int maxInclusive,
            Caches caches,
            Config config) {
        double t = config.getWidthThreshold();
        boolean dbg = DebugTrace.containsTarget(preScanned.regionQuarts());
        if (dbg) DebugTrace.log("====== [PLANNER] planFromSnapshot(size=" + preScanned.regionQuarts().size() + ") biome=" + biome.getMinecraftId() + " max=" + maxInclusive + " ======");

        // This entry trusts the key carried by the pre-scanned snapshot and does no scan of its
        // own.
        long regionKey = preScanned.regionKey();
        XRegionMemo memo = caches.getXRegionMemo();
        XRegionMemo.XRegionEntry entry = memo.get(regionKey);
        if (entry instanceof XRegionMemo.XRegionEntry.Sealed s
                && s.outcome() instanceof XRegionMemo.XRegionOutcome.OversizedPlan cached) {
            return new Result(Outcome.SUCCESS, cached.plan().regionQuarts(), cached.plan());
        }

        // The pre-scanned collections are wrapped directly. The keep-side fold in the repair
        // mutates only keepSet and shell, not these.
        Snapshot snapshot =
                new Snapshot(
                        preScanned.regionQuarts(),
                        preScanned.boundaryContacts(),
                        preScanned.boundaryNeighborCounts());
        Result result = planFromInternalSnapshot(snapshot, biome, maxInclusive, caches, config, dbg, t);
        maybeSealOversized(memo, regionKey, maxInclusive, result);
        return result;
    }

    /**
     * Core planning shared by both {@code plan} entry points: keep-side
     * metric, keep-side growth, shell fill and the degenerate-merge
     * fallback.
     */
    private static Result planFromInternalSnapshot(
            Snapshot snapshot,
            BiomeType biome,
            int maxInclusive,
            Caches caches,
            Config config,
            boolean dbg,
            double t) {
        // Trace when the region contains a debug target quart.
        boolean traceRegion = dbg || DebugTrace.containsTarget(snapshot.regionQuarts);

        if (traceRegion) {
            StringBuilder sb = new StringBuilder(
                    "  [PLANNER] snapshot size=" + snapshot.regionQuarts.size()
                            + " contacts=" + snapshot.boundaryContacts.size() + " boundary=");
            for (Map.Entry<BiomeType, Integer> e : snapshot.boundaryNeighborCounts.entrySet()) {
                sb.append(e.getKey().getMinecraftId()).append("=").append(e.getValue()).append(" ");
            }
            DebugTrace.log(sb.toString());
        }

        // Policy floor for never-replace region biomes.
        if (config.getNeverReplace().contains(biome)) {
            if (!ChunkCleanupEngine.checkIntraGroupException(
                    biome, snapshot.boundaryNeighborCounts, config)) {
                if (traceRegion) DebugTrace.log("  [PLANNER] POLICY_ABORT (neverReplace without intra-group exception)");
                return new Result(Outcome.POLICY_ABORT, snapshot.regionQuarts, null);
            }
        }

        // Pick the keep-side metric mode. When any contact's exterior is
        // not a legal replacement label, the metric is measured from
        // those source quarts and the seed / frontier ordering prefers
        // small values. Otherwise all boundary sources are used and
        // large values (interior quarts) are preferred.
        PerimeterSources distSources = extractPerimeterSources(snapshot, biome, config);
        KeepMetricMode keepMode;
        LongOpenHashSet metricSources;
        // No contact with an illegal exterior means LEGACY_INTERIOR: the metric is the distance
        // from all boundary sources. Otherwise ANCHORED measures only from the anchor sources.
        if (distSources.anchorSources.size() == 0) {
            keepMode = KeepMetricMode.LEGACY_INTERIOR;
            metricSources = distSources.allBoundarySources;
        } else {
            keepMode = KeepMetricMode.ANCHORED;
            metricSources = distSources.anchorSources;
        }
        LongIntOpenHashMap keepMetric =
                multiSourceKeepMetricBFS(metricSources, snapshot, caches, config, t);

        // Backbone endpoints via double-BFS from signed-min seed +
        // farthest quart (classic diameter approximation).
        long signedMin = signedMinimum(snapshot.regionQuarts);
        LongIntOpenHashMap distFromMin =
                singleSourceBFS(signedMin, snapshot, caches, config, t);
        long endpointA = farthestQuart(snapshot.regionQuarts, distFromMin);
        LongIntOpenHashMap distFromA =
                singleSourceBFS(endpointA, snapshot, caches, config, t);
        long endpointB = farthestQuart(snapshot.regionQuarts, distFromA);
        LongIntOpenHashMap distFromB =
                singleSourceBFS(endpointB, snapshot, caches, config, t);

        // centrality[q] = min(distFromA[q], distFromB[q])
        LongIntOpenHashMap centrality = new LongIntOpenHashMap(snapshot.regionQuarts.size() * 2);
        long[] sortedRegion = sortedQuarts(snapshot.regionQuarts);
        for (long q : sortedRegion) {
            // A quart missing from both distance maps keeps Integer.MAX_VALUE and ranks as most
            // central in every tie-break.
            int a = distFromA.getOrDefault(q, Integer.MAX_VALUE);
            int b = distFromB.getOrDefault(q, Integer.MAX_VALUE);
            centrality.put(q, Math.min(a, b));
        }

        // Keep-side growth: the seed is chosen by keepMetric; under
        // ANCHORED the frontier is ordered by distance from the seed,
        // under LEGACY_INTERIOR by keepMetric, largest first.
        LongOpenHashSet keepSet = growKeepSet(
                snapshot, keepMetric, centrality, maxInclusive, caches, config, t,
                sortedRegion, keepMode);
        LongOpenHashSet shell = subtract(snapshot.regionQuarts, keepSet);

        if (traceRegion) DebugTrace.log("  [PLANNER] keepMetricMode=" + keepMode + " keepSet.size=" + keepSet.size() + " shell.size=" + shell.size());

        Map<Long, BiomeType> shellTargets =
                shellFill(shell, keepSet, snapshot, biome, caches, config, t);
        // The fill or its repair gave null. Any folds the repair applied before returning null are
        // already in keepSet and shell.
        if (shellTargets == null) {
            // The shell fill failed (no legal seed or an unrepairable
            // component); try a single-label merge plan instead.
            Result degenerate = tryDegenerateMergePlan(
                    snapshot, biome, keepSet, shell, caches, config, traceRegion);
            if (degenerate != null) return degenerate;
            if (traceRegion) DebugTrace.log("  [PLANNER] POLICY_ABORT (shellFill returned null — no legal seed or unreachable component)");
            return new Result(Outcome.POLICY_ABORT, snapshot.regionQuarts, null);
        }

        if (traceRegion) {
            Map<BiomeType, Integer> labelCounts = new HashMap<>();
            for (BiomeType t2 : shellTargets.values()) labelCounts.merge(t2, 1, Integer::sum);
            StringBuilder sb = new StringBuilder("  [PLANNER] SUCCESS shell labels: ");
            for (Map.Entry<BiomeType, Integer> e : labelCounts.entrySet()) {
                sb.append(e.getKey().getMinecraftId()).append("=").append(e.getValue()).append(" ");
            }
            DebugTrace.log(sb.toString());
        }
        // Sizes are taken after repair and after any folds, so they describe the published
        // labelling.
        Map<Long, Integer> shellComponentSizes = computeShellComponentSizes(shellTargets);

        OversizedRegionPlan plan = new OversizedRegionPlan(
                snapshot.regionQuarts, keepSet, shellTargets,
                shellComponentSizes, true);
        return new Result(Outcome.SUCCESS, snapshot.regionQuarts, plan);
    }

    /**
     * Planner region budget: {@code min(64 · maxInclusive, 4096)}.
     */
    public static int plannerBudget(int maxInclusive) { return Math.min(64 * maxInclusive, 4096); }

    /**
     * Degenerate-merge fallback, used when the shell fill returns
     * {@code null}.
     *
     * <p>Emits a single-label merge plan: every shell quart retargets to
     * one label, picked by {@link #predictStabilisingTarget} or, failing
     * that, by {@link MergeTargetPredictor}.
     *
     * <p>Returns {@code null} when no legal target label exists, which
     * keeps the outer {@code POLICY_ABORT} behaviour.
     */
    private static Result tryDegenerateMergePlan(
            Snapshot snapshot,
            BiomeType regionBiome,
            LongOpenHashSet keepSet,
            LongOpenHashSet shell,
            Caches caches,
            Config config,
            boolean trace) {
        // Contact multiplicity per exterior biome.
        Map<BiomeType, Integer> labelCounts = new HashMap<>();
        // Every contact is counted, including contacts with illegal exteriors; both predictors
        // filter legality themselves.
        for (BoundaryContact c : snapshot.boundaryContacts) {
            labelCounts.merge(c.exteriorBiome(), 1, Integer::sum);
        }
        // Prefer a stabilising target; fall back to the multiplicity
        // predictor.
        BiomeType target = predictStabilisingTarget(
                snapshot, labelCounts, regionBiome, caches, config, trace);
        // The multiplicity predictor is tried only when no label is stabilising.
        if (target == null) {
            target = MergeTargetPredictor.predict(labelCounts, regionBiome, config);
        }
        if (target == null) {
            if (trace) DebugTrace.log(
                    "  [PLANNER] degenerate-merge: no legal target biome among contacts — abort");
            return null;
        }

        if (trace) DebugTrace.log(
                "  [PLANNER] degenerate-merge: target=" + target.getMinecraftId()
                        + " regionSize=" + snapshot.regionQuarts.size());

        // Every shell quart retargets to the chosen label; the keep side
        // is left unchanged.
        Map<Long, BiomeType> shellTargets = new HashMap<>(Math.max(shell.size() * 2, 16));
        final BiomeType finalTarget = target;
        // Every shell quart gets one label. Component sizes then reflect the 4-orthogonal pieces
        // of the shell under that label.
        shell.forEach(q -> shellTargets.put(q, finalTarget));
        Map<Long, Integer> shellComponentSizes = computeShellComponentSizes(shellTargets);

        OversizedRegionPlan plan = new OversizedRegionPlan(
                snapshot.regionQuarts, keepSet, shellTargets,
                shellComponentSizes, true);
        return new Result(Outcome.SUCCESS, snapshot.regionQuarts, plan);
    }

    /**
     * Scans the legal boundary labels and returns the one whose merged
     * output (current region plus the CI-stable exterior reachable from
     * its contacts) reaches the label's minimum size. Among stabilising
     * labels the highest contact multiplicity wins, ties going to the
     * lower biome sort key. Returns {@code null} when no label is
     * stabilising.
     */
    private static BiomeType predictStabilisingTarget(
            Snapshot snapshot,
            Map<BiomeType, Integer> labelCounts,
            BiomeType regionBiome,
            Caches caches,
            Config config,
            boolean trace) {
        Set<BiomeType> neverReplace = config.getNeverReplace();
        int regionSize = snapshot.regionQuarts.size();
        ExteriorProbeMemo probeMemo = new ExteriorProbeMemo();
        BiomeType target = null;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;
        for (Map.Entry<BiomeType, Integer> e : labelCounts.entrySet()) {
            BiomeType label = e.getKey();
            // Skip illegal labels, bounded-max biomes and off-group
            // never-replace biomes.
            if (!config.isLegalReplacementLabel(regionBiome, label)) continue;
            // Max-bounded labels are skipped because a merge could push them past their maximum.
            if (config.hasMaxSizeThresholdForBiome(label)) continue;
            if (neverReplace.contains(label) && !config.areInSameIntraGroup(regionBiome, label)) {
                continue;
            }
            int min = config.getSizeThresholdForBiome(label);
            // This is how much exterior must be found for the merged output to reach the label's
            // min size. For example, a region of 40 quarts and min = 64 gives need = 24. A region
            // of 70 gives need = 0, the probe returns 0, and 70 >= 64 makes the label stabilising.
            int need = Math.max(0, min - regionSize);
            int unionSize = probeCIStableUnionSize(
                    label, snapshot.boundaryContacts, caches, config, need, probeMemo);
            boolean stabilising = regionSize + unionSize >= min;
            if (trace) {
                DebugTrace.log("  [PLANNER] degenerate-merge stabilising probe: biome="
                        + label.getMinecraftId()
                        + " unionSize=" + unionSize
                        + " need=" + need
                        + " regionSize=" + regionSize
                        + " min=" + min
                        + " verdict=" + (stabilising ? "STABILISING" : "NON_STABILISING"));
            }
            if (!stabilising) continue;
            int c = e.getValue();
            int k = Helpers.biomeSortKey(label);
            // The highest contact count wins, ties going to the lower biome sort key, so the
            // choice does not depend on map iteration order.
            if (c > bestCount || (c == bestCount && k < bestKey)) {
                target = label;
                bestCount = c;
                bestKey = k;
            }
        }
        return target;
    }

    /**
     * Probes the exterior components of {@code ext} reachable from its
     * boundary contacts and returns the size of the union of the stable
     * ones. Returns 0 for max-bounded biomes, stops adding contacts once
     * the union reaches {@code budget}, and memoizes stable / unstable
     * probe outcomes in {@code memo}.
     */
    private static int probeCIStableUnionSize(
            BiomeType ext,
            List<BoundaryContact> contacts,
            Caches caches,
            Config config,
            int budget,
            ExteriorProbeMemo memo) {
        // Budget 0 means the region alone already meets the min size, so no exterior needs to be
        // probed.
        if (budget <= 0) return 0;
        if (config.hasMaxSizeThresholdForBiome(ext)) return 0;
        int extMin = config.getSizeThresholdForBiome(ext);
        LongOpenHashSet unionVisited = new LongOpenHashSet(Math.min(budget, 32));
        for (BoundaryContact c : contacts) {
            if (c.exteriorBiome() != ext) continue;
            if (unionVisited.size() >= budget) break;
            long start = c.exteriorPackedQuart();
            if (unionVisited.contains(start)
                    || (memo.probedUnstable != null && memo.probedUnstable.contains(start))) {
                continue;
            }
            // A memo hit proves the component stable but does not return its quarts. It is probed
            // again, capped at the budget still open, so the union counts real quarts.
            if (memo.probedStable != null && memo.probedStable.contains(start)) {
                LongOpenHashSet subVisited = Helpers.probeExterior4Conn(
                        start, ext, caches, budget - unionVisited.size());
                subVisited.forEach(unionVisited::add);
                continue;
            }
            // First touch for this component — probe only up to the exterior
            // class min so the verdict stays bounded.
            LongOpenHashSet classifyVisited = Helpers.probeExterior4Conn(start, ext, caches, extMin);
            int classifySize = classifyVisited.size();
            if (classifySize < extMin) {
                if (memo.probedUnstable == null) {
                    memo.probedUnstable = new LongOpenHashSet(Math.max(classifySize, 16));
                }
                LongOpenHashSet unstableMemo = memo.probedUnstable;
                classifyVisited.forEach(unstableMemo::add);
                continue;
            }
            if (memo.probedStable == null) {
                memo.probedStable = new LongOpenHashSet(Math.max(classifySize, 16));
            }
            LongOpenHashSet stableMemo = memo.probedStable;
            classifyVisited.forEach(stableMemo::add);
            int remaining = budget - unionVisited.size();
            // When the classification probe already covers the remaining budget, its quarts are
            // added as they are. The union may then exceed the budget; the caller only compares
            // regionSize + union against min.
            if (remaining <= classifySize) {
                classifyVisited.forEach(unionVisited::add);
                continue;
            }
            LongOpenHashSet subVisited = Helpers.probeExterior4Conn(start, ext, caches, remaining);
            subVisited.forEach(unionVisited::add);
        }
        return unionVisited.size();
    }

    // ------------------------------------------------------------------
    // Embedded data classes.
    // ------------------------------------------------------------------

    private static final class Snapshot {
        /**
         * Region quarts, every recorded boundary contact and the contact count per exterior biome,
         * as gathered by the region scan or handed in pre-scanned.
         */
        final LongOpenHashSet regionQuarts;
        final List<BoundaryContact> boundaryContacts;
        final Map<BiomeType, Integer> boundaryNeighborCounts;

        Snapshot(
                LongOpenHashSet r,
                List<BoundaryContact> bc,
                Map<BiomeType, Integer> bnc) {
            this.regionQuarts = r;
            this.boundaryContacts = bc;
            this.boundaryNeighborCounts = bnc;
        }
    }

    /**
     * Region scan in signed packed-quart order, so the set of contacts does not depend on hash
     * iteration order. Returns null when the region exceeds plannerBudget.
     */
    private static Snapshot collectFullSnapshot(
            long startPacked,
            BiomeType biome,
            Caches caches,
            Config config,
            int plannerBudget,
            double widthThreshold) {
        LongHeapPriorityQueue frontier =
                new LongHeapPriorityQueue(Helpers::comparePackedQuarts);
        frontier.enqueue(startPacked);
        LongOpenHashSet visited = new LongOpenHashSet(Math.min(plannerBudget, 512));
        LongOpenHashSet enqueued = new LongOpenHashSet(Math.min(plannerBudget, 512));
        enqueued.add(startPacked);
        BoundaryContactBuffer boundaryContacts = new BoundaryContactBuffer();
        Map<BiomeType, Integer> boundaryNeighborCounts = new HashMap<>();

        // The loop runs while visited.size() <= plannerBudget, so it may admit one quart beyond
        // the budget. A region of exactly plannerBudget quarts succeeds. Reaching plannerBudget +
        // 1 is the signal that the region is over budget.
        while (!frontier.isEmpty() && visited.size() <= plannerBudget) {
            long current = frontier.dequeueLong();
            if (visited.contains(current)) continue;
            int cx = Helpers.unpackX(current);
            int cz = Helpers.unpackZ(current);
            BiomeType currentBiome = caches.getNoise().getBiome(cx, cz);
            // Neighbours are enqueued only after their biome was checked, so this check mainly
            // rejects a start quart that is not of the region biome. In that case nothing is
            // visited.
            if (currentBiome != biome) continue;
            visited.add(current);

            // Canonical 8-neighbour expansion. The current quart's
            // thinness is computed once and reused for every diagonal.
            boolean currentThin;
            {
                // Thinness of the current quart is computed once per dequeue and reused for all
                // four diagonals.
                currentThin = caches.getWidth().getWidth(cx, cz, caches.getNoise(), config)
                        <= widthThreshold;
            }
            long[] ortho = orthogonalNeighbours(cx, cz);
            for (long n : ortho) {
                inspectNeighbour(current, n, biome, caches, visited, enqueued, frontier,
                        boundaryNeighborCounts, boundaryContacts);
            }
            long[] diag = diagonalNeighbours(cx, cz);
            for (long n : diag) {
                // A diagonal is canonical when current or n is thin. If
                // current is thin there is no need to check n's width.
                boolean take;
                // When current is thin every diagonal is canonical, and the neighbour's width is
                // not looked up.
                if (currentThin) {
                    take = true;
                } else {
                    int nx = Helpers.unpackX(n);
                    int nz = Helpers.unpackZ(n);
                    take = caches.getWidth().getWidth(nx, nz, caches.getNoise(), config)
                            <= widthThreshold;
                }
                if (take) {
                    inspectNeighbour(current, n, biome, caches, visited, enqueued, frontier,
                            boundaryNeighborCounts, boundaryContacts);
                }
            }
        }

        // This returns null only when the overflow quart was admitted. For example, with
        // maxInclusive = 20 the budget is 1280: a region of 1280 quarts yields a snapshot, one of
        // 1281 or more yields null.
        if (visited.size() > plannerBudget) return null;
        return new Snapshot(visited, boundaryContacts, boundaryNeighborCounts);
    }

    /**
     * Visited-only scan used after a budget abort; it stops at hardLimit quarts.
     */
    private static LongOpenHashSet collectVisitedOnlyForBudgetAbort(
            long startPacked,
            BiomeType biome,
            Caches caches,
            Config config,
            int hardLimit,
            double widthThreshold) {
        LongHeapPriorityQueue frontier =
                new LongHeapPriorityQueue(Helpers::comparePackedQuarts);
        frontier.enqueue(startPacked);
        LongOpenHashSet visited = new LongOpenHashSet(Math.min(hardLimit, 512));
        LongOpenHashSet enqueued = new LongOpenHashSet(Math.min(hardLimit, 512));
        enqueued.add(startPacked);
        // Strict '<' with hardLimit = plannerBudget + 1 admits the same number of quarts as the
        // full scan's '<= plannerBudget'.
        while (!frontier.isEmpty() && visited.size() < hardLimit) {
            long current = frontier.dequeueLong();
            if (visited.contains(current)) continue;
            int cx = Helpers.unpackX(current);
            int cz = Helpers.unpackZ(current);
            BiomeType currentBiome = caches.getNoise().getBiome(cx, cz);
            if (currentBiome != biome) continue;
            visited.add(current);
            boolean currentThin;
            currentThin = caches.getWidth().getWidth(cx, cz, caches.getNoise(), config)
                    <= widthThreshold;
            long[] ortho = orthogonalNeighbours(cx, cz);
            for (long n : ortho) {
                int nx = Helpers.unpackX(n);
                int nz = Helpers.unpackZ(n);
                // Unlike inspectNeighbour, this scan enqueues only region-biome neighbours and
                // records no boundary data.
                if (caches.getNoise().getBiome(nx, nz) == biome
                        && !visited.contains(n)
                        && enqueued.add(n)) {
                    frontier.enqueue(n);
                }
            }
            long[] diag = diagonalNeighbours(cx, cz);
            for (long n : diag) {
                boolean take;
                if (currentThin) {
                    take = true;
                } else {
                    int nx = Helpers.unpackX(n);
                    int nz = Helpers.unpackZ(n);
                    take = caches.getWidth().getWidth(nx, nz, caches.getNoise(), config)
                            <= widthThreshold;
                }
                if (take) {
                    int nx = Helpers.unpackX(n);
                    int nz = Helpers.unpackZ(n);
                    if (caches.getNoise().getBiome(nx, nz) == biome
                            && !visited.contains(n)
                            && enqueued.add(n)) {
                        frontier.enqueue(n);
                    }
                }
            }
        }
        return visited;
    }

    private static void inspectNeighbour(
            long source,
            long neighbour,
            BiomeType biome,
            Caches caches,
            LongOpenHashSet visited,
            LongOpenHashSet enqueued,
            LongHeapPriorityQueue frontier,
            Map<BiomeType, Integer> boundaryNeighborCounts,
            BoundaryContactBuffer boundaryContacts) {
        int nx = Helpers.unpackX(neighbour);
        int nz = Helpers.unpackZ(neighbour);
        BiomeType nb = caches.getNoise().getBiome(nx, nz);
        // Region-biome neighbours are only enqueued; contacts are recorded only for other biomes.
        if (nb == biome) {
            if (!visited.contains(neighbour) && enqueued.add(neighbour)) {
                // The caller already applied the canonical-8 rule, so
                // every region-biome neighbour passed in is enqueued.
                frontier.enqueue(neighbour);
            }
        } else {
            // Counts are per contact, not per distinct exterior quart: one exterior quart touching
            // two region quarts counts twice. A diagonal contact is recorded only when the
            // diagonal is canonical.
            boundaryNeighborCounts.merge(nb, 1, Integer::sum);
            boundaryContacts.addContact(source, neighbour, nb);
        }
    }

    /**
     * Pair of perimeter source sets.
     * {@code allBoundarySources} is every region quart that has any
     * boundary contact (used by the LEGACY_INTERIOR keep-side BFS).
     * {@code anchorSources} is the subset of {@code allBoundarySources}
     * with at least one contact whose exterior biome is not a legal
     * replacement label under {@link Config#isLegalReplacementLabel}
     * (used by the ANCHORED keep-side BFS when non-empty).
     */
    private static final class PerimeterSources {
        final LongOpenHashSet allBoundarySources;
        final LongOpenHashSet anchorSources;

        PerimeterSources(LongOpenHashSet allBoundarySources, LongOpenHashSet anchorSources) {
            this.allBoundarySources = allBoundarySources;
            this.anchorSources = anchorSources;
        }
    }

    /**
     * Extracts both perimeter source sets from the region snapshot in a
     * single pass. Each contact's {@code sourcePackedQuart} is added to
     * {@code allBoundarySources} unconditionally and to
     * {@code anchorSources} when the exterior is not a legal
     * replacement label for {@code regionBiome}.
     */
    private static PerimeterSources extractPerimeterSources(
            Snapshot snapshot, BiomeType regionBiome, Config config) {
        // Sources are contact source quarts, so they are region quarts. A source with several
        // contacts is stored once.
        LongOpenHashSet all = new LongOpenHashSet(Math.min(snapshot.boundaryContacts.size(), 256));
        LongOpenHashSet anchors = null;
        for (BoundaryContact c : snapshot.boundaryContacts) {
            long source = c.sourcePackedQuart();
            all.add(source);
            BiomeType exterior = c.exteriorBiome();
            if (!config.isLegalReplacementLabel(regionBiome, exterior)) {
                if (anchors == null) {
                    anchors = new LongOpenHashSet(16);
                }
                anchors.add(source);
            }
        }
        return new PerimeterSources(
                all,
                anchors == null ? new LongOpenHashSet(0) : anchors);
    }

    private static LongIntOpenHashMap multiSourceKeepMetricBFS(
            LongOpenHashSet sources,
            Snapshot snapshot,
            Caches caches,
            Config config,
            double widthThreshold) {
        // Metric = BFS distance from the nearest source, walking
        // canonical 8-neighbours restricted to region quarts.
        long[] seeds = sortedQuarts(sources);
        LongIntOpenHashMap dist = new LongIntOpenHashMap(snapshot.regionQuarts.size() * 2);
        LongArrayQueue queue = new LongArrayQueue(snapshot.regionQuarts.size());
        for (long s : seeds) {
            dist.put(s, 0);
            queue.add(s);
        }
        long[] neighbours = new long[8];
        while (!queue.isEmpty()) {
            long cur = queue.pollLong();
            // Every queued quart was put into dist before being queued, so the -1 default is never
            // used.
            int d = dist.getOrDefault(cur, -1);
            int neighbourCount = canonicalNeighboursInRegion(
                    cur, snapshot.regionQuarts, caches, config, widthThreshold, neighbours);
            for (int i = 0; i < neighbourCount; i++) {
                long n = neighbours[i];
                if (!dist.containsKey(n)) {
                    dist.put(n, d + 1);
                    queue.add(n);
                }
            }
        }
        return dist;
    }

    /**
     * The distance map holds only quarts reachable from source under the canonical-8 rule within
     * the region.
     */
    private static LongIntOpenHashMap singleSourceBFS(
            long source,
            Snapshot snapshot,
            Caches caches,
            Config config,
            double widthThreshold) {
        // Single-source BFS under the same canonical-8-in-region rule
        // as multiSourceKeepMetricBFS.
        LongIntOpenHashMap dist = new LongIntOpenHashMap(snapshot.regionQuarts.size() * 2);
        LongArrayQueue queue = new LongArrayQueue(snapshot.regionQuarts.size());
        dist.put(source, 0);
        queue.add(source);
        long[] neighbours = new long[8];
        while (!queue.isEmpty()) {
            long cur = queue.pollLong();
            int d = dist.getOrDefault(cur, -1);
            int neighbourCount = canonicalNeighboursInRegion(
                    cur, snapshot.regionQuarts, caches, config, widthThreshold, neighbours);
            for (int i = 0; i < neighbourCount; i++) {
                long n = neighbours[i];
                if (!dist.containsKey(n)) {
                    dist.put(n, d + 1);
                    queue.add(n);
                }
            }
        }
        return dist;
    }

    /**
     * Ties keep the first quart in signed packed order because the comparison is strict. Quarts
     * with no distance entry count as -1. The region must be non-empty because sorted[0] is read.
     */
    private static long farthestQuart(LongOpenHashSet region, LongIntOpenHashMap dist) {
        long[] sorted = sortedQuarts(region);
        long best = sorted[0];
        int bestDist = dist.getOrDefault(best, -1);
        for (long q : sorted) {
            int d = dist.getOrDefault(q, -1);
            if (d > bestDist) {
                bestDist = d;
                best = q;
            }
        }
        return best;
    }

    /**
     * Keep-side frontier candidate: the quart with its keep metric,
     * centrality and (ANCHORED mode only) distance from the keep seed.
     */
    private record KeepCand(
            long quart, int keepMetric, int centrality, int distFromSeed) {}

    /**
     * LEGACY_INTERIOR ordering: larger {@code keepMetric} (further from
     * the boundary) first, then larger centrality, then signed packed
     * quart.
     */
    private static final Comparator<KeepCand> KEEP_COMPARATOR_LEGACY = (a, b) -> {
        // Larger keepMetric first keeps LEGACY_INTERIOR growth in the interior, away from all
        // boundary contacts.
        int c = Integer.compare(b.keepMetric, a.keepMetric);
        if (c != 0) return c;
        c = Integer.compare(b.centrality, a.centrality);
        if (c != 0) return c;
        return Helpers.comparePackedQuarts(a.quart, b.quart);
    };

    /**
     * ANCHORED ordering: smaller {@code distFromSeed} first, then larger
     * centrality, then signed packed quart.
     */
    private static final Comparator<KeepCand> KEEP_COMPARATOR_ANCHORED = (a, b) -> {
        // Distance from the seed decides first, so ANCHORED growth expands in rings around the
        // seed. keepMetric only chose the seed.
        int c = Integer.compare(a.distFromSeed, b.distFromSeed);
        if (c != 0) return c;
        c = Integer.compare(b.centrality, a.centrality);
        if (c != 0) return c;
        return Helpers.comparePackedQuarts(a.quart, b.quart);
    };

    private static Comparator<KeepCand> keepComparatorFor(KeepMetricMode mode) {
        return mode == KeepMetricMode.ANCHORED
                ? KEEP_COMPARATOR_ANCHORED
                : KEEP_COMPARATOR_LEGACY;
    }

    private static LongOpenHashSet growKeepSet(
            Snapshot snapshot,
            LongIntOpenHashMap keepMetric,
            LongIntOpenHashMap centrality,
            int maxInclusive,
            Caches caches,
            Config config,
            double widthThreshold,
            long[] sortedRegion,
            KeepMetricMode mode) {
        boolean anchored = mode == KeepMetricMode.ANCHORED;

        // Seed: begin with mode-appropriate "best metric" scan.
        // ANCHORED → minimise metric; LEGACY → maximise metric.
        // Tie-break by maximise centrality in both modes.
        long seed = sortedRegion[0];
        int bestMetric = keepMetric.getOrDefault(seed, -1);
        int bestCent = centrality.getOrDefault(seed, -1);
        for (long q : sortedRegion) {
            int m = keepMetric.getOrDefault(q, -1);
            int c = centrality.getOrDefault(q, -1);
            boolean strictlyBetterMetric = anchored
                    ? (m < bestMetric)
                    : (m > bestMetric);
            boolean tiedMetric = m == bestMetric;
            if (strictlyBetterMetric || (tiedMetric && c > bestCent)) {
                bestMetric = m;
                bestCent = c;
                seed = q;
            }
        }

        LongOpenHashSet keepSet = new LongOpenHashSet(
                Math.max(maxInclusive, 16));
        keepSet.add(seed);
        // Only ANCHORED orders the frontier by distance from the seed; in LEGACY_INTERIOR
        // distFromSeed stays null and every candidate carries -1.
        LongIntOpenHashMap distFromSeed = anchored
                ? singleSourceBFS(seed, snapshot, caches, config, widthThreshold)
                : null;
        PriorityQueue<KeepCand> frontier =
                new PriorityQueue<>(keepComparatorFor(mode));
        Set<Long> enqueued = new HashSet<>();
        long[] neighbourScratch = new long[8];
        addKeepFrontier(
                seed, snapshot, keepSet, enqueued, frontier, keepMetric, centrality, distFromSeed,
                caches, config, widthThreshold, neighbourScratch);
        // Growth adds only canonical neighbours of quarts already kept, so the keep side stays
        // canonically connected. It stops at maxInclusive quarts, or earlier when the frontier
        // runs out.
        while (keepSet.size() < maxInclusive && !frontier.isEmpty()) {
            KeepCand best = frontier.poll();
            if (keepSet.contains(best.quart)) continue;
            keepSet.add(best.quart);
            addKeepFrontier(
                    best.quart, snapshot, keepSet, enqueued, frontier, keepMetric, centrality,
                    distFromSeed, caches, config, widthThreshold, neighbourScratch);
        }
        return keepSet;
    }

    private static void addKeepFrontier(
            long source,
            Snapshot snapshot,
            LongOpenHashSet keepSet,
            Set<Long> enqueued,
            PriorityQueue<KeepCand> frontier,
            LongIntOpenHashMap keepMetric,
            LongIntOpenHashMap centrality,
            LongIntOpenHashMap distFromSeed,
            Caches caches,
            Config config,
            double widthThreshold,
            long[] neighbours) {
        int neighbourCount = canonicalNeighboursInRegion(
                source, snapshot.regionQuarts, caches, config, widthThreshold, neighbours);
        for (int i = 0; i < neighbourCount; i++) {
            long n = neighbours[i];
            if (keepSet.contains(n)) continue;
            if (enqueued.add(n)) {
                frontier.add(
                        new KeepCand(
                                n,
                                keepMetric.getOrDefault(n, -1),
                                centrality.getOrDefault(n, -1),
                                distFromSeed == null
                                        ? -1
                                        : distFromSeed.getOrDefault(n, Integer.MAX_VALUE)));
            }
        }
    }

    // ------------------------------------------------------------------
    // Shell-side: seed collection + ordered fill + minimum-size repair.
    // ------------------------------------------------------------------

    private record ShellSeed(long seedQuart, long sourceSeed, BiomeType label) {}

    /**
     * Quarts already probed, split by verdict. Sets are created lazily on first use, so null means
     * no quart has that verdict yet.
     */
    private static final class ExteriorProbeMemo {
        LongOpenHashSet probedStable;
        LongOpenHashSet probedUnstable;
    }

    /**
     * One fill candidate. Every field except targetQuart and distance is copied unchanged from the
     * seed it grew from.
     */
    private record ShellFrontierEntry(
            long targetQuart,
            int distance,
            int multiplicity,
            int labelSortKey,
            BiomeType label,
            long sourceSeed) {}

    /**
     * Shell frontier ordering:
     * <ol>
     *   <li>primary: {@code distance} ASC</li>
     *   <li>tiebreak 1: {@code multiplicity} DESC</li>
     *   <li>tiebreak 2: {@code labelSortKey} ASC</li>
     *   <li>tiebreak 3: source seed quart signed-packed ASC</li>
     * </ol>
     */
    private static final Comparator<ShellFrontierEntry> SHELL_COMPARATOR = (a, b) -> {
        int c = Integer.compare(a.distance, b.distance);
        if (c != 0) return c;
        c = Integer.compare(b.multiplicity, a.multiplicity);
        if (c != 0) return c;
        c = Integer.compare(a.labelSortKey, b.labelSortKey);
        if (c != 0) return c;
        return Helpers.comparePackedQuarts(a.sourceSeed, b.sourceSeed);
    };

    /**
     * Cap on repair passes. Hitting it publishes the current labelling, which may still contain
     * sub-min components.
     */
    private static final int MAX_MIN_SIZE_ITER = 16;

    private static Map<Long, BiomeType> shellFill(
            LongOpenHashSet shell,
            LongOpenHashSet keepSet,
            Snapshot snapshot,
            BiomeType biome,
            Caches caches,
            Config config,
            double widthThreshold) {
        // An empty shell, where the keep side took the whole region, gives an empty labelling and
        // a successful plan, not null.
        if (shell.size() == 0) return new HashMap<>();

        // 1. Collect shell seeds from boundary contacts. Labels are
        //    resolved through the context-independent exterior probe;
        //    unresolved or illegal labels are skipped.
        List<ShellSeed> seeds = new ArrayList<>();
        Map<BiomeType, Integer> multiplicityPerLabel = new HashMap<>();
        ExteriorProbeMemo probeMemo = new ExteriorProbeMemo();
        boolean traceShell = DebugTrace.containsTarget(snapshot.regionQuarts);
        long[] shellNeighbourScratch = new long[8];
        for (BoundaryContact c : snapshot.boundaryContacts) {
            BiomeType label = resolveContextIndependentLabel(
                    c, caches, config, probeMemo, traceShell);
            if (label == null) continue;
            if (!config.isLegalReplacementLabel(biome, label)) continue;
            long source = c.sourcePackedQuart();
            // Multiplicity is counted once per contact, not once per seed. A keep-side source with
            // three shell neighbours adds three distance-0 seeds but raises its label's
            // multiplicity by one.
            if (shell.contains(source)) {
                seeds.add(new ShellSeed(source, source, label));
                multiplicityPerLabel.merge(label, 1, Integer::sum);
                continue;
            }
            // Source is on the keep side: seed through its canonical
            // shell neighbours instead.
            int shellNeighbourCount = canonicalNeighboursInRegion(
                    source, shell, caches, config, widthThreshold, shellNeighbourScratch);
            // A keep-side source with no canonical shell neighbour contributes neither seeds nor
            // multiplicity.
            if (shellNeighbourCount == 0) continue;
            multiplicityPerLabel.merge(label, 1, Integer::sum);
            for (int i = 0; i < shellNeighbourCount; i++) {
                long sn = shellNeighbourScratch[i];
                seeds.add(new ShellSeed(sn, source, label));
            }
        }
        // With no legal, context-independently stable exterior on any contact there is nothing to
        // grow from. Null here routes to the degenerate merge.
        if (seeds.isEmpty()) {
            if (DebugTrace.containsTarget(shell)
                    || DebugTrace.containsTarget(snapshot.regionQuarts)) {
                DebugTrace.log("  [PLANNER] shellFill seeds empty — POLICY_ABORT");
            }
            return null;
        }

        PriorityQueue<ShellFrontierEntry> pq = new PriorityQueue<>(SHELL_COMPARATOR);
        for (ShellSeed seed : seeds) {
            // Never null here: every seed's label was merged into multiplicityPerLabel when the
            // seed was added.
            int m = multiplicityPerLabel.get(seed.label);
            pq.add(
                    new ShellFrontierEntry(
                            seed.seedQuart,
                            0,
                            m,
                            Helpers.biomeSortKey(seed.label),
                            seed.label,
                            seed.sourceSeed));
        }

        Map<Long, BiomeType> shellTargets = new HashMap<>(shell.size() * 2);
        // Scratch buffer for per-iteration shell-canonical neighbours;
        // kept outside the pop loop so we avoid per-pop array alloc.
        long[] shellFillNeighbourScratch = new long[8];
        while (!pq.isEmpty()) {
            ShellFrontierEntry e = pq.poll();
            // The queue may hold several entries for one quart. The first one popped, being best
            // under SHELL_COMPARATOR, claims the quart, and later entries are dropped here.
            if (!shell.contains(e.targetQuart)) continue;
            if (shellTargets.containsKey(e.targetQuart)) continue;
            shellTargets.put(e.targetQuart, e.label);
            // Propagate along canonical 8-neighbours that are shell quarts.
            int neighbourCount = canonicalNeighboursInRegion(
                    e.targetQuart, shell, caches, config, widthThreshold, shellFillNeighbourScratch);
            for (int i = 0; i < neighbourCount; i++) {
                long n = shellFillNeighbourScratch[i];
                if (shellTargets.containsKey(n)) continue;
                // Propagated entries inherit the seed's multiplicity, sort key and source. A
                // label's priority is therefore fixed when it is seeded, and only distance grows.
                pq.add(
                        new ShellFrontierEntry(
                                n,
                                e.distance + 1,
                                e.multiplicity,
                                e.labelSortKey,
                                e.label,
                                e.sourceSeed));
            }
        }

        // Every shell quart should have a label. Quarts not reachable
        // from any seed get the label with the highest multiplicity.
        int[] unlabeled = {0};
        // Quarts left unlabelled are shell quarts that are not canonically connected to any seed.
        shell.forEach(q -> {
            if (!shellTargets.containsKey(q)) unlabeled[0]++;
        });
        if (unlabeled[0] > 0) {
            // Multiplicity is non-empty whenever seeds were found. The fallback is the label with
            // the most contacts, ties going to the lower biome sort key.
            BiomeType fallback = pickFallbackShellLabel(multiplicityPerLabel);
            if (fallback == null) {
                return null;
            }
            if (DebugTrace.containsTarget(shell)
                    || DebugTrace.containsTarget(snapshot.regionQuarts)) {
                DebugTrace.log("  [PLANNER] shellFill stragglers=" + unlabeled[0]
                        + "/" + shell.size() + " — filling with fallback "
                        + fallback.getMinecraftId());
            }
            // Fill unreachable shells; do not rewrite BFS-claimed quarts.
            shell.forEach(q -> {
                if (!shellTargets.containsKey(q)) {
                    shellTargets.put(q, fallback);
                }
            });
        }

        // The same probe memo goes into the repair, so contacts already classified during seeding
        // are not probed again.
        return enforceMinSizeInvariant(shellTargets, shell, keepSet, snapshot, biome, caches, config, probeMemo);
    }

    /** Record describing one connected shell-label component. */
    private record ShellComponent(BiomeType label, long[] quarts, long minQuart) {}

    /**
     * Minimum-size repair on the shell labelling. A sub-min component is
     * left alone when it touches exterior support for its own label;
     * otherwise it is reassigned to the dominant legal neighbour label,
     * folded into the keep side (singletons next to the keep side),
     * relabelled to a viable shell neighbour, or left as a sub-min islet.
     * A singleton with no other option aborts with {@code null}. Runs at
     * most {@code MAX_MIN_SIZE_ITER} passes.
     */
    private static Map<Long, BiomeType> enforceMinSizeInvariant(
            Map<Long, BiomeType> shellTargets,
            LongOpenHashSet shell,
            LongOpenHashSet keepSet,
            Snapshot snapshot,
            BiomeType regionBiome,
            Caches caches,
            Config config,
            ExteriorProbeMemo probeMemo) {
        // Quarts may have been folded out of the shell by an earlier step, but an empty shell
        // needs no repair at all.
        if (shell.size() == 0) return shellTargets;
        boolean trace = DebugTrace.containsTarget(snapshot.regionQuarts);

        // Shell source quarts of exterior contacts, grouped by the
        // context-independent label of the exterior.
        Map<BiomeType, LongOpenHashSet> exteriorAdjacents = new HashMap<>();
        for (BoundaryContact bc : snapshot.boundaryContacts) {
            long source = bc.sourcePackedQuart();
            // Only shell-side sources count as exterior support. Contacts from keep-side quarts
            // cannot support a shell component.
            if (!shell.contains(source)) continue;
            BiomeType ext = bc.exteriorBiome();
            if (!config.isLegalReplacementLabel(regionBiome, ext)) continue;
            BiomeType ciLabel = resolveContextIndependentLabel(
                    bc, caches, config, probeMemo, trace);
            // Legality is checked both on the raw exterior and on the resolved label. A contact is
            // kept only when the exterior is stable.
            if (ciLabel == null) continue;
            if (!config.isLegalReplacementLabel(regionBiome, ciLabel)) continue;
            exteriorAdjacents.computeIfAbsent(
                    ciLabel, k -> new LongOpenHashSet(8)).add(source);
        }

        // Each pass rebuilds components from the current labelling, since the previous pass may
        // have relabelled or folded quarts. Components are sorted by minQuart so the pass order is
        // deterministic.
        for (int iter = 0; iter < MAX_MIN_SIZE_ITER; iter++) {
            List<ShellComponent> components = computeShellComponents(shellTargets, shell);
            components.sort((a, b) ->
                    Helpers.comparePackedQuarts(a.minQuart, b.minQuart));

            // Viability is computed once per pass from the labelling at
            // the start of the pass; reassignments are collected and
            // applied only after the whole pass, so the order of the
            // pass does not affect its decisions. A component is viable
            // when it meets its label's min size or touches exterior
            // support for its label.
            Map<Long, Boolean> componentViability = new HashMap<>();
            Map<Long, ShellComponent> quartToComponent = new HashMap<>();
            for (ShellComponent d : components) {
                int dMinSize = config.getSizeThresholdForBiome(d.label);
                LongOpenHashSet dExt = exteriorAdjacents.get(d.label);
                // Viability is decided from the labelling at the start of the pass. Relabels made
                // later in the same pass do not change it, and folded quarts keep their old
                // component entry until the next pass.
                boolean viable = d.quarts.length >= dMinSize
                        || (dExt != null && anyOverlap(d.quarts, dExt));
                componentViability.put(d.minQuart, viable);
                for (long q : d.quarts) quartToComponent.put(q, d);
            }

            List<long[]> reassignQuarts = null;
            List<BiomeType> reassignLabels = null;
            for (ShellComponent comp : components) {
                int minSize = config.getSizeThresholdForBiome(comp.label);
                // Components at or above their label's min size are never touched by the repair.
                if (comp.quarts.length >= minSize) continue;
                LongOpenHashSet supportSet = exteriorAdjacents.get(comp.label);
                // A sub-min component touching exterior support for its
                // own label is kept as it is.
                if (supportSet != null && anyOverlap(comp.quarts, supportSet)) {
                    continue;
                }
                BiomeType newLabel = findDominantLegalNeighbor(
                        comp, shellTargets, shell, exteriorAdjacents, config);
                if (newLabel == null) {
                    // A singleton with a 4-ortho keep-side neighbour is
                    // folded into the keep side and removed from the
                    // shell.
                    if (comp.quarts.length == 1) {
                        // Folding needs a 4-orthogonal keep-side neighbour; a diagonal-only
                        // contact with the keep side does not qualify.
                        long stragglerQuart = comp.quarts[0];
                        long[] ortho = orthogonalNeighbours(
                                Helpers.unpackX(stragglerQuart),
                                Helpers.unpackZ(stragglerQuart));
                        boolean hasKeepNeighbour = false;
                        for (long n : ortho) {
                            if (keepSet.contains(n)) {
                                hasKeepNeighbour = true;
                                break;
                            }
                        }
                        if (hasKeepNeighbour) {
                            if (trace) DebugTrace.log(
                                    "  [PLANNER] shellFill minSize: folding 1-quart "
                                            + comp.label.getMinecraftId()
                                            + " straggler at ("
                                            + Helpers.unpackX(stragglerQuart) + ","
                                            + Helpers.unpackZ(stragglerQuart)
                                            + ") into keepSet");
                            // A fold mutates keepSet, shell and shellTargets immediately, unlike
                            // relabels, which wait for the end of the pass. The keep side can
                            // therefore end larger than maxInclusive. If the repair later returns
                            // null, the degenerate merge receives keepSet and shell with these
                            // folds already applied.
                            keepSet.add(stragglerQuart);
                            shell.remove(stragglerQuart);
                            shellTargets.remove(stragglerQuart);
                            continue;
                        }
                    }
                    // The only abort inside the repair: a one-quart component with no acceptable
                    // relabel and no 4-orthogonal keep-side neighbour. A null return sends
                    // planning to the degenerate merge.
                    if (comp.quarts.length == 1) {
                        // Singleton with no keep-side 4-ortho neighbour
                        // and no legal reassignment: abort.
                        if (trace) DebugTrace.log(
                                "  [PLANNER] shellFill minSize: no legal reassignment for singleton "
                                        + comp.label.getMinecraftId()
                                        + " straggler with no keep-set 4-ortho — POLICY_ABORT");
                        return null;
                    }
                    // Multi-quart sub-min component with no legal
                    // reassignment. If it touches a legal exterior of a
                    // different label, it is left for output-space
                    // merging. Otherwise relabel it to a viable shell
                    // neighbour's label, or leave it as a sub-min islet.
                    boolean mergeViable = false;
                    LongOpenHashSet componentSet = new LongOpenHashSet(Math.max(comp.quarts.length, 8));
                    for (long q : comp.quarts) componentSet.add(q);
                    for (BoundaryContact bc : snapshot.boundaryContacts) {
                        if (!componentSet.contains(bc.sourcePackedQuart())) continue;
                        BiomeType ext = bc.exteriorBiome();
                        // This test uses the raw exterior biome, not its context-independent
                        // label. A legal exterior of any other label counts, even if that exterior
                        // is itself unstable.
                        if (ext != comp.label && config.isLegalReplacementLabel(regionBiome, ext)) {
                            mergeViable = true;
                            break;
                        }
                    }
                    // The relabel target here is chosen among shell neighbours whose component was
                    // viable at the start of the pass. That avoids moving one sub-min component
                    // into another.
                    if (!mergeViable) {
                        BiomeType viableTarget = findDominantViableShellNeighbour(
                                comp, shellTargets, shell, componentSet,
                                componentViability, quartToComponent, config);
                        if (viableTarget != null) {
                            if (trace) DebugTrace.log(
                                    "  [PLANNER] shellFill minSize: §11 relabel "
                                            + comp.quarts.length + "-quart "
                                            + comp.label.getMinecraftId()
                                            + " → " + viableTarget.getMinecraftId()
                                            + " (output-merge probe failed; viable shell-neighbour found)");
                            if (reassignQuarts == null) {
                                reassignQuarts = new ArrayList<>();
                                reassignLabels = new ArrayList<>();
                            }
                            reassignQuarts.add(comp.quarts);
                            reassignLabels.add(viableTarget);
                            continue;
                        }
                        if (trace) DebugTrace.log(
                                "  [PLANNER] shellFill minSize: §11 skip-with-warning "
                                        + comp.quarts.length + "-quart "
                                        + comp.label.getMinecraftId()
                                        + " straggler — output-merge probe failed AND no viable shell-neighbour for relabel; publishing as sub-min islet");
                        continue;
                    }
                    if (trace) DebugTrace.log(
                            "  [PLANNER] shellFill minSize: skipping "
                                    + comp.quarts.length + "-quart "
                                    + comp.label.getMinecraftId()
                                    + " straggler — output-space merging");
                    continue;
                }
                if (trace) DebugTrace.log(
                        "  [PLANNER] shellFill minSize: reassigning "
                                + comp.quarts.length + "-quart "
                                + comp.label.getMinecraftId() + " → "
                                + newLabel.getMinecraftId());
                if (reassignQuarts == null) {
                    reassignQuarts = new ArrayList<>();
                    reassignLabels = new ArrayList<>();
                }
                reassignQuarts.add(comp.quarts);
                reassignLabels.add(newLabel);
            }
            // A pass that produced no relabels ends the repair, even if it folded stragglers or
            // left sub-min islets. Folds alone do not trigger another pass.
            if (reassignQuarts == null) return shellTargets;
            // Apply the pass's reassignments after the full pass.
            for (int i = 0; i < reassignQuarts.size(); i++) {
                long[] qs = reassignQuarts.get(i);
                BiomeType label = reassignLabels.get(i);
                for (long q : qs) shellTargets.put(q, label);
            }
        }
        // No convergence within MAX_MIN_SIZE_ITER passes: return the
        // current labelling, which may still contain sub-min components.
        if (trace) DebugTrace.log("  [PLANNER] shellFill minSize: did not converge in " + MAX_MIN_SIZE_ITER + " iterations — publishing convergence-cap state");
        return shellTargets;
    }

    /**
     * Components here use 4-orthogonal adjacency, while the fill spreads along canonical
     * 8-neighbours. A label that reached quarts only through a diagonal therefore forms separate
     * components, each checked against the min size on its own. Seeds are taken in signed packed
     * order, so component order and minQuart do not depend on hash iteration.
     */
    private static List<ShellComponent> computeShellComponents(
            Map<Long, BiomeType> shellTargets, LongOpenHashSet shell) {
        List<ShellComponent> components = new ArrayList<>();
        LongOpenHashSet visited = new LongOpenHashSet(Math.max(shell.size(), 16));
        long[] sorted = sortedQuarts(shell);
        // Iterative BFS over same-label 4-orthogonal neighbours; the
        // queue is reused across components.
        Deque<Long> queue = new ArrayDeque<>();
        // Reusable buffer collecting component quarts in discovery
        // order; grown on demand and copied out per component.
        long[] buf = new long[Math.max(shell.size(), 8)];
        for (long seed : sorted) {
            if (visited.contains(seed)) continue;
            BiomeType label = shellTargets.get(seed);
            queue.clear();
            queue.add(seed);
            visited.add(seed);
            int compLen = 0;
            buf[compLen++] = seed;
            long minQ = seed;
            while (!queue.isEmpty()) {
                long q = queue.poll();
                int x = Helpers.unpackX(q);
                int z = Helpers.unpackZ(q);
                long[] ortho = orthogonalNeighbours(x, z);
                for (long n : ortho) {
                    if (!shell.contains(n)) continue;
                    if (visited.contains(n)) continue;
                    if (shellTargets.get(n) != label) continue;
                    visited.add(n);
                    if (compLen == buf.length) {
                        long[] bigger = new long[buf.length * 2];
                        System.arraycopy(buf, 0, bigger, 0, compLen);
                        buf = bigger;
                    }
                    buf[compLen++] = n;
                    queue.add(n);
                    if (Helpers.comparePackedQuarts(n, minQ) < 0) minQ = n;
                }
            }
            long[] quarts = new long[compLen];
            System.arraycopy(buf, 0, quarts, 0, compLen);
            components.add(new ShellComponent(label, quarts, minQ));
        }
        return components;
    }

    /**
     * Finds the dominant legal neighbour label of {@code comp} among its
     * shell neighbours and exterior contacts. A label whose min size the
     * component does not reach is only accepted with its own exterior
     * support, or for a singleton merging into a shell neighbour.
     */
    private static BiomeType findDominantLegalNeighbor(
            ShellComponent comp,
            Map<Long, BiomeType> shellTargets,
            LongOpenHashSet shell,
            Map<BiomeType, LongOpenHashSet> exteriorAdjacents,
            Config config) {
        Map<BiomeType, Integer> counts = new HashMap<>();
        Set<BiomeType> shellNeighbourLabels = new HashSet<>();
        LongOpenHashSet componentSet = new LongOpenHashSet(Math.max(comp.quarts.length, 8));
        for (long q : comp.quarts) componentSet.add(q);
        // Shell-neighbour label tally.
        for (long q : comp.quarts) {
            int x = Helpers.unpackX(q);
            int z = Helpers.unpackZ(q);
            long[] ortho = orthogonalNeighbours(x, z);
            for (long n : ortho) {
                if (!shell.contains(n)) continue;
                if (componentSet.contains(n)) continue;
                BiomeType nLabel = shellTargets.get(n);
                if (nLabel == comp.label) continue;
                shellNeighbourLabels.add(nLabel);
                counts.merge(nLabel, 1, Integer::sum);
            }
        }
        // Exterior-contact label tally.
        for (Map.Entry<BiomeType, LongOpenHashSet> e : exteriorAdjacents.entrySet()) {
            BiomeType ext = e.getKey();
            if (ext == comp.label) continue;
            LongOpenHashSet adjSet = e.getValue();
            int count = 0;
            // Exterior support is weighted by how many component quarts touch that label's
            // exterior. A tally from shell neighbours counts each neighbouring quart edge.
            for (long q : comp.quarts) if (adjSet.contains(q)) count++;
            if (count > 0) counts.merge(ext, count, Integer::sum);
        }
        if (counts.isEmpty()) return null;
        BiomeType best = null;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;
        for (Map.Entry<BiomeType, Integer> e : counts.entrySet()) {
            BiomeType label = e.getKey();
            int count = e.getValue();
            int labelMin = config.getSizeThresholdForBiome(label);
            // A label whose min the component would not reach is accepted only when the component
            // touches exterior support for that label, or when a single quart joins an adjacent
            // shell label. Otherwise the relabel could itself produce a sub-min component.
            if (comp.quarts.length < labelMin) {
                LongOpenHashSet sameLabelExterior = exteriorAdjacents.get(label);
                boolean hasOwnExteriorSupport =
                        sameLabelExterior != null && anyOverlap(comp.quarts, sameLabelExterior);
                boolean isSingletonShellMerge =
                        comp.quarts.length == 1 && shellNeighbourLabels.contains(label);
                if (!hasOwnExteriorSupport && !isSingletonShellMerge) {
                    continue;
                }
            }
            int key = Helpers.biomeSortKey(label);
            if (count > bestCount
                    || (count == bestCount && key < bestKey)) {
                best = label;
                bestCount = count;
                bestKey = key;
            }
        }
        return best;
    }

    private static boolean anyOverlap(long[] quarts, LongOpenHashSet set) {
        for (long q : quarts) if (set.contains(q)) return true;
        return false;
    }

    /**
     * Counts, per label, the 4-orthogonal shell neighbours of
     * {@code comp} outside {@code componentSet} whose component is
     * viable in {@code componentViability}, and returns the label with
     * the highest count (tie-break by lower biome sort key). Returns
     * {@code null} when no viable shell neighbour exists.
     */
    private static BiomeType findDominantViableShellNeighbour(
            ShellComponent comp,
            Map<Long, BiomeType> shellTargets,
            LongOpenHashSet shell,
            LongOpenHashSet componentSet,
            Map<Long, Boolean> componentViability,
            Map<Long, ShellComponent> quartToComponent,
            Config config) {
        Map<BiomeType, Integer> counts = new HashMap<>();
        for (long q : comp.quarts) {
            int x = Helpers.unpackX(q);
            int z = Helpers.unpackZ(q);
            long[] ortho = orthogonalNeighbours(x, z);
            for (long n : ortho) {
                if (!shell.contains(n)) continue;
                if (componentSet.contains(n)) continue;
                BiomeType nLabel = shellTargets.get(n);
                if (nLabel == comp.label) continue;
                ShellComponent nComp = quartToComponent.get(n);
                if (nComp == null) continue;
                // A neighbour counts only if its component was viable at the start of this pass.
                Boolean v = componentViability.get(nComp.minQuart);
                if (v == null || !v) continue;
                counts.merge(nLabel, 1, Integer::sum);
            }
        }
        if (counts.isEmpty()) return null;
        BiomeType best = null;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;
        for (Map.Entry<BiomeType, Integer> e : counts.entrySet()) {
            BiomeType label = e.getKey();
            int count = e.getValue();
            int key = Helpers.biomeSortKey(label);
            if (count > bestCount
                    || (count == bestCount && key < bestKey)) {
                best = label;
                bestCount = count;
                bestKey = key;
            }
        }
        return best;
    }

    /**
     * Fallback: pick the shell label with the highest boundary-neighbour
     * multiplicity. Deterministic tie-break by
     * {@link Helpers#biomeSortKey}.
     */
    private static BiomeType pickFallbackShellLabel(Map<BiomeType, Integer> multiplicityPerLabel) {
        BiomeType best = null;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;
        for (Map.Entry<BiomeType, Integer> e : multiplicityPerLabel.entrySet()) {
            BiomeType label = e.getKey();
            int count = e.getValue();
            int key = Helpers.biomeSortKey(label);
            if (count > bestCount || (count == bestCount && key < bestKey)) {
                best = label;
                bestCount = count;
                bestKey = key;
            }
        }
        return best;
    }

    /**
     * Resolves the context-independent label of a contact's exterior:
     * the exterior biome when its 4-connected component reaches the
     * biome's min size, otherwise {@code null}. Max-bounded biomes always
     * resolve to {@code null}. Probe outcomes are memoized in
     * {@code memo}.
     */
    private static BiomeType resolveContextIndependentLabel(
            BoundaryContact contact,
            Caches caches,
            Config config,
            ExteriorProbeMemo memo,
            boolean trace) {
        BiomeType ext = contact.exteriorBiome();
        long exteriorPacked = contact.exteriorPackedQuart();
        int ex = Helpers.unpackX(exteriorPacked);
        int ez = Helpers.unpackZ(exteriorPacked);
        // Max-bounded biomes never resolve. Contacts with such an exterior never seed the shell
        // and never count as exterior support in the repair.
        if (config.hasMaxSizeThresholdForBiome(ext)) {
            if (trace) {
                DebugTrace.log("  [PLANNER] CI probe: exterior=(" + ex + "," + ez + ") biome=" + ext.getMinecraftId()
                        + " verdict=MAX_BOUNDED_UNCERTAIN");
            }
            return null;
        }
        // The stable and unstable sets hold every quart a probe visited. A later contact whose
        // exterior quart lies in an already probed part of a component is answered without another
        // probe. The same memo is passed from the shell fill into the repair, so verdicts are
        // reused there.
        if (memo.probedStable != null && memo.probedStable.contains(exteriorPacked)) {
            return ext;
        }
        if (memo.probedUnstable != null && memo.probedUnstable.contains(exteriorPacked)) {
            return null;
        }
        int minInclusive = config.getSizeThresholdForBiome(ext);
        LongOpenHashSet visited = Helpers.probeExterior4Conn(exteriorPacked, ext, caches, minInclusive);
        int probedSize = visited.size();
        // An exterior is stable when its probe, bounded by minInclusive, reaches that size. For
        // example, with min = 16, a probe that stops at 16 quarts is STABLE and one that ends at
        // 15 is UNSTABLE.
        if (probedSize >= minInclusive) {
            if (memo.probedStable == null) {
                memo.probedStable = new LongOpenHashSet(Math.max(probedSize, 16));
            }
            LongOpenHashSet stableMemo = memo.probedStable;
            visited.forEach(stableMemo::add);
            if (trace) {
                DebugTrace.log("  [PLANNER] CI probe: exterior=(" + ex + "," + ez + ") biome=" + ext.getMinecraftId()
                        + " probedSize=" + probedSize + " min=" + minInclusive + " verdict=STABLE");
            }
            return ext;
        }
        if (memo.probedUnstable == null) {
            memo.probedUnstable = new LongOpenHashSet(Math.max(probedSize, 16));
        }
        LongOpenHashSet unstableMemo = memo.probedUnstable;
        visited.forEach(unstableMemo::add);
        if (trace) {
            DebugTrace.log("  [PLANNER] CI probe: exterior=(" + ex + "," + ez + ") biome=" + ext.getMinecraftId()
                    + " probedSize=" + probedSize + " min=" + minInclusive + " verdict=UNSTABLE");
        }
        return null;
    }

    /**
     * Computes, for every shell quart, the size of its same-label
     * 4-orthogonal component within {@code shellTargets}.
     */
    private static Map<Long, Integer> computeShellComponentSizes(
            Map<Long, BiomeType> shellTargets) {
        // An empty labelling gives an immutable empty map.
        if (shellTargets.isEmpty()) return Collections.emptyMap();
        Map<Long, Integer> sizes = new HashMap<>(shellTargets.size() * 2);
        Set<Long> visited = new HashSet<>(shellTargets.size() * 2);
        Deque<Long> queue = new ArrayDeque<>();
        List<Long> componentBuf = new ArrayList<>();
        // Components are found over the keys of shellTargets with 4-orthogonal adjacency. Every
        // quart of a component gets that component's size.
        for (Map.Entry<Long, BiomeType> e : shellTargets.entrySet()) {
            long seed = e.getKey();
            if (visited.contains(seed)) continue;
            BiomeType label = e.getValue();
            componentBuf.clear();
            queue.clear();
            queue.add(seed);
            visited.add(seed);
            componentBuf.add(seed);
            while (!queue.isEmpty()) {
                long q = queue.poll();
                int x = Helpers.unpackX(q);
                int z = Helpers.unpackZ(q);
                for (long n : orthogonalNeighbours(x, z)) {
                    if (visited.contains(n)) continue;
                    BiomeType nl = shellTargets.get(n);
                    if (nl == label) {
                        visited.add(n);
                        componentBuf.add(n);
                        queue.add(n);
                    }
                }
            }
            int size = componentBuf.size();
            for (long q : componentBuf) sizes.put(q, size);
        }
        return sizes;
    }

    /**
     * Canonical 8-neighbour walk. Returns the neighbours of
     * {@code current} that are in {@code vertexSet} and canonically
     * adjacent, sorted by signed packed quart.
     *
     * <p>Canonicality: orthogonal neighbours always count; a diagonal
     * neighbour counts iff {@code thin(current) OR thin(n)}.
     *
     * <p>The caller chooses {@code vertexSet}: region quarts for the
     * keep-side metrics, shell quarts for the shell fill.
     */
    private static int canonicalNeighboursInRegion(
            long current,
            LongOpenHashSet vertexSet,
            Caches caches,
            Config config,
            double widthThreshold,
            long[] out) {
        int cx = Helpers.unpackX(current);
        int cz = Helpers.unpackZ(current);
        boolean currentThin;
        currentThin = caches.getWidth().getWidth(cx, cz, caches.getNoise(), config)
                <= widthThreshold;
        int n = 0;
        // Orthogonals (always canonical).
        long v = Helpers.packQuart(cx - 1, cz);
        if (vertexSet.contains(v)) out[n++] = v;
        v = Helpers.packQuart(cx, cz - 1);
        if (vertexSet.contains(v)) out[n++] = v;
        v = Helpers.packQuart(cx, cz + 1);
        if (vertexSet.contains(v)) out[n++] = v;
        v = Helpers.packQuart(cx + 1, cz);
        if (vertexSet.contains(v)) out[n++] = v;
        // Diagonals, gated on thinness.
        n = addDiagonalIfConnected(cx - 1, cz - 1, currentThin, vertexSet, caches, config, widthThreshold, out, n);
        n = addDiagonalIfConnected(cx - 1, cz + 1, currentThin, vertexSet, caches, config, widthThreshold, out, n);
        n = addDiagonalIfConnected(cx + 1, cz - 1, currentThin, vertexSet, caches, config, widthThreshold, out, n);
        n = addDiagonalIfConnected(cx + 1, cz + 1, currentThin, vertexSet, caches, config, widthThreshold, out, n);
        // Deterministic signed packed-quart order.
        Helpers.sortPackedQuartsSigned(out, n);
        return n;
    }

    private static int addDiagonalIfConnected(
            int nx, int nz,
            boolean currentThin,
            LongOpenHashSet vertexSet,
            Caches caches,
            Config config,
            double widthThreshold,
            long[] out,
            int n) {
        long v = Helpers.packQuart(nx, nz);
        // Membership is tested before width, so width is only looked up for in-set diagonals when
        // current is not thin.
        if (!vertexSet.contains(v)) return n;
        boolean take;
        if (currentThin) {
            take = true;
        } else {
            take = caches.getWidth().getWidth(nx, nz, caches.getNoise(), config)
                    <= widthThreshold;
        }
        if (take) out[n++] = v;
        return n;
    }

    // ------------------------------------------------------------------
    // Geometry helpers.
    // ------------------------------------------------------------------

    private static long[] orthogonalNeighbours(int cx, int cz) {
        // The returned array is one per-thread scratch buffer shared by every call on that thread.
        // Its contents are valid only until the next orthogonalNeighbours call there, so a caller
        // must finish iterating before calling it again, and calls must not be nested.
        long[] out = ORTHOGONAL_NEIGHBOUR_SCRATCH.get();
        out[0] = Helpers.packQuart(cx - 1, cz);
        out[1] = Helpers.packQuart(cx, cz - 1);
        out[2] = Helpers.packQuart(cx, cz + 1);
        out[3] = Helpers.packQuart(cx + 1, cz);
        return out;
    }

    private static long[] diagonalNeighbours(int cx, int cz) {
        // Same per-thread scratch contract as orthogonalNeighbours: consume the four diagonals
        // before the next call on this thread.
        long[] out = DIAGONAL_NEIGHBOUR_SCRATCH.get();
        out[0] = Helpers.packQuart(cx - 1, cz - 1);
        out[1] = Helpers.packQuart(cx - 1, cz + 1);
        out[2] = Helpers.packQuart(cx + 1, cz - 1);
        out[3] = Helpers.packQuart(cx + 1, cz + 1);
        return out;
    }

    /**
     * Snapshot of the set in signed packed order, the deterministic iteration order used
     * throughout the planner.
     */
    private static long[] sortedQuarts(LongOpenHashSet set) {
        long[] arr = new long[set.size()];
        int[] i = {0};
        set.forEach(p -> arr[i[0]++] = p);
        Helpers.sortPackedQuartsSigned(arr, arr.length);
        return arr;
    }

    /**
     * Keep-side metric mode. ANCHORED measures the metric from contacts
     * whose exterior is not a legal replacement label and prefers small
     * values; LEGACY_INTERIOR measures it from all boundary contacts and
     * prefers large (interior) values.
     */
    enum KeepMetricMode {
        LEGACY_INTERIOR, // max-first interior-side metric
        ANCHORED // min-first anchored metric
    }

    /**
     * The set must be non-empty: arr[0] on an empty array throws.
     */
    private static long signedMinimum(LongOpenHashSet set) {
        long[] arr = sortedQuarts(set);
        return arr[0];
    }

    /**
     * Returns a new set; neither input is modified.
     */
    private static LongOpenHashSet subtract(LongOpenHashSet whole, LongOpenHashSet remove) {
        LongOpenHashSet out = new LongOpenHashSet(Math.max(whole.size() - remove.size(), 16));
        whole.forEach(q -> {
            if (!remove.contains(q)) out.add(q);
        });
        return out;
    }
}

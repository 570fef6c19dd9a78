/*
 * Decides how a same-biome region that is too large should be split into a kept core and a
 * relabelled shell, without writing anything itself. The packed-start entry first gathers the
 * region with a priority-ordered flood over orthogonal and width-gated diagonal neighbours,
 * recording every exterior contact. Both entries then look up the XRegionMemo under the region's
 * signed-minimum quart. Planning computes boundary distances and a double-sweep centrality, grows
 * a keep-set to a target reduced by an absorber reserve, fills the shell from stable legal
 * exterior contacts in nearest-seed order, and repairs undersized shell components; on failure it
 * tries a single-separator range partition, then a degenerate merge, before aborting. Neighbour
 * lookups share per-thread scratch buffers, so each result must be consumed before the next lookup
 * on the same thread.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongArrayQueue;
import com.qualetia.algorithm.cache.LongHeapPriorityQueue;
import com.qualetia.algorithm.cache.LongIntOpenHashMap;
import com.qualetia.algorithm.cache.LongOpenHashMap;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.XRegionMemo;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Plans the split of an oversized region into a kept core and a relabelled
 * shell.
 *
 * <p>The planner snapshots the region, grows a keep-set from a distance
 * metric, and fills the remaining shell with legal exterior labels while
 * trying to keep every shell component at or above its minimum size. It does
 * not write anything; it returns an {@link OversizedRegionPlan} (or an abort
 * outcome) for the caller to apply. Successful plans are sealed into the
 * {@link XRegionMemo}.
 */
public final class OversizedRegionPlanner {

    // Per-thread neighbour scratch buffers. Each caller finishes iterating the
    // returned buffer before requesting neighbours of the next vertex.
    private static final ThreadLocal<long[]> ORTHOGONAL_NEIGHBOUR_SCRATCH =
        ThreadLocal.withInitial(() -> new long[4]);

    /**
     * Kept apart from the orthogonal buffer so a diagonal lookup never overwrites orthogonal
     * results; the same rule holds, since each call refills and returns this one per-thread array.
     */
    private static final ThreadLocal<long[]> DIAGONAL_NEIGHBOUR_SCRATCH =
        ThreadLocal.withInitial(() -> new long[4]);

    /** Outcome of a planner attempt. Caller MUST handle every variant. */
    public enum Outcome {
        /** Plan produced. */
        SUCCESS,
        /**
         * The full-region snapshot exceeded the planner budget
         * ({@link Config#getOversizedPlannerBudgetCap()}).
         */
        BUDGET_ABORT,
        /**
         * The input couldn't be served by the oversized path (e.g. the
         * {@code neverReplace} guard did not authorize it, or no legal shell
         * labelling was found). Caller preserves the source region.
         */
        POLICY_ABORT
    }

    /** Planner result: outcome, the quarts visited, and the plan on success. */
    public record Result(
        Outcome outcome,
        LongOpenHashSet visitedQuarts,
        OversizedRegionPlan plan
    ) {}

    /**
     * Chooses how the keep-set grows. ANCHORED is used when some perimeter quart touches an
     * exterior that is not a legal replacement label: the seed is the quart with the smallest keep
     * metric (an anchor itself has 0) and growth prefers quarts nearest that seed. LEGACY_INTERIOR
     * is used otherwise: the metric is distance from any boundary quart, the seed maximises it,
     * and growth prefers deeper quarts.
     */
    enum KeepMetricMode {
        LEGACY_INTERIOR,
        ANCHORED
    }

    /**
     * Static-only holder; no instances are created.
     */
    private OversizedRegionPlanner() {}

    /**
     * Plans from a packed start quart. A null snapshot means the same-biome region reached
     * plannerBudget + 1 quarts, giving BUDGET_ABORT with no plan; otherwise a sealed plan for the
     * region key is returned as is, or a new plan is made and sealed on success. minInclusive only
     * appears in the trace line; the keep floor comes from the biome's configured size threshold.
     */
    public static Result plan(long startPacked, BiomeType biome,
                              int minInclusive, int maxInclusive,
                              Caches caches, Config config) {
        final int plannerBudget = plannerBudget(config);
        final double widthThreshold = config.getWidthThreshold();
        // Decides once whether this start quart is traced; the flag is passed on so the rest of
        // planning logs to the same targets.
        final boolean startIsDebugTarget = DebugTrace.isTarget(startPacked);
        if (startIsDebugTarget) {
            DebugTrace.logQuart(Helpers.unpackX(startPacked), Helpers.unpackZ(startPacked),
                    "====== [PLANNER] plan(" + Helpers.unpackX(startPacked) + ","
                            + Helpers.unpackZ(startPacked) + ") biome=" + biome.getMinecraftId()
                            + " min=" + minInclusive + " max=" + maxInclusive
                            + " plannerBudget=" + plannerBudget + " ======");
        }

        // Null here only when the flood visited more than plannerBudget quarts; with a budget of
        // 500 the scan stops right after the 501st quart and reports the region as too large.
        Snapshot snapshot =
            collectFullSnapshot(startPacked, biome, caches, config, plannerBudget, widthThreshold);
        if (snapshot == null) {
            if (startIsDebugTarget) {
                DebugTrace.logQuart(Helpers.unpackX(startPacked), Helpers.unpackZ(startPacked),
                        "  [PLANNER] BUDGET_ABORT (region > " + plannerBudget + ")");
            }
            // The aborted snapshot kept none of its sets, so a second flood collects the visited
            // quarts alone, stopping once it holds plannerBudget + 1 quarts.
            return new Result(
                Outcome.BUDGET_ABORT,
                collectVisitedOnlyForBudgetAbort(
                    startPacked, biome, caches, config, plannerBudget + 1, widthThreshold),
                null);
        }
        // If a sealed oversized plan already exists for this region key,
        // return it without re-planning.
        long regionKey = signedMinimum(snapshot.regionQuarts);
        // The key is the smallest quart of the region in signed packed order, so every start quart
        // inside the same region maps to the same memo entry.
        XRegionMemo memo = caches.getXRegionMemo();
        XRegionMemo.XRegionEntry entry = memo.get(regionKey);
        // Only a sealed entry whose outcome is an oversized plan counts as a hit; any other entry
        // kind falls through to fresh planning. On a hit the cached plan's own quart set is
        // reported as visited.
        if (entry instanceof XRegionMemo.XRegionEntry.Sealed sealed
                && sealed.outcome() instanceof XRegionMemo.XRegionOutcome.OversizedPlan cached) {
            return new Result(Outcome.SUCCESS, cached.plan().regionQuarts(), cached.plan());
        }
        Result result = planFromInternalSnapshot(
            snapshot, biome, maxInclusive, caches, config, startIsDebugTarget, widthThreshold);
        // Sealing after planning lets later calls for any quart in this region return the same
        // plan instead of planning again; abort outcomes are not sealed.
        maybeSealOversized(memo, regionKey, maxInclusive, result);
        return result;
    }

    /**
     * Seals only successful results that carry a plan. The plan is frozen first, and the frozen
     * plan's region quarts are handed to the memo together with an outcome that also records the
     * region key and maxInclusive.
     */
    private static void maybeSealOversized(XRegionMemo memo, long regionKey,
                                           int maxInclusive, Result result) {
        if (result.outcome() == Outcome.SUCCESS && result.plan() != null) {
            // Freeze the plan before sealing it into the memo.
            OversizedRegionPlan frozen = result.plan().freezeForSeal();
            memo.seal(regionKey,
                new XRegionMemo.XRegionOutcome.OversizedPlan(
                    frozen, regionKey, maxInclusive),
                frozen.regionQuarts());
        }
    }

    /**
     * Pre-scanned entry. Same contract as the packed-start overload but
     * consumes a {@link RegionSnapshot} and skips the internal BFS.
     */
    public static Result plan(RegionSnapshot preScanned, BiomeType biome,
                              int maxInclusive, Caches caches, Config config) {
        // Unlike the packed-start entry, no budget check runs here: the caller's region is planned
        // whatever its size, and its key is taken from the pre-scan instead of being recomputed.
        final double widthThreshold = config.getWidthThreshold();
        // Tracing turns on if any quart of the region is a debug target, since there is no single
        // start quart here.
        final boolean startIsDebugTarget = DebugTrace.containsTarget(preScanned.regionQuarts());
        if (startIsDebugTarget) {
            DebugTrace.logToTargets(preScanned.regionQuarts(),
                "====== [PLANNER] planFromSnapshot(size=" + preScanned.regionQuarts().size()
                    + ") biome=" + biome.getMinecraftId()
                    + " max=" + maxInclusive + " ======");
        }
        // Return a sealed plan on memo hit; otherwise plan and seal.
        long regionKey = preScanned.regionKey();
        XRegionMemo memo = caches.getXRegionMemo();
        XRegionMemo.XRegionEntry entry = memo.get(regionKey);
        if (entry instanceof XRegionMemo.XRegionEntry.Sealed sealed
                && sealed.outcome() instanceof XRegionMemo.XRegionOutcome.OversizedPlan cached) {
            return new Result(Outcome.SUCCESS, cached.plan().regionQuarts(), cached.plan());
        }
        // Wraps the pre-scanned region, contacts and per-biome counts in the internal snapshot so
        // both entries share planFromInternalSnapshot.
        Snapshot snapshot = new Snapshot(
            preScanned.regionQuarts(),
            preScanned.boundaryContacts(),
            preScanned.boundaryNeighborCounts());
        Result result = planFromInternalSnapshot(
            snapshot, biome, maxInclusive, caches, config, startIsDebugTarget, widthThreshold);
        maybeSealOversized(memo, regionKey, maxInclusive, result);
        return result;
    }

    /**
     * Runs the planning pipeline on a finished snapshot: policy guard, perimeter sources, keep
     * metric, centrality, keep target, keep-set growth, then shell labelling. Every path reports
     * the whole region as visited. A null from shellFill hands the same metrics to the
     * range-partition fallback and then to the degenerate merge before POLICY_ABORT is returned.
     */
    private static Result planFromInternalSnapshot(
            Snapshot snapshot, BiomeType biome,
            int maxInclusive, Caches caches, Config config,
            boolean startIsDebugTarget, double widthThreshold) {
        boolean traceRegion = startIsDebugTarget
            || DebugTrace.containsTarget(snapshot.regionQuarts);
        if (traceRegion) {
            StringBuilder sb = new StringBuilder("  [PLANNER] snapshot size=")
                .append(snapshot.regionQuarts.size())
                .append(" contacts=").append(snapshot.boundaryContacts.size())
                .append(" boundary=");
            for (var e : snapshot.boundaryNeighborCounts.entrySet()) {
                sb.append(e.getKey().getMinecraftId()).append("=").append(e.getValue()).append(" ");
            }
            DebugTrace.logToTargets(snapshot.regionQuarts, sb.toString());
        }

        // A biome listed in neverReplace may only be split when checkIntraGroupException accepts
        // its boundary counts; otherwise the region is left as it is.
        if (config.getNeverReplace().contains(biome)) {
            if (!ChunkCleanupEngine.checkIntraGroupException(biome, snapshot.boundaryNeighborCounts, config)) {
                if (traceRegion) DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] POLICY_ABORT (neverReplace without intra-group exception)");
                return new Result(Outcome.POLICY_ABORT, snapshot.regionQuarts, null);
            }
        }

        // allBoundarySources holds every region quart with a recorded contact; anchorSources is
        // the subset whose exterior biome is not a legal replacement for this biome, so an empty
        // anchor set means every neighbour could take shell quarts.
        PerimeterSources perimeterSources =
            extractPerimeterSources(snapshot, biome, config);
        KeepMetricMode keepMetricMode;
        LongOpenHashSet metricSources;
        // With no anchors every boundary quart becomes a distance source; otherwise only the
        // anchors are, so the metric measures closeness to exteriors that cannot take quarts.
        if (perimeterSources.anchorSources.size() == 0) {
            keepMetricMode = KeepMetricMode.LEGACY_INTERIOR;
            metricSources = perimeterSources.allBoundarySources;
        } else {
            keepMetricMode = KeepMetricMode.ANCHORED;
            metricSources = perimeterSources.anchorSources;
        }
        // Multi-source distance, in canonical adjacency steps, from the chosen sources to every
        // reachable region quart; growKeepSet uses it both to pick the seed and to rank
        // candidates.
        LongIntOpenHashMap keepMetric =
            multiSourceKeepMetricBFS(
                metricSources, snapshot, caches, config, widthThreshold);
        long signedMin = signedMinimum(snapshot.regionQuarts);
        LongIntOpenHashMap distFromMin =
            singleSourceBFS(signedMin, snapshot, caches, config, widthThreshold);
        // Double sweep: the quart farthest from the signed minimum gives endpoint A, and the quart
        // farthest from A gives endpoint B, approximating the two ends of the region's longest
        // path.
        long endpointA = farthestQuart(snapshot.regionQuarts, distFromMin);
        LongIntOpenHashMap distFromA =
            singleSourceBFS(endpointA, snapshot, caches, config, widthThreshold);
        long endpointB = farthestQuart(snapshot.regionQuarts, distFromA);
        LongIntOpenHashMap distFromB =
            singleSourceBFS(endpointB, snapshot, caches, config, widthThreshold);
        // Centrality is the distance to the nearer endpoint, so it peaks midway along the A–B
        // path. In a straight strip of seven quarts with A and B at the two ends, the middle quart
        // scores min(3, 3) = 3 and both ends score 0.
        LongIntOpenHashMap centrality = new LongIntOpenHashMap(snapshot.regionQuarts.size() * 2);
        long[] sortedRegion = sortedQuarts(snapshot.regionQuarts);
        for (long q : sortedRegion) {
            // A quart the sweep did not reach defaults to Integer.MAX_VALUE, so min falls back to
            // the other distance, or stays at MAX_VALUE if neither sweep reached it.
            int a = distFromA.getOrDefault(q, Integer.MAX_VALUE);
            int b = distFromB.getOrDefault(q, Integer.MAX_VALUE);
            centrality.put(q, Math.min(a, b));
        }

        // The keep target leaves room for small adjacent regions that could be relabelled into
        // this biome, then is floored at the biome's minimum size. With maxInclusive 100, a
        // reserve of 12 and a minimum of 40 the target is 88; a reserve of 70 would give 30,
        // raised to 40.
        int keepTarget = maxInclusive
            - estimateAbsorberReserve(
                snapshot, biome, maxInclusive, caches, config);
        keepTarget = Math.max(config.getSizeThresholdForBiome(biome), keepTarget);

        // The keep-set may stop short of the target when its frontier runs out; every region quart
        // not kept becomes shell.
        LongOpenHashSet keepSet =
            growKeepSet(snapshot, keepMetric, centrality,
                keepTarget, caches, config, widthThreshold, sortedRegion,
                keepMetricMode);
        LongOpenHashSet shell = subtract(snapshot.regionQuarts, keepSet);

        if (traceRegion) {
            DebugTrace.logToTargets(snapshot.regionQuarts,
                "  [PLANNER] keepMetricMode=" + keepMetricMode
                    + " keepSet.size=" + keepSet.size() + " shell.size=" + shell.size());
        }

        // Labels every shell quart, or returns null when no legal seed exists or the minimum-size
        // repair has to abort. The repair can fold shell quarts into keepSet and remove them from
        // shell, so both sets may differ afterwards.
        Map<Long, BiomeType> shellTargets = shellFill(shell, keepSet, snapshot, biome, caches, config, widthThreshold);
        if (shellTargets == null) {
            // First fallback, only for biomes with a maximum size: re-partition the region with
            // one separator label over a range of keep targets.
            Result partitionResult = tryRangePartitionShellPlan(
                snapshot, biome, keepMetric, centrality, caches, config,
                widthThreshold, sortedRegion, keepMetricMode, traceRegion);
            if (partitionResult != null) {
                return partitionResult;
            }
            // Second fallback: keep the current keep-set and shell but give the whole shell one
            // merge target, or keep the entire region when it fits within the soft overflow
            // allowance.
            Result degenerateResult = tryDegenerateMergePlan(
                snapshot, biome, keepSet, shell, caches, config, traceRegion);
            if (degenerateResult != null) {
                return degenerateResult;
            }
            if (traceRegion) DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] POLICY_ABORT (shellFill returned null — no legal seed or unreachable component)");
            return new Result(Outcome.POLICY_ABORT, snapshot.regionQuarts, null);
        }
        if (traceRegion) {
            Map<BiomeType, Integer> labelCounts = new HashMap<>();
            for (BiomeType t : shellTargets.values()) labelCounts.merge(t, 1, Integer::sum);
            StringBuilder sb = new StringBuilder("  [PLANNER] SUCCESS shell labels: ");
            for (var e : labelCounts.entrySet()) sb.append(e.getKey().getMinecraftId()).append("=").append(e.getValue()).append(" ");
            DebugTrace.logToTargets(snapshot.regionQuarts, sb.toString());
        }

        // Maps every shell quart to the size of its 4-connected same-label component, stored in
        // the plan alongside the labels.
        Map<Long, Integer> shellComponentSizes = computeShellComponentSizes(shellTargets);
        OversizedRegionPlan plan = new OversizedRegionPlan(
            snapshot.regionQuarts,
            keepSet,
            shellTargets,
            shellComponentSizes,
            true);
        return new Result(Outcome.SUCCESS, snapshot.regionQuarts, plan);
    }

    /**
     * The planner budget is exactly the configured cap; the snapshot flood and the budget-abort
     * scan both derive their limits from this value.
     */
    public static int plannerBudget(Config config) {
        return config.getOversizedPlannerBudgetCap();
    }

    /**
     * Range-bounded fallback: keep a prefix of the keep order and relabel the
     * rest of the region with a single separator biome, trying every keep
     * target between the source's minimum and maximum size.
     */
    private static Result tryRangePartitionShellPlan(
            Snapshot snapshot, BiomeType regionBiome,
            LongIntOpenHashMap keepMetric, LongIntOpenHashMap centrality,
            Caches caches, Config config, double widthThreshold,
            long[] sortedRegion, KeepMetricMode keepMetricMode, boolean trace) {
        // Range partition needs a maximum size for the source biome, since every keep target tried
        // and every source component kept must fit under it.
        if (!config.hasMaxSizeThresholdForBiome(regionBiome)) {
            return null;
        }
        BiomeType separator = selectRangePartitionSeparator(snapshot, regionBiome, config);
        if (separator == null) {
            return null;
        }
        int sourceMin = config.getSizeThresholdForBiome(regionBiome);
        int keepMax = config.getMaxSizeThresholdForBiome(regionBiome);
        int separatorMin = config.getSizeThresholdForBiome(separator);
        // The keep order is grown once up to keepMax and each attempt takes a prefix of it, so
        // keep-sets for different targets are nested and follow the same priority order.
        long[] keepOrder = growKeepOrder(snapshot, keepMetric, centrality,
            keepMax, caches, config, widthThreshold, sortedRegion, keepMetricMode);
        // Targets are tried from smallest to largest and the first workable one wins; with a
        // minimum of 20 and a maximum of 30 at most 11 partitions are attempted.
        for (int keepTarget = sourceMin; keepTarget <= keepMax; keepTarget++) {
            Result result = tryRangePartitionShellPlanForKeepTarget(
                snapshot, regionBiome, separator, keepTarget, separatorMin,
                config, keepOrder, trace);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Tests one keep target: keep the first keepTarget quarts of the keep order, label the rest
     * with the separator, then repair undersized separator components by folding them into the
     * source. Returns null unless every separator component reaches separatorMin and every source
     * component lies within [sourceMin, keepMax].
     */
    private static Result tryRangePartitionShellPlanForKeepTarget(
            Snapshot snapshot, BiomeType regionBiome, BiomeType separator,
            int keepTarget, int separatorMin, Config config, long[] keepOrder,
            boolean trace) {
        // Quick reject before building sets: with a region of 50, a target of 45 and a separator
        // minimum of 8, only 5 quarts would remain, which is below 8.
        if (snapshot.regionQuarts.size() - keepTarget < separatorMin) {
            return null;
        }
        LongOpenHashSet keepSet = keepSetPrefix(keepOrder, keepTarget);
        LongOpenHashSet shell = subtract(snapshot.regionQuarts, keepSet);
        // Checked again on the real shell because keepSetPrefix returns fewer quarts than
        // keepTarget when the keep order is shorter, which enlarges the shell.
        if (shell.size() < separatorMin) {
            return null;
        }
        Map<Long, BiomeType> shellTargets = new HashMap<>(Math.max(shell.size() * 2, 16));
        shell.forEach(q -> shellTargets.put(q, separator));
        int keepMax = config.getMaxSizeThresholdForBiome(regionBiome);
        boolean changed;
        // Fold undersized separator components back into the source until
        // the partition stops changing; any component that can be neither
        // folded nor kept as a valid source component rejects this target.
        do {
            changed = false;
            // Components are recomputed on each pass since folding removes quarts from the shell;
            // within one pass keepSet.size() keeps growing, so later folds in the same pass see
            // the quarts already added.
            List<ShellComponent> components = computeShellComponents(shellTargets, shell);
            for (ShellComponent comp : components) {
                if (comp.quarts.length >= separatorMin) {
                    continue;
                }
                boolean hasKeepNeighbour = hasKeep4Neighbour(comp, keepSet);
                // An undersized separator component touching the keep-set orthogonally joins it
                // when the enlarged keep-set stays within keepMax; with 28 kept, a 3-quart
                // component and keepMax 30, the total 31 exceeds the cap, so it is not folded.
                if (hasKeepNeighbour && keepSet.size() + comp.quarts.length <= keepMax) {
                    if (trace) {
                        DebugTrace.logToTargets(snapshot.regionQuarts,
                            "  [PLANNER] range-partition shell: folding adjacent " + comp.quarts.length
                                + "-quart " + separator.getMinecraftId() + " component into source keepSet");
                    }
                    for (long q : comp.quarts) {
                        keepSet.add(q);
                        shell.remove(q);
                        shellTargets.remove(q);
                    }
                    changed = true;
                    continue;
                }
                int sourceMin = config.getSizeThresholdForBiome(regionBiome);
                // A component with no kept orthogonal neighbour can still become its own source
                // component if its size already lies within [sourceMin, keepMax]; it is added to
                // keepSet and checked with the other source components below.
                if (!hasKeepNeighbour && comp.quarts.length >= sourceMin && comp.quarts.length <= keepMax) {
                    if (trace) {
                        DebugTrace.logToTargets(snapshot.regionQuarts,
                            "  [PLANNER] range-partition shell: preserving isolated " + comp.quarts.length
                                + "-quart source component");
                    }
                    for (long q : comp.quarts) {
                        keepSet.add(q);
                        shell.remove(q);
                        shellTargets.remove(q);
                    }
                    changed = true;
                    continue;
                }
                if (trace) {
                    DebugTrace.logToTargets(snapshot.regionQuarts,
                        "  [PLANNER] range-partition shell rejected: " + comp.quarts.length + "-quart "
                            + separator.getMinecraftId() + " component below min " + separatorMin
                            + " cannot become a valid source component");
                }
                // Any other undersized separator component makes this keep target unusable, and
                // the caller moves on to the next target.
                return null;
            }
        } while (changed);
        // Once a pass makes no change, every remaining separator component must meet the separator
        // minimum.
        for (ShellComponent comp : computeShellComponents(shellTargets, shell)) {
            if (comp.quarts.length < separatorMin) {
                if (trace) {
                    DebugTrace.logToTargets(snapshot.regionQuarts,
                        "  [PLANNER] range-partition shell rejected: residual " + comp.quarts.length + "-quart "
                            + separator.getMinecraftId() + " component below min " + separatorMin);
                }
                return null;
            }
        }
        // The keep order grows over canonical adjacency, which can use diagonals, while components
        // here are 4-connected, so one prefix may split into several source components; each,
        // including preserved isolated ones, must lie within [sourceMin, keepMax].
        for (ShellComponent comp : computeSourceComponents(keepSet)) {
            int sourceMin = config.getSizeThresholdForBiome(regionBiome);
            if (comp.quarts.length >= sourceMin && comp.quarts.length <= keepMax) {
                continue;
            }
            if (trace) {
                DebugTrace.logToTargets(snapshot.regionQuarts,
                    "  [PLANNER] range-partition shell rejected: source component size=" + comp.quarts.length
                        + " outside [" + sourceMin + "," + keepMax + "]");
            }
            return null;
        }
        if (trace) {
            DebugTrace.logToTargets(snapshot.regionQuarts,
                "  [PLANNER] range-partition shell: keepTarget=" + keepTarget
                    + " keepSet.size=" + keepSet.size() + " shell.size=" + shell.size()
                    + " separator=" + separator.getMinecraftId());
        }
        Map<Long, Integer> shellComponentSizes = computeShellComponentSizes(shellTargets);
        OversizedRegionPlan plan = new OversizedRegionPlan(
            snapshot.regionQuarts,
            keepSet,
            shellTargets,
            shellComponentSizes,
            true);
        return new Result(Outcome.SUCCESS, snapshot.regionQuarts, plan);
    }

    /**
     * Picks the separator label for a range partition: lowest minimum size,
     * then most boundary contacts, then lowest biome sort key.
     */
    private static BiomeType selectRangePartitionSeparator(
            Snapshot snapshot, BiomeType regionBiome, Config config) {
        // Candidates are the biomes with size overrides plus those on the boundary; the region's
        // own biome, illegal replacements, neverReplace biomes and biomes with their own maximum
        // are excluded.
        Map<BiomeType, Integer> boundaryCounts = snapshot.boundaryNeighborCounts;
        BiomeType best = null;
        int bestMin = Integer.MAX_VALUE;
        int bestBoundary = -1;
        int bestKey = Integer.MAX_VALUE;
        Set<BiomeType> candidates = new HashSet<>();
        candidates.addAll(config.getSizeThresholdOverrides().keySet());
        candidates.addAll(boundaryCounts.keySet());
        for (BiomeType label : candidates) {
            if (label == regionBiome
                    || !config.isLegalReplacementLabel(regionBiome, label)
                    || config.getNeverReplace().contains(label)
                    || config.hasMaxSizeThresholdForBiome(label)) {
                continue;
            }
            boolean fromBoundary = boundaryCounts.containsKey(label);
            // A candidate not on the boundary still qualifies when it shares the source's required
            // boundary groups or its intra group. Matching required groups needs the source's set
            // to be non-null, so two biomes without any required groups do not match through this
            // test.
            Set<BiomeType> sourceRequired = config.getRequiredBoundaryGroups(regionBiome);
            Set<BiomeType> labelRequired = config.getRequiredBoundaryGroups(label);
            boolean sameRequiredRule = sourceRequired != null && sourceRequired.equals(labelRequired);
            boolean sameIntraGroup = config.areInSameIntraGroup(regionBiome, label);
            if (!fromBoundary && !sameRequiredRule && !sameIntraGroup) {
                continue;
            }
            int min = config.getSizeThresholdForBiome(label);
            int boundary = boundaryCounts.getOrDefault(label, 0);
            int key = Helpers.biomeSortKey(label);
            // Lower minimum first, since every separator component must reach that minimum; then
            // more boundary contacts; then the lower sort key. Candidates with minima 4 and 6 pick
            // the 4 whatever their contact counts.
            if (min < bestMin
                    || (min == bestMin && boundary > bestBoundary)
                    || (min == bestMin && boundary == bestBoundary && key < bestKey)) {
                best = label;
                bestMin = min;
                bestBoundary = boundary;
                bestKey = key;
            }
        }
        return best;
    }

    /**
     * Orthogonal contact only: a component that touches the keep-set only at a corner counts as
     * isolated.
     */
    private static boolean hasKeep4Neighbour(ShellComponent comp, LongOpenHashSet keepSet) {
        for (long q : comp.quarts) {
            long[] ortho = orthogonalNeighbours(Helpers.unpackX(q), Helpers.unpackZ(q));
            for (long n : ortho) {
                if (keepSet.contains(n)) return true;
            }
        }
        return false;
    }

    /** 4-connected components of a source quart set; labels are null. */
    private static List<ShellComponent> computeSourceComponents(LongOpenHashSet source) {
        // Seeds are taken in signed sorted order and flooded over orthogonal neighbours inside the
        // set, so the component order and each quart list are stable across runs; minQ records the
        // smallest quart by comparePackedQuarts.
        List<ShellComponent> components = new ArrayList<>();
        LongOpenHashSet visited = new LongOpenHashSet(Math.max(source.size(), 16));
        long[] sorted = sortedQuarts(source);
        long[] buf = new long[Math.max(source.size(), 8)];
        for (long seed : sorted) {
            if (visited.contains(seed)) continue;
            Deque<Long> queue = new ArrayDeque<>();
            queue.add(seed);
            visited.add(seed);
            int compLen = 0;
            buf[compLen++] = seed;
            long minQ = seed;
            while (!queue.isEmpty()) {
                long q = queue.poll();
                long[] ortho = orthogonalNeighbours(Helpers.unpackX(q), Helpers.unpackZ(q));
                for (long n : ortho) {
                    if (!source.contains(n)) continue;
                    if (visited.contains(n)) continue;
                    visited.add(n);
                    if (compLen == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                    buf[compLen++] = n;
                    queue.add(n);
                    if (Helpers.comparePackedQuarts(n, minQ) < 0) minQ = n;
                }
            }
            long[] quarts = new long[compLen];
            System.arraycopy(buf, 0, quarts, 0, compLen);
            components.add(new ShellComponent(null, quarts, minQ));
        }
        return components;
    }

    /**
     * Builds a plan without re-running shellFill. Contacts are counted per exterior label, one per
     * recorded contact, so an exterior quart touching two region quarts counts twice. The target
     * is first sought among labels that would stabilise; if none, a range biome within max plus
     * soft overflow is kept whole, and otherwise MergeTargetPredictor decides. Returns null when
     * no target exists.
     */
    private static Result tryDegenerateMergePlan(
            Snapshot snapshot, BiomeType regionBiome, LongOpenHashSet keepSet,
            LongOpenHashSet shell, Caches caches, Config config, boolean trace) {
        Map<BiomeType, Integer> labelCounts = new HashMap<>();
        for (BoundaryContact c : snapshot.boundaryContacts) {
            labelCounts.merge(c.exteriorBiome(), 1, Integer::sum);
        }

        BiomeType target =
            predictStabilisingTarget(
                snapshot, labelCounts, regionBiome, caches, config, trace);
        if (target == null) {
            // Preserve path: the keep-set becomes the whole region and both shell maps are empty,
            // so applying the plan changes nothing. With a maximum of 60 and an allowance of 5, a
            // 64-quart region is kept this way while a 66-quart one is not.
            if (config.hasMaxSizeThresholdForBiome(regionBiome)
                    && snapshot.regionQuarts.size() <= config.getMaxSizeThresholdForBiome(regionBiome)
                        + config.softOverflowAllowance()) {
                if (trace) DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] degenerate-merge: preserving source within soft overflow allowance");
                OversizedRegionPlan plan = new OversizedRegionPlan(
                    snapshot.regionQuarts,
                    snapshot.regionQuarts,
                    Collections.emptyMap(),
                    Collections.emptyMap(),
                    true);
                return new Result(Outcome.SUCCESS, snapshot.regionQuarts, plan);
            }
            target = MergeTargetPredictor.predict(labelCounts, regionBiome, config);
        }
        if (target == null) {
            if (trace) DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] degenerate-merge: no legal target biome among contacts — abort");
            return null;
        }
        if (trace) {
            DebugTrace.logToTargets(snapshot.regionQuarts,
                "  [PLANNER] degenerate-merge: target=" + target.getMinecraftId()
                    + " regionSize=" + snapshot.regionQuarts.size());
        }

        // The shell from the failed fill keeps its extent and every shell quart gets the single
        // target, while keepSet stays as growKeepSet produced it.
        Map<Long, BiomeType> shellTargets = new HashMap<>(Math.max(shell.size() * 2, 16));
        BiomeType finalTarget = target;
        shell.forEach(q -> shellTargets.put(q, finalTarget));

        Map<Long, Integer> shellComponentSizes = computeShellComponentSizes(shellTargets);
        OversizedRegionPlan plan = new OversizedRegionPlan(
            snapshot.regionQuarts,
            keepSet,
            shellTargets,
            shellComponentSizes,
            true);
        return new Result(Outcome.SUCCESS, snapshot.regionQuarts, plan);
    }

    /**
     * Picks, among legal boundary labels without their own maximum, one whose stable exterior
     * added to the whole region reaches that label's minimum. neverReplace labels count only
     * within the source's intra group. Among stabilising labels the lowest minimum wins, then more
     * contacts, then the lower sort key; null when none stabilises.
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
        int bestMin = Integer.MAX_VALUE;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;
        for (var e : labelCounts.entrySet()) {
            BiomeType label = e.getKey();
            if (!config.isLegalReplacementLabel(regionBiome, label)
                    || config.hasMaxSizeThresholdForBiome(label)) {
                continue;
            }
            if (neverReplace.contains(label)
                    && !config.areInSameIntraGroup(regionBiome, label)) {
                continue;
            }
            int min = config.getSizeThresholdForBiome(label);
            // need is how many exterior quarts must join: with a region of 30 and a minimum of 50
            // it is 20, so a union of 20 or more makes 30 + 20 ≥ 50 stabilising. A region already
            // at or above the minimum gives need 0, the probe returns 0 and the label counts as
            // stabilising.
            int need = Math.max(0, min - regionSize);
            int unionSize =
                probeCIStableUnionSize(
                    label, snapshot.boundaryContacts, caches, config,
                    need, probeMemo);
            boolean stabilising = regionSize + unionSize >= min;
            if (trace) {
                DebugTrace.logToTargets(snapshot.regionQuarts,
                    "  [PLANNER] degenerate-merge stabilising probe: biome="
                        + label.getMinecraftId()
                        + " unionSize=" + unionSize
                        + " need=" + need
                        + " regionSize=" + regionSize
                        + " min=" + min
                        + " verdict=" + (stabilising ? "STABILISING" : "NON_STABILISING"));
            }
            if (!stabilising) {
                continue;
            }
            int c = e.getValue();
            int k = Helpers.biomeSortKey(label);
            if (min < bestMin
                    || (min == bestMin && c > bestCount)
                    || (min == bestMin && c == bestCount && k < bestKey)) {
                target = label;
                bestMin = min;
                bestCount = c;
                bestKey = k;
            }
        }
        return target;
    }

    /**
     * Sums the stable exterior components of label ext reachable from the given contacts, stopping
     * once the union reaches budget. A component is stable when a probe limited to extMin quarts
     * finds at least extMin; both verdicts go into the shared memo so repeated contacts into one
     * component are not reclassified. Returns 0 for a non-positive budget or a max-bounded label.
     */
    private static int probeCIStableUnionSize(BiomeType ext,
                                              List<BoundaryContact> contacts,
                                              Caches caches, Config config,
                                              int budget,
                                              ExteriorProbeMemo memo) {
        if (budget <= 0) {
            return 0;
        }
        if (config.hasMaxSizeThresholdForBiome(ext)) {
            return 0;
        }
        int extMin = config.getSizeThresholdForBiome(ext);
        LongOpenHashSet unionVisited = new LongOpenHashSet(Math.min(budget, 32));
        for (BoundaryContact c : contacts) {
            if (c.exteriorBiome() != ext) {
                continue;
            }
            if (unionVisited.size() >= budget) {
                break;
            }
            long start = c.exteriorPackedQuart();
            // A start already in the union lies in a component that has been counted.
            if (unionVisited.contains(start)) {
                continue;
            }
            if (memo.probedUnstable != null && memo.probedUnstable.contains(start)) {
                continue;
            }
            // Known stable from an earlier contact or from resolveContextIndependentLabel:
            // classification is skipped and the probe runs straight up to the remaining budget.
            if (memo.probedStable != null && memo.probedStable.contains(start)) {
                LongOpenHashSet subVisited =
                    Helpers.probeExterior4Conn(
                        start, ext, caches, budget - unionVisited.size());
                subVisited.forEach(unionVisited::add);
                continue;
            }

            LongOpenHashSet classifyVisited =
                Helpers.probeExterior4Conn(start, ext, caches, extMin);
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
            // When the classification set already covers the remaining budget it is added as is,
            // so the union can pass the budget: with budget 20, union 15 and a disjoint 8-quart
            // classification it becomes 23, and the next contact hits the break.
            if (remaining <= classifySize) {
                classifyVisited.forEach(unionVisited::add);
            } else {
                // The classification probe was capped at extMin; re-probe up
                // to the remaining budget.
                LongOpenHashSet subVisited =
                    Helpers.probeExterior4Conn(start, ext, caches, remaining);
                subVisited.forEach(unionVisited::add);
            }
        }
        return unionVisited.size();
    }

    /**
     * Region quarts plus exterior contacts and per-biome contact counts, read by every planning
     * step; the constructor keeps the collections it is given rather than copying them.
     */
    private static final class Snapshot {
        final LongOpenHashSet regionQuarts;
        final List<BoundaryContact> boundaryContacts;
        final Map<BiomeType, Integer> boundaryNeighborCounts;

        Snapshot(LongOpenHashSet r, List<BoundaryContact> bc,
                 Map<BiomeType, Integer> bnc) {
            this.regionQuarts = r;
            this.boundaryContacts = bc;
            this.boundaryNeighborCounts = bnc;
        }
    }

    /**
     * Full-region snapshot over orthogonal plus width-gated diagonal
     * adjacency. Returns null iff the visited size exceeds
     * {@code plannerBudget}; the BFS continues until it can observe
     * size plannerBudget+1.
     */
    private static Snapshot collectFullSnapshot(long startPacked, BiomeType biome,
                                                Caches caches, Config config,
                                                int plannerBudget,
                                                double widthThreshold) {
        // The frontier is a heap ordered by comparePackedQuarts, so quarts are visited in packed
        // order rather than by BFS layers, which keeps the visit order deterministic. The enqueued
        // set keeps a quart from entering the heap twice.
        LongHeapPriorityQueue frontier =
            new LongHeapPriorityQueue(Helpers::comparePackedQuarts);
        frontier.enqueue(startPacked);
        LongOpenHashSet visited = new LongOpenHashSet(Math.min(plannerBudget, 512));
        LongOpenHashSet enqueued = new LongOpenHashSet(Math.min(plannerBudget, 512));
        enqueued.add(startPacked);
        BoundaryContactBuffer boundaryContacts = new BoundaryContactBuffer();
        Map<BiomeType, Integer> boundaryNeighborCounts = new HashMap<>();

        // Runs while visited is at most plannerBudget, so a larger region is cut off after
        // plannerBudget + 1 quarts, while a region of exactly plannerBudget quarts completes
        // normally.
        while (!frontier.isEmpty() && visited.size() <= plannerBudget) {
            long current = frontier.dequeueLong();
            if (visited.contains(current)) continue;
            int cx = Helpers.unpackX(current);
            int cz = Helpers.unpackZ(current);
            BiomeType currentBiome = caches.getNoise().getBiome(cx, cz);
            // Neighbours are only enqueued when they share the biome, so this check matters for
            // the start quart alone; a start of another biome visits nothing and yields an empty
            // snapshot.
            if (currentBiome != biome) continue;
            visited.add(current);

            // A diagonal is followed when this quart or the diagonal quart is at or under the
            // width threshold, the same rule as canonicalNeighboursInRegion, so later BFS passes
            // over the snapshot see the adjacency used to collect it.
            boolean currentThin =
                caches.getWidth().getWidth(cx, cz, caches.getNoise(), config)
                    <= widthThreshold;

            long[] ortho = orthogonalNeighbours(cx, cz);
            for (long n : ortho) {
                inspectNeighbour(
                    current, n, biome, caches, visited, enqueued, frontier,
                    boundaryNeighborCounts, boundaryContacts);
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
                // Contacts across diagonals are recorded only for diagonals that pass the width
                // gate.
                if (take) {
                    inspectNeighbour(
                        current, n, biome, caches, visited, enqueued, frontier,
                        boundaryNeighborCounts, boundaryContacts);
                }
            }
        }

        if (visited.size() > plannerBudget) return null;
        return new Snapshot(visited, boundaryContacts, boundaryNeighborCounts);
    }

    /**
     * Budget-abort diagnostic snapshot. Returns the reachable same-biome
     * vertices under the planner's orthogonal/width-gated-diagonal adjacency,
     * stopping at {@code hardLimit}. Only the visited set is populated;
     * boundary contacts are not collected.
     */
    private static LongOpenHashSet collectVisitedOnlyForBudgetAbort(long startPacked,
                                                                    BiomeType biome,
                                                                    Caches caches,
                                                                    Config config,
                                                                    int hardLimit,
                                                                    double widthThreshold) {
        // Repeats the snapshot flood's order and adjacency but records no contacts, and stops as
        // soon as hardLimit quarts are visited instead of after exceeding a budget.
        LongHeapPriorityQueue frontier =
            new LongHeapPriorityQueue(Helpers::comparePackedQuarts);
        frontier.enqueue(startPacked);
        LongOpenHashSet visited = new LongOpenHashSet(Math.min(hardLimit, 512));
        LongOpenHashSet enqueued = new LongOpenHashSet(Math.min(hardLimit, 512));
        enqueued.add(startPacked);
        while (!frontier.isEmpty() && visited.size() < hardLimit) {
            long current = frontier.dequeueLong();
            if (visited.contains(current)) continue;
            int cx = Helpers.unpackX(current);
            int cz = Helpers.unpackZ(current);
            BiomeType currentBiome = caches.getNoise().getBiome(cx, cz);
            if (currentBiome != biome) continue;
            visited.add(current);
            boolean currentThin =
                caches.getWidth().getWidth(cx, cz, caches.getNoise(), config)
                    <= widthThreshold;
            long[] ortho = orthogonalNeighbours(cx, cz);
            for (long n : ortho) {
                int nx = Helpers.unpackX(n);
                int nz = Helpers.unpackZ(n);
                if (caches.getNoise().getBiome(nx, nz) == biome
                        && !visited.contains(n) && enqueued.add(n)) {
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
                            && !visited.contains(n) && enqueued.add(n)) {
                        frontier.enqueue(n);
                    }
                }
            }
        }
        return visited;
    }

    /**
     * Same-biome neighbours join the frontier once; any other neighbour is counted and recorded on
     * every call, so one exterior quart adjacent to three region quarts adds three to its biome's
     * count and three contacts.
     */
    private static void inspectNeighbour(long source, long neighbour,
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
        if (nb == biome) {
            if (!visited.contains(neighbour) && enqueued.add(neighbour)) {
                frontier.enqueue(neighbour);
            }
            return;
        }
        boundaryNeighborCounts.merge(nb, 1, Integer::sum);
        boundaryContacts.addContact(source, neighbour, nb);
    }

    /**
     * Frontier entry for keep growth; distFromSeed is -1 in legacy mode, where the comparator does
     * not read it.
     */
    private record KeepCand(long quart, int keepMetric, int centrality, int distFromSeed) {}

    private static final class PerimeterSources {
        final LongOpenHashSet allBoundarySources;
        final LongOpenHashSet anchorSources;

        PerimeterSources(LongOpenHashSet allBoundarySources,
                         LongOpenHashSet anchorSources) {
            this.allBoundarySources = allBoundarySources;
            this.anchorSources = anchorSources;
        }
    }

    /**
     * Each contact's region-side quart is a boundary source; a quart becomes an anchor when its
     * exterior is not a legal replacement for the region biome, and a quart with several contacts
     * is stored once. The anchor set is allocated only when needed, with an empty set returned
     * otherwise.
     */
    private static PerimeterSources extractPerimeterSources(Snapshot snapshot,
                                                            BiomeType regionBiome,
                                                            Config config) {
        LongOpenHashSet all =
            new LongOpenHashSet(Math.min(snapshot.boundaryContacts.size(), 256));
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
            all, anchors == null ? new LongOpenHashSet(0) : anchors);
    }

    /**
     * Layered BFS with every source at distance 0. Quarts unreachable from every source are absent
     * and read as -1 by callers. The eight-slot buffer fits four orthogonal plus four diagonal
     * neighbours.
     */
    private static LongIntOpenHashMap multiSourceKeepMetricBFS(
            LongOpenHashSet sources,
            Snapshot snapshot,
            Caches caches,
            Config config,
            double widthThreshold) {
        long[] seeds = sortedQuarts(sources);
        LongIntOpenHashMap dist =
            new LongIntOpenHashMap(snapshot.regionQuarts.size() * 2);
        LongArrayQueue queue = new LongArrayQueue(snapshot.regionQuarts.size());
        for (long s : seeds) {
            dist.put(s, 0);
            queue.add(s);
        }
        long[] neighbours = new long[8];
        while (!queue.isEmpty()) {
            long cur = queue.pollLong();
            int d = dist.getOrDefault(cur, -1);
            int neighbourCount = canonicalNeighboursInRegion(
                cur, snapshot.regionQuarts, caches, config, widthThreshold,
                neighbours);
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
     * Single-source form of the same BFS, used for the double sweep and for ANCHORED
     * distance-from-seed.
     */
    private static LongIntOpenHashMap singleSourceBFS(long source,
                                                      Snapshot snapshot,
                                                      Caches caches,
                                                      Config config,
                                                      double widthThreshold) {
        LongIntOpenHashMap dist =
            new LongIntOpenHashMap(snapshot.regionQuarts.size() * 2);
        LongArrayQueue queue = new LongArrayQueue(snapshot.regionQuarts.size());
        dist.put(source, 0);
        queue.add(source);
        long[] neighbours = new long[8];
        while (!queue.isEmpty()) {
            long cur = queue.pollLong();
            int d = dist.getOrDefault(cur, -1);
            int neighbourCount = canonicalNeighboursInRegion(
                cur, snapshot.regionQuarts, caches, config, widthThreshold,
                neighbours);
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
     * Returns the quart with the greatest distance; the strict comparison keeps the first quart in
     * sorted order on ties, and unreached quarts count as -1. The region must be non-empty, since
     * sorted[0] is read first.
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
     * Legacy order: larger keep metric first (farther from every boundary quart), then larger
     * centrality, then packed order as the final tiebreak.
     */
    private static final Comparator<KeepCand> KEEP_COMPARATOR_LEGACY = (a, b) -> {
        int c = Integer.compare(b.keepMetric, a.keepMetric);
        if (c != 0) return c;
        c = Integer.compare(b.centrality, a.centrality);
        if (c != 0) return c;
        return Helpers.comparePackedQuarts(a.quart, b.quart);
    };

    /**
     * Anchored order: fewer steps from the seed first, so the core grows outward from the anchored
     * perimeter, then larger centrality, then packed order.
     */
    private static final Comparator<KeepCand> KEEP_COMPARATOR_ANCHORED = (a, b) -> {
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

    /**
     * Sums the sizes of small adjacent exterior regions that could be relabelled into regionBiome,
     * capped by the soft overflow allowance and by the room between maxInclusive and the biome's
     * minimum. With an allowance of 0 or less there is no reserve.
     */
    private static int estimateAbsorberReserve(
            Snapshot snapshot, BiomeType regionBiome, int maxInclusive,
            Caches caches, Config config) {
        int allowance = config.softOverflowAllowance();
        if (allowance <= 0) return 0;
        List<long[]> absorbers = new ArrayList<>();
        LongOpenHashSet seenRegionKeys = new LongOpenHashSet(16);
        LongOpenHashSet scanSkip = new LongOpenHashSet(64);
        RangeLocalScratch scratch = new RangeLocalScratch();
        long[] sortedSources = sortedQuarts(snapshot.regionQuarts);
        for (long source : sortedSources) {
            long[] neighbours = orthogonalNeighbours(
                Helpers.unpackX(source), Helpers.unpackZ(source));
            for (long n : neighbours) {
                // scanSkip lets each exterior region be scanned once: a SMALL scan marks all its
                // quarts, while any other verdict marks only the quart that was scanned.
                if (snapshot.regionQuarts.contains(n) || scanSkip.contains(n)) continue;
                BiomeType exterior = caches.getNoise().getBiome(
                    Helpers.unpackX(n), Helpers.unpackZ(n));
                if (exterior == regionBiome) continue;
                // Asks whether regionBiome is a legal replacement for the exterior biome, the
                // reverse of the argument order used for shell labels.
                if (!config.isLegalReplacementLabel(exterior, regionBiome)) continue;
                int min = config.getSizeThresholdForBiome(exterior);
                CanonicalRegionScanner.Result scan =
                    CanonicalRegionScanner.scanMinOnly(
                        n, exterior, caches, config, min, scratch);
                if (scan.classification() != CanonicalRegionScanner.Classification.SMALL) {
                    scanSkip.add(n);
                    continue;
                }
                scan.snapshot().regionQuarts().forEach(scanSkip::add);
                long key = scan.snapshot().regionKey();
                if (seenRegionKeys.add(key)) {
                    absorbers.add(new long[] {key, scan.snapshot().exploredSize()});
                }
            }
        }
        // Largest first with the region key breaking ties, then a greedy pass skips any absorber
        // that would break either cap and keeps trying smaller ones. With allowance 10, capacity
        // 50 and sizes 7, 5, 3: 7 is taken, 5 would make 12 and is skipped, and 3 brings the
        // reserve to 10.
        absorbers.sort((a, b) -> {
            int c = Long.compare(b[1], a[1]);
            if (c != 0) return c;
            return Long.compare(a[0], b[0]);
        });
        int reserve = 0;
        int capacity = Math.max(0, maxInclusive - config.getSizeThresholdForBiome(regionBiome));
        for (long[] absorber : absorbers) {
            int size = (int) absorber[1];
            if (reserve + size > allowance) continue;
            if (reserve + size > capacity) continue;
            reserve += size;
        }
        if (reserve > 0 && DebugTrace.containsTarget(snapshot.regionQuarts)) {
            DebugTrace.logToTargets(snapshot.regionQuarts,
                "  [PLANNER] absorber reserve=" + reserve
                    + " allowance=" + allowance + " candidates=" + absorbers.size());
        }
        return reserve;
    }

    /**
     * Grows a keep-set from one seed up to maxInclusive quarts (the keep target here), adding the
     * best frontier quart by the mode's comparator each step. Growth follows canonical adjacency
     * inside the region, so the keep-set is connected under that adjacency and stops early if the
     * frontier empties.
     */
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
        // Seed selection scans in sorted order: legacy takes the largest metric and anchored the
        // smallest, with higher centrality breaking ties and the earlier sorted quart winning full
        // ties.
        long seed = sortedRegion[0];
        int bestMetric = keepMetric.getOrDefault(seed, -1);
        int bestCent = centrality.getOrDefault(seed, -1);
        for (long q : sortedRegion) {
            int m = keepMetric.getOrDefault(q, -1);
            int c = centrality.getOrDefault(q, -1);
            boolean strictlyBetterMetric = anchored ? m < bestMetric : m > bestMetric;
            boolean tiedMetric = m == bestMetric;
            if (strictlyBetterMetric ||
                (tiedMetric && c > bestCent)) {
                bestMetric = m;
                bestCent = c;
                seed = q;
            }
        }

        LongOpenHashSet keepSet = new LongOpenHashSet(Math.max(maxInclusive, 16));
        keepSet.add(seed);

        // Only the anchored comparator needs distances from the seed, so the extra BFS runs only
        // in that mode.
        LongIntOpenHashMap distFromSeed = anchored
            ? singleSourceBFS(seed, snapshot, caches, config, widthThreshold)
            : null;
        PriorityQueue<KeepCand> frontier = new PriorityQueue<>(keepComparatorFor(mode));
        // enqueued fixes a quart's candidate entry at first discovery; later discoveries through
        // other kept quarts add no further entry.
        Set<Long> enqueued = new HashSet<>();
        long[] neighbourScratch = new long[8];
        addKeepFrontier(seed, snapshot, keepSet, enqueued, frontier,
            keepMetric, centrality, distFromSeed, caches, config, widthThreshold,
            neighbourScratch);
        while (keepSet.size() < maxInclusive && !frontier.isEmpty()) {
            KeepCand best = frontier.poll();
            if (keepSet.contains(best.quart)) continue;
            keepSet.add(best.quart);
            addKeepFrontier(best.quart, snapshot, keepSet, enqueued, frontier,
                keepMetric, centrality, distFromSeed, caches, config, widthThreshold,
                neighbourScratch);
        }
        return keepSet;
    }

    /**
     * Same growth as growKeepSet, but records the order in which quarts are kept, up to
     * min(maxInclusive, region size), so every prefix is a keep-set for a smaller target. If the
     * frontier empties first, the array is trimmed to the quarts actually kept.
     */
    private static long[] growKeepOrder(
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
        long seed = sortedRegion[0];
        int bestMetric = keepMetric.getOrDefault(seed, -1);
        int bestCent = centrality.getOrDefault(seed, -1);
        for (long q : sortedRegion) {
            int m = keepMetric.getOrDefault(q, -1);
            int c = centrality.getOrDefault(q, -1);
            boolean strictlyBetterMetric = anchored ? m < bestMetric : m > bestMetric;
            boolean tiedMetric = m == bestMetric;
            if (strictlyBetterMetric ||
                (tiedMetric && c > bestCent)) {
                bestMetric = m;
                bestCent = c;
                seed = q;
            }
        }

        int limit = Math.min(maxInclusive, snapshot.regionQuarts.size());
        long[] order = new long[limit];
        if (limit == 0) return order;

        LongOpenHashSet keepSet = new LongOpenHashSet(Math.max(limit, 16));
        keepSet.add(seed);
        order[0] = seed;
        int count = 1;

        LongIntOpenHashMap distFromSeed = anchored
            ? singleSourceBFS(seed, snapshot, caches, config, widthThreshold)
            : null;
        PriorityQueue<KeepCand> frontier = new PriorityQueue<>(keepComparatorFor(mode));
        Set<Long> enqueued = new HashSet<>();
        long[] neighbourScratch = new long[8];
        addKeepFrontier(seed, snapshot, keepSet, enqueued, frontier,
            keepMetric, centrality, distFromSeed, caches, config, widthThreshold,
            neighbourScratch);
        while (count < limit && !frontier.isEmpty()) {
            KeepCand best = frontier.poll();
            if (keepSet.contains(best.quart)) continue;
            keepSet.add(best.quart);
            order[count++] = best.quart;
            addKeepFrontier(best.quart, snapshot, keepSet, enqueued, frontier,
                keepMetric, centrality, distFromSeed, caches, config, widthThreshold,
                neighbourScratch);
        }
        if (count == order.length) return order;
        long[] truncated = new long[count];
        System.arraycopy(order, 0, truncated, 0, count);
        return truncated;
    }

    /**
     * The first keepTarget entries of the order; a shorter order yields all of it.
     */
    private static LongOpenHashSet keepSetPrefix(long[] keepOrder, int keepTarget) {
        int count = Math.min(keepTarget, keepOrder.length);
        LongOpenHashSet keepSet = new LongOpenHashSet(Math.max(count, 16));
        for (int i = 0; i < count; i++) {
            keepSet.add(keepOrder[i]);
        }
        return keepSet;
    }

    /**
     * Same seed choice and priority growth as growKeepSet, but the frontier takes only the four
     * orthogonal in-region neighbours with no width gating, so the result is 4-connected.
     */
    private static LongOpenHashSet growOrthogonalKeepSet(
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
        long seed = sortedRegion[0];
        int bestMetric = keepMetric.getOrDefault(seed, -1);
        int bestCent = centrality.getOrDefault(seed, -1);
        for (long q : sortedRegion) {
            int m = keepMetric.getOrDefault(q, -1);
            int c = centrality.getOrDefault(q, -1);
            boolean strictlyBetterMetric = anchored ? m < bestMetric : m > bestMetric;
            boolean tiedMetric = m == bestMetric;
            if (strictlyBetterMetric ||
                (tiedMetric && c > bestCent)) {
                bestMetric = m;
                bestCent = c;
                seed = q;
            }
        }

        LongOpenHashSet keepSet = new LongOpenHashSet(Math.max(maxInclusive, 16));
        keepSet.add(seed);

        LongIntOpenHashMap distFromSeed = anchored
            ? singleSourceBFS(seed, snapshot, caches, config, widthThreshold)
            : null;
        PriorityQueue<KeepCand> frontier = new PriorityQueue<>(keepComparatorFor(mode));
        Set<Long> enqueued = new HashSet<>();
        addOrthogonalKeepFrontier(seed, snapshot, keepSet, enqueued, frontier,
            keepMetric, centrality, distFromSeed);
        while (keepSet.size() < maxInclusive && !frontier.isEmpty()) {
            KeepCand best = frontier.poll();
            if (keepSet.contains(best.quart)) continue;
            keepSet.add(best.quart);
            addOrthogonalKeepFrontier(best.quart, snapshot, keepSet, enqueued, frontier,
                keepMetric, centrality, distFromSeed);
        }
        return keepSet;
    }

    /**
     * Offers the in-region orthogonal neighbours of source that are neither kept nor already
     * offered; the shared orthogonal buffer is read completely before any other lookup.
     */
    private static void addOrthogonalKeepFrontier(
            long source,
            Snapshot snapshot,
            LongOpenHashSet keepSet,
            Set<Long> enqueued,
            PriorityQueue<KeepCand> frontier,
            LongIntOpenHashMap keepMetric,
            LongIntOpenHashMap centrality,
            LongIntOpenHashMap distFromSeed) {
        long[] neighbours = orthogonalNeighbours(
            Helpers.unpackX(source), Helpers.unpackZ(source));
        for (long n : neighbours) {
            if (!snapshot.regionQuarts.contains(n)) continue;
            if (keepSet.contains(n) || !enqueued.add(n)) continue;
            frontier.add(new KeepCand(n, keepMetric.getOrDefault(n, -1),
                centrality.getOrDefault(n, -1),
                distFromSeed == null ? -1 : distFromSeed.getOrDefault(n, Integer.MAX_VALUE)));
        }
    }

    /**
     * Offers the canonical in-region neighbours of source through the caller's eight-slot buffer,
     * which each call overwrites. Candidates missing from a metric map get -1, and in anchored
     * mode an unreached distance is Integer.MAX_VALUE so it sorts last.
     */
    private static void addKeepFrontier(long source, Snapshot snapshot,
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
            source, snapshot.regionQuarts, caches, config, widthThreshold,
            neighbours);
        for (int i = 0; i < neighbourCount; i++) {
            long n = neighbours[i];
            if (keepSet.contains(n) || !enqueued.add(n)) continue;
            frontier.add(new KeepCand(n, keepMetric.getOrDefault(n, -1),
                centrality.getOrDefault(n, -1),
                distFromSeed == null ? -1 : distFromSeed.getOrDefault(n, Integer.MAX_VALUE)));
        }
    }

    /**
     * seedQuart is the shell quart where filling starts; sourceSeed is the region quart whose
     * contact supplied the label and serves as the final tiebreak.
     */
    private record ShellSeed(long seedQuart, long sourceSeed, BiomeType label) {}
    /**
     * One pending assignment of a label to targetQuart at a given step distance from its seed;
     * multiplicity and sort key travel with it for ordering.
     */
    private record ShellFrontierEntry(
            long targetQuart, int distance, int multiplicity,
            int labelSortKey, BiomeType label, long sourceSeed) {}

    /**
     * Nearest seed wins; at equal distance the label with more contacts, then the lower sort key,
     * then the lower source quart. At distance 2 from both a 5-contact label and a 3-contact
     * label, a quart takes the 5-contact label.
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
     * Cap on minimum-size repair passes; after this many the current labels are returned even if a
     * pass still made changes.
     */
    private static final int MAX_MIN_SIZE_ITER = 16;

    /**
     * Labels the shell from stable legal exterior contacts by nearest-seed spreading inside the
     * shell, gives unreached quarts a fallback label, then repairs undersized components. Returns
     * null when no seed exists or the repair aborts; keepSet and shell may be changed by the
     * repair.
     */
    private static Map<Long, BiomeType> shellFill(
            LongOpenHashSet shell, LongOpenHashSet keepSet, Snapshot snapshot,
            BiomeType biome, Caches caches, Config config,
            double widthThreshold) {
        // Empty shell: nothing to relabel.
        if (shell.size() == 0) {
            return new HashMap<>();
        }

        List<ShellSeed> seeds = new ArrayList<>();
        Map<BiomeType, Integer> multiplicityPerLabel = new HashMap<>();
        ExteriorProbeMemo probeMemo = new ExteriorProbeMemo();
        boolean traceShell = DebugTrace.containsTarget(snapshot.regionQuarts);
        long[] shellNeighbourScratch = new long[8];

        // A contact seeds only when its exterior component is stable and its label is legal for
        // the region biome. A contact from a shell quart seeds that quart; a contact from a kept
        // quart seeds each shell quart canonically adjacent to it, and is skipped when there is
        // none.
        for (BoundaryContact c : snapshot.boundaryContacts) {
            BiomeType label =
                resolveContextIndependentLabel(c, caches, config, probeMemo, traceShell);
            if (label == null) continue;
            if (!config.isLegalReplacementLabel(biome, label)) continue;

            long source = c.sourcePackedQuart();
            if (shell.contains(source)) {
                seeds.add(new ShellSeed(source, source, label));
                multiplicityPerLabel.merge(label, 1, Integer::sum);
                continue;
            }

            int shellNeighbourCount = canonicalNeighboursInRegion(
                source, shell, caches, config, widthThreshold,
                shellNeighbourScratch);
            if (shellNeighbourCount == 0) continue;

            // Multiplicity counts contacts, not seeds: a kept quart with three shell neighbours
            // adds one, just as a shell-side contact does.
            multiplicityPerLabel.merge(label, 1, Integer::sum);
            for (int i = 0; i < shellNeighbourCount; i++) {
                long sn = shellNeighbourScratch[i];
                seeds.add(new ShellSeed(sn, source, label));
            }
        }

        // No stable, legal exterior contact can seed the shell; the caller
        // falls back to other plans or aborts.
        if (seeds.isEmpty()) {
            if (DebugTrace.containsTarget(shell)
                    || DebugTrace.containsTarget(snapshot.regionQuarts)) {
                DebugTrace.logToTargets(snapshot.regionQuarts,
                    "  [PLANNER] shellFill seeds empty — POLICY_ABORT");
            }
            return null;
        }

        PriorityQueue<ShellFrontierEntry> pq =
            new PriorityQueue<>(SHELL_COMPARATOR);
        for (ShellSeed seed : seeds) {
            // Every entry for a label carries that label's total contact count, so multiplicity
            // ranks labels, not individual seeds.
            int m = multiplicityPerLabel.get(seed.label);
            pq.add(new ShellFrontierEntry(
                seed.seedQuart, 0, m,
                Helpers.biomeSortKey(seed.label), seed.label, seed.sourceSeed));
        }

        LongOpenHashMap<BiomeType> shellTargets = new LongOpenHashMap<>(shell.size() * 2);
        long[] shellFillNeighbourScratch = new long[8];
        // The first entry polled for a quart fixes its label and later entries for it are dropped.
        // Spreading stays inside the shell over canonical adjacency, so shell quarts cut off from
        // every seed stay unlabelled here.
        while (!pq.isEmpty()) {
            ShellFrontierEntry e = pq.poll();
            if (!shell.contains(e.targetQuart)) continue;
            if (shellTargets.containsKey(e.targetQuart)) continue;
            shellTargets.put(e.targetQuart, e.label);
            int neighbourCount = canonicalNeighboursInRegion(
                e.targetQuart, shell, caches, config, widthThreshold,
                shellFillNeighbourScratch);
            for (int i = 0; i < neighbourCount; i++) {
                long n = shellFillNeighbourScratch[i];
                if (shellTargets.containsKey(n)) continue;
                pq.add(new ShellFrontierEntry(
                    n, e.distance + 1, e.multiplicity,
                    e.labelSortKey, e.label, e.sourceSeed));
            }
        }

        // Shell quarts not reached by the fill get the label with the
        // highest seed multiplicity, so no shell quart stays unlabelled.
        int[] unlabeled = {0};
        // One-slot array so the lambda can count quarts still without a label.
        shell.forEach(q -> { if (!shellTargets.containsKey(q)) unlabeled[0]++; });
        if (unlabeled[0] > 0) {
            BiomeType fallback = pickFallbackShellLabel(multiplicityPerLabel);
            if (fallback == null) {
                return null;
            }
            if (DebugTrace.containsTarget(shell)
                    || DebugTrace.containsTarget(snapshot.regionQuarts)) {
                DebugTrace.logToTargets(snapshot.regionQuarts,
                    "  [PLANNER] shellFill stragglers=" + unlabeled[0] + "/" + shell.size()
                        + " — filling with fallback " + fallback.getMinecraftId());
            }
            shell.forEach(q -> {
                if (!shellTargets.containsKey(q)) {
                    shellTargets.put(q, fallback);
                }
            });
        }

        // Copied into a boxed map because the repair step reads, removes and rewrites labels
        // through the Map interface.
        Map<Long, BiomeType> boxedShellTargets = new HashMap<>(shellTargets.size() * 2);
        shellTargets.forEachEntry(boxedShellTargets::put);
        return enforceMinSizeInvariant(
            boxedShellTargets, shell, keepSet, snapshot, biome, caches, config, probeMemo);
    }

    private record ShellComponent(BiomeType label, long[] quarts, long minQuart) {}

    /**
     * Repairs shell components below their label's minimum size over up to MAX_MIN_SIZE_ITER
     * passes. A pass relabels, folds into keepSet, keeps a sub-min islet, or returns null to
     * abort; relabels are gathered and written after the pass, while folds change shellTargets,
     * shell and keepSet at once. A pass with no relabels ends the repair.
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
        if (shell.size() == 0) {
            return shellTargets;
        }
        boolean trace = DebugTrace.containsTarget(snapshot.regionQuarts);
        ShellAbsorptionProbeMemo absorptionProbeMemo =
            new ShellAbsorptionProbeMemo(caches);

        // For each stable exterior label, the shell quarts that touch an
        // exterior of that label. A shell component of label D touching one
        // of D's exteriors merges with it and needs no minimum-size rescue.
        Map<BiomeType, LongOpenHashSet> exteriorAdjacents = new HashMap<>();
        // Only contacts from shell quarts count, and both the raw exterior and its stable label
        // must be legal; a stable resolution returns the exterior biome itself, so each set lists
        // shell quarts touching a stable exterior of that biome.
        for (BoundaryContact bc : snapshot.boundaryContacts) {
            long source = bc.sourcePackedQuart();
            if (!shell.contains(source)) continue;
            BiomeType ext = bc.exteriorBiome();
            if (!config.isLegalReplacementLabel(regionBiome, ext)) continue;
            BiomeType ciLabel =
                resolveContextIndependentLabel(bc, caches, config, probeMemo, trace);
            if (ciLabel == null) continue;
            if (!config.isLegalReplacementLabel(regionBiome, ciLabel)) continue;
            exteriorAdjacents
                .computeIfAbsent(ciLabel, k -> new LongOpenHashSet(8))
                .add(source);
        }

        for (int iter = 0; iter < MAX_MIN_SIZE_ITER; iter++) {
            // Recomputed each pass so relabels written by the previous pass and folds made in
            // place are both reflected.
            List<ShellComponent> components = computeShellComponents(shellTargets, shell);
            // Deterministic processing order by minQuart.
            components.sort((a, b) ->
                Helpers.comparePackedQuarts(a.minQuart, b.minQuart));
            // A component is viable if it meets its minimum size or touches
            // an exterior of its own label.
            Map<Long, Boolean> componentViability = new HashMap<>();
            Map<Long, ShellComponent> quartToComponent = new HashMap<>();
            // Viability is judged on the labelling at the start of the pass and keyed by each
            // component's smallest quart; quartToComponent lets neighbour lookups find that key.
            for (ShellComponent d : components) {
                int dMinSize = config.getSizeThresholdForBiome(d.label);
                LongOpenHashSet dExt = exteriorAdjacents.get(d.label);
                boolean viable = d.quarts.length >= dMinSize
                    || (dExt != null && anyOverlap(d.quarts, dExt));
                componentViability.put(d.minQuart, viable);
                for (long q : d.quarts) {
                    quartToComponent.put(q, d);
                }
            }
            // Reassignments are collected and applied after the pass so all
            // decisions in one iteration see the same labelling.
            List<long[]> reassignQuarts = null;
            List<BiomeType> reassignLabels = null;
            for (ShellComponent comp : components) {
                int minSize = config.getSizeThresholdForBiome(comp.label);
                // A component at or above its minimum needs no repair; one touching a stable
                // exterior of its own label merges with it, so it is passed over too.
                if (comp.quarts.length >= minSize) {
                    continue;
                }
                LongOpenHashSet supportSet = exteriorAdjacents.get(comp.label);
                if (supportSet != null && anyOverlap(comp.quarts, supportSet)) {
                    continue;
                }
                // Preferred repair: relabel to the dominant legal neighbouring label; the branches
                // below run only when none qualifies.
                BiomeType newLabel =
                    findDominantLegalNeighbor(
                        comp, shellTargets, shell, exteriorAdjacents, config);
                if (newLabel == null) {
                    LongOpenHashSet componentSet = new LongOpenHashSet(
                        Math.max(comp.quarts.length, 8));
                    for (long q : comp.quarts) {
                        componentSet.add(q);
                    }
                    // For range biomes, the whole component folds into keepSet when it touches it
                    // orthogonally and the keep-set stays within max plus soft overflow.
                    if (tryFoldComponentIntoKeepSetWithinAllowance(
                            comp, shellTargets, shell, keepSet, snapshot, regionBiome, config, trace)) {
                        continue;
                    }
                    // Singleton straggler with no legal relabel: fold it into
                    // the keep-set if it touches it, otherwise abort.
                    if (comp.quarts.length == 1) {
                        long stragglerQuart = comp.quarts[0];
                        long[] ortho = orthogonalNeighbours(Helpers.unpackX(stragglerQuart), Helpers.unpackZ(stragglerQuart));
                        boolean hasKeepNeighbour = false;
                        for (long n : ortho) {
                            if (keepSet.contains(n)) {
                                hasKeepNeighbour = true;
                                break;
                            }
                        }
                        if (hasKeepNeighbour) {
                            if (trace) DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] shellFill minSize: folding 1-quart " + comp.label.getMinecraftId() + " straggler at (" + Helpers.unpackX(stragglerQuart) + "," + Helpers.unpackZ(stragglerQuart) + ") into keepSet");
                            keepSet.add(stragglerQuart);
                            shell.remove(stragglerQuart);
                            shellTargets.remove(stragglerQuart);
                            continue;
                        }
                    }
                    if (comp.quarts.length == 1) {
                        if (trace) DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] shellFill minSize: no legal reassignment for singleton " + comp.label.getMinecraftId() + " straggler with no keep-set 4-ortho — POLICY_ABORT");
                        return null;
                    }
                    // Relabel to the most frequent adjacent exterior that can
                    // absorb the component.
                    BiomeType rawCapacityTarget =
                        findDominantRawCapacityNeighbor(
                            comp, componentSet, snapshot, regionBiome, config,
                            absorptionProbeMemo);
                    if (rawCapacityTarget != null) {
                        if (trace) {
                            DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] shellFill minSize: raw-capacity relabel " + comp.quarts.length + "-quart " + comp.label.getMinecraftId() + " → " + rawCapacityTarget.getMinecraftId());
                        }
                        if (reassignQuarts == null) {
                            reassignQuarts = new ArrayList<>();
                            reassignLabels = new ArrayList<>();
                        }
                        reassignQuarts.add(comp.quarts);
                        reassignLabels.add(rawCapacityTarget);
                        continue;
                    }
                    // Whether some adjacent legal exterior of another label
                    // has capacity to take the component on output.
                    boolean outputMergeViable = false;
                    // Scans contacts leaving this component for a legal exterior of another label
                    // with enough spare maximum capacity; labels without a maximum always pass.
                    for (BoundaryContact bc : snapshot.boundaryContacts) {
                        if (!componentSet.contains(bc.sourcePackedQuart())) continue;
                        BiomeType ext = bc.exteriorBiome();
                        if (ext == comp.label) continue;
                        if (!config.isLegalReplacementLabel(regionBiome, ext)) continue;
                        if (hasCapacityForShellComponent(
                            ext, bc.exteriorPackedQuart(), comp.quarts.length,
                            config, absorptionProbeMemo)) {
                            outputMergeViable = true;
                            break;
                        }
                    }
                    if (!outputMergeViable) {
                        // Relabel to the dominant label among viable adjacent
                        // shell components.
                        BiomeType viableTarget =
                            findDominantViableShellNeighbour(
                                comp, shellTargets, shell, componentSet,
                                componentViability, quartToComponent, config);
                        if (viableTarget != null) {
                            if (trace) {
                                DebugTrace.logToTargets(snapshot.regionQuarts,
                                    "  [PLANNER] shellFill minSize: §11 relabel "
                                        + comp.quarts.length + "-quart "
                                        + comp.label.getMinecraftId() + " → "
                                        + viableTarget.getMinecraftId()
                                        + " (output-merge probe failed; viable shell-neighbour found)");
                            }
                            if (reassignQuarts == null) {
                                reassignQuarts = new ArrayList<>();
                                reassignLabels = new ArrayList<>();
                            }
                            reassignQuarts.add(comp.quarts);
                            reassignLabels.add(viableTarget);
                            continue;
                        }
                        // Range-bounded sources abort so the range partition
                        // plan can be tried; others keep the sub-min islet.
                        if (config.hasMaxSizeThresholdForBiome(regionBiome)) {
                            if (trace) DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] shellFill minSize: unsupported range shell component; aborting to range partition shell plan");
                            return null;
                        }
                        if (trace) {
                            DebugTrace.logToTargets(snapshot.regionQuarts,
                                "  [PLANNER] shellFill minSize: §11 skip-with-warning " + comp.quarts.length + "-quart " + comp.label.getMinecraftId() + " straggler — output-merge probe failed AND no viable shell-neighbour for relabel; publishing as sub-min islet");
                        }
                        // The component keeps its sub-min label and the pass goes on to the next
                        // one.
                        continue;
                    }
                    // Range-bounded sources abort to the range partition plan.
                    if (config.hasMaxSizeThresholdForBiome(regionBiome)) {
                        if (trace) DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] shellFill minSize: range shell component still sub-min after capacity checks; aborting to range partition shell plan");
                        return null;
                    }
                    if (trace) {
                        DebugTrace.logToTargets(snapshot.regionQuarts,
                            "  [PLANNER] shellFill minSize: skipping " + comp.quarts.length + "-quart " + comp.label.getMinecraftId() + " straggler — output-space merging");
                    }
                    // Reached when an adjacent exterior of another label has room to take the
                    // component; non-range sources leave it labelled as it is.
                    continue;
                }
                if (trace) {
                    DebugTrace.logToTargets(snapshot.regionQuarts,
                        "  [PLANNER] shellFill minSize: reassigning " + comp.quarts.length + "-quart " + comp.label.getMinecraftId() + " → " + newLabel.getMinecraftId());
                }
                if (reassignQuarts == null) {
                    reassignQuarts = new ArrayList<>();
                    reassignLabels = new ArrayList<>();
                }
                reassignQuarts.add(comp.quarts);
                reassignLabels.add(newLabel);
            }
            // Apply deferred writes.
            if (reassignQuarts == null) {
                // A pass that only folded or skipped components also ends the repair here.
                return shellTargets; // no reassignments — invariant stable
            }
            // Writes take effect in the next pass, whose recomputation merges relabelled quarts
            // with their new neighbours; a 2-quart component relabelled to an adjacent 30-quart
            // label becomes part of a 32-quart component.
            for (int i = 0; i < reassignQuarts.size(); i++) {
                long[] qs = reassignQuarts.get(i);
                BiomeType label = reassignLabels.get(i);
                for (long q : qs) {
                    shellTargets.put(q, label);
                }
            }
        }
        if (trace) {
            DebugTrace.logToTargets(snapshot.regionQuarts, "  [PLANNER] shellFill minSize: did not converge in " + MAX_MIN_SIZE_ITER + " iterations — publishing convergence-cap state");
        }
        // Returned after the cap without a further viability check.
        return shellTargets;
    }

    /**
     * Fold for range biomes only. With a maximum of 60 and an allowance of 4 the limit is 64, so a
     * 3-quart component cannot join a 62-quart keep-set. The component must touch a kept quart
     * orthogonally; when it folds, its quarts leave shell and shellTargets at once.
     */
    private static boolean tryFoldComponentIntoKeepSetWithinAllowance(
            ShellComponent comp,
            Map<Long, BiomeType> shellTargets,
            LongOpenHashSet shell,
            LongOpenHashSet keepSet,
            Snapshot snapshot,
            BiomeType regionBiome,
            Config config,
            boolean trace) {
        if (!config.hasMaxSizeThresholdForBiome(regionBiome)) {
            return false;
        }
        int maxWithAllowance = config.getMaxSizeThresholdForBiome(regionBiome) + config.softOverflowAllowance();
        if (keepSet.size() + comp.quarts.length > maxWithAllowance) {
            return false;
        }
        boolean hasKeepNeighbour = false;
        for (long q : comp.quarts) {
            long[] ortho = orthogonalNeighbours(Helpers.unpackX(q), Helpers.unpackZ(q));
            for (long n : ortho) {
                if (keepSet.contains(n)) {
                    hasKeepNeighbour = true;
                    break;
                }
            }
            if (hasKeepNeighbour) break;
        }
        if (!hasKeepNeighbour) {
            return false;
        }
        for (long q : comp.quarts) {
            keepSet.add(q);
            shell.remove(q);
            shellTargets.remove(q);
        }
        if (trace) {
            DebugTrace.logToTargets(snapshot.regionQuarts,
                "  [PLANNER] shellFill minSize: folding " + comp.quarts.length + "-quart " + comp.label.getMinecraftId() + " straggler into keepSet within soft overflow allowance");
        }
        return true;
    }

    /**
     * 4-connected components of equal label within the shell, each flooded from the lowest
     * unvisited quart in signed order. Labels are compared by reference, and a quart missing from
     * shellTargets carries a null label.
     */
    private static List<ShellComponent> computeShellComponents(
            Map<Long, BiomeType> shellTargets, LongOpenHashSet shell) {
        List<ShellComponent> components = new ArrayList<>();
        LongOpenHashSet visited = new LongOpenHashSet(Math.max(shell.size(), 16));
        long[] sorted = sortedQuarts(shell);
        long[] buf = new long[Math.max(shell.size(), 8)];
        for (long seed : sorted) {
            if (visited.contains(seed)) continue;
            BiomeType label = shellTargets.get(seed);
            Deque<Long> queue = new ArrayDeque<>();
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
                    if (compLen == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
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
     * Picks a replacement label for an undersized shell component from its
     * neighbours: adjacent shell labels (4-conn quart contacts) plus exterior
     * labels the component touches. Labels whose minimum the component does
     * not meet are only allowed with own exterior support or as a singleton
     * merge into an adjacent shell label. Highest count wins; ties break on
     * the lowest biome sort key.
     */
    private static BiomeType findDominantLegalNeighbor(
            ShellComponent comp, Map<Long, BiomeType> shellTargets,
            LongOpenHashSet shell,
            Map<BiomeType, LongOpenHashSet> exteriorAdjacents,
            Config config) {
        // Shell counts are per edge, so a neighbour touching two quarts of the component counts
        // twice; exterior counts add one per component quart in that label's support set.
        Map<BiomeType, Integer> counts = new HashMap<>();
        Set<BiomeType> shellNeighbourLabels = new HashSet<>();
        LongOpenHashSet componentSet = new LongOpenHashSet(Math.max(comp.quarts.length, 8));
        for (long q : comp.quarts) componentSet.add(q);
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
        // Exterior count: number of component quarts touching that label's exterior.
        for (var e : exteriorAdjacents.entrySet()) {
            BiomeType ext = e.getKey();
            if (ext == comp.label) continue;
            LongOpenHashSet adjSet = e.getValue();
            int count = 0;
            for (long q : comp.quarts) if (adjSet.contains(q)) count++;
            if (count > 0) {
                counts.merge(ext, count, Integer::sum);
            }
        }
        if (counts.isEmpty()) return null;
        BiomeType best = null;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;
        for (var e : counts.entrySet()) {
            BiomeType label = e.getKey();
            int count = e.getValue();
            // A label counted from exteriorAdjacents already overlaps the component, so the
            // own-support test only rejects labels reached purely through shell neighbours. A
            // 2-quart component beside a shell label of minimum 10 with no exterior support of
            // that label skips it.
            int labelMin = config.getSizeThresholdForBiome(label);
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
                bestCount = count;
                bestKey = key;
                best = label;
            }
        }
        return best;
    }

    private static boolean anyOverlap(long[] quarts, LongOpenHashSet set) {
        for (long q : quarts) {
            if (set.contains(q)) return true;
        }
        return false;
    }

    /**
     * The budget is part of the key because the same start probed with different limits can return
     * different sizes.
     */
    private record ExteriorProbeKey(long exteriorPacked, BiomeType target, int budget) {}

    /**
     * Caches exterior probe sizes for one repair run, so capacity and absorption checks across
     * passes do not re-probe the same start and limit.
     */
    private static final class ShellAbsorptionProbeMemo {
        private final Caches caches;
        private final Map<ExteriorProbeKey, Integer> sizes = new HashMap<>();

        ShellAbsorptionProbeMemo(Caches caches) {
            this.caches = caches;
        }

        int probeSize(long exteriorPacked, BiomeType target, int budget) {
            ExteriorProbeKey key = new ExteriorProbeKey(exteriorPacked, target, budget);
            Integer cached = sizes.get(key);
            if (cached != null) {
                return cached;
            }
            LongOpenHashSet visited =
                Helpers.probeExterior4Conn(exteriorPacked, target, caches, budget);
            int size = visited.size();
            sizes.put(key, size);
            return size;
        }
    }

    /**
     * Whether the exterior component of {@code target} at
     * {@code exteriorPacked} can take {@code componentSize} more quarts
     * without exceeding the target's maximum size. Targets without a maximum
     * always have capacity.
     */
    private static boolean hasCapacityForShellComponent(
            BiomeType target, long exteriorPacked, int componentSize,
            Config config, ShellAbsorptionProbeMemo probeMemo) {
        if (!config.hasMaxSizeThresholdForBiome(target)) {
            return true;
        }
        int max = config.getMaxSizeThresholdForBiome(target);
        // The probe limit is max + 1 so an exterior already over its maximum is detected. With a
        // maximum of 40 and a 35-quart exterior, a 5-quart component fits and a 6-quart one does
        // not.
        int exteriorSize = probeMemo.probeSize(exteriorPacked, target, max + 1);
        if (exteriorSize > max) {
            return false;
        }
        return max - exteriorSize >= componentSize;
    }

    /**
     * Counts contacts from the component per exterior label, excluding its own label, illegal
     * labels and neverReplace labels, then picks the label with most contacts whose exterior can
     * absorb the component, breaking ties on lower minimum then lower sort key. Only the first
     * recorded exterior quart of each label is probed, so other exterior components of that label
     * are not tested.
     */
    private static BiomeType findDominantRawCapacityNeighbor(
            ShellComponent comp, LongOpenHashSet componentSet, Snapshot snapshot,
            BiomeType regionBiome, Config config, ShellAbsorptionProbeMemo probeMemo) {
        Map<BiomeType, Integer> counts = new HashMap<>();
        Map<BiomeType, Long> firstExterior = new HashMap<>();
        for (BoundaryContact bc : snapshot.boundaryContacts) {
            if (!componentSet.contains(bc.sourcePackedQuart())) continue;
            BiomeType ext = bc.exteriorBiome();
            if (ext == comp.label) continue;
            if (!config.isLegalReplacementLabel(regionBiome, ext)) continue;
            if (config.getNeverReplace().contains(ext)) continue;
            counts.merge(ext, 1, Integer::sum);
            firstExterior.putIfAbsent(ext, bc.exteriorPackedQuart());
        }

        BiomeType best = null;
        int bestCount = -1;
        int bestMin = Integer.MAX_VALUE;
        int bestKey = Integer.MAX_VALUE;
        for (var e : counts.entrySet()) {
            BiomeType label = e.getKey();
            long exteriorPacked = firstExterior.get(label);
            if (!canAbsorbShellComponent(
                label, exteriorPacked, comp.quarts.length, config, probeMemo)) {
                continue;
            }
            int count = e.getValue();
            int min = config.getSizeThresholdForBiome(label);
            int key = Helpers.biomeSortKey(label);
            if (count > bestCount
                || (count == bestCount && min < bestMin)
                || (count == bestCount && min == bestMin && key < bestKey)) {
                best = label;
                bestCount = count;
                bestMin = min;
                bestKey = key;
            }
        }
        return best;
    }

    /**
     * Max-bounded targets need spare capacity. Otherwise a component at or over the target's
     * minimum always fits, and a smaller one needs the exterior to reach the minimum itself: with
     * a minimum of 12 and a 4-quart component, an exterior probe of 12 accepts it.
     */
    private static boolean canAbsorbShellComponent(
            BiomeType target, long exteriorPacked, int componentSize,
            Config config, ShellAbsorptionProbeMemo probeMemo) {
        if (config.hasMaxSizeThresholdForBiome(target)) {
            return hasCapacityForShellComponent(
                target, exteriorPacked, componentSize, config, probeMemo);
        }
        int min = config.getSizeThresholdForBiome(target);
        if (componentSize >= min) {
            return true;
        }
        return probeMemo.probeSize(exteriorPacked, target, min) >= min;
    }

    /**
     * Picks the dominant label among 4-adjacent shell components of another
     * label whose own component is viable. Highest count of adjacent quarts
     * wins; ties break on the lowest biome sort key.
     *
     * @param componentViability per-component viability flag keyed by
     *        {@link ShellComponent#minQuart}.
     * @param quartToComponent   map from any shell quart to its
     *        {@link ShellComponent}.
     */
    private static BiomeType findDominantViableShellNeighbour(
            ShellComponent comp,
            Map<Long, BiomeType> shellTargets,
            LongOpenHashSet shell,
            LongOpenHashSet componentSet,
            Map<Long, Boolean> componentViability,
            Map<Long, ShellComponent> quartToComponent,
            Config config) {
        // Counted per edge like findDominantLegalNeighbor, but only neighbours whose component was
        // viable at the start of the pass count, so the component is never relabelled into a label
        // whose adjacent component was undersized and unsupported then.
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
                Boolean v = componentViability.get(nComp.minQuart);
                if (v == null || !v) continue;
                counts.merge(nLabel, 1, Integer::sum);
            }
        }
        if (counts.isEmpty()) return null;
        BiomeType best = null;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;
        for (var e : counts.entrySet()) {
            BiomeType label = e.getKey();
            int count = e.getValue();
            int key = Helpers.biomeSortKey(label);
            if (count > bestCount
                || (count == bestCount && key < bestKey)) {
                bestCount = count;
                bestKey = key;
                best = label;
            }
        }
        return best;
    }

    /**
     * Fallback label for unfilled shell quarts: the label with the highest
     * seed multiplicity, ties broken on the lowest biome sort key.
     */
    private static BiomeType pickFallbackShellLabel(
            Map<BiomeType, Integer> multiplicityPerLabel) {
        // Returns null only for an empty map.
        BiomeType best = null;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;
        for (var e : multiplicityPerLabel.entrySet()) {
            BiomeType label = e.getKey();
            int count = e.getValue();
            int key = Helpers.biomeSortKey(label);
            if (count > bestCount
                || (count == bestCount && key < bestKey)) {
                bestCount = count;
                bestKey = key;
                best = label;
            }
        }
        return best;
    }

    /**
     * Memo of exterior quarts already classified as belonging to a stable
     * (at or above minimum size) or unstable exterior component.
     */
    private static final class ExteriorProbeMemo {
        /**
         * Quarts found in an exterior component whose probe reached its label's minimum; null
         * until the first such probe.
         */
        LongOpenHashSet probedStable;
        /**
         * Quarts found in an exterior component whose probe fell short of the minimum; likewise
         * allocated on first use.
         */
        LongOpenHashSet probedUnstable;
    }

    /**
     * Returns the contact's exterior label if its exterior component is
     * stable (reaches the label's minimum size), else null. Max-bounded
     * exterior labels always resolve to null.
     */
    private static BiomeType resolveContextIndependentLabel(
            BoundaryContact contact, Caches caches, Config config,
            ExteriorProbeMemo memo, boolean trace) {
        BiomeType ext = contact.exteriorBiome();
        long exteriorPacked = contact.exteriorPackedQuart();
        int ex = Helpers.unpackX(exteriorPacked);
        int ez = Helpers.unpackZ(exteriorPacked);
        // Max-bounded labels are checked before the memo, so they never resolve even when the
        // quart is memoised.
        if (config.hasMaxSizeThresholdForBiome(ext)) {
            if (trace) DebugTrace.logQuart(ex, ez, "  [PLANNER] CI probe: exterior=(" + ex + "," + ez + ") biome=" + ext.getMinecraftId() + " verdict=MAX_BOUNDED_UNCERTAIN");
            return null;
        }
        if (memo.probedStable != null && memo.probedStable.contains(exteriorPacked)) {
            return ext;
        }
        if (memo.probedUnstable != null && memo.probedUnstable.contains(exteriorPacked)) {
            return null;
        }
        // Every quart a probe visits is recorded under its verdict, so a later contact into the
        // same component is answered from the memo. With a minimum of 16, a probe that finds 16
        // quarts is stable and one that finds 9 is unstable.
        int minInclusive = config.getSizeThresholdForBiome(ext);
        LongOpenHashSet visited =
            Helpers.probeExterior4Conn(exteriorPacked, ext, caches, minInclusive);
        int probedSize = visited.size();
        if (probedSize >= minInclusive) {
            if (memo.probedStable == null) {
                memo.probedStable = new LongOpenHashSet(Math.max(probedSize, 16));
            }
            LongOpenHashSet stableMemo = memo.probedStable;
            visited.forEach(stableMemo::add);
            if (trace) DebugTrace.logQuart(ex, ez, "  [PLANNER] CI probe: exterior=(" + ex + "," + ez + ") biome=" + ext.getMinecraftId() + " probedSize=" + probedSize + " min=" + minInclusive + " verdict=STABLE");
            return ext;
        }
        if (memo.probedUnstable == null) {
            memo.probedUnstable = new LongOpenHashSet(Math.max(probedSize, 16));
        }
        LongOpenHashSet unstableMemo = memo.probedUnstable;
        visited.forEach(unstableMemo::add);
        if (trace) DebugTrace.logQuart(ex, ez, "  [PLANNER] CI probe: exterior=(" + ex + "," + ez + ") biome=" + ext.getMinecraftId() + " probedSize=" + probedSize + " min=" + minInclusive + " verdict=UNSTABLE");
        return null;
    }

    /**
     * Maps each labelled quart to the size of its 4-connected same-label component, flooding over
     * shellTargets' keys. Labels X at (0,0) and (1,0) and Y at (2,0) give sizes 2, 2 and 1; an
     * empty map returns an immutable empty map.
     */
    private static Map<Long, Integer> computeShellComponentSizes(Map<Long, BiomeType> shellTargets) {
        if (shellTargets.isEmpty()) {
            return Collections.emptyMap();
        }

        LongIntOpenHashMap primitiveSizes = new LongIntOpenHashMap(shellTargets.size() * 2);
        LongOpenHashSet visited = new LongOpenHashSet(shellTargets.size() * 2);
        LongArrayQueue queue = new LongArrayQueue(64);
        // The initial buffer is capped at 1024 entries and doubled whenever a component grows past
        // it.
        long[] componentBuf = new long[Math.min(Math.max(shellTargets.size(), 16), 1024)];

        for (var e : shellTargets.entrySet()) {
            long seed = e.getKey();
            if (visited.contains(seed)) {
                continue;
            }
            BiomeType label = e.getValue();
            int size = 0;
            queue.add(seed);
            visited.add(seed);
            if (size == componentBuf.length) {
                componentBuf = Arrays.copyOf(componentBuf, componentBuf.length * 2);
            }
            componentBuf[size++] = seed;
            while (!queue.isEmpty()) {
                long q = queue.pollLong();
                int x = Helpers.unpackX(q);
                int z = Helpers.unpackZ(q);
                long[] ortho = orthogonalNeighbours(x, z);
                for (long n : ortho) {
                    if (visited.contains(n)) continue;
                    BiomeType nl = shellTargets.get(n);
                    if (nl != label) continue;
                    visited.add(n);
                    if (size == componentBuf.length) {
                        componentBuf = Arrays.copyOf(componentBuf, componentBuf.length * 2);
                    }
                    componentBuf[size++] = n;
                    queue.add(n);
                }
            }
            for (int i = 0; i < size; i++) {
                primitiveSizes.put(componentBuf[i], size);
            }
        }

        Map<Long, Integer> sizes = new HashMap<>(primitiveSizes.size() * 2);
        primitiveSizes.forEachEntry(sizes::put);
        return sizes;
    }

    /**
     * Canonical 8-connected adjacency restricted to a caller-supplied vertex
     * set: orthogonal neighbours always, diagonal neighbours only when the
     * current or the diagonal quart is thin. Output is sorted in signed
     * quart order.
     */
    private static int canonicalNeighboursInRegion(
            long current,
            LongOpenHashSet vertexSet,
            Caches caches,
            Config config,
            double widthThreshold,
            long[] out) {
        // out needs room for eight quarts. Orthogonal members are always taken; a diagonal needs
        // the current or the diagonal quart to be thin, so two non-thin quarts meeting only at a
        // corner are not neighbours. Sorting makes every BFS visit neighbours in the same order.
        int cx = Helpers.unpackX(current);
        int cz = Helpers.unpackZ(current);
        boolean currentThin = caches.getWidth().getWidth(cx, cz, caches.getNoise(), config) <= widthThreshold;
        int n = 0;
        long v = Helpers.packQuart(cx - 1, cz);
        if (vertexSet.contains(v)) out[n++] = v;
        v = Helpers.packQuart(cx, cz - 1);
        if (vertexSet.contains(v)) out[n++] = v;
        v = Helpers.packQuart(cx, cz + 1);
        if (vertexSet.contains(v)) out[n++] = v;
        v = Helpers.packQuart(cx + 1, cz);
        if (vertexSet.contains(v)) out[n++] = v;
        n = addDiagonalIfConnected(cx - 1, cz - 1, currentThin, vertexSet, caches, config, widthThreshold, out, n);
        n = addDiagonalIfConnected(cx - 1, cz + 1, currentThin, vertexSet, caches, config, widthThreshold, out, n);
        n = addDiagonalIfConnected(cx + 1, cz - 1, currentThin, vertexSet, caches, config, widthThreshold, out, n);
        n = addDiagonalIfConnected(cx + 1, cz + 1, currentThin, vertexSet, caches, config, widthThreshold, out, n);
        Helpers.sortPackedQuartsSigned(out, n);
        return n;
    }

    /**
     * Membership is tested first so width is only computed for diagonals inside the vertex set;
     * returns the updated count.
     */
    private static int addDiagonalIfConnected(
            int nx,
            int nz,
            boolean currentThin,
            LongOpenHashSet vertexSet,
            Caches caches,
            Config config,
            double widthThreshold,
            long[] out,
            int n) {
        long v = Helpers.packQuart(nx, nz);
        if (!vertexSet.contains(v)) {
            return n;
        }
        boolean take;
        if (currentThin) {
            take = true;
        } else {
            take = caches.getWidth().getWidth(nx, nz, caches.getNoise(), config) <= widthThreshold;
        }
        if (take) {
            out[n++] = v;
        }
        return n;
    }

    /**
     * Refills and returns this thread's shared four-slot buffer, so the array is only valid until
     * the next orthogonalNeighbours call on the same thread; callers must finish iterating before
     * asking again.
     */
    private static long[] orthogonalNeighbours(int cx, int cz) {
        long[] out = ORTHOGONAL_NEIGHBOUR_SCRATCH.get();
        out[0] = Helpers.packQuart(cx - 1, cz);
        out[1] = Helpers.packQuart(cx, cz - 1);
        out[2] = Helpers.packQuart(cx, cz + 1);
        out[3] = Helpers.packQuart(cx + 1, cz);
        return out;
    }

    /** The 4 diagonal quarts around (cx, cz), in a per-thread scratch buffer. */
    private static long[] diagonalNeighbours(int cx, int cz) {
        long[] out = DIAGONAL_NEIGHBOUR_SCRATCH.get();
        out[0] = Helpers.packQuart(cx - 1, cz - 1);
        out[1] = Helpers.packQuart(cx - 1, cz + 1);
        out[2] = Helpers.packQuart(cx + 1, cz - 1);
        out[3] = Helpers.packQuart(cx + 1, cz + 1);
        return out;
    }

    /**
     * Copies the set into an array and sorts it in signed packed order; the one-slot int array
     * serves as the lambda's write index.
     */
    private static long[] sortedQuarts(LongOpenHashSet set) {
        long[] arr = new long[set.size()];
        int[] i = {0};
        set.forEach(p -> arr[i[0]++] = p);
        Helpers.sortPackedQuartsSigned(arr, arr.length);
        return arr;
    }

    /**
     * Requires a non-empty set, since reading arr[0] of an empty array throws; the whole set is
     * sorted to read one element.
     */
    private static long signedMinimum(LongOpenHashSet set) {
        long[] arr = sortedQuarts(set);
        return arr[0];
    }

    /**
     * Returns a new set of the quarts in whole that are absent from remove; neither input is
     * changed.
     */
    private static LongOpenHashSet subtract(LongOpenHashSet whole, LongOpenHashSet remove) {
        LongOpenHashSet out = new LongOpenHashSet(Math.max(whole.size() - remove.size(), 16));
        whole.forEach(q -> { if (!remove.contains(q)) out.add(q); });
        return out;
    }
}

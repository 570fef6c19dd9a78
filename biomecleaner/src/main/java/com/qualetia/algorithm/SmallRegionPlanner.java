package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongArrayFIFOQueue;
import com.qualetia.algorithm.cache.LongHeapPriorityQueue;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.XRegionMemo;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.ExteriorCandidate;
import com.qualetia.algorithm.types.StabilityStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small-region planner for the Range algorithm.
 *
 * <p>Decides what a region below its biome's minimum size becomes: a
 * replacement chosen from its exterior contacts, an adjacent same-group merge
 * target, or a target found by a bounded chain-follow over neighbour regions.
 * The decision is published to the stability cache and memoized in the
 * {@link RangeSolveContext}.
 */
public final class SmallRegionPlanner {
    /**
     * Neighbour stability checks recurse at depths 0 to 4. A check reached at depth 5 returns the
     * neighbour as its own replacement and flags a cycle.
     */
    private static final int MAX_NEIGHBOR_DEPTH = 5;

    private SmallRegionPlanner() {}

    /**
     * Analyze and (possibly) publish a small-region replacement decision.
     *
     * <p>Flow:
     * <ol>
     *   <li>Infer {@code source} from the region anchor quart.</li>
     *   <li>Source-policy check ({@code neverReplace} gate). If it blocks,
     *       publish STABLE no-op.</li>
     *   <li>Classify every boundary contact into an exterior candidate.</li>
     *   <li>Unless the region is forced, try the adjacent same-group merge and
     *       the intra-group preservation bail-out.</li>
     *   <li>Winner pick over the candidate tally.</li>
     *   <li>Bridge fallback via bounded chain-follow.</li>
     * </ol>
     *
     * @return the replacement target if one was published, else {@code null} (no-op
     *         or degenerate input).
     */
    public static BiomeType resolve(
            RegionSnapshot snapshot,
            Caches caches,
            Config config,
            RangeLocalScratch scratch,
            RangeSolveContext ctx) {
        long regionKey = snapshot.regionKey();
        // Integration debug tracing.
        boolean debugThis = DebugTrace.containsTarget(snapshot.regionQuarts());
        if (debugThis) {
            DebugTrace.logToTargets(snapshot.regionQuarts(), "====== [RANGE] SmallRegionPlanner.resolve regionKey=(" + Helpers.unpackX(regionKey) + "," + Helpers.unpackZ(regionKey) + ") size=" + snapshot.exploredSize() + " contacts=" + snapshot.boundaryContacts().size() + " ======");
        }

        // Memoized outcome?
        RangeSolveContext.SmallRegionOutcome memo = ctx.smallRegionOutcomeByKey.get(regionKey);
        // A hit returns the stored replacement, which is null for a memoised no-op. It happens
        // before the region is marked active, so nothing needs undoing.
        if (memo != null) {
            if (debugThis) {
                DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] ctx memo HIT -> replacement=" + (memo.replacement() != null ? memo.replacement().getMinecraftId() : "null (no-op)"));
            }
            return memo.replacement();
        }

        // Active-set gate: re-entering a region that is still being resolved
        // is an SCC back-edge.
        if (ctx.activeSmallRegionKeys.contains(regionKey)) {
            // Returns null without publishing or memoising anything for this region. Both early
            // returns above sit outside the try, so the finally never undoes a push it did not
            // make.
            ctx.raiseSccBackEdge(regionKey);
            return null;
        }
        ctx.activeSmallRegionKeys.add(regionKey);
        ctx.smallRegionStack.push(regionKey);
        ctx.smallRegionSnapshotByKey.put(regionKey, snapshot);

        try {
            // An empty region has no source and ends as STABLE. publishStable writes nothing for
            // it, but the no-op is still memoised.
            BiomeType source = inferSourceBiome(snapshot, caches);
            if (source == null) {
                if (debugThis) {
                    DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] DEGENERATE (null source) -> STABLE no-op");
                }
                publishStable(snapshot.regionQuarts(), caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
                return null;
            }

            // (debug)
            if (debugThis) {
                StringBuilder bnc = new StringBuilder("  [RANGE] source=" + source.getMinecraftId() + " boundaryNeighborCounts:");
                for (Map.Entry<BiomeType, Integer> e : snapshot.boundaryNeighborCounts().entrySet()) {
                    bnc.append(" ").append(e.getKey().getMinecraftId()).append("=").append(e.getValue());
                }
                DebugTrace.logToTargets(snapshot.regionQuarts(), bnc.toString());
            }

            // Source-policy check.
            if (!sourcePolicyAllows(source, snapshot.boundaryNeighborCounts(), config)) {
                if (debugThis) {
                    DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] POLICY_GATE: source in neverReplace, no intra-group exception -> STABLE no-op");
                }
                publishStable(snapshot.regionQuarts(), caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
                return null;
            }

            // Used both as the preservation size against fallbackBelowSize and as the size checked
            // against the soft overflow allowance.
            int sourceSize = snapshot.exploredSize();

            // Classify every boundary contact into an exterior candidate,
            // stopping early once an SCC back-edge is pending.
            List<ExteriorCandidate> candidates = new ArrayList<>(snapshot.boundaryContacts().size());
            // Contacts after the one that raised a back-edge are never classified, so the list can
            // be partial; that list is then discarded below.
            for (BoundaryContact c : snapshot.boundaryContacts()) {
                ExteriorCandidate candidate = ExteriorCandidateOracle.resolveContact(
                        c, source, sourceSize, caches, config, scratch, ctx);
                if (candidate != null) {
                    candidates.add(candidate);
                }
                if (debugThis) {
                    long ep = c.exteriorPackedQuart();
                    String desc = candidate == null ? "DROPPED (raw=" + c.exteriorBiome().getMinecraftId() + ")" : "kind=" + candidate.kind() + " label=" + candidate.label().getMinecraftId() + " componentSize=" + candidate.componentSizeOrMinusOne() + " max=" + candidate.maxInclusiveOrMinusOne() + " strictLegal=" + candidate.strictLegal();
                    DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] contact exterior=(" + Helpers.unpackX(ep) + "," + Helpers.unpackZ(ep) + ") " + desc);
                }
                if (ctx.hasPendingScc()) {
                    break;
                }
            }

            // A back-edge was raised while resolving this snapshot's contacts:
            // clear it, publish STABLE and memoize a no-op.
            if (ctx.hasPendingScc()) {
                // This region takes the no-op whether or not it is the pending root. Memoising it
                // makes later lookups hit the memo instead of re-entering the region.
                ctx.clearPendingScc();
                publishStable(snapshot.regionQuarts(), caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
                return null;
            }

            // Forced regions bypass the preservation bail-out and the
            // adjacent merge.
            if (snapshot.forcedReplacement()) {
                if (debugThis) {
                    DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] forcedReplacement=true \u2014 skip \u00a75.3 preservation bail-out and adjacent-merge");
                }
            } else {
                // A single adjacent same-group neighbour with a strictly smaller
                // sort key takes the region before intra-group preservation can
                // short-circuit.
                BiomeType mergeTarget = pickAdjacentSmallSameGroupMergeTarget(source, snapshot, config);
                // The merge target must sort strictly below the source, so two adjacent small
                // same-group regions can never each pick the other.
                if (mergeTarget != null) {
                    if (debugThis) {
                        DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] PUBLISH Replaced(" + mergeTarget.getMinecraftId() + ", CI=true) via adjacent-small-same-group merge");
                    }
                    // publishReplaced marks the quarts context-independent, which lets
                    // chainFollowCheckNeighborStability reuse this decision from the stability
                    // cache.
                    publishReplaced(snapshot.regionQuarts(), mergeTarget, caches);
                    ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.replaced(mergeTarget));
                    return mergeTarget;
                }
                // Intra-group preservation bail-out.
                if (shouldPreserveViaPreference(Collections.singleton(source), candidates, sourceSize, config)) {
                    if (debugThis) {
                        DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] PUBLISH STABLE (no-op: \u00a75.3 intra-group preservation)");
                    }
                    // Reached only when no strict candidate points into the source's preferred
                    // group and the region is at least its fallbackBelowSize.
                    publishStable(snapshot.regionQuarts(), caches);
                    ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
                    return null;
                }
            }

            // Winner pick over the candidate tally.
            BiomeType winner = pickWinner(candidates, source, config, sourceSize, regionKey, caches);
            if (debugThis) {
                DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] pickWinner -> " + (winner == null ? "null" : winner.getMinecraftId() + (winner == source ? " (==source)" : "")) + " (candidates=" + candidates.size() + ")");
            }
            if (winner != null && winner != source) {
                if (debugThis) {
                    DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] PUBLISH Replaced(" + winner.getMinecraftId() + ", CI=true) via reducer");
                }
                publishReplaced(snapshot.regionQuarts(), winner, caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.replaced(winner));
                return winner;
            }

            // Bridge fallback for the no-winner path: bounded chain-follow over
            // neighbour regions. A max-bounded bridge target is vetoed.
            BiomeType bridgeTarget = resolveViaBoundedChainFollow(snapshot, source, caches, config);
            if (debugThis) {
                DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] bridge(resolveViaBoundedChainFollow) -> " + (bridgeTarget == null ? "null" : bridgeTarget.getMinecraftId() + (bridgeTarget == source ? " (==source)" : "") + (config.hasMaxSizeThresholdForBiome(bridgeTarget) ? " (max-bounded, VETOED)" : "")));
            }
            // A bridge target must differ from the source and must not be max-bounded. A
            // max-bounded target falls through to the STABLE no-op below.
            if (bridgeTarget != null
                    && bridgeTarget != source
                    && !config.hasMaxSizeThresholdForBiome(bridgeTarget)) {
                if (debugThis) {
                    DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] PUBLISH Replaced(" + bridgeTarget.getMinecraftId() + ", CI=true) via bridge");
                }
                publishReplaced(snapshot.regionQuarts(), bridgeTarget, caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.replaced(bridgeTarget));
                return bridgeTarget;
            }

            if (debugThis) {
                DebugTrace.logToTargets(snapshot.regionQuarts(), "  [RANGE] PUBLISH STABLE (no-op: no winner + no bridge target)");
            }
            publishStable(snapshot.regionQuarts(), caches);
            ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
            return null;
        } finally {
            // Runs on every exit from the try, including exceptions thrown by the oracle or the
            // caches.
            ctx.activeSmallRegionKeys.remove(regionKey);
            // Pops only when this region is on top. The isEmpty check keeps the Long returned by
            // peek from being unboxed as null.
            if (!ctx.smallRegionStack.isEmpty() && ctx.smallRegionStack.peek() == regionKey) {
                ctx.smallRegionStack.pop();
            }
        }
    }

    /** Always-empty exclusion set consulted by the neighbour exploration. */
    private static final LongOpenHashSet EMPTY_EXCLUDING = new LongOpenHashSet(1);

    /**
     * Bridge resolution: chain-follow from the region's boundary neighbours.
     * Returns {@code null} when any remaining neighbour is max-bounded or no
     * target other than the source is found.
     */
    private static BiomeType resolveViaBoundedChainFollow(
            RegionSnapshot snapshot,
            BiomeType sourceBiome,
            Caches caches,
            Config config) {
        Map<BiomeType, Integer> raw = snapshot.boundaryNeighborCounts();
        // The view starts as the raw counts and is copied only on the first removal; raw itself is
        // never modified.
        Map<BiomeType, Integer> view = raw;
        // Only a neverReplace source with an in-group neighbour may ignore max-bounded neighbours.
        // For any other source, one such neighbour rejects the bridge in the loop below.
        if (config.getNeverReplace().contains(sourceBiome)) {
            // hasInGroupNeighbor
            boolean hasInGroupNeighbor = false;
            for (BiomeType nb : raw.keySet()) {
                if (nb != sourceBiome && config.areInSameIntraGroup(sourceBiome, nb)) {
                    hasInGroupNeighbor = true;
                    break;
                }
            }
            if (hasInGroupNeighbor) {
                // Drop every max-bounded neighbour from the view.
                Map<BiomeType, Integer> filtered = null;
                for (Map.Entry<BiomeType, Integer> e : raw.entrySet()) {
                    BiomeType nb = e.getKey();
                    if (nb == sourceBiome) continue;
                    if (!config.hasMaxSizeThresholdForBiome(nb)) continue;
                    // The LinkedHashMap copy iterates in raw's order.
                    if (filtered == null) filtered = new LinkedHashMap<>(raw);
                    filtered.remove(nb);
                }
                if (filtered != null) view = filtered;
            }
        }
        // Any max-bounded neighbour left in the view rejects the bridge.
        for (BiomeType nb : view.keySet()) {
            if (nb == sourceBiome) continue;
            if (config.hasMaxSizeThresholdForBiome(nb)) {
                return null;
            }
        }
        // The root call starts at depth 0 with empty visiting sets, and its cycle flag is not read
        // afterwards.
        boolean[] cycleFlag = {false};
        BiomeType target = chainFollowSelectReplacement(
                snapshot.regionQuarts(), view, sourceBiome, caches, config,
                new HashSet<>(), new LongOpenHashSet(16), 0, cycleFlag);
        // chainFollowSelectReplacement returns the source itself when it finds nothing; that is
        // mapped to null here.
        if (target != null && target != sourceBiome) {
            return target;
        }
        return null;
    }

    /**
     * Chain-follow replacement selection for a region of {@code targetBiome}.
     * Returns {@code targetBiome} itself when no replacement is found.
     */
    private static BiomeType chainFollowSelectReplacement(
            LongOpenHashSet targetQuarts,
            Map<BiomeType, Integer> boundaryNeighbors,
            BiomeType targetBiome,
            Caches caches,
            Config config,
            Set<BiomeType> visiting,
            LongOpenHashSet visitingQuarts,
            int depth,
            boolean[] cycleFlag) {
        // Peak chain-follow depth.
        int[] counters = ProcessingCounters.get();
        // Records the deepest chain-follow level reached, not a running total.
        counters[ProcessingCounters.MAX_CHAIN_DEPTH] = Math.max(counters[ProcessingCounters.MAX_CHAIN_DEPTH], depth);
        // Partition neighbours by isLegalReplacementLabel.
        Map<BiomeType, Integer> allowedNeighbors = new LinkedHashMap<>();
        Map<BiomeType, Integer> blockedNeighbors = new LinkedHashMap<>();
        for (Map.Entry<BiomeType, Integer> entry : boundaryNeighbors.entrySet()) {
            BiomeType neighbor = entry.getKey();
            if (config.isLegalReplacementLabel(targetBiome, neighbor)) {
                allowedNeighbors.put(neighbor, entry.getValue());
            } else {
                blockedNeighbors.put(neighbor, entry.getValue());
            }
        }

        // Marks this biome and its quarts in the sets passed in. Recursive calls receive copies,
        // so marks made deeper never flow back into the caller's sets.
        visiting.add(targetBiome);
        targetQuarts.forEach(visitingQuarts::add);

        Map<BiomeType, Integer> candidateNeighbors = allowedNeighbors;
        // Blocked neighbours are consulted only when no neighbour is directly legal.
        if (candidateNeighbors.isEmpty()) {
            // No legal direct neighbour: resolve each blocked neighbour's
            // replacement and keep it if it is a legal label for this biome.
            Map<BiomeType, Integer> derivedNeighbors = new LinkedHashMap<>();
            for (Map.Entry<BiomeType, Integer> entry : blockedNeighbors.entrySet()) {
                BiomeType neighbor = entry.getKey();
                StabilityStatus stability = chainFollowCheckNeighborStability(
                        targetQuarts, neighbor, caches, config, visiting, visitingQuarts, depth, cycleFlag);
                if (stability.getReplacement() == null) continue; // STABLE
                BiomeType replacement = chainFollowResolveChain(stability.getReplacement());
                if (config.isLegalReplacementLabel(targetBiome, replacement)) {
                    // Blocked neighbours that resolve to the same label add their counts: A=3 and
                    // B=2 both resolving to C give C=5.
                    derivedNeighbors.merge(replacement, entry.getValue(), Integer::sum);
                }
            }
            // Returning the biome itself means "no replacement" to every caller.
            if (derivedNeighbors.isEmpty()) return targetBiome;
            candidateNeighbors = derivedNeighbors;
        }

        // The candidate set is passed for both parameters, so "direct neighbour" in the priorities
        // below means a member of this set, which may hold derived labels.
        BiomeType result = chainFollowSelectFromNeighborSet(
                targetQuarts, candidateNeighbors, candidateNeighbors, targetBiome, caches, config, visiting, visitingQuarts, depth, cycleFlag);
        if (result != null) return result;
        return targetBiome;
    }

    /**
     * Picks a replacement from a neighbour set, ordered by contact count
     * (descending) then biome sort key.
     */
    private static BiomeType chainFollowSelectFromNeighborSet(
            LongOpenHashSet targetQuarts,
            Map<BiomeType, Integer> neighbors,
            Map<BiomeType, Integer> allFilteredNeighbors,
            BiomeType targetBiome,
            Caches caches,
            Config config,
            Set<BiomeType> visiting,
            LongOpenHashSet visitingQuarts,
            int depth,
            boolean[] cycleFlag) {
        if (neighbors.isEmpty()) return null;

        List<Map.Entry<BiomeType, Integer>> sortedNeighbors = new ArrayList<>(neighbors.entrySet());
        // Most contacts first, then lowest sort key. For example, {A=3, B=5, C=5} with C sorting
        // below B is visited as C, B, A. "First stable" and "first unstable" refer to this order.
        sortedNeighbors.sort((a, b) -> {
            int countCompare = Integer.compare(b.getValue(), a.getValue());
            if (countCompare != 0) return countCompare;
            return Integer.compare(Helpers.biomeSortKey(a.getKey()), Helpers.biomeSortKey(b.getKey()));
        });

        BiomeType firstStableNeighbor = null;
        BiomeType firstUnstableReplacement = null;
        boolean firstUnstableIsSelfRef = false;
        boolean firstUnstableHadCycle = false; // cycle flag at time of first-unstable assignment
        Set<BiomeType> cycleParticipants = new HashSet<>();
        cycleParticipants.add(targetBiome);
        Map<BiomeType, BiomeType> neighborResolution = new HashMap<>();
        Set<BiomeType> stableNeighbors = new HashSet<>();

        boolean debugThis = (depth == 0) && DebugTrace.containsTarget(targetQuarts);
        if (debugThis) {
            StringBuilder sb = new StringBuilder("  [selectFromNeighborSet] target=" + targetBiome.getMinecraftId() + " depth=" + depth + " visiting={");
            for (BiomeType b : visiting) sb.append(b.getMinecraftId()).append(" ");
            sb.append("} sorted neighbors: ");
            for (Map.Entry<BiomeType, Integer> e : sortedNeighbors) {
                sb.append(e.getKey().getMinecraftId()).append("=").append(e.getValue()).append(" ");
            }
            DebugTrace.logToTargets(targetQuarts, sb.toString());
        }

        for (Map.Entry<BiomeType, Integer> entry : sortedNeighbors) {
            BiomeType neighborBiome = entry.getKey();
            // A fresh flag per neighbour lets firstUnstableHadCycle describe only the neighbour
            // that set it. The flag is still ORed into the caller's flag.
            boolean[] neighborCycleFlag = {false};
            StabilityStatus stability = chainFollowCheckNeighborStability(
                    targetQuarts, neighborBiome, caches, config, visiting, visitingQuarts, depth, neighborCycleFlag);
            if (neighborCycleFlag[0]) cycleFlag[0] = true;

            if (debugThis) {
                String stat = stability.isStable() ? "STABLE" : "REPLACED(" + (stability.getReplacement() != null ? stability.getReplacement().getMinecraftId() : "null") + ")";
                DebugTrace.logToTargets(targetQuarts, "    checkNeighbor(" + neighborBiome.getMinecraftId() + ") -> " + stat + (neighborCycleFlag[0] ? " [cycle]" : ""));
            }

            if (stability.isStable()) {
                if (firstStableNeighbor == null) {
                    firstStableNeighbor = neighborBiome;
                }
                stableNeighbors.add(neighborBiome);
                continue;
            }

            BiomeType replacement = stability.getReplacement();
            if (replacement != null) {
                BiomeType resolved = chainFollowResolveChain(replacement);
                neighborResolution.put(neighborBiome, resolved);

                if (firstUnstableReplacement == null) {
                    firstUnstableReplacement = resolved;
                    // Self-reference means the neighbour resolved to itself, as returned on the
                    // depth limit, on exhausted retries, or on a failed merge prediction.
                    firstUnstableIsSelfRef = resolved.equals(neighborBiome);
                    firstUnstableHadCycle = neighborCycleFlag[0];
                    if (debugThis) DebugTrace.logToTargets(targetQuarts, "      resolved=" + resolved.getMinecraftId() + " (set firstUnstable, selfRef=" + firstUnstableIsSelfRef + " hadCycle=" + firstUnstableHadCycle + ")");
                } else if (firstUnstableIsSelfRef && !resolved.equals(neighborBiome)) {
                    // Upgrade from self-ref to chain-followed candidate.
                    firstUnstableReplacement = resolved;
                    // Only a self-referencing first pick can be upgraded, and only once. After
                    // that, later unstable neighbours are ignored.
                    firstUnstableIsSelfRef = false;
                    firstUnstableHadCycle = neighborCycleFlag[0];
                    if (debugThis) DebugTrace.logToTargets(targetQuarts, "      resolved=" + resolved.getMinecraftId() + " (UPGRADE from selfRef, hadCycle=" + firstUnstableHadCycle + ")");
                } else {
                    if (debugThis) DebugTrace.logToTargets(targetQuarts, "      resolved=" + resolved.getMinecraftId() + " (ignored, firstUnstable already set)");
                }

                // Collected for cycle breaking; targetBiome is always a member, so the set is
                // never empty.
                if (resolved.equals(targetBiome)) {
                    cycleParticipants.add(neighborBiome);
                }
            }
        }

        // Follow resolutions within this neighbour set from the first unstable
        // replacement, bounded by the number of resolved neighbours.
        if (firstUnstableReplacement != null) {
            Set<BiomeType> chainSeen = new HashSet<>();
            chainSeen.add(firstUnstableReplacement);
            // At most one hop per resolved neighbour. With resolutions {A->B, B->C} and B as the
            // first unstable replacement, one hop moves it to C and the loop stops if C has no
            // mapping.
            int maxHops = neighborResolution.size();
            for (int hop = 0; hop < maxHops; hop++) {
                BiomeType next = neighborResolution.get(firstUnstableReplacement);
                if (next == null) break;
                if (stableNeighbors.contains(firstUnstableReplacement)) break;
                if (next.equals(firstUnstableReplacement)) break;
                if (visiting.contains(next)) break;
                if (!chainSeen.add(next)) break;
                if (debugThis) DebugTrace.logToTargets(targetQuarts, "      [chain-follow] " + firstUnstableReplacement.getMinecraftId() + " -> " + next.getMinecraftId());
                firstUnstableReplacement = next;
                firstUnstableIsSelfRef = false;
            }
        }

        if (debugThis) {
            DebugTrace.logToTargets(targetQuarts, "  [priority] firstUnstable=" + (firstUnstableReplacement != null ? firstUnstableReplacement.getMinecraftId() : "null")
                    + " selfRef=" + firstUnstableIsSelfRef
                    + " firstStable=" + (firstStableNeighbor != null ? firstStableNeighbor.getMinecraftId() : "null"));
        }

        // PRIORITY 1: First unstable replacement that is a direct neighbour and
        // not on the visiting stack.
        if (firstUnstableReplacement != null && !firstUnstableIsSelfRef
                && allFilteredNeighbors.containsKey(firstUnstableReplacement)) {
            // A pick that is on the visiting stack only flags a cycle and falls through to the
            // later priorities.
            if (!visiting.contains(firstUnstableReplacement)) {
                if (debugThis) DebugTrace.logToTargets(targetQuarts, "  [return] firstUnstable (genuine direct neighbor): " + firstUnstableReplacement.getMinecraftId());
                return firstUnstableReplacement;
            }
            // Circular reference through unstable neighbor — set cycleFlag.
            cycleFlag[0] = true;
        }

        // PRIORITY 2: First stable neighbor.
        if (firstStableNeighbor != null) {
            if (debugThis) DebugTrace.logToTargets(targetQuarts, "  [return] firstStableNeighbor: " + firstStableNeighbor.getMinecraftId());
            return firstStableNeighbor;
        }

        // PRIORITY 3: Self-referencing direct neighbour.
        if (firstUnstableReplacement != null && firstUnstableIsSelfRef
                && allFilteredNeighbors.containsKey(firstUnstableReplacement)
                && !visiting.contains(firstUnstableReplacement)) {
            if (debugThis) DebugTrace.logToTargets(targetQuarts, "  [return] firstUnstable (self-ref direct neighbor): " + firstUnstableReplacement.getMinecraftId());
            return firstUnstableReplacement;
        }

        // PRIORITY 4: self-loop with cycleFlag → breakCycle (instead of firstUnstable, which would be self-ref targetBiome).
        if (firstUnstableReplacement != null && firstUnstableReplacement.equals(targetBiome) && firstUnstableHadCycle) {
            cycleFlag[0] = true;
            BiomeType survivor = chainFollowBreakCycle(cycleParticipants);
            if (debugThis) DebugTrace.logToTargets(targetQuarts, "  [return] breakCycle (firstUnstable=targetBiome, had cycle) survivor: " + survivor.getMinecraftId());
            return survivor;
        }

        // PRIORITY 5: firstUnstable (fallback — not a direct neighbour).
        if (firstUnstableReplacement != null) {
            // A chain that circled back to a max-bounded target biome without a
            // cycle returns the first raw neighbour not on the visiting stack.
            if (firstUnstableReplacement.equals(targetBiome) && !firstUnstableHadCycle
                    && config.hasMaxSizeThresholdForBiome(targetBiome)) {
                // No neighbour was stable here, or priority 2 would have returned. The first
                // neighbour off the visiting stack is therefore an unstable one.
                for (Map.Entry<BiomeType, Integer> entry : sortedNeighbors) {
                    BiomeType raw = entry.getKey();
                    if (visiting.contains(raw)) continue;
                    cycleFlag[0] = true;
                    if (debugThis) DebugTrace.logToTargets(targetQuarts, "  [return] direct raw unstable neighbour: " + raw.getMinecraftId() + " (chain circled back to max-bounded target biome " + targetBiome.getMinecraftId() + ")");
                    return raw;
                }
            }
            if (debugThis) DebugTrace.logToTargets(targetQuarts, "  [return] firstUnstable (non-adjacent): " + firstUnstableReplacement.getMinecraftId());
            return firstUnstableReplacement;
        }

        // PRIORITY 6: cycle resolution among neighbours resolving back to the target.
        if (cycleParticipants.size() > 1) {
            cycleFlag[0] = true;
            BiomeType survivor = chainFollowBreakCycle(cycleParticipants);
            if (debugThis) DebugTrace.logToTargets(targetQuarts, "  [return] breakCycle survivor: " + survivor.getMinecraftId());
            return survivor;
        }

        if (debugThis) DebugTrace.logToTargets(targetQuarts, "  [return] null");
        return null;
    }

    /**
     * Classifies the region of {@code neighborBiome} adjacent to
     * {@code sourceQuarts}: STABLE, or Replaced with the target it resolves to.
     *
     * <p>Only cached STABLE and context-independent replacements are trusted.
     * Small neighbour regions recurse through chain-follow; a small region of a
     * biome on the visiting stack that overlaps the visiting quarts is retried
     * with its quarts excluded, and is treated as a self-reference once the
     * retries run out.
     */
    private static StabilityStatus chainFollowCheckNeighborStability(
            LongOpenHashSet sourceQuarts,
            BiomeType neighborBiome,
            Caches caches,
            Config config,
            Set<BiomeType> visiting,
            LongOpenHashSet visitingQuarts,
            int depth,
            boolean[] cycleFlag) {
        boolean debugThis = DebugTrace.containsTarget(sourceQuarts) || DebugTrace.containsTarget(visitingQuarts);
        long neighborPacked;
        int neighborMin;
        LongOpenHashSet regionQuarts;
        Map<BiomeType, Integer> regionBoundary;
        boolean overlaps;
        boolean hasRetried = false;
        LongOpenHashSet excluding = null;
        // Four exclusion retries. If a fifth found region still overlaps, the loop ends with
        // overlaps true and the neighbour becomes a self-reference.
        int retryBudget = 4;

        while (true) {
            // excluding starts null and only grows, so each retry passes the union of every region
            // rejected so far.
            neighborPacked = Helpers.findAdjacentQuartOfBiomePacked(sourceQuarts, neighborBiome, caches, config, excluding);
            // Not found on the first try means no adjacent region of this biome, which counts as
            // STABLE. Not found after a retry means every candidate overlapped.
            if (neighborPacked == Long.MIN_VALUE) {
                if (hasRetried) {
                    if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " depth=" + depth + ": no more adjacent regions after retries -> self-ref (cycle)");
                    cycleFlag[0] = true;
                    return StabilityStatus.replaced(neighborBiome);
                }
                if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " depth=" + depth + ": quart NOT FOUND -> STABLE");
                return StabilityStatus.STABLE;
            }
            int nqx = Helpers.unpackX(neighborPacked);
            int nqz = Helpers.unpackZ(neighborPacked);

            // Only STABLE and context-independent replacements are trusted from the cache.
            StabilityStatus cached = caches.getStability().getStatus(nqx, nqz);
            // The cache is read before the depth limit, so cached answers are still returned at
            // depth 5.
            if (cached != null) {
                if (cached.isStable()) {
                    if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": CACHED STABLE" + (hasRetried ? " (after retry)" : ""));
                    // Any answer reached after a retry flags a cycle, because an overlapping
                    // region was skipped on the way.
                    if (hasRetried) cycleFlag[0] = true;
                    return cached;
                }
                if (cached instanceof StabilityStatus.Replaced r && r.contextIndependent()) {
                    if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": CACHED CI REPLACED(" + r.target().getMinecraftId() + ")" + (hasRetried ? " (after retry)" : ""));
                    if (hasRetried) cycleFlag[0] = true;
                    return cached;
                }
                // Context-dependent replacement: ignore.
            }

            // Depth limit: treat the neighbour as self-referencing and flag a cycle.
            if (depth >= MAX_NEIGHBOR_DEPTH) {
                if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": DEPTH LIMIT -> self-ref, cycleFlag set");
                ProcessingCounters.get()[ProcessingCounters.CHAINS_AT_LIMIT]++; // cycle break events
                cycleFlag[0] = true;
                return StabilityStatus.replaced(neighborBiome);
            }

            // This is the biome's minimum size; a missing maximum is treated as Integer.MAX_VALUE.
            neighborMin = config.getSizeThresholdForBiome(neighborBiome);
            boolean neighborHasMax = config.hasMaxSizeThresholdForBiome(neighborBiome);
            int neighborMax = neighborHasMax ? config.getMaxSizeThresholdForBiome(neighborBiome) : Integer.MAX_VALUE;

            // Max-bounded neighbours are explored up to the planner budget;
            // others only up to their minimum size.
            int exploreBudget = neighborHasMax ? OversizedRegionPlanner.plannerBudget(config)
                                             : neighborMin;
            ChainFollowExploration exploration = chainFollowExploreRegion(
                    nqx, nqz, neighborBiome, caches, config, exploreBudget);
            if (neighborHasMax) {
                int exploredSize = exploration.exploredSize;
                boolean complete = exploration.isComplete;
                // An incomplete exploration stopped at the planner budget, so it counts as
                // oversized without its true size being known.
                boolean oversized = !complete || exploredSize > neighborMax;
                if (oversized) {
                    BiomeType predicted = MergeTargetPredictor.predict(exploration.boundaryNeighbors, neighborBiome, config);
                    if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": RANGE OVERSIZED size=" + exploredSize + " max=" + neighborMax + " -> predicted=" + (predicted == null ? "null (self-ref)" : predicted.getMinecraftId()) + (hasRetried ? " (after retry)" : ""));
                    // A failed prediction becomes a self-reference and flags a cycle.
                    if (predicted == null) { cycleFlag[0] = true; return StabilityStatus.replaced(neighborBiome); }
                    if (hasRetried) cycleFlag[0] = true;
                    return StabilityStatus.replaced(predicted);
                }
                // Complete and within min..max inclusive, so the region stays as it is.
                if (exploredSize >= neighborMin) {
                    if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": RANGE STABLE_IN_RANGE size=" + exploredSize + (hasRetried ? " (after retry)" : ""));
                    if (hasRetried) cycleFlag[0] = true;
                    return StabilityStatus.STABLE;
                }
                regionQuarts = exploration.visited;
                regionBoundary = exploration.boundaryNeighbors;
            } else {
                // For a minimum of 8, a complete region of 5 quarts is small and is recursed into.
                // A region reaching 8, complete or not, is STABLE.
                boolean isSmall = exploration.isComplete && exploration.exploredSize < exploreBudget;
                if (!isSmall) {
                    if (exploration.isComplete && debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": exploration -> STABLE_REGION size=" + exploration.exploredSize + (hasRetried ? " (after retry)" : ""));
                    if (hasRetried) cycleFlag[0] = true;
                    return StabilityStatus.STABLE;
                }
                regionQuarts = exploration.visited;
                regionBoundary = exploration.boundaryNeighbors;
            }

            // Neighbour region small. If its biome is on the visiting stack and
            // its quart set intersects visitingQuarts, retry with this region's
            // quarts excluded.
            boolean biomeInVisiting = visiting.contains(neighborBiome);
            // Overlap is tested only for biomes already on the visiting stack. A small region of
            // any other biome is recursed into directly.
            overlaps = biomeInVisiting && chainFollowRegionsOverlap(regionQuarts, visitingQuarts);
            if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": SMALL_REGION size=" + regionQuarts.size() + " inVisiting=" + biomeInVisiting + " overlap=" + overlaps);
            if (!overlaps || retryBudget <= 0) {
                break;
            }
            retryBudget--;
            hasRetried = true;
            if (excluding == null) {
                // Sized from the first excluded region only; it grows as later regions are added.
                excluding = new LongOpenHashSet(Math.max(16, regionQuarts.size() * 2));
            }
            LongOpenHashSet excl = excluding;
            regionQuarts.forEach(excl::add);
            if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " depth=" + depth + ": cycle region \u2014 retry with exclusion (retries left=" + retryBudget + ")");
        }

        // Still true here only when the retry budget ran out on an overlapping region.
        if (overlaps) {
            // Retries exhausted with a persistent cycle → self-referencing.
            if (debugThis) DebugTrace.logToTargets(sourceQuarts, visitingQuarts, "      [cNS] " + neighborBiome.getMinecraftId() + " depth=" + depth + ": TRUE cycle (overlap, retries exhausted) -> self-ref");
            cycleFlag[0] = true;
            return StabilityStatus.replaced(neighborBiome);
        }

        boolean[] localCycleFlag = {false};
        // Copies of both visiting sets keep this neighbour's recursion from marking biomes or
        // quarts seen by sibling neighbour checks.
        BiomeType neighborTarget = chainFollowSelectReplacement(
                regionQuarts, regionBoundary, neighborBiome, caches, config,
                new HashSet<>(visiting), chainFollowCopyQuartSet(visitingQuarts), depth + 1, localCycleFlag);
        // A cycle anywhere below, or any retry at this level, is reported upward.
        if (localCycleFlag[0] || hasRetried) cycleFlag[0] = true;
        return StabilityStatus.replaced(neighborTarget);
    }

    /**
     * Resolves a replacement chain starting at {@code startBiome}. With no
     * further mapping to follow, the start biome itself is returned.
     */
    private static BiomeType chainFollowResolveChain(BiomeType startBiome) {
        final int MAX_CHAIN_DEPTH = 10;

        Set<BiomeType> visitedBiomes = new HashSet<>();
        BiomeType currentBiome = startBiome;

        for (int depth = 0; depth < MAX_CHAIN_DEPTH;) {
            if (visitedBiomes.contains(currentBiome)) {
                return chainFollowBreakCycle(visitedBiomes);
            }
            visitedBiomes.add(currentBiome);
            {
                return currentBiome;
            }
        }
        return currentBiome;
    }

    /**
     * Breaks a cycle by picking the biome with the lowest sort key.
     */
    private static BiomeType chainFollowBreakCycle(Set<BiomeType> cycleBiomes) {
        // Sort-key minimum; orElseThrow fires only on an empty set, which the callers never pass.
        return cycleBiomes.stream()
                .min(Comparator.comparingInt(Helpers::biomeSortKey))
                .orElseThrow();
    }

    /**
     * Copies a quart set.
     */
    private static LongOpenHashSet chainFollowCopyQuartSet(LongOpenHashSet source) {
        LongOpenHashSet copy = new LongOpenHashSet(Math.max(16, source.size() * 2));
        source.forEach(copy::add);
        return copy;
    }

    /**
     * Whether two quart sets share any quart; iterates the smaller set.
     */
    private static boolean chainFollowRegionsOverlap(LongOpenHashSet regionQuarts, LongOpenHashSet ancestorQuarts) {
        // A null or empty set on either side means no overlap.
        if (ancestorQuarts == null || ancestorQuarts.size() == 0) return false;
        if (regionQuarts == null || regionQuarts.size() == 0) return false;
        LongOpenHashSet smaller = regionQuarts.size() <= ancestorQuarts.size() ? regionQuarts : ancestorQuarts;
        LongOpenHashSet larger = (smaller == regionQuarts) ? ancestorQuarts : regionQuarts;
        boolean[] found = {false};
        // forEach cannot be stopped early; the flag only skips the remaining contains calls.
        smaller.forEach(packed -> {
            if (found[0]) return;
            if (larger.contains(packed)) found[0] = true;
        });
        return found[0];
    }

    /**
     * Source-policy check driven by the snapshot's boundary neighbour counts.
     *
     * <p>Source biomes in {@code neverReplace} block replacement unless an
     * intra-group exception holds.
     */
    private static boolean sourcePolicyAllows(
            BiomeType source,
            Map<BiomeType, Integer> boundaryNeighborCounts,
            Config config) {
        if (!config.getNeverReplace().contains(source)) return true;
        return ChunkCleanupEngine.checkIntraGroupException(source, boundaryNeighborCounts, config);
    }

    /**
     * Source-policy check that builds the boundary neighbour counts from
     * {@code externalContacts}, counting each contact once.
     */
    private static boolean sourcePolicyAllowsForBiome(
            BiomeType source,
            List<BoundaryContact> externalContacts,
            Config config) {
        if (!config.getNeverReplace().contains(source)) return true;
        Map<BiomeType, Integer> counts = new HashMap<>();
        for (BoundaryContact c : externalContacts) {
            counts.merge(c.exteriorBiome(), 1, Integer::sum);
        }
        return ChunkCleanupEngine.checkIntraGroupException(source, counts, config);
    }

    /**
     * Resolve a cluster's shared preferred intra-group, or {@code null} when a
     * member has none or the members disagree.
     */
    private static Set<BiomeType> resolvePreferredGroupForCluster(Set<BiomeType> sourceBiomes, Config config) {
        // With no preferred groups configured, no cluster has one.
        if (config.getPreferIntraGroupGroups().isEmpty()) return null;
        Set<BiomeType> resolved = null;
        for (BiomeType s : sourceBiomes) {
            Set<BiomeType> g = config.preferredGroupOf(s);
            if (g == null) return null; // any member without preferred group → default-deny
            // Groups are compared by reference, so members agree only when preferredGroupOf
            // returns the same set instance.
            if (resolved == null) {
                resolved = g;
            } else if (resolved != g) {
                // Conflict. default-deny.
                return null;
            }
        }
        return resolved;
    }

    /**
     * Detect the "adjacent small same-group merge" configuration.
     * Returns the merge target when:
     * <ol>
     *   <li>{@code source} belongs to a preferred intra-group {@code G};</li>
     *   <li>exactly one boundary neighbour {@code N} of {@code source}
     *       in this snapshot also belongs to {@code G};</li>
     *   <li>{@code N} is not max-bounded and compares strictly less
     *       than {@code source} under {@link Helpers#biomeSortKey}.</li>
     * </ol>
     * <p>Otherwise returns {@code null}.
     */
    private static BiomeType pickAdjacentSmallSameGroupMergeTarget(
            BiomeType source,
            RegionSnapshot snapshot,
            Config config) {
        // Only neighbour biomes are used, not their counts. For example, with source key 7 and a
        // single in-group neighbour with key 4, the result is that neighbour; a key of 9, or two
        // in-group neighbours, gives null.
        Set<BiomeType> group = config.preferredGroupOf(source);
        if (group == null) return null;
        BiomeType inGroupNeighbour = null;
        for (BiomeType b : snapshot.boundaryNeighborCounts().keySet()) {
            if (b == source) continue;
            if (!group.contains(b)) continue;
            if (inGroupNeighbour != null) return null; // ambiguous
            inGroupNeighbour = b;
        }
        if (inGroupNeighbour == null) return null;
        if (config.hasMaxSizeThresholdForBiome(inGroupNeighbour)) return null;
        if (Helpers.biomeSortKey(inGroupNeighbour) >= Helpers.biomeSortKey(source)) return null;
        return inGroupNeighbour;
    }

    /**
     * Generalised preservation check.
     *
     * <p>Bail-out triggers iff (a) every source biome in {@code sourceBiomes}
     * shares a preferred intra-group {@code G}; (b) no strict candidate whose
     * label is not a source biome points into {@code G}; and (c)
     * {@code sourceSize >= fallbackBelowSize} of the first source biome.
     */
    private static boolean shouldPreserveViaPreference(
            Set<BiomeType> sourceBiomes,
            List<ExteriorCandidate> candidates,
            int sourceSize,
            Config config) {
        Set<BiomeType> group = resolvePreferredGroupForCluster(sourceBiomes, config);
        if (group == null) return false;
        for (ExteriorCandidate c : candidates) {
            BiomeType label = c.label();
            if (sourceBiomes.contains(label)) continue; // cluster-internal — ignore
            if (!c.strictLegal()) continue; // non-strict contacts are no evidence into G
            if (group.contains(label)) return false; // strict in-group evidence → not preserving.
        }
        // Use the first member's fallback threshold.
        BiomeType rep = sourceBiomes.iterator().next();
        int fallback = config.fallbackBelowSizeForBiome(rep);
        // With a fallback of 10, a region of 10 quarts is preserved and one of 9 is not.
        return sourceSize >= fallback;
    }

    /**
     * Single-source entry to {@link #pickWinnerMulti}.
     */
    private static BiomeType pickWinner(
            List<ExteriorCandidate> candidates,
            BiomeType sourceBiome,
            Config config,
            int sourceSize,
            long sourceRegionKey,
            Caches caches) {
        return pickWinnerMulti(candidates, Collections.singleton(sourceBiome), config, sourceSize, sourceRegionKey, caches);
    }

    /**
     * Tallies legal candidate labels and picks a winner: the strict pass takes
     * the label with the most contacts (ties by lowest sort key) among labels
     * with a strict contact; otherwise, when soft overflow is allowed and all
     * labels are max-bounded with a single shared component, the lowest-key
     * label wins if the source region is admitted as an absorber.
     */
    private static BiomeType pickWinnerMulti(
            List<ExteriorCandidate> candidates,
            Set<BiomeType> sourceBiomes,
            Config config,
            int sourceSize,
            long sourceRegionKey,
            Caches caches) {
        // No candidates means no winner; the caller then tries the bridge.
        if (candidates.isEmpty()) return null;

        // ---- tally build ----
        Map<BiomeType, LabelTally> tallies = new HashMap<>();
        for (ExteriorCandidate c : candidates) {
            BiomeType label = c.label();
            // Contacts into a source biome are not external candidates.
            if (sourceBiomes.contains(label)) continue;
            boolean legalForAnySource = false;
            for (BiomeType sb : sourceBiomes) {
                if (config.isLegalReplacementLabel(sb, label)) {
                    legalForAnySource = true;
                    break;
                }
            }
            if (!legalForAnySource) continue;
            LabelTally t = tallies.computeIfAbsent(label, key -> new LabelTally());
            t.totalContacts++;
            if (c.strictLegal()) t.strictContacts++;
            // -1 marks "no component" and "no maximum" on a candidate.
            if (c.componentKeyOrMinusOne() != -1L) {
                t.componentKeys.add(c.componentKeyOrMinusOne());
            }
            if (c.maxInclusiveOrMinusOne() != -1) {
                t.maxBounded = true;
            }
        }

        // If any in-group label has a strict contact, drop all labels outside
        // the preferred group.
        Set<BiomeType> preferredGroup = resolvePreferredGroupForCluster(sourceBiomes, config);
        // For example, if in-group label G has a strict contact, out-of-group labels are dropped
        // even if they have more contacts. If G has only non-strict contacts, nothing is dropped.
        if (preferredGroup != null) {
            boolean anyInGroup = false;
            for (Map.Entry<BiomeType, LabelTally> e : tallies.entrySet()) {
                if (!preferredGroup.contains(e.getKey())) continue;
                LabelTally t = e.getValue();
                if (t.strictContacts > 0) {
                    anyInGroup = true;
                    break;
                }
            }
            if (anyInGroup) {
                tallies.entrySet().removeIf(entry -> !preferredGroup.contains(entry.getKey()));
            }
        }

        if (tallies.isEmpty()) return null;

        // ---- strict pass ----
        BiomeType strictWinner = null;
        int strictBestCount = -1;
        int strictBestKey = Integer.MAX_VALUE;
        for (Map.Entry<BiomeType, LabelTally> e : tallies.entrySet()) {
            LabelTally t = e.getValue();
            if (t.strictContacts == 0) continue;
            // Ranking uses all contacts, gated by having at least one strict one. A label with 4
            // contacts, 1 of them strict, beats a label with 3 strict contacts.
            int count = t.totalContacts;
            int key = Helpers.biomeSortKey(e.getKey());
            if (count > strictBestCount
                    || (count == strictBestCount && key < strictBestKey)) {
                strictWinner = e.getKey();
                strictBestCount = count;
                strictBestKey = key;
            }
        }
        if (strictWinner != null) return strictWinner;

        // softOverflowAllowance == 0 (default dispatch).
        if (config.softOverflowAllowance() == 0) return null;

        // ---- soft pass: all labels max-bounded and backed by one component ----
        LongOpenHashSet componentKeys = new LongOpenHashSet(4);
        long singleComponentKey = 0L;
        boolean singleSeen = false;
        boolean singleConflicted = false;
        long targetRegionKey = 0L;
        boolean targetSeen = false;
        boolean allMaxBounded = true;
        for (Map.Entry<BiomeType, LabelTally> e : tallies.entrySet()) {
            LabelTally t = e.getValue();
            if (!t.maxBounded) {
                allMaxBounded = false;
                break;
            }
            // Labels without component keys add nothing. If no label has one, the size check below
            // rejects the soft pass.
            int tkSize = t.componentKeys.size();
            if (tkSize > 0) {
                long[] tk = new long[tkSize];
                int tkN = t.componentKeys.copyKeysTo(tk);
                for (int i = 0; i < tkN; i++) {
                    long k = tk[i];
                    componentKeys.add(k);
                    if (!singleSeen) {
                        singleComponentKey = k;
                        singleSeen = true;
                    } else if (singleComponentKey != k) {
                        singleConflicted = true;
                    }
                    if (!targetSeen) {
                        // Takes the first key seen. Once the single-component checks pass, it is
                        // the only key, and it is used as the target region key.
                        targetRegionKey = k;
                        targetSeen = true;
                    }
                }
            }
        }
        if (!allMaxBounded) return null;
        if (componentKeys.size() != 1) return null; // single-component discipline
        if (!singleSeen) return null;

        if (singleConflicted) return null;

        // The soft pass ignores contact counts; the lowest sort key wins.
        BiomeType pass2Winner = null;
        int pass2WinnerKey = Integer.MAX_VALUE;
        for (Map.Entry<BiomeType, LabelTally> e : tallies.entrySet()) {
            int key = Helpers.biomeSortKey(e.getKey());
            if (key < pass2WinnerKey) {
                pass2Winner = e.getKey();
                pass2WinnerKey = key;
            }
        }
        if (pass2Winner == null) return null;

        AbsorbResult verdict = resolveAbsorption(
                sourceRegionKey, sourceSize, targetRegionKey, pass2Winner, caches, config);
        if (verdict == AbsorbResult.ADMITTED) {
            return pass2Winner;
        }
        return null;
    }

    private enum AbsorbResult { ADMITTED, REJECTED }

    /**
     * Admits the source region iff it is within the soft overflow allowance
     * and the sealed target region's absorber set contains it.
     */
    private static AbsorbResult resolveAbsorption(
            long sourceRegionKey,
            int sourceSize,
            long targetRegionKey,
            BiomeType targetBiome,
            Caches caches,
            Config config) {
        // With an allowance of 6, a 6-quart region goes on to the absorber check and a 7-quart
        // region is rejected.
        if (sourceSize > config.softOverflowAllowance()) {
            return AbsorbResult.REJECTED;
        }
        XRegionMemo memo = caches.getXRegionMemo();
        // The target region must be sealed before its absorber set can be
        // queried; otherwise reject.
        XRegionMemo.XRegionEntry entry = memo.get(targetRegionKey);
        // A missing or unsealed entry is rejected rather than computed here.
        if (entry instanceof XRegionMemo.XRegionEntry.Sealed sealed) {
            XRegionMemo.XRegionOutcome outcome = sealed.outcome();
            // Resolve the sealed target region's quart set.
            LongOpenHashSet targetRegionQuarts;
            if (outcome instanceof XRegionMemo.XRegionOutcome.InRangeStable irs) {
                targetRegionQuarts = irs.regionQuarts();
                if (targetRegionQuarts == null) {
                    // Quart set not stored inline; read it from the secondary store.
                    targetRegionQuarts = memo.regionQuartsFromSecondary(targetRegionKey);
                }
            } else if (outcome instanceof XRegionMemo.XRegionOutcome.OversizedPlan op) {
                targetRegionQuarts = op.plan().keepQuarts();
            } else {
                // Other sealed outcomes carry no quart set to build an absorber set from.
                return AbsorbResult.REJECTED;
            }
            XRegionMemo.XRegionOutcome.AbsorberSet as =
                    memo.computeOrGetAbsorberSet(targetRegionKey, targetBiome, targetRegionQuarts, caches, config);
            // Without an absorber set, nothing is admitted.
            if (as == null) return AbsorbResult.REJECTED;
            return as.admittedAbsorberKeys().contains(sourceRegionKey)
                    ? AbsorbResult.ADMITTED : AbsorbResult.REJECTED;
        }
        return AbsorbResult.REJECTED;
    }

    /** Per-label accumulation state during tally build. */
    private static final class LabelTally {
        int totalContacts = 0;       // all contacts for the label
        int strictContacts = 0;      // strict subset (drives strict-vs-soft dispatch)
        LongOpenHashSet componentKeys = new LongOpenHashSet(4);
        boolean maxBounded = false;
    }

    private static void publishStable(LongOpenHashSet quarts, Caches caches) {
        int size = quarts.size();
        // An empty set writes nothing and leaves the counter unchanged.
        if (size == 0) return;
        long[] keys = new long[size];
        quarts.copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.STABLE);
        ProcessingCounters.get()[ProcessingCounters.STABLE_REGION_QUARTS] += size; // statusUpdates += region size
    }

    private static void publishReplaced(
            LongOpenHashSet quarts,
            BiomeType target,
            Caches caches) {
        int size = quarts.size();
        if (size == 0) return;
        long[] keys = new long[size];
        // keys is sized to exactly size entries, so the whole array is published.
        quarts.copyKeysTo(keys);
        // Small-region replacement decisions are published as context-independent.
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.replaced(target, true));
        ProcessingCounters.get()[ProcessingCounters.SMALL_REGION_QUARTS] += size; // replaced += region size
    }

    private static BiomeType inferSourceBiome(RegionSnapshot snapshot, Caches caches) {
        if (snapshot.regionQuarts().size() == 0) return null;
        // The region key is the anchor quart; read its noise biome.
        long key = snapshot.regionKey();
        return caches.getNoise().getBiome(Helpers.unpackX(key), Helpers.unpackZ(key));
    }

    /**
     * Result of exploring a neighbour region during chain-follow.
     */
    private record ChainFollowExploration(
            LongOpenHashSet visited,
            Map<BiomeType, Integer> boundaryNeighbors,
            boolean isComplete,
            int exploredSize) {}

    private static ChainFollowExploration chainFollowExploreRegion(
            int startX, int startZ, BiomeType biome, Caches caches, Config config, int sizeThreshold) {

        long startPacked = Helpers.packQuart(startX, startZ);

        // Phase 1: Fast flood-fill with cardinals-only neighbors (4 neighbors per cell).
        // Returns immediately if the component is oversized (visited >= sizeThreshold + 1).
        //
        // Counter slot 10 records the current exploration phase (1, 2, or 0 when done).
        ProcessingCounters.get()[ProcessingCounters.EXPLORATION_PHASE] = 1;
        // One more than the threshold, so reaching it proves the region is at least that large. A
        // threshold of 8 stops at 9 quarts.
        int phase1Budget = sizeThreshold + 1;
        LongArrayFIFOQueue p1Frontier = new LongArrayFIFOQueue(phase1Budget);
        p1Frontier.enqueue(startPacked);

        LongOpenHashSet p1Visited = new LongOpenHashSet(phase1Budget);
        long[] p1Neighbors = new long[4];

        // The frontier may hold duplicates; they are dropped on dequeue. Other-biome quarts are
        // skipped here without being counted.
        while (!p1Frontier.isEmpty() && p1Visited.size() < phase1Budget) {
            long current = p1Frontier.dequeueLong();
            if (p1Visited.contains(current) || EMPTY_EXCLUDING.contains(current)) continue;

            int cx = Helpers.unpackX(current);
            int cz = Helpers.unpackZ(current);
            BiomeType currentBiome = caches.getNoise().getBiome(cx, cz);

            if (currentBiome != biome) continue;

            p1Visited.add(current);

            Helpers.getSortedNeighborsPacked(current, p1Neighbors); // cardinals only
            for (long neighbor : p1Neighbors) {
                if (!p1Visited.contains(neighbor)) {
                    p1Frontier.enqueue(neighbor);
                }
            }
        }

        // Phase 2 runs only for regions that stayed below the Phase 1 budget. Callers treat an
        // incomplete result as oversized or stable, so the missing boundary counts are never read.
        if (p1Visited.size() >= phase1Budget) {
            ProcessingCounters.get()[ProcessingCounters.EXPLORATION_PHASE] = 0;
            // Oversized — return the Phase 1 result, incomplete and without boundary neighbours.
            return new ChainFollowExploration(p1Visited, Collections.emptyMap(), false, p1Visited.size());
        }

        ProcessingCounters.get()[ProcessingCounters.EXPLORATION_PHASE] = 2;

        // Phase 2: priority-queue flood-fill ordered by comparePackedQuarts,
        // collecting boundary neighbour counts. Thin cells expand to diagonal
        // neighbours as well.
        int budget = sizeThreshold;

        // Priority order makes the visit order independent of enqueue order. That decides which
        // quarts fit when the budget cuts the fill short.
        LongHeapPriorityQueue frontier = new LongHeapPriorityQueue(Helpers::comparePackedQuarts);
        frontier.enqueue(startPacked);

        // Initial capacity is capped at 512; the set grows beyond that if needed.
        LongOpenHashSet visited = new LongOpenHashSet(Math.min(budget, 512));
        Map<BiomeType, Integer> boundaryNeighbors = new HashMap<>();
        long[] neighbors4 = new long[4];
        long[] neighbors8 = new long[8];

        while (!frontier.isEmpty() && visited.size() < budget) {
            long current = frontier.dequeueLong();
            if (visited.contains(current) || EMPTY_EXCLUDING.contains(current)) continue;

            int cx = Helpers.unpackX(current);
            int cz = Helpers.unpackZ(current);
            BiomeType currentBiome = caches.getNoise().getBiome(cx, cz);

            // Boundary quarts never enter visited, so one is counted again each time an adjacent
            // region quart enqueues it. The counts weigh contacts, not distinct quarts.
            if (currentBiome != biome) {
                boundaryNeighbors.merge(currentBiome, 1, Integer::sum);
                continue;
            }

            visited.add(current);

            double width = caches.getWidth().getWidth(cx, cz, caches.getNoise(), config);
            // At or below the threshold counts as thin.
            boolean isThin = width <= config.getWidthThreshold();

            if (isThin) {
                Helpers.getSortedDiagonalNeighborsPacked(current, neighbors8);
                for (long neighbor : neighbors8) {
                    if (!visited.contains(neighbor)) {
                        frontier.enqueue(neighbor);
                    }
                }
            } else {
                Helpers.getSortedNeighborsPacked(current, neighbors4);
                for (long neighbor : neighbors4) {
                    if (!visited.contains(neighbor)) {
                        frontier.enqueue(neighbor);
                    }
                }
            }
        }

        ProcessingCounters.get()[ProcessingCounters.EXPLORATION_PHASE] = 0;
        // Complete only when the frontier drained. Reaching the budget with quarts still queued,
        // even only other-biome ones, is incomplete.
        return new ChainFollowExploration(visited, Collections.unmodifiableMap(boundaryNeighbors), frontier.isEmpty(), visited.size());
    }

}

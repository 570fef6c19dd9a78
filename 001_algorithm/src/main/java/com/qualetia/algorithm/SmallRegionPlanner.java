/*
 * Decides whether one small, already explored region should be replaced by a neighbouring biome,
 * and publishes that decision to the stability cache. The entry point `resolve` first guards
 * against re-entry through the shared `RangeSolveContext`, using its outcome memo, active-key set
 * and region stack. It then infers the source biome, applies the source policy and turns each
 * boundary contact into a candidate. After that it tries, in order, the adjacent same-group merge,
 * the preservation bail-out, the reducer (`pickWinnerMulti`, with absorption checked against the
 * `XRegionMemo`) and the chain-follow bridge. The bridge explores neighbouring regions recursively
 * through `chainFollowCheckNeighborStability`, bounded by depth and retries, and reports cycles
 * through one-element flag arrays. Each normal return after the region is marked active records an
 * outcome in the context memo.
 */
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

import static com.qualetia.algorithm.Helpers.biomeSortKey;
import static com.qualetia.algorithm.Helpers.findAdjacentQuartOfBiomePacked;
import static com.qualetia.algorithm.Helpers.getSortedDiagonalNeighborsPacked;
import static com.qualetia.algorithm.Helpers.getSortedNeighborsPacked;
import static com.qualetia.algorithm.Helpers.packQuart;
import static com.qualetia.algorithm.Helpers.unpackX;
import static com.qualetia.algorithm.Helpers.unpackZ;

/**
 * Small-region planner.
 *
 * <p>Operates on a {@link RegionSnapshot} of an already explored region and its
 * boundary contacts. This planner then:
 * <ol>
 *   <li>Resolves each boundary contact into an {@link ExteriorCandidate} via
 *       {@link ExteriorCandidateOracle#resolveContact}.</li>
 *   <li>Unless the snapshot forces replacement, tries the adjacent-small-same-group
 *       merge and the intra-group preservation bail-out.</li>
 *   <li>Runs the reducer: strict-legal candidates vote; without a strict winner and
 *       with a soft overflow allowance, a single max-bounded component may absorb the
 *       source through the absorption check.</li>
 *   <li>If no winner applies, runs the bounded chain-follow bridge.</li>
 *   <li>Publishes the resulting {@code STABLE} / {@code REPLACED} status to the
 *       stability cache.</li>
 * </ol>
 */
public final class SmallRegionPlanner {

    /** Max recursion depth for chain-following before a neighbour is treated as self-referencing. */
    private static final int MAX_NEIGHBOR_DEPTH = 5;

    /**
     * Private constructor: all members are static, so the class is never instantiated.
     */
    private SmallRegionPlanner() {
    }

    // ------------------------------------------------------------------------
    // Entry point
    // ------------------------------------------------------------------------

    /**
     * Plan + publish the small-region outcome for {@code snapshot.regionKey()}. The
     * outcome is recorded in {@link RangeSolveContext#smallRegionOutcomeByKey}.
     *
     * @return the replacement biome, or {@code null} for a no-op outcome or when this
     *         region's key is already in {@link RangeSolveContext#activeSmallRegionKeys}
     *         (a pending SCC back-edge is raised in that case).
     */
    public static BiomeType resolve(RegionSnapshot snapshot,
                                    Caches caches,
                                    Config config,
                                    RangeLocalScratch scratch,
                                    RangeSolveContext ctx) {
        // The region key serves two purposes: it keys every context map below, and
        // `inferSourceBiome` unpacks it as a quart position.
        final long regionKey = snapshot.regionKey();

        // Computed once so that every trace message below is built only for regions that contain a
        // debug target.
        final boolean debugThis = DebugTrace.containsTarget(snapshot.regionQuarts());
        if (debugThis) {
            DebugTrace.log("====== [RANGE] SmallRegionPlanner.resolve regionKey=("
                + unpackX(regionKey) + ","
                + unpackZ(regionKey) + ") size=" + snapshot.exploredSize()
                + " contacts=" + snapshot.boundaryContacts().size() + " ======");
        }

        // Case 1: region already resolved in this pass. No-op return.
        RangeSolveContext.SmallRegionOutcome memo = ctx.smallRegionOutcomeByKey.get(regionKey);
        // The memo is checked before the active-key test, so a region that already finished in
        // this pass returns its stored replacement and never raises a back-edge. A no-op outcome
        // returns null here.
        if (memo != null) {
            if (debugThis) DebugTrace.log("  [RANGE] ctx memo HIT -> replacement="
                + (memo.replacement() != null ? memo.replacement().getMinecraftId() : "null (no-op)"));
            return memo.replacement();
        }

        // Case 2: in-stack re-entry — record a pending SCC back-edge.
        if (ctx.activeSmallRegionKeys.contains(regionKey)) {
            // The key is still active, so this call is nested inside the same region's own
            // resolution. The back-edge flag is set on the context, where the contact loop below
            // checks it after each contact.
            ctx.raiseSccBackEdge(regionKey);
            return null;
        }

        // The region is marked active, pushed and its snapshot recorded before any contact is
        // resolved, so a nested request for this key hits the re-entry check above. The finally
        // block undoes the active flag and the stack entry but leaves the snapshot map entry in
        // place.
        ctx.activeSmallRegionKeys.add(regionKey);
        ctx.smallRegionStack.push(regionKey);
        ctx.smallRegionSnapshotByKey.put(regionKey, snapshot);

        final BiomeType source;
        final String sourceMcId;
        try {
            // The source comes from the noise biome at the region key, not from the snapshot's
            // counts. An empty quart set yields null.
            source = inferSourceBiome(snapshot, caches);
            if (source == null) {
                if (debugThis) DebugTrace.log("  [RANGE] DEGENERATE (null source) -> STABLE no-op");
                // When the region has no quarts, `publishStable` returns without writing, so only
                // the memo entry below takes effect.
                publishStable(snapshot.regionQuarts(), caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
                return null;
            }
            sourceMcId = source.getMinecraftId();

            if (debugThis) {
                StringBuilder bnc = new StringBuilder("  [RANGE] source=" + sourceMcId + " boundaryNeighborCounts:");
                for (Map.Entry<BiomeType, Integer> e : snapshot.boundaryNeighborCounts().entrySet()) {
                    bnc.append(" ").append(e.getKey().getMinecraftId()).append("=").append(e.getValue());
                }
                DebugTrace.log(bnc.toString());
            }
            // A neverReplace source stops here unless the intra-group exception accepts its
            // boundary neighbours. The region is then published as stable and memoised as a no-op.
            if (!sourcePolicyAllows(source, snapshot.boundaryNeighborCounts(), config)) {
                if (debugThis) DebugTrace.log("  [RANGE] POLICY_GATE: source in neverReplace, no intra-group exception -> STABLE no-op");
                publishStable(snapshot.regionQuarts(), caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
                return null;
            }

            // The explored size is used three times: it is passed to the oracle, compared with the
            // preservation threshold, and compared with the soft overflow allowance during
            // absorption.
            final int sourceSize = snapshot.exploredSize();

            // Resolve every boundary contact into an ExteriorCandidate.
            final List<ExteriorCandidate> candidates = new ArrayList<>(snapshot.boundaryContacts().size());
            // Contacts that the oracle drops (null) are not added, so the candidate list can be
            // shorter than the contact list, or empty.
            for (BoundaryContact c : snapshot.boundaryContacts()) {
                ExteriorCandidate cand = ExteriorCandidateOracle.resolveContact(
                    c, source, sourceSize, caches, config, scratch, ctx);
                if (cand != null) candidates.add(cand);
                if (debugThis) {
                    long ep = c.exteriorPackedQuart();
                    String desc = cand == null ? "DROPPED (raw=" + c.exteriorBiome().getMinecraftId() + ")"
                        : ("kind=" + cand.kind() + " label=" + cand.label().getMinecraftId()
                            + " componentSize=" + cand.componentSizeOrMinusOne()
                            + " max=" + cand.maxInclusiveOrMinusOne()
                            + " strictLegal=" + cand.strictLegal());
                    DebugTrace.log("  [RANGE] contact exterior=("
                        + unpackX(ep) + ","
                        + unpackZ(ep) + ") " + desc);
                }

                // Contact resolution may raise a pending SCC back-edge. Bail out of the
                // per-contact loop immediately.
                if (ctx.hasPendingScc()) break;
            }

            // Clearing the flag here keeps the back-edge inside this region: it is published as
            // stable and memoised as a no-op, so later calls for the same key return null from the
            // memo.
            if (ctx.hasPendingScc()) {
                // A pending SCC was raised during this region's contact resolution: clear
                // it, publish STABLE for our own region and record a no-op outcome.
                ctx.clearPendingScc();
                publishStable(snapshot.regionQuarts(), caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
                return null;
            }

            // Forced replacement bypasses the preservation bail-out and the
            // adjacent-small-same-group merge path entirely.
            if (snapshot.forcedReplacement()) {
                // This branch is empty on purpose. Forced regions skip both gates below and go
                // straight to the reducer and the bridge.
                if (debugThis) DebugTrace.log("  [RANGE] forcedReplacement=true — skip §5.3 preservation bail-out and adjacent-merge");
                // Skip both gates and go straight to pickWinner + fallback chain.
            } else {
                // Adjacent-small-same-group fast-path. Fires whenever source is an
                // intra-group species and its single in-group neighbour has a smaller
                // sort key. Does NOT require any preferIntraGroup group to be set.
                BiomeType mergeTarget = pickAdjacentSmallSameGroupMergeTarget(
                    source, snapshot, config);
                // A merge target is published with CI=true, so `chainFollowCheckNeighborStability`
                // in later calls takes the cached value as final instead of re-exploring.
                if (mergeTarget != null) {
                    if (debugThis) DebugTrace.log("  [RANGE] PUBLISH Replaced(" + mergeTarget.getMinecraftId() + ", CI=true) via adjacent-small-same-group merge");
                    publishReplaced(snapshot.regionQuarts(), mergeTarget, caches);
                    ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.replaced(mergeTarget));
                    return mergeTarget;
                }

                // Preservation bail-out. When preferIntraGroup[sourceGroup] is set
                // and no strict-legal candidate is in that group, preserve the source iff
                // its size meets the group's fallback threshold.
                if (shouldPreserveViaPreference(
                        Collections.singleton(source),
                        candidates, sourceSize, config)) {
                    // Preservation yields a no-op outcome: the quarts are marked stable and the
                    // reducer never runs for this region.
                    if (debugThis) DebugTrace.log("  [RANGE] PUBLISH STABLE (no-op: §5.3 intra-group preservation)");
                    publishStable(snapshot.regionQuarts(), caches);
                    ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
                    return null;
                }
            }

            // Reducer (includes absorption for a single max-bounded component).
            BiomeType winner;
            // `pickWinnerMulti` skips any label in the source set, so a non-null winner differs
            // from the source biome.
            winner = pickWinner(candidates, source, config, sourceSize, regionKey, caches);
            if (debugThis) DebugTrace.log("  [RANGE] pickWinner -> " + (winner == null ? "null" : winner.getMinecraftId() + (winner == source ? " (==source)" : "")) + " (candidates=" + candidates.size() + ")");
            if (winner != null && winner != source) {
                if (debugThis) DebugTrace.log("  [RANGE] PUBLISH Replaced(" + winner.getMinecraftId() + ", CI=true) via reducer");
                publishReplaced(snapshot.regionQuarts(), winner, caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.replaced(winner));
                return winner;
            }

            // Bridge: bounded chain-follow; max-bounded targets are vetoed.
            BiomeType bridgeTarget = resolveViaBoundedChainFollow(snapshot, source, caches, config);
            if (debugThis) DebugTrace.log("  [RANGE] bridge(resolveViaBoundedChainFollow) -> "
                + (bridgeTarget == null ? "null" : bridgeTarget.getMinecraftId()
                    + (bridgeTarget == source ? " (==source)" : "")
                    + (config.hasMaxSizeThresholdForBiome(bridgeTarget) ? " (max-bounded, VETOED)" : "")));
            // A bridge target is vetoed when it is the source itself or has a max size threshold.
            // A max-bounded target can still come back through derived or chain-resolved
            // neighbours even though the bridge filters direct max-bounded neighbours.
            if (bridgeTarget != null && bridgeTarget != source
                    && !config.hasMaxSizeThresholdForBiome(bridgeTarget)) {
                if (debugThis) DebugTrace.log("  [RANGE] PUBLISH Replaced(" + bridgeTarget.getMinecraftId() + ", CI=true) via bridge");
                publishReplaced(snapshot.regionQuarts(), bridgeTarget, caches);
                ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.replaced(bridgeTarget));
                return bridgeTarget;
            }

            // No-op: publish STABLE so later readers see a cache entry.
            if (debugThis) DebugTrace.log("  [RANGE] PUBLISH STABLE (no-op: no winner + no bridge target)");
            // Reached when no gate, reducer or bridge produced a target. A stable entry plus a
            // no-op memo makes the outcome visible both to cache readers and to later calls in
            // this pass.
            publishStable(snapshot.regionQuarts(), caches);
            ctx.smallRegionOutcomeByKey.put(regionKey, RangeSolveContext.SmallRegionOutcome.noOp());
            return null;
        } finally {
            // The finally block runs on every exit, including exceptions, so the key is never left
            // active.
            ctx.activeSmallRegionKeys.remove(regionKey);
            // The stack is popped only when its top is this region's key, so a mismatched top
            // entry is never removed in place of this one.
            if (!ctx.smallRegionStack.isEmpty() && ctx.smallRegionStack.peek() == regionKey) {
                ctx.smallRegionStack.pop();
            }
        }
    }

    // ------------------------------------------------------------------------
    // Bounded chain-follow bridge
    // ------------------------------------------------------------------------

    /**
     * Bridge used when the reducer yields no winner. Returns the chain-follow
     * replacement for the source region, or null when none differs from the source.
     * Intra-group exception handling is bounded to the source's own boundary neighbors.
     */
    private static BiomeType resolveViaBoundedChainFollow(RegionSnapshot snapshot, BiomeType sourceBiome,
                                                          Caches caches, Config config) {
        // When the source is a neverReplace member AND at least one of its boundary
        // neighbours is in the same intra-group, strip max-bounded neighbours from the
        // chain-follow view.
        Map<BiomeType, Integer> boundaryNeighbors = snapshot.boundaryNeighborCounts();
        // Builds the neighbour view for the bridge. The snapshot map is reused unless something
        // has to be removed.
        final Map<BiomeType, Integer> chainFollowNeighbors;
        if (config.getNeverReplace().contains(sourceBiome)) {
            boolean foundIntraGroupNeighbor = false;
            for (BiomeType nb : boundaryNeighbors.keySet()) {
                // The source's own entry is skipped, so a neverReplace source with only its own
                // biome in the counts gets no filtering.
                if (nb != sourceBiome && config.areInSameIntraGroup(sourceBiome, nb)) {
                    foundIntraGroupNeighbor = true;
                    break;
                }
            }
            if (foundIntraGroupNeighbor) {
                Map<BiomeType, Integer> filtered = null;
                for (Map.Entry<BiomeType, Integer> e : boundaryNeighbors.entrySet()) {
                    BiomeType nb = e.getKey();
                    if (nb == sourceBiome) continue;
                    if (!config.hasMaxSizeThresholdForBiome(nb)) continue; // not max-bounded: stays
                    // The copy is made lazily, on the first removal, as a `LinkedHashMap` that
                    // keeps the snapshot's order. The snapshot's own map is never modified.
                    if (filtered == null) filtered = new LinkedHashMap<>(boundaryNeighbors);
                    filtered.remove(nb);
                }
                chainFollowNeighbors = filtered != null ? filtered : boundaryNeighbors;
            } else {
                chainFollowNeighbors = boundaryNeighbors;
            }
        } else {
            chainFollowNeighbors = boundaryNeighbors;
        }

        // If ANY remaining neighbour has max_size set, skip the chain-follow
        // exploration entirely and return null — the planner falls back to a no-op STABLE.
        for (BiomeType nb : chainFollowNeighbors.keySet()) {
            if (nb == sourceBiome) continue;
            if (config.hasMaxSizeThresholdForBiome(nb)) return null;
        }

        // Each bridge call starts with fresh visiting state. The cycle flag is an out-parameter
        // that the recursion fills, but it is not read at this level.
        Set<BiomeType> visiting = new HashSet<>();
        LongOpenHashSet visitingQuarts = new LongOpenHashSet(16);
        boolean[] cycleFlag = { false };
        BiomeType result = chainFollowSelectReplacement(
            snapshot.regionQuarts(), chainFollowNeighbors, sourceBiome, caches, config,
            visiting, visitingQuarts, 0, cycleFlag);
        // `chainFollowSelectReplacement` returns the target biome itself when it finds nothing, so
        // that result is mapped to null like a missing one.
        if (result == null || result == sourceBiome) return null;
        return result;
    }

    // ---- Internal bridge helpers ----

    private static BiomeType chainFollowSelectReplacement(LongOpenHashSet targetQuarts,
                                                          Map<BiomeType, Integer> boundaryNeighbors,
                                                          BiomeType targetBiome,
                                                          Caches caches,
                                                          Config config,
                                                          Set<BiomeType> visiting,
                                                          LongOpenHashSet visitingQuarts,
                                                          int depth,
                                                          boolean[] cycleFlag) {
        // Keeps the deepest recursion depth reached so far in the processing counters.
        ProcessingCounters.get()[ProcessingCounters.MAX_CHAIN_DEPTH] = Math.max(
            ProcessingCounters.get()[ProcessingCounters.MAX_CHAIN_DEPTH], depth);
        Map<BiomeType, Integer> allowedNeighbors = new LinkedHashMap<>();
        Map<BiomeType, Integer> blockedNeighbors = new LinkedHashMap<>();
        // Splits the neighbours by whether each is a legal replacement label for the target,
        // keeping the input order in both maps.
        for (Map.Entry<BiomeType, Integer> entry : boundaryNeighbors.entrySet()) {
            BiomeType neighbor = entry.getKey();
            if (config.isLegalReplacementLabel(targetBiome, neighbor)) {
                allowedNeighbors.put(neighbor, entry.getValue());
            } else {
                blockedNeighbors.put(neighbor, entry.getValue());
            }
        }
        // The target biome and its quarts are added to the visiting sets before any neighbour is
        // checked, so nested checks can recognise this region as an ancestor. Nested calls receive
        // copies, so these additions never reach sibling branches.
        visiting.add(targetBiome);
        targetQuarts.forEach(visitingQuarts::add);

        Map<BiomeType, Integer> candidateNeighbors = allowedNeighbors;
        // With no legal neighbour, each blocked neighbour's own replacement is used instead, if
        // that replacement is legal for the target. Counts are summed per derived label: blocked
        // X=3 resolving to Y and blocked Z=2 resolving to Y give Y=5.
        if (candidateNeighbors.isEmpty()) {
            Map<BiomeType, Integer> derivedNeighbors = new LinkedHashMap<>();
            for (Map.Entry<BiomeType, Integer> entry : blockedNeighbors.entrySet()) {
                BiomeType neighbor = entry.getKey();
                StabilityStatus neighborStatus = chainFollowCheckNeighborStability(
                    targetQuarts, neighbor, caches, config, visiting, visitingQuarts, depth, cycleFlag);
                // A null replacement means the neighbour was stable, so it contributes nothing.
                if (neighborStatus.getReplacement() == null) continue;
                BiomeType derivedTarget = chainFollowResolveChain(neighborStatus.getReplacement());
                if (config.isLegalReplacementLabel(targetBiome, derivedTarget)) {
                    derivedNeighbors.merge(derivedTarget, entry.getValue(), Integer::sum);
                }
            }
            // Returning the target biome itself signals that no replacement was found; the caller
            // maps it to null or treats it as self-referencing.
            if (derivedNeighbors.isEmpty()) return targetBiome;
            candidateNeighbors = derivedNeighbors;
        }

        // The same map is passed as both the ranked set and the direct-neighbour set, so the
        // direct-neighbour tests in the selector check membership in this candidate set.
        BiomeType result = chainFollowSelectFromNeighborSet(
            targetQuarts, candidateNeighbors, candidateNeighbors, targetBiome, caches, config,
            visiting, visitingQuarts, depth, cycleFlag);
        if (result != null) return result;
        return targetBiome;
    }

    /**
     * Ranks the neighbours, classifies each one through a stability check, follows replacement
     * links among them, and then returns by priority. The order is: a genuine unstable direct
     * neighbour, then the first stable neighbour, then a self-referencing direct neighbour, then a
     * cycle break or a raw neighbour, then any other unstable replacement. Null means nothing
     * applied.
     */
    private static BiomeType chainFollowSelectFromNeighborSet(LongOpenHashSet targetQuarts,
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
        // Sorts by count descending, then by `biomeSortKey` ascending. For example, `{A=2 key 7,
        // B=5 key 9, C=2 key 3}` ranks B, C, A.
        sortedNeighbors.sort((a, b) -> {
            int countCompare = Integer.compare(b.getValue(), a.getValue());
            if (countCompare != 0) return countCompare;
            return Integer.compare(biomeSortKey(a.getKey()), biomeSortKey(b.getKey()));
        });

        BiomeType firstStableNeighbor = null;
        BiomeType firstUnstableReplacement = null;
        boolean firstUnstableIsSelfRef = false;
        boolean firstUnstableHadCycle = false;
        Set<BiomeType> cycleParticipants = new HashSet<>();
        // The target is always a cycle participant, so the cycle-break sets passed to
        // `chainFollowBreakCycle` are never empty.
        cycleParticipants.add(targetBiome);
        Map<BiomeType, BiomeType> neighborResolution = new HashMap<>();
        Set<BiomeType> stableNeighbors = new HashSet<>();

        // Tracing is limited to the outermost level so that recursion does not flood the log.
        final boolean debugThis = depth == 0 && DebugTrace.containsTarget(targetQuarts);
        if (debugThis) {
            StringBuilder sb = new StringBuilder("  [selectFromNeighborSet] target=" + targetBiome.getMinecraftId() + " depth=" + depth + " visiting={");
            for (BiomeType b : visiting) sb.append(b.getMinecraftId()).append(" ");
            sb.append("} sorted neighbors: ");
            for (Map.Entry<BiomeType, Integer> e : sortedNeighbors) sb.append(e.getKey().getMinecraftId()).append("=").append(e.getValue()).append(" ");
            DebugTrace.log(sb.toString());
        }
        for (Map.Entry<BiomeType, Integer> entry : sortedNeighbors) {
            BiomeType neighborBiome = entry.getKey();
            // Each neighbour gets a fresh flag, so the code can tell whether this particular
            // verdict involved a cycle. Any raised flag is also copied into the caller's flag.
            boolean[] neighborCycleFlag = { false };
            StabilityStatus neighborStatus = chainFollowCheckNeighborStability(
                targetQuarts, neighborBiome, caches, config, visiting, visitingQuarts, depth, neighborCycleFlag);
            if (neighborCycleFlag[0]) cycleFlag[0] = true;
            if (debugThis) {
                String statusText = neighborStatus.isStable() ? "STABLE"
                    : "REPLACED(" + (neighborStatus.getReplacement() != null ? neighborStatus.getReplacement().getMinecraftId() : "null") + ")";
                DebugTrace.log("    checkNeighbor(" + neighborBiome.getMinecraftId() + ") -> " + statusText
                    + (neighborCycleFlag[0] ? " [cycle]" : ""));
            }
            if (neighborStatus.isStable()) {
                // Only the first stable neighbour in ranked order is kept as a candidate, but
                // every stable neighbour is remembered so that chain following stops at them.
                if (firstStableNeighbor == null) firstStableNeighbor = neighborBiome;
                stableNeighbors.add(neighborBiome);
            } else if (neighborStatus.getReplacement() != null) {
                BiomeType resolved = chainFollowResolveChain(neighborStatus.getReplacement());
                neighborResolution.put(neighborBiome, resolved);
                // The first unstable neighbour sets the candidate. A self-referencing candidate
                // (resolved equals its own neighbour) is replaced by the first later neighbour
                // whose resolution points elsewhere; any other later result is only recorded.
                if (firstUnstableReplacement == null) {
                    firstUnstableReplacement = resolved;
                    firstUnstableIsSelfRef = resolved.equals(neighborBiome);
                    firstUnstableHadCycle = neighborCycleFlag[0];
                    if (debugThis) DebugTrace.log("      resolved=" + resolved.getMinecraftId() + " (set firstUnstable, selfRef=" + firstUnstableIsSelfRef + " hadCycle=" + firstUnstableHadCycle + ")");
                } else if (firstUnstableIsSelfRef && !resolved.equals(neighborBiome)) {
                    firstUnstableReplacement = resolved;
                    firstUnstableIsSelfRef = false;
                    firstUnstableHadCycle = neighborCycleFlag[0];
                    if (debugThis) DebugTrace.log("      resolved=" + resolved.getMinecraftId() + " (UPGRADE from selfRef, hadCycle=" + firstUnstableHadCycle + ")");
                } else {
                    if (debugThis) DebugTrace.log("      resolved=" + resolved.getMinecraftId() + " (ignored, firstUnstable already set)");
                }
                // A neighbour that resolves back to the target joins the cycle participants, which
                // are used by the cycle break below.
                if (resolved.equals(targetBiome)) cycleParticipants.add(neighborBiome);
            }
        }

        // Follows replacement links between neighbours, for at most as many hops as there are
        // resolutions. For example, neighbours ranked A, B with A→B and B→C: the candidate starts
        // at B and moves to C; C has no entry, so C is kept. The walk stops at a stable neighbour,
        // a self-loop, a visiting biome or a repeat.
        if (firstUnstableReplacement != null) {
            Set<BiomeType> chainSeen = new HashSet<>();
            chainSeen.add(firstUnstableReplacement);
            int maxHops = neighborResolution.size();
            for (int hop = 0; hop < maxHops; hop++) {
                BiomeType next = neighborResolution.get(firstUnstableReplacement);
                if (next == null) break;
                if (stableNeighbors.contains(firstUnstableReplacement)) break;
                if (next.equals(firstUnstableReplacement)) break;
                if (visiting.contains(next)) break;
                if (!chainSeen.add(next)) break;
                if (debugThis) DebugTrace.log("      [chain-follow] " + firstUnstableReplacement.getMinecraftId() + " -> " + next.getMinecraftId());
                firstUnstableReplacement = next;
                firstUnstableIsSelfRef = false;
            }
        }

        if (debugThis) DebugTrace.log("  [priority] firstUnstable=" + (firstUnstableReplacement != null ? firstUnstableReplacement.getMinecraftId() : "null") + " selfRef=" + firstUnstableIsSelfRef + " firstStable=" + (firstStableNeighbor != null ? firstStableNeighbor.getMinecraftId() : "null"));
        // Top priority is an unstable replacement that is itself a candidate neighbour. If it is
        // already being visited, returning it would close a loop, so only the cycle flag is set
        // and evaluation falls through.
        if (firstUnstableReplacement != null && !firstUnstableIsSelfRef
            && allFilteredNeighbors.containsKey(firstUnstableReplacement)) {
            if (!visiting.contains(firstUnstableReplacement)) {
                if (debugThis) DebugTrace.log("  [return] firstUnstable (genuine direct neighbor): " + firstUnstableReplacement.getMinecraftId());
                return firstUnstableReplacement;
            }
            cycleFlag[0] = true;
        }
        // A stable neighbour comes second, ahead of self-referencing results.
        if (firstStableNeighbor != null) {
            if (debugThis) DebugTrace.log("  [return] firstStableNeighbor: " + firstStableNeighbor.getMinecraftId());
            return firstStableNeighbor;
        }
        // A self-referencing neighbour is accepted only when it is a direct candidate and not an
        // ancestor.
        if (firstUnstableReplacement != null && firstUnstableIsSelfRef
            && allFilteredNeighbors.containsKey(firstUnstableReplacement)
            && !visiting.contains(firstUnstableReplacement)) {
            if (debugThis) DebugTrace.log("  [return] firstUnstable (self-ref direct neighbor): " + firstUnstableReplacement.getMinecraftId());
            return firstUnstableReplacement;
        }

        // The chain came back to the target through a real cycle, so the participant with the
        // smallest sort key is chosen to survive.
        if (firstUnstableReplacement != null && firstUnstableReplacement.equals(targetBiome)
            && firstUnstableHadCycle) {
            cycleFlag[0] = true;
            BiomeType breakVictim = chainFollowBreakCycle(cycleParticipants);
            if (debugThis) DebugTrace.log("  [return] breakCycle (firstUnstable=targetBiome, had cycle) survivor: " + breakVictim.getMinecraftId());
            return breakVictim;
        }

        if (firstUnstableReplacement != null) {
            // For a max-bounded target whose chain returned to itself without a cycle, the first
            // ranked neighbour that is not an ancestor is returned directly and the cycle flag is
            // set.
            if (firstUnstableReplacement.equals(targetBiome)
                && !firstUnstableHadCycle
                && config.hasMaxSizeThresholdForBiome(targetBiome)) {
                for (Map.Entry<BiomeType, Integer> entry : sortedNeighbors) {
                    BiomeType raw = entry.getKey();
                    if (visiting.contains(raw)) continue;
                    cycleFlag[0] = true;
                    if (debugThis) DebugTrace.log("  [return] direct raw unstable neighbour: " + raw.getMinecraftId()
                        + " (chain circled back to max-bounded target biome " + targetBiome.getMinecraftId() + ")");
                    return raw;
                }
            }
            if (debugThis) DebugTrace.log("  [return] firstUnstable (non-adjacent): " + firstUnstableReplacement.getMinecraftId());
            // Otherwise the replacement is returned even though it is not a direct candidate
            // neighbour.
            return firstUnstableReplacement;
        }

        if (cycleParticipants.size() > 1) {
            cycleFlag[0] = true;
            BiomeType breakVictim = chainFollowBreakCycle(cycleParticipants);
            if (debugThis) DebugTrace.log("  [return] breakCycle survivor: " + breakVictim.getMinecraftId());
            return breakVictim;
        }
        if (debugThis) DebugTrace.log("  [return] null");
        // Reached when no neighbour was stable and none yielded a replacement. The caller maps
        // null to the target biome.
        return null;
    }

    /**
     * Reports whether the region of `neighborBiome` adjacent to `sourceQuarts` is stable or would
     * be replaced, and by what. It uses the cache where that is final, otherwise explores the
     * region and, for a small region, recurses one level deeper. A self-referencing replacement
     * (the neighbour's own biome) plus a raised cycle flag marks cycles, depth limits and
     * exhausted retries.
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
        final boolean debugThis = DebugTrace.containsTarget(sourceQuarts)
            || DebugTrace.containsTarget(visitingQuarts);
        // Retry state. `excluding` collects the quarts of adjacent regions that turned out to
        // overlap an ancestor, and at most four retries (five searches in total) are made before a
        // true cycle is declared.
        LongOpenHashSet excluding = null;
        int retryBudget = 4;
        boolean hasRetried = false;
        LongOpenHashSet regionQuarts;
        Map<BiomeType, Integer> regionBoundary;
        boolean overlaps;

        while (true) { // bounded-retry loop
        // Each search skips quarts already excluded, so a retry reaches a different region of the
        // same biome.
        long neighborPacked = findAdjacentQuartOfBiomePacked(sourceQuarts, neighborBiome, caches, config, excluding);
        // `Long.MIN_VALUE` means no adjacent quart of that biome was found. On the first search
        // the neighbour counts as stable. After a retry, every reachable region of that biome was
        // an ancestor, which is treated as a cycle.
        if (neighborPacked == Long.MIN_VALUE) {
            if (hasRetried) {
                if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId()
                    + " depth=" + depth + ": no more adjacent regions after retries -> self-ref (cycle)");
                cycleFlag[0] = true;
                return StabilityStatus.replaced(neighborBiome);
            }
            if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId() + " depth=" + depth + ": quart NOT FOUND -> STABLE");
            return StabilityStatus.STABLE;
        }
        int nqx = unpackX(neighborPacked);
        int nqz = unpackZ(neighborPacked);
        // Stable and context-independent replaced entries are final and returned as is. Any other
        // replaced entry is recomputed, because it may depend on the context in which it was
        // written.
        StabilityStatus existing = caches.getStability().getStatus(nqx, nqz);
        if (existing != null) {
            if (existing.isStable()) {
                if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": CACHED STABLE" + (hasRetried ? " (after retry)" : ""));
                // An answer found only after a retry comes from a region other than the first one
                // tried, so it is flagged as cycle-affected.
                if (hasRetried) cycleFlag[0] = true;
                return existing;
            }
            if (existing instanceof StabilityStatus.Replaced r && r.contextIndependent()) {
                if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": CACHED CI REPLACED(" + r.target().getMinecraftId() + ")" + (hasRetried ? " (after retry)" : ""));
                if (hasRetried) cycleFlag[0] = true;
                return existing;
            }
            // Non-context-independent Replaced -> fall through to live recursive evaluation
        }

        // At depth 5 the neighbour is reported as replacing itself, with the cycle flag set,
        // instead of recursing further.
        if (depth >= MAX_NEIGHBOR_DEPTH) {
            if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId()
                + " at (" + nqx + "," + nqz + ") depth=" + depth + ": DEPTH LIMIT -> self-ref, cycleFlag set");
            ProcessingCounters.get()[ProcessingCounters.CHAINS_AT_LIMIT]++;
            cycleFlag[0] = true;
            return StabilityStatus.replaced(neighborBiome);
        }

        int neighborMin = config.getSizeThresholdForBiome(neighborBiome);
        boolean neighborHasMax = config.hasMaxSizeThresholdForBiome(neighborBiome);
        int neighborMax = neighborHasMax ? config.getMaxSizeThresholdForBiome(neighborBiome) : Integer.MAX_VALUE;
        // Max-bounded biomes explore with the planner budget; others up to their min threshold.
        int exploreBudget = neighborHasMax ? OversizedRegionPlanner.plannerBudget(neighborMax) : neighborMin;
        ChainFollowExploration exploration = chainFollowExploreRegion(nqx, nqz, neighborBiome, caches, config, exploreBudget);

        if (neighborHasMax) {
            // Max-bounded neighbor: an incomplete or oversized region reports its predicted
            // merge target (self-ref when none); an in-range region is stable.
            int exploredSize = exploration.exploredSize;
            boolean complete = exploration.isComplete;
            // An incomplete or over-max region reports the merge target that
            // `MergeTargetPredictor` predicts. With no prediction it reports itself and raises the
            // cycle flag.
            if (!complete || exploredSize > neighborMax) {
                BiomeType predicted = MergeTargetPredictor.predict(
                    exploration.boundaryNeighbors, neighborBiome, config);
                if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId()
                    + " at (" + nqx + "," + nqz + ") depth=" + depth + ": RANGE OVERSIZED size="
                    + exploredSize + " max=" + neighborMax + " -> predicted="
                    + (predicted == null ? "null (self-ref)" : predicted.getMinecraftId())
                    + (hasRetried ? " (after retry)" : ""));
                if (predicted == null) {
                    cycleFlag[0] = true;
                    return StabilityStatus.replaced(neighborBiome);
                }
                if (hasRetried) cycleFlag[0] = true;
                return StabilityStatus.replaced(predicted);
            }
            // A complete region between min and max inclusive is stable. Below min it continues as
            // a small region into the overlap check and recursion.
            if (exploredSize >= neighborMin) {
                if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId()
                    + " at (" + nqx + "," + nqz + ") depth=" + depth + ": RANGE STABLE_IN_RANGE size="
                    + exploredSize + (hasRetried ? " (after retry)" : ""));
                if (hasRetried) cycleFlag[0] = true;
                return StabilityStatus.STABLE;
            }
            // Small biome: drop through to small-biome recursion.
            regionQuarts = exploration.visited;
            regionBoundary = exploration.boundaryNeighbors;
        } else {
            // A non-max-bounded region is small only if exploration finished below the min
            // threshold. For example, with min 10, a complete 7-quart region is small, while a
            // 10-quart region stops on the budget with the frontier non-empty and counts as
            // stable.
            boolean isSmall = exploration.isComplete && exploration.exploredSize < exploreBudget;
            if (!isSmall) {
                if (exploration.isComplete && debugThis)
                    DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth + ": exploration -> STABLE_REGION size=" + exploration.exploredSize + (hasRetried ? " (after retry)" : ""));
                if (hasRetried) cycleFlag[0] = true;
                return StabilityStatus.STABLE;
            }
            regionQuarts = exploration.visited;
            regionBoundary = exploration.boundaryNeighbors;
        }

        boolean biomeInVisiting = visiting.contains(neighborBiome);
        // Overlap is tested only when the biome is already being visited: a same-biome region
        // sharing quarts with an ancestor is that ancestor being re-entered.
        overlaps = biomeInVisiting && chainFollowRegionsOverlap(regionQuarts, visitingQuarts);
        if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId() + " at (" + nqx + "," + nqz + ") depth=" + depth
            + ": SMALL_REGION size=" + regionQuarts.size() + " inVisiting=" + biomeInVisiting + " overlap=" + overlaps);
        if (!overlaps) break;
        if (retryBudget <= 0) break;
        retryBudget--; hasRetried = true;
        if (excluding == null) excluding = new LongOpenHashSet(Math.max(16, regionQuarts.size() * 2));
        LongOpenHashSet excl = excluding;
        // The overlapping region's quarts are added to the exclusion set before the next search,
        // so the same region is never found again.
        regionQuarts.forEach(excl::add);
        if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId() + " depth=" + depth + ": cycle region — retry with exclusion (retries left=" + retryBudget + ")");
        } // end retry loop

        // Only reached when the last region found still overlapped and the retries are used up.
        if (overlaps) {
            if (debugThis) DebugTrace.log("      [cNS] " + neighborBiome.getMinecraftId() + " depth=" + depth + ": TRUE cycle (overlap, retries exhausted) -> self-ref");
            cycleFlag[0] = true;
            return StabilityStatus.replaced(neighborBiome);
        }

        boolean[] localCycleFlag = { false };
        // Recurses on the small region with copies of both visiting sets, so that what the nested
        // call adds stays out of sibling checks, and with the depth raised by one.
        BiomeType neighborTarget = chainFollowSelectReplacement(
            regionQuarts, regionBoundary, neighborBiome, caches, config,
            new HashSet<>(visiting), chainFollowCopyQuartSet(visitingQuarts), depth + 1, localCycleFlag);
        if (localCycleFlag[0] || hasRetried) cycleFlag[0] = true;
        // `neighborTarget` can equal `neighborBiome` when the nested call found nothing. Callers
        // treat that as a self-referencing replacement.
        return StabilityStatus.replaced(neighborTarget);
    }

    private static BiomeType chainFollowResolveChain(BiomeType startBiome) {
        final int maxDepth = 10;
        Set<BiomeType> visitedBiomes = new HashSet<>();
        BiomeType currentBiome = startBiome;
        int depth = 0;
        while (depth < maxDepth) {
            if (visitedBiomes.contains(currentBiome)) return chainFollowBreakCycle(visitedBiomes);
            visitedBiomes.add(currentBiome);
            break;
        }
        return currentBiome;
    }

    /**
     * Picks the member with the smallest `biomeSortKey`, which makes the survivor independent of
     * set iteration order. `orElseThrow` throws on an empty set. The callers in
     * `chainFollowSelectFromNeighborSet` always pass a set that contains at least the target
     * biome.
     */
    private static BiomeType chainFollowBreakCycle(Set<BiomeType> cycleBiomes) {
        return cycleBiomes.stream()
            .min(Comparator.comparingInt(Helpers::biomeSortKey))
            .orElseThrow();
    }

    private static LongOpenHashSet chainFollowCopyQuartSet(LongOpenHashSet source) {
        // The copy is sized at twice the source's element count, with a minimum of 16.
        LongOpenHashSet copy = new LongOpenHashSet(Math.max(16, source.size() * 2));
        source.forEach(copy::add);
        return copy;
    }

    private static boolean chainFollowRegionsOverlap(LongOpenHashSet regionQuarts, LongOpenHashSet ancestorQuarts) {
        // A null or empty set on either side means no overlap.
        if (ancestorQuarts == null || ancestorQuarts.size() == 0 || regionQuarts == null || regionQuarts.size() == 0) {
            return false;
        }
        // Iterates the smaller set and probes the larger one. `forEach` cannot stop early, so
        // after the first hit the flag skips the remaining `contains` calls.
        LongOpenHashSet smaller = regionQuarts.size() <= ancestorQuarts.size() ? regionQuarts : ancestorQuarts;
        LongOpenHashSet larger = (smaller == regionQuarts) ? ancestorQuarts : regionQuarts;
        boolean[] found = { false };
        smaller.forEach((long packed) -> {
            if (!found[0] && larger.contains(packed)) found[0] = true;
        });
        return found[0];
    }

    // ------------------------------------------------------------------------
    // Source policy + reducer helpers
    // ------------------------------------------------------------------------

    /**
     * Source permission: a {@code source} outside {@code config.neverReplace} is always
     * allowed; otherwise it is allowed only when
     * {@code ChunkCleanupEngine.checkIntraGroupException} accepts its boundary neighbours.
     */
    private static boolean sourcePolicyAllows(BiomeType source,
                                              Map<BiomeType, Integer> boundaryNeighborCounts,
                                              Config config) {
        // Any source outside neverReplace passes without consulting its neighbours.
        if (!config.getNeverReplace().contains(source)) return true;
        return ChunkCleanupEngine.checkIntraGroupException(source, boundaryNeighborCounts, config);
    }

    /**
     * Variant taking {@code BoundaryContact} records instead of a pre-aggregated
     * boundary neighbour map. Aggregates neighbour counts locally and delegates to the
     * shared exception check.
     */
    private static boolean sourcePolicyAllowsForBiome(BiomeType source,
                                                      List<BoundaryContact> externalContacts,
                                                      Config config) {
        if (!config.getNeverReplace().contains(source)) return true;
        // Each contact counts once toward its exterior biome, so the counts measure contacts
        // rather than distinct quarts.
        Map<BiomeType, Integer> counts = new HashMap<>();
        for (BoundaryContact c : externalContacts) {
            counts.merge(c.exteriorBiome(), 1, Integer::sum);
        }
        return ChunkCleanupEngine.checkIntraGroupException(source, counts, config);
    }

    /** Resolve the cluster's unique {@code preferIntraGroup} group, or null if absent/ambiguous. */
    private static Set<BiomeType> resolvePreferredGroupForCluster(Set<BiomeType> sourceBiomes, Config config) {
        // Returns null when no preferIntraGroup groups are configured, when any source has no
        // group, or when the sources' groups differ.
        if (config.getPreferIntraGroupGroups().isEmpty()) return null;
        Set<BiomeType> resolved = null;
        for (BiomeType s : sourceBiomes) {
            Set<BiomeType> g = config.preferredGroupOf(s);
            if (g == null) return null;
            if (resolved == null) {
                resolved = g;
            } else if (resolved != g) {
                return null;
            }
        }
        return resolved;
    }

    /**
     * Return the single smaller-sortKey same-group neighbour of {@code source} in
     * {@code snapshot.boundaryNeighborCounts()}, or null when any of the following
     * holds:
     * <ul>
     *   <li>{@code source} has no preferred group</li>
     *   <li>no same-group neighbour exists</li>
     *   <li>more than one same-group neighbour exists (ambiguous — defer to reducer)</li>
     *   <li>that neighbour has a max size threshold (never absorb into a max-bounded
     *       biome)</li>
     *   <li>the neighbour's {@code biomeSortKey} is ≥ source's (the source only merges
     *       into a neighbour with a smaller sort key)</li>
     * </ul>
     */
    private static BiomeType pickAdjacentSmallSameGroupMergeTarget(BiomeType source,
                                                                   RegionSnapshot snapshot,
                                                                   Config config) {
        // Looks for exactly one boundary neighbour in the source's preferred group, ignoring the
        // source itself. For example, a source with sort key 12 and a single in-group neighbour
        // with key 5, not max-bounded, merges into it; with a neighbour key of 15 it returns null.
        Set<BiomeType> group = config.preferredGroupOf(source);
        if (group == null) return null;
        BiomeType inGroupNeighbour = null;
        for (BiomeType b : snapshot.boundaryNeighborCounts().keySet()) {
            if (b == source) continue;
            if (!group.contains(b)) continue;
            // A second in-group neighbour makes the choice ambiguous, so the decision is left to
            // the reducer.
            if (inGroupNeighbour != null) return null; // multiple in-group neighbours — defer to reducer
            inGroupNeighbour = b;
        }
        if (inGroupNeighbour == null) return null;
        // Never absorb INTO a max-bounded biome.
        if (config.hasMaxSizeThresholdForBiome(inGroupNeighbour)) return null;
        // Only merge into a neighbour with a smaller sortKey.
        if (biomeSortKey(inGroupNeighbour) >= biomeSortKey(source)) return null;
        return inGroupNeighbour;
    }

    /**
     * Preservation bail-out: returns true iff the cluster's
     * {@code preferIntraGroup[sourceGroup]} is set AND no strict-legal candidate label
     * belongs to that group AND cluster size meets the fallback threshold. When this is
     * true, no-op STABLE publish is the correct outcome.
     */
    private static boolean shouldPreserveViaPreference(Set<BiomeType> sourceBiomes,
                                                       List<ExteriorCandidate> candidates,
                                                       int sourceSize,
                                                       Config config) {
        // Without a single preferred group for the sources there is nothing to preserve, and the
        // reducer decides.
        Set<BiomeType> group = resolvePreferredGroupForCluster(sourceBiomes, config);
        if (group == null) return false;
        for (ExteriorCandidate c : candidates) {
            BiomeType label = c.label();
            if (sourceBiomes.contains(label)) continue;
            if (!c.strictLegal()) continue;
            // One strict-legal, non-source candidate in the group is enough to cancel
            // preservation.
            if (group.contains(label)) return false; // in-group strict candidate → reducer picks
        }
        // With a single source this representative is the source itself, whose fallback threshold
        // decides. For example, with a fallback of 8, a size-10 region is preserved, while a
        // size-5 region goes on to the reducer.
        BiomeType rep = sourceBiomes.iterator().next();
        int fallback = config.fallbackBelowSizeForBiome(rep);
        return sourceSize >= fallback;
    }

    /**
     * Reducer restricted to a single source biome. Honours legality and intra-group
     * preference.
     */
    private static BiomeType pickWinner(List<ExteriorCandidate> candidates,
                                        BiomeType sourceBiome,
                                        Config config,
                                        int sourceSize,
                                        long sourceRegionKey,
                                        Caches caches) {
        // Wraps the single source as a one-element set, so the multi-source reducer's legality and
        // group rules apply unchanged.
        return pickWinnerMulti(candidates, Collections.singleton(sourceBiome),
            config, sourceSize, sourceRegionKey, caches);
    }

    /** Reducer over a set of source biomes. */
    private static BiomeType pickWinnerMulti(List<ExteriorCandidate> candidates,
                                             Set<BiomeType> sourceBiomes,
                                             Config config,
                                             int sourceSize,
                                             long sourceRegionKey,
                                             Caches caches) {
        // With no candidates there is nothing to tally, so the reducer yields no winner.
        if (candidates.isEmpty()) return null;

        Map<BiomeType, LabelTally> tallies = new HashMap<>();
        for (ExteriorCandidate c : candidates) {
            BiomeType label = c.label();
            // Source labels never vote, so the reducer never returns one of the sources.
            if (sourceBiomes.contains(label)) continue;
            // Legality: a label must be legal for AT LEAST one source biome in scope.
            boolean legalForAnySource = false;
            for (BiomeType sb : sourceBiomes) {
                if (config.isLegalReplacementLabel(sb, label)) { legalForAnySource = true; break; }
            }
            if (!legalForAnySource) continue;

            // Tallies per label: every legal contact counts toward the total, strict ones are also
            // counted separately, component keys are collected without duplicates, and any contact
            // carrying a max makes the label max-bounded.
            LabelTally t = tallies.computeIfAbsent(label, k -> new LabelTally());
            t.totalContacts++;
            if (c.strictLegal()) t.strictContacts++;
            if (c.componentKeyOrMinusOne() != -1L) t.componentKeys.add(c.componentKeyOrMinusOne());
            if (c.maxInclusiveOrMinusOne() != -1) t.maxBounded = true;
        }

        // preferIntraGroup: if any in-group label has strict contacts, discard out-of-group labels.
        Set<BiomeType> preferredGroup = resolvePreferredGroupForCluster(sourceBiomes, config);
        if (preferredGroup != null) {
            boolean anyInGroup = false;
            for (Map.Entry<BiomeType, LabelTally> e : tallies.entrySet()) {
                if (preferredGroup.contains(e.getKey()) && e.getValue().strictContacts > 0) {
                    anyInGroup = true; break;
                }
            }
            // Once any in-group label has a strict contact, every out-of-group label is removed,
            // including strict ones.
            if (anyInGroup) {
                tallies.entrySet().removeIf(e -> !preferredGroup.contains(e.getKey()));
            }
        }

        // Everything may have been filtered out as illegal or source-labelled.
        if (tallies.isEmpty()) return null;

        // ---- Pass 1: strict vote (count desc, sortKey asc) ----
        BiomeType strictWinner = null;
        int strictBestCount = -1;
        int strictBestKey = Integer.MAX_VALUE;
        for (Map.Entry<BiomeType, LabelTally> e : tallies.entrySet()) {
            LabelTally t = e.getValue();
            if (t.strictContacts == 0) continue;
            int count = t.totalContacts;
            int key = biomeSortKey(e.getKey());
            if (count > strictBestCount || (count == strictBestCount && key < strictBestKey)) {
                strictWinner = e.getKey();
                strictBestCount = count;
                strictBestKey = key;
            }
        }
        if (strictWinner != null) return strictWinner;

        // ---- Pass 1 fell through. Check softOverflowAllowance. ----
        if (config.softOverflowAllowance() == 0) return null;

        // Eligibility: every participating label must be max-bounded AND all
        // max-bounded-label contacts refer to a single component. Mixed-component
        // falls through to no-op.
        LongOpenHashSet componentKeys = new LongOpenHashSet(4);
        long singleComponentKey = 0L; boolean singleSeen = false; boolean singleConflicted = false;
        long targetRegionKey = 0L; boolean targetSeen = false;
        // Absorption needs every remaining label to be max-bounded, and exactly one distinct
        // component key across all of them. For example, A {K} and B {K} qualify, while A {K} and
        // B {L} give null. That one key becomes the target region key.
        boolean allMaxBounded = true;
        for (Map.Entry<BiomeType, LabelTally> e : tallies.entrySet()) {
            LabelTally t = e.getValue();
            if (!t.maxBounded) { allMaxBounded = false; break; }
            int tkSize = t.componentKeys.size();
            if (tkSize > 0) {
                // Copy this tally's component keys into a local buffer.
                long[] tk = new long[tkSize];
                int tkN = t.componentKeys.copyKeysTo(tk);
                for (int i = 0; i < tkN; i++) {
                    long k = tk[i];
                    componentKeys.add(k);
                    if (!singleSeen) { singleComponentKey = k; singleSeen = true; }
                    else if (singleComponentKey != k) singleConflicted = true;
                    if (!targetSeen) { targetRegionKey = k; targetSeen = true; }
                }
            }
        }
        if (!allMaxBounded || componentKeys.size() != 1) return null;
        if (!singleSeen || singleConflicted) return null;

        // ---- Pass 2: pick across allowed labels by sortKey asc. ----
        BiomeType pass2Winner = null;
        int pass2WinnerKey = Integer.MAX_VALUE;
        for (Map.Entry<BiomeType, LabelTally> e : tallies.entrySet()) {
            int key = biomeSortKey(e.getKey());
            if (key < pass2WinnerKey) {
                pass2Winner = e.getKey();
                pass2WinnerKey = key;
            }
        }
        if (pass2Winner == null) return null;

        // The second-pass label wins only if the target region admits this source as an absorber.
        AbsorbResult verdict = resolveAbsorption(sourceRegionKey, sourceSize,
            targetRegionKey, pass2Winner, caches, config);
        if (verdict == AbsorbResult.ADMITTED) return pass2Winner;
        return null;
    }

    /**
     * Admission decision for absorption into a target region. Rejected when
     * {@code sourceSize} exceeds {@code softOverflowAllowance}, when the target has no
     * sealed entry in the {@code XRegionMemo}, or when its outcome is neither
     * in-range-stable nor an oversized plan. Otherwise admitted iff the source region
     * key is in the target's admitted absorber set.
     */
    private static AbsorbResult resolveAbsorption(long sourceRegionKey,
                                                  int sourceSize,
                                                  long targetRegionKey,
                                                  BiomeType targetBiome,
                                                  Caches caches,
                                                  Config config) {
        // Size check first. For example, with an allowance of 4, a 5-quart source is rejected
        // without consulting the memo.
        if (sourceSize > config.softOverflowAllowance()) return AbsorbResult.REJECTED;

        XRegionMemo memo = caches.getXRegionMemo();

        XRegionMemo.XRegionEntry targetEntry = memo.get(targetRegionKey);
        // Only a sealed memo entry is considered; a missing or unsealed entry rejects.
        if (!(targetEntry instanceof XRegionMemo.XRegionEntry.Sealed sealed)) {
            return AbsorbResult.REJECTED;
        }
        XRegionMemo.XRegionOutcome outcome = sealed.outcome();
        LongOpenHashSet targetRegionQuarts;
        if (outcome instanceof XRegionMemo.XRegionOutcome.InRangeStable irs) {
            targetRegionQuarts = irs.regionQuarts();
            // An in-range-stable outcome may have no quart set stored, in which case the set comes
            // from the memo's secondary lookup.
            if (targetRegionQuarts == null) {
                targetRegionQuarts = memo.regionQuartsFromSecondary(targetRegionKey);
            }
        } else if (outcome instanceof XRegionMemo.XRegionOutcome.OversizedPlan op) {
            // For an oversized plan, only the quarts the plan keeps make up the target.
            targetRegionQuarts = op.plan().keepQuarts();
        } else {
            return AbsorbResult.REJECTED;
        }

        // Compute (or get cached) the target's absorber-set.
        XRegionMemo.XRegionOutcome.AbsorberSet as = memo.computeOrGetAbsorberSet(
            targetRegionKey, targetBiome, targetRegionQuarts, caches, config);
        // The memo either computes the target's absorber set or returns its cached one. No set
        // means rejection.
        if (as == null) return AbsorbResult.REJECTED;

        // Admission is membership of this source's region key in the target's admitted set.
        return as.admittedAbsorberKeys().contains(sourceRegionKey) ? AbsorbResult.ADMITTED : AbsorbResult.REJECTED;
    }

    private enum AbsorbResult { ADMITTED, REJECTED }

    /**
     * Per-label vote state built by `pickWinnerMulti`. `componentKeys` holds distinct keys, and
     * `maxBounded` is set when any contact of the label carried a max.
     */
    private static final class LabelTally {
        int totalContacts = 0;
        int strictContacts = 0;
        LongOpenHashSet componentKeys = new LongOpenHashSet(4);
        boolean maxBounded = false;
    }

    // ------------------------------------------------------------------------
    // Publish + source inference
    // ------------------------------------------------------------------------

    private static void publishStable(LongOpenHashSet quarts, Caches caches) {
        int size = quarts.size();
        // An empty region writes nothing and leaves the counters unchanged.
        if (size == 0) return;
        long[] keys = new long[size];
        // The keys are copied into an array so the whole region is written in one batch call.
        quarts.copyKeysTo(keys);
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.STABLE);
        // Adds the region size to the counter of quarts published as stable.
        ProcessingCounters.get()[ProcessingCounters.STABLE_REGION_QUARTS] += size;
    }

    private static void publishReplaced(LongOpenHashSet quarts, BiomeType target, Caches caches) {
        int size = quarts.size();
        if (size == 0) return;
        long[] keys = new long[size];
        // Same batch copy as for stable publishing. Here the counter is the small-region
        // replacement tally.
        quarts.copyKeysTo(keys);
        // CI=true: published as a context-independent replacement
        caches.getStability().batchSetStatus(keys, size, StabilityStatus.replaced(target, true));
        ProcessingCounters.get()[ProcessingCounters.SMALL_REGION_QUARTS] += size;
    }

    private static BiomeType inferSourceBiome(RegionSnapshot snapshot, Caches caches) {
        // An empty region has no source biome. Otherwise the biome is read from the noise at the
        // quart packed in the region key.
        if (snapshot.regionQuarts().size() == 0) return null;
        long key = snapshot.regionKey();
        return caches.getNoise().getBiome(unpackX(key), unpackZ(key));
    }

    // ------------------------------------------------------------------------
    // Bridge exploration helpers
    // ------------------------------------------------------------------------

    private record ChainFollowExploration(LongOpenHashSet visited,
                                 Map<BiomeType, Integer> boundaryNeighbors,
                                 boolean isComplete,
                                 int exploredSize) {
    }

    /** Empty exclusion set checked by both exploration phases. */
    private static final LongOpenHashSet EMPTY_EXCLUDING = new LongOpenHashSet(1);

    /**
     * Explores the region of `biome` around a start quart in two phases. A cheap breadth-first
     * probe detects regions above the threshold; only regions that fit are explored again, in
     * order, with boundary counting.
     */
    private static ChainFollowExploration chainFollowExploreRegion(int startX, int startZ, BiomeType biome,
                                                          Caches caches, Config config,
                                                          int sizeThreshold) {
        long startPacked = packQuart(startX, startZ);

        // ---- Phase 1: quick connectivity probe (BFS, threshold+1 budget) ----
        ProcessingCounters.get()[ProcessingCounters.EXPLORATION_PHASE] = 1;
        // Phase 1 allows threshold plus one quarts, so reaching that count proves the region
        // exceeds the threshold. For example, with a threshold of 10, an 11th quart ends the probe
        // as incomplete with size 11.
        int phase1Budget = sizeThreshold + 1;
        LongArrayFIFOQueue p1Frontier = new LongArrayFIFOQueue(phase1Budget);
        p1Frontier.enqueue(startPacked);
        LongOpenHashSet p1Visited = new LongOpenHashSet(phase1Budget);
        long[] p1Neighbors = new long[4];

        while (!p1Frontier.isEmpty() && p1Visited.size() < phase1Budget) {
            long current = p1Frontier.dequeueLong();
            if (p1Visited.contains(current) || EMPTY_EXCLUDING.contains(current)) continue;
            int cx = unpackX(current);
            int cz = unpackZ(current);
            BiomeType currentBiome = caches.getNoise().getBiome(cx, cz);
            // Phase 1 ignores foreign quarts instead of counting them, because only region size
            // matters there.
            if (currentBiome != biome) continue;
            p1Visited.add(current);
            getSortedNeighborsPacked(current, p1Neighbors);
            for (long neighbor : p1Neighbors) {
                if (!p1Visited.contains(neighbor)) {
                    p1Frontier.enqueue(neighbor);
                }
            }
        }

        // An overflowing probe skips phase 2 entirely and reports no boundary counts.
        if (p1Visited.size() >= phase1Budget) {
            ProcessingCounters.get()[ProcessingCounters.EXPLORATION_PHASE] = 0;
            return new ChainFollowExploration(p1Visited, Collections.emptyMap(), false, p1Visited.size());
        }

        // ---- Phase 2: full neighbor-key sorted exploration ----
        ProcessingCounters.get()[ProcessingCounters.EXPLORATION_PHASE] = 2;
        int budget = sizeThreshold;
        // The priority queue ordered by `comparePackedQuarts` makes the visiting order, and so the
        // region found under the budget, independent of enqueue order.
        LongHeapPriorityQueue frontier = new LongHeapPriorityQueue(Helpers::comparePackedQuarts);
        frontier.enqueue(startPacked);
        LongOpenHashSet visited = new LongOpenHashSet(Math.min(budget, 512));
        Map<BiomeType, Integer> boundaryNeighbors = new HashMap<>();
        long[] neighbors4 = new long[4]; // cardinal
        long[] neighbors8 = new long[8]; // diagonal (for thin-zone exploration)

        while (!frontier.isEmpty() && visited.size() < budget) {
            long current = frontier.dequeueLong();
            if (visited.contains(current) || EMPTY_EXCLUDING.contains(current)) continue;

            int cx = unpackX(current);
            int cz = unpackZ(current);
            BiomeType currentBiome = caches.getNoise().getBiome(cx, cz);

            // Foreign quarts never enter `visited`, so one foreign quart adjacent to several
            // region quarts is counted once per dequeue. The counts therefore measure contacts,
            // not distinct quarts.
            if (currentBiome != biome) {
                boundaryNeighbors.merge(currentBiome, 1, Integer::sum);
                continue;
            }

            visited.add(current);

            // Zone-aware adjacency — thin zone uses diagonal-inclusive expansion
            double width = caches.getWidth().getWidth(cx, cz, caches.getNoise(), config);
            // Where the width is at or below the threshold, diagonal neighbours are also followed,
            // so thin strips joined only at corners stay one region.
            boolean isThin = width <= config.getWidthThreshold();
            if (isThin) {
                getSortedDiagonalNeighborsPacked(current, neighbors8);
                for (long neighbor : neighbors8) {
                    if (!visited.contains(neighbor)) {
                        frontier.enqueue(neighbor);
                    }
                }
            } else {
                getSortedNeighborsPacked(current, neighbors4);
                for (long neighbor : neighbors4) {
                    if (!visited.contains(neighbor)) {
                        frontier.enqueue(neighbor);
                    }
                }
            }
        }

        ProcessingCounters.get()[ProcessingCounters.EXPLORATION_PHASE] = 0;
        // The region is complete only if the frontier is empty. Stopping on the budget with quarts
        // still queued, even foreign ones, reports the region as incomplete.
        return new ChainFollowExploration(visited, Collections.unmodifiableMap(boundaryNeighbors),
            frontier.isEmpty(), visited.size());
    }
}

/*
 * Finds the connected same-biome region that contains a start cell and classifies it by size
 * against a minimum and, optionally, a maximum. Each public entry point picks a rule-aware path
 * when the config defines required boundary groups for the biome, and a plain path otherwise. Each
 * path grows the region from the start cell, collecting visited cells, the smallest visited key,
 * contacts with other-biome cells and per-biome contact counts, then wraps these in a
 * RegionSnapshot inside a Result. A ScanState carries the frontier, the sets and the boundary data
 * between two canonicalScan calls, so an oversized scan continues where the capped pass stopped
 * instead of restarting. The exploration-phase counter slot is overwritten for the length of each
 * flood and restored in a finally block.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongArrayFIFOQueue;
import com.qualetia.algorithm.cache.LongHeapPriorityQueue;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Canonical region scanner for connected same-biome regions.
 *
 * <p>Two modes:</p>
 * <ul>
 *   <li><b>MAX-ENABLED</b>: orthogonal neighbours always, diagonal neighbours when
 *       the current or the neighbouring cell is thin. Capped at {@code maxInclusive + 1};
 *       when that cap is exhausted, resumes from the saved frontier as an oversized scan
 *       ({@link TerminationReason#OVERSIZED_COMPLETE}).</li>
 *   <li><b>MIN-ONLY</b>: orthogonal neighbours always, diagonal neighbours only when
 *       the current cell is thin.</li>
 * </ul>
 *
 * <p>The canonical region key is the smallest packed quart (by
 * {@code Helpers.comparePackedQuarts}) among all visited cells — a deterministic
 * identity across processing order.</p>
 */
public final class CanonicalRegionScanner {
    /**
     * Only static members are used, so instances are never needed.
     */
    private CanonicalRegionScanner() {
    }

    /**
     * Selects which thin condition gates diagonal expansion.
     */
    public enum TopologyMode {
        /** MIN-ONLY: diagonal expansion requires current cell to be thin. */
        MIN_ONLY_CURRENT_THIN,
        /** MAX-ENABLED: diagonal expansion enabled when either current or neighbour is thin. */
        MAX_CANONICAL_WEAK
    }

    /**
     * Categorises why a scan ended.
     */
    public enum TerminationReason {
        /** Scan completed with no budget constraint hit. */
        COMPLETE,
        /** MIN-ONLY approximate path: region already has at least minSize cells. */
        MIN_ONLY_STABLE_SHORT_CIRCUIT,
        /** Oversized scan completed — classified OVERSIZED. */
        OVERSIZED_COMPLETE,
        /** Scan budget exhausted before completion. */
        BUDGET_ABORT
    }

    /**
     * Final classification for the scanned region.
     */
    public enum Classification {
        /** Region size below minimum. */
        SMALL,
        /** Region size in acceptable range or min-only stable short-circuit. */
        STABLE,
        /** Region fully scanned and within [min, max]. */
        IN_RANGE,
        /** Region fully scanned, above maximum size. */
        OVERSIZED,
        /** Scan budget exhausted. */
        BUDGET_ABORT,
        /** Region large enough but never touched a required boundary biome; forced small. */
        SMALL_FORCED
    }

    /**
     * Hard cap on visited cells for the rule-aware min-only scan. A cell that would be the 4097th
     * visited stops the scan, and the region is then classified STABLE whatever minInclusive is.
     */
    static final int REQUIRED_BOUNDARY_SCAN_CAP = 4096;

    /** Output bundle returned from {@link #scanMinOnly} and {@link #scanMaxEnabled}. */
    public record Result(RegionSnapshot snapshot, TerminationReason termination, Classification classification) {
    }

    // -------------------------------------------------------------------------
    // MIN-ONLY
    // -------------------------------------------------------------------------

    /**
     * Execute a MIN-ONLY scan for the region reachable from {@code startPacked}.
     */
    public static Result scanMinOnly(
        long startPacked, BiomeType biome,
        Caches caches, Config config, int minInclusive,
        RangeLocalScratch scratch
    ) {
        // Without a required-boundary rule, requiredBoundarySet stays null, so the plain path can
        // never produce SMALL_FORCED.
        if (config.hasRequiredBoundaryRule(biome)) {
            return scanMinOnlyWithRule(startPacked, biome, caches, config, minInclusive, scratch);
        }
        return scanMinOnlyLegacy(startPacked, biome, caches, config, minInclusive, scratch);
    }

    /**
     * Only needs to know whether the region reaches minInclusive cells. For that it first tries a
     * cheap orthogonal flood and runs the full canonical scan only if the flood falls short.
     */
    private static Result scanMinOnlyLegacy(
        long startPacked, BiomeType biome,
        Caches caches, Config config, int minInclusive,
        RangeLocalScratch scratch
    ) {
        // Example: minInclusive = 8 gives budget 9, so each phase stops as soon as 9 cells are
        // visited.
        int budget = minInclusive + 1;

        // Phase 1: plain flood discovery capped at budget.
        LongOpenHashSet phase1Visited = freshVisited(Math.min(budget, 512));
        // The canonical scan always follows orthogonal neighbours, so every cell this flood
        // reaches also belongs to the canonical region. The key is the smallest among the cells
        // the capped flood reached, which may be fewer than the whole region.
        long phase1Key = phase1Flood(startPacked, biome, caches, budget, phase1Visited);

        // If flood already met the budget, short-circuit stable.
        if (phase1Visited.size() >= budget) {
            // Reaching budget proves the region has at least minInclusive cells, so the costlier
            // canonical scan is skipped. No boundary data was gathered, so the snapshot carries
            // empty collections, is marked incomplete and passes -1 in the maximum slot, as every
            // min-only snapshot does.
            RegionSnapshot stable = new RegionSnapshot(
                phase1Visited,
                Collections.emptyList(),
                Collections.emptyMap(),
                false,
                phase1Visited.size(),
                phase1Key,
                minInclusive,
                -1,
                TopologyMode.MIN_ONLY_CURRENT_THIN,
                false
            );

            return new Result(stable, TerminationReason.MIN_ONLY_STABLE_SHORT_CIRCUIT, Classification.STABLE);
        }

        // Phase 2: canonical scan capped at budget.
        ScanState state = freshScanState(scratch, Math.min(budget, 512), startPacked);
        // The state is fresh, so canonicalScan seeds it with the start cell. Diagonal steps from
        // thin cells can reach cells the flood missed.
        ScanOutcome out = canonicalScan(startPacked, biome, caches, config, budget, TopologyMode.MIN_ONLY_CURRENT_THIN, state);

        // A region with exactly budget cells counts as incomplete, because canonicalScan tests
        // visited < budget.
        boolean complete = out.complete;

        int size = out.visited.size();

        // Example with minInclusive = 8: a complete scan of 5 cells gives SMALL, a complete scan
        // of 8 gives STABLE, and hitting 9 visited gives STABLE with termination BUDGET_ABORT.
        Classification cls = complete && size < minInclusive ? Classification.SMALL : Classification.STABLE;

        // Boundary contacts and counts cover only the cells visited before the cap.
        RegionSnapshot snapshot = new RegionSnapshot(
            out.visited,
            Collections.unmodifiableList(out.boundaryContacts),
            Collections.unmodifiableMap(out.boundaryNeighborCounts),
            complete,
            size,
            out.regionKey,
            minInclusive,
            -1,
            TopologyMode.MIN_ONLY_CURRENT_THIN,
            false
        );

        // An incomplete scan reports BUDGET_ABORT even though its classification is STABLE.
        return new Result(snapshot, complete ? TerminationReason.COMPLETE : TerminationReason.BUDGET_ABORT, cls);
    }

    // -------------------------------------------------------------------------
    // MAX-ENABLED
    // -------------------------------------------------------------------------

    /**
     * Execute a MAX-ENABLED scan capped at {@code maxInclusive + 1}; oversize scans
     * resume from the saved frontier with the planner budget.
     */
    public static Result scanMaxEnabled(
        long startPacked, BiomeType biome,
        Caches caches, Config config,
        int minInclusive, int maxInclusive,
        RangeLocalScratch scratch
    ) {
        // Same dispatch as scanMinOnly: the rule-aware path applies only when the config defines
        // required boundary groups for this biome.
        if (config.hasRequiredBoundaryRule(biome)) {
            return scanMaxEnabledWithRule(startPacked, biome, caches, config, minInclusive, maxInclusive, scratch);
        }
        return scanMaxEnabledLegacy(startPacked, biome, caches, config, minInclusive, maxInclusive, scratch);
    }

    /**
     * The first pass is capped at maxInclusive + 1, so visiting that many cells proves the region
     * is oversized. The same state then feeds the second pass.
     */
    private static Result scanMaxEnabledLegacy(
        long startPacked, BiomeType biome,
        Caches caches, Config config,
        int minInclusive, int maxInclusive,
        RangeLocalScratch scratch
    ) {
        // The state is kept outside canonicalScan so that the resumed pass below can continue from
        // its frontier and visited set.
        ScanState state = freshScanState(scratch, Math.min(maxInclusive + 1, 512), startPacked);
        // The pass ends when the frontier is empty or once maxInclusive + 1 cells are visited.
        ScanOutcome out = canonicalScan(
            startPacked, biome, caches, config, maxInclusive + 1, TopologyMode.MAX_CANONICAL_WEAK, state
        );

        // Complete means fewer than maxInclusive + 1 cells were visited, and the loop only stops
        // below budget when the frontier has emptied, so the whole region is known and has at most
        // maxInclusive cells.
        if (out.complete) {
            // Scan finished within exact cap.
            int size = out.visited.size();

            // Example with min 4 and max 10: 3 cells gives SMALL, and 4 or 10 cells give IN_RANGE;
            // 11 cells would have made the scan incomplete.
            Classification cls = size < minInclusive
                ? Classification.SMALL
                : Classification.IN_RANGE;

            RegionSnapshot snap = new RegionSnapshot(
                out.visited,
                Collections.unmodifiableList(out.boundaryContacts),
                Collections.unmodifiableMap(out.boundaryNeighborCounts),
                true,
                size,
                out.regionKey,
                minInclusive,
                maxInclusive,
                TopologyMode.MAX_CANONICAL_WEAK,
                false
            );

            return new Result(snap, TerminationReason.COMPLETE, cls);
        }

        // Budget exhausted — resume as oversized scan with bounded planner budget.
        int plannerBudget = OversizedRegionPlanner.plannerBudget(maxInclusive);
        // The state already holds visited cells, so no reseeding happens and the frontier left by
        // the first pass is drained further. Boundary data keeps accumulating across both passes.
        // The loop only makes progress if plannerBudget + 1 exceeds maxInclusive + 1; otherwise it
        // stops at once and reports incomplete.
        ScanOutcome resumed = canonicalScan(
            startPacked, biome, caches, config, plannerBudget + 1, TopologyMode.MAX_CANONICAL_WEAK, state
        );

        // The region is known to exceed maxInclusive but was not fully explored, so the snapshot
        // drops boundary data and is marked incomplete.
        if (!resumed.complete) {
            // Planner budget exhausted for a guaranteed-oversized region.
            RegionSnapshot partial = new RegionSnapshot(
                resumed.visited,
                Collections.emptyList(),
                Collections.emptyMap(),
                false,
                resumed.visited.size(),
                resumed.regionKey,
                minInclusive,
                maxInclusive,
                TopologyMode.MAX_CANONICAL_WEAK,
                false
            );

            return new Result(partial, TerminationReason.BUDGET_ABORT, Classification.BUDGET_ABORT);
        }

        // The whole oversized region was visited within the planner budget, so its boundary data
        // is complete.
        RegionSnapshot full = new RegionSnapshot(
            resumed.visited,
            Collections.unmodifiableList(resumed.boundaryContacts),
            Collections.unmodifiableMap(resumed.boundaryNeighborCounts),
            true,
            resumed.visited.size(),
            resumed.regionKey,
            minInclusive,
            maxInclusive,
            TopologyMode.MAX_CANONICAL_WEAK,
            false
        );

        return new Result(full, TerminationReason.OVERSIZED_COMPLETE, Classification.OVERSIZED);
    }

    /**
     * Runs its own loop instead of canonicalScan so it can stop as soon as a required boundary
     * group has been seen and the minimum is met. A fixed cap takes the place of minInclusive + 1,
     * and diagonals follow the min-only rule.
     */
    private static Result scanMinOnlyWithRule(
        long startPacked,
        BiomeType biome,
        Caches caches,
        Config config,
        int minInclusive,
        RangeLocalScratch scratch
    ) {
        // The cap is constant rather than derived from minInclusive, so reaching it with a small
        // minimum still takes up to 4096 visits.
        int cap = REQUIRED_BOUNDARY_SCAN_CAP;
        // The capacity is only a starting size, taken from the minimum, even though the loop may
        // grow the sets up to the cap.
        ScanState state = freshScanState(scratch, Math.min(minInclusive + 1, 512), startPacked);
        // This must be set before any neighbour is inspected, because inspectNeighbour raises
        // sawRequiredBoundaryGroup only when the set is non-null.
        state.requiredBoundarySet = config.getRequiredBoundaryGroups(biome);
        // The seeding that canonicalScan would do for a fresh state is done here, because that
        // method is not called on this path.
        state.frontier.enqueue(startPacked);
        state.enqueued.add(startPacked);

        double widthThreshold = config.getWidthThreshold();
        long[] ortho = new long[4];
        long[] diag = new long[4];
        boolean exceededCap = false;
        boolean earlyExitStable = false;

        // The loop condition has no budget; the cap and the early exit both end the loop from
        // inside.
        while (!state.frontier.isEmpty()) {
            long current = state.frontier.dequeueLong();
            if (state.visited.contains(current)) {
                continue;
            }

            int cx = Helpers.unpackX(current);
            int cz = Helpers.unpackZ(current);

            // Only the start cell can fail this test, since inspectNeighbour enqueues same-biome
            // cells only. A start cell of another biome leaves the region empty, and regionKey
            // then stays at startPacked.
            if (caches.getNoise().getBiome(cx, cz) != biome) {
                continue;
            }
            // The cap is tested after the biome check and before adding the cell, so at most 4096
            // cells are ever visited. Breaking here leaves the scan incomplete.
            if (state.visited.size() >= cap) {
                exceededCap = true;
                break;
            }

            state.visited.add(current);
            state.observeVisitedKey(current);

            // A width equal to the threshold counts as thin.
            boolean currentThin =
                caches.getWidth().getWidth(cx, cz, caches.getNoise(), config) <= widthThreshold;
            // Orthogonal neighbours are inspected unconditionally; those of another biome become
            // boundary contacts and may set the required-group flag.
            Helpers.getSortedNeighborsPacked(current, ortho);
            for (long n : ortho) {
                inspectNeighbour(current, n, biome, caches, state);
            }

            // Diagonal neighbours of a wide cell are skipped entirely, so they add neither
            // frontier entries nor boundary contacts.
            getSortedDiagonalsOnlyPacked(current, diag);
            for (long n : diag) {
                if (!currentThin) {
                    continue;
                }
                inspectNeighbour(current, n, biome, caches, state);
            }

            // Early exit once the required condition is satisfied and the region
            // has reached min size.
            if (state.sawRequiredBoundaryGroup && state.visited.size() >= minInclusive) {
                // The test runs after this cell's neighbours were inspected, so a contact found
                // just now already counts. Example with minInclusive = 5: the scan stops after the
                // fifth visit if a required group was seen by then, otherwise at the first later
                // visit that sees one.
                earlyExitStable = true;
                break;
            }
        }

        int size = state.visited.size();
        // Both conditions are needed, because an early exit or a cap break can leave cells in the
        // frontier.
        boolean complete = !exceededCap && state.frontier.isEmpty();

        Classification cls;
        boolean forced;

        // The checks run in order, so an early exit or cap hit is STABLE before size is looked at.
        // Example with minInclusive = 5: a finished 3-cell region is SMALL, and a finished 7-cell
        // region that never touched a required group is SMALL_FORCED with the forced flag set.
        if (earlyExitStable) {
            cls = Classification.STABLE;
            forced = false;
        } else if (exceededCap) {
            cls = Classification.STABLE;
            forced = false;
        } else if (size < minInclusive) {
            cls = Classification.SMALL;
            forced = false;
        } else if (state.sawRequiredBoundaryGroup) {
            cls = Classification.STABLE;
            forced = false;
        } else {
            cls = Classification.SMALL_FORCED;
            forced = true;
        }

        // regionKey is startPacked only when no cell was visited; otherwise it is the smallest
        // visited key.
        RegionSnapshot snapshot = new RegionSnapshot(
            state.visited,
            Collections.unmodifiableList(state.boundaryContacts),
            Collections.unmodifiableMap(state.boundaryNeighborCounts),
            complete,
            size,
            state.regionKey,
            minInclusive,
            -1,
            TopologyMode.MIN_ONLY_CURRENT_THIN,
            forced
        );

        // The early exit takes priority over the complete and budget outcomes, even when the
        // frontier happens to be empty at that point.
        return new Result(snapshot, earlyExitStable ? TerminationReason.MIN_ONLY_STABLE_SHORT_CIRCUIT
            : complete ? TerminationReason.COMPLETE : TerminationReason.BUDGET_ABORT, cls);
    }

    /**
     * Unlike the min-only rule path, this scan has no early exit. The required-group flag is
     * gathered across the whole scan and only consulted afterwards to force oversized or in-range
     * regions down to SMALL_FORCED.
     */
    private static Result scanMaxEnabledWithRule(
        long startPacked,
        BiomeType biome,
        Caches caches,
        Config config,
        int minInclusive,
        int maxInclusive,
        RangeLocalScratch scratch
    ) {
        ScanState state = freshScanState(scratch, Math.min(maxInclusive + 1, 512), startPacked);
        // This is set before canonicalScan so that contacts from both passes can raise the flag.
        state.requiredBoundarySet = config.getRequiredBoundaryGroups(biome);

        ScanOutcome out = canonicalScan(
            startPacked, biome, caches, config, maxInclusive + 1, TopologyMode.MAX_CANONICAL_WEAK, state
        );

        // Complete means the region holds at most maxInclusive cells.
        if (out.complete) {
            int size = out.visited.size();
            Classification cls;
            boolean forced;
            // SMALL takes precedence, so an undersized region is never marked forced, whether or
            // not it touched a required group.
            if (size < minInclusive) {
                cls = Classification.SMALL;
                forced = false;
            } else if (state.sawRequiredBoundaryGroup) {
                // Reached only when the size lies in [minInclusive, maxInclusive] and a required
                // group was touched.
                cls = Classification.IN_RANGE;
                forced = false;
            } else {
                cls = Classification.SMALL_FORCED;
                forced = true;
            }

            RegionSnapshot snap = new RegionSnapshot(
                out.visited,
                Collections.unmodifiableList(out.boundaryContacts),
                Collections.unmodifiableMap(out.boundaryNeighborCounts),
                true,
                size,
                out.regionKey,
                minInclusive,
                maxInclusive,
                TopologyMode.MAX_CANONICAL_WEAK,
                forced
            );
            return new Result(snap, TerminationReason.COMPLETE, cls);
        }

        int plannerBudget = OversizedRegionPlanner.plannerBudget(maxInclusive);
        // The second pass resumes on the same state, as in the plain path, and keeps extending
        // boundary data and the required-group flag.
        ScanOutcome resumed = canonicalScan(
            startPacked, biome, caches, config, plannerBudget + 1, TopologyMode.MAX_CANONICAL_WEAK, state
        );

        // An abort ignores the required-group flag: the classification stays BUDGET_ABORT and the
        // snapshot is never marked forced.
        if (!resumed.complete) {
            RegionSnapshot partial = new RegionSnapshot(
                resumed.visited,
                Collections.emptyList(),
                Collections.emptyMap(),
                false,
                resumed.visited.size(),
                resumed.regionKey,
                minInclusive,
                maxInclusive,
                TopologyMode.MAX_CANONICAL_WEAK,
                false
            );
            return new Result(partial, TerminationReason.BUDGET_ABORT, Classification.BUDGET_ABORT);
        }

        Classification cls;
        boolean forced;
        TerminationReason termination;
        int size = resumed.visited.size();
        // A fully scanned oversized region that never touched a required group is forced to
        // SMALL_FORCED and reported as COMPLETE rather than OVERSIZED_COMPLETE.
        if (state.sawRequiredBoundaryGroup) {
            cls = Classification.OVERSIZED;
            forced = false;
            termination = TerminationReason.OVERSIZED_COMPLETE;
        } else {
            cls = Classification.SMALL_FORCED;
            forced = true;
            termination = TerminationReason.COMPLETE;
        }

        RegionSnapshot full = new RegionSnapshot(
            resumed.visited,
            Collections.unmodifiableList(resumed.boundaryContacts),
            Collections.unmodifiableMap(resumed.boundaryNeighborCounts),
            true,
            size,
            resumed.regionKey,
            minInclusive,
            maxInclusive,
            TopologyMode.MAX_CANONICAL_WEAK,
            forced
        );

        return new Result(full, termination, cls);
    }

    // -------------------------------------------------------------------------
    // Internal scan engine
    // -------------------------------------------------------------------------

    /** Mutable scan state, kept so a scan can resume from its frontier. */
    private static final class ScanState {
        /**
         * A heap ordered by comparePackedQuarts, so the smallest pending key is always expanded
         * next. This fixes which cells fall inside a budget cap for a given start cell.
         */
        final LongHeapPriorityQueue frontier = new LongHeapPriorityQueue(Helpers::comparePackedQuarts);
        /**
         * Holds only cells confirmed to be of the scanned biome. Each outcome and snapshot built
         * from this state holds this same set rather than a copy.
         */
        final LongOpenHashSet visited;
        /**
         * Records every cell ever pushed to the frontier, so each cell enters the frontier at most
         * once per state.
         */
        final LongOpenHashSet enqueued;
        /**
         * Both boundary collections accumulate across every pass that uses this state.
         */
        final BoundaryContactBuffer boundaryContacts = new BoundaryContactBuffer();
        final Map<BiomeType, Integer> boundaryNeighborCounts = new HashMap<>();
        final long startPacked;
        /**
         * Starts at startPacked, but because regionKeyInitialised is false, the first visited cell
         * replaces it even if it compares larger.
         */
        long regionKey;
        boolean regionKeyInitialised = false;
        /**
         * Null on the plain paths, which keeps sawRequiredBoundaryGroup false there.
         */
        Set<BiomeType> requiredBoundarySet;
        boolean sawRequiredBoundaryGroup;

        ScanState(LongOpenHashSet visited, LongOpenHashSet enqueued, long startPacked) {
            this.visited = visited;
            this.enqueued = enqueued;
            this.startPacked = startPacked;
            this.regionKey = startPacked;
        }

        /**
         * Keeps regionKey at the smallest visited key under comparePackedQuarts; it must be called
         * for every visited cell.
         */
        void observeVisitedKey(long q) {
            if (!this.regionKeyInitialised || Helpers.comparePackedQuarts(q, this.regionKey) < 0) {
                this.regionKey = q;
                this.regionKeyInitialised = true;
            }
        }
    }

    /** Internal output before wrapping in a snapshot. */
    private static final class ScanOutcome {
        /**
         * All collection fields point at the scan state's own collections, so a first-pass outcome
         * and a resumed outcome share them.
         */
        final LongOpenHashSet visited;
        final List<BoundaryContact> boundaryContacts;
        final Map<BiomeType, Integer> boundaryNeighborCounts;
        final long regionKey;
        final boolean complete;

        ScanOutcome(
            LongOpenHashSet visited,
            List<BoundaryContact> bc,
            Map<BiomeType, Integer> bnc,
            long regionKey,
            boolean complete
        ) {
            this.visited = visited;
            this.boundaryContacts = bc;
            this.boundaryNeighborCounts = bnc;
            this.regionKey = regionKey;
            this.complete = complete;
        }
    }

    /**
     * visited is always newly allocated because it ends up inside the returned snapshot.
     */
    private static LongOpenHashSet freshVisited(int initialCapacity) {
        return new LongOpenHashSet(initialCapacity);
    }

    /**
     * With scratch, the shared set is cleared and reused, discarding anything a previous scan left
     * there, and initialCapacity is ignored. Without scratch, a new set is made.
     */
    private static LongOpenHashSet borrowEnqueued(RangeLocalScratch scratch, int initialCapacity) {
        if (scratch != null) {
            scratch.scanEnqueued.clear();
            return scratch.scanEnqueued;
        }
        return new LongOpenHashSet(initialCapacity);
    }

    /**
     * The frontier and boundary collections are created by the ScanState itself; only enqueued may
     * be shared.
     */
    private static ScanState freshScanState(RangeLocalScratch scratch, int initialCapacity, long startPacked) {
        LongOpenHashSet visited = freshVisited(initialCapacity);
        LongOpenHashSet enqueued = borrowEnqueued(scratch, initialCapacity);
        return new ScanState(visited, enqueued, startPacked);
    }

    /**
     * A breadth-first orthogonal flood with no width lookups and no boundary tracking. It fills
     * visited up to budget cells and returns the smallest key among them.
     */
    private static long phase1Flood(
        long startPacked,
        BiomeType biome,
        Caches caches,
        int budget,
        LongOpenHashSet visited
    ) {
        int[] counters = ProcessingCounters.get();
        // Slot 10 holds the current scan phase.
        int previousPhase = counters[ProcessingCounters.EXPLORATION_PHASE];
        // The phase value is restored in the finally block even if the flood throws.
        counters[ProcessingCounters.EXPLORATION_PHASE] = 1; // flood
        try {
            // Plain breadth-first flood discovery.
            // No frontier sorting, state.enqueued set, boundary buffer, or heap.
            // Only discovers connected same-biome cells up to budget and tracks
            // the minimum key observed in the discovered set.
            LongArrayFIFOQueue queue = new LongArrayFIFOQueue(Math.min(budget, 64));
            // A cell may be queued several times because there is no enqueued set; repeats are
            // discarded by the visited check on dequeue.
            queue.enqueue(startPacked);

            long[] ortho = new long[4];
            // If no cell is visited, for example because the start cell has another biome,
            // Long.MIN_VALUE is returned as is.
            long minKey = Long.MIN_VALUE;
            boolean haveKey = false;

            // Stops once budget cells are visited, so cells still queued at that point are
            // ignored.
            while (!queue.isEmpty() && visited.size() < budget) {
                long current = queue.dequeueLong();
                if (visited.contains(current)) {
                    continue;
                }
                int cx = Helpers.unpackX(current);
                int cz = Helpers.unpackZ(current);
                if (caches.getNoise().getBiome(cx, cz) != biome) {
                    continue;
                }
                visited.add(current);
                // haveKey lets the first visited cell replace the Long.MIN_VALUE placeholder.
                if (!haveKey || Helpers.comparePackedQuarts(current, minKey) < 0) {
                    minKey = current;
                    haveKey = true;
                }
                Helpers.getSortedNeighborsPacked(current, ortho);
                for (long n : ortho) {
                    if (!visited.contains(n)) {
                        queue.enqueue(n);
                    }
                }
            }

            return minKey;
        } finally {
            counters[ProcessingCounters.EXPLORATION_PHASE] = previousPhase;
        }
    }

    /**
     * Expands the frontier in key order until it empties or budget cells are visited, inspecting
     * orthogonal neighbours always and diagonal neighbours according to topology. Given an
     * existing state, it resumes from that state's frontier.
     */
    private static ScanOutcome canonicalScan(
        long startPacked,
        BiomeType biome,
        Caches caches,
        Config config,
        int budget,
        TopologyMode topology,
        ScanState existing
    ) {
        int[] counters = ProcessingCounters.get();
        // Slot 10 holds the current scan phase.
        int previousPhase = counters[ProcessingCounters.EXPLORATION_PHASE];
        counters[ProcessingCounters.EXPLORATION_PHASE] = 2; // canonical
        try {
            ScanState state;

            // An existing state is reseeded only while nothing has been visited, which covers a
            // state just made by freshScanState. A state with visited cells keeps its frontier as
            // the continuation point.
            if (existing != null) {
                state = existing;
                // Resume: enqueue frontier seeded with the starting cell if needed.
                if (state.visited.size() == 0) {
                    state.frontier.enqueue(startPacked);
                    state.enqueued.add(startPacked);
                }
            } else {
                // Without an existing state, the method builds its own sets sized from the budget.
                state = new ScanState(
                    new LongOpenHashSet(Math.min(budget, 512)),
                    new LongOpenHashSet(Math.min(budget, 512)),
                    startPacked
                );

                state.frontier.enqueue(startPacked);
                state.enqueued.add(startPacked);
            }

            double widthThreshold = config.getWidthThreshold();
            long[] ortho = new long[4];
            long[] diag = new long[4];

            // The budget counts all visited cells in the state, including those from an earlier
            // pass, so a resumed pass continues up to the new total.
            while (!state.frontier.isEmpty() && state.visited.size() < budget) {
                long current = state.frontier.dequeueLong();

                if (state.visited.contains(current)) {
                    continue;
                }

                int cx = Helpers.unpackX(current);
                int cz = Helpers.unpackZ(current);

                if (caches.getNoise().getBiome(cx, cz) != biome) {
                    continue;
                }

                state.visited.add(current);
                state.observeVisitedKey(current);

                boolean currentThin =
                    caches.getWidth().getWidth(cx, cz, caches.getNoise(), config) <= widthThreshold;

                Helpers.getSortedNeighborsPacked(current, ortho);
                for (long n : ortho) {
                    inspectNeighbour(current, n, biome, caches, state);
                }

                // Diagonal expansion depends on the selected topology mode.
                getSortedDiagonalsOnlyPacked(current, diag);
                // In MAX mode, a wide current cell triggers a width lookup for each diagonal,
                // whatever that cell's biome. A diagonal of another biome that passes is recorded
                // as a boundary contact, so boundary data differs between the two topologies.
                for (long n : diag) {
                    boolean consider;
                    if (topology == TopologyMode.MIN_ONLY_CURRENT_THIN) {
                        consider = currentThin;
                    } else {
                        // MAX mode: enable if current OR neighbour is thin.
                        if (currentThin) {
                            consider = true;
                        } else {
                            int nx = Helpers.unpackX(n);
                            int nz = Helpers.unpackZ(n);
                            consider =
                                caches.getWidth().getWidth(nx, nz, caches.getNoise(), config)
                                    <= widthThreshold;
                        }
                    }
                    if (consider) {
                        inspectNeighbour(current, n, biome, caches, state);
                    }
                }
            }

            // Example with budget 11 (max 10): 10 visited gives complete, and 11 gives incomplete
            // even if the frontier is empty. Below budget, the loop can only have ended on an
            // empty frontier.
            boolean complete = state.visited.size() < budget;
            return new ScanOutcome(
                state.visited,
                state.boundaryContacts,
                state.boundaryNeighborCounts,
                state.regionKey,
                complete
            );
        } finally {
            counters[ProcessingCounters.EXPLORATION_PHASE] = previousPhase;
        }
    }

    /**
     * A same-biome neighbour is queued only if it is unvisited and not yet enqueued. Any other
     * neighbour is tallied per biome and stored as a contact with its source cell. Counts are per
     * contact, so one foreign cell next to three visited cells adds 3.
     */
    private static void inspectNeighbour(
        long source,
        long neighbour,
        BiomeType biome,
        Caches caches,
        ScanState state
    ) {
        int nx = Helpers.unpackX(neighbour);
        int nz = Helpers.unpackZ(neighbour);

        BiomeType nb = caches.getNoise().getBiome(nx, nz);

        if (nb == biome) {
            // The && order means enqueued is only updated for unvisited cells, and add returns
            // false on a repeat, which blocks duplicate frontier entries.
            if (!state.visited.contains(neighbour) && state.enqueued.add(neighbour)) {
                state.frontier.enqueue(neighbour);
            }
        } else {
            state.boundaryNeighborCounts.merge(nb, 1, Integer::sum);
            state.boundaryContacts.addContact(source, neighbour, nb);

            // The flag only ever changes from false to true, and only on a state whose required
            // set was filled in.
            if (
                !state.sawRequiredBoundaryGroup
                    && state.requiredBoundarySet != null
                    && state.requiredBoundarySet.contains(nb)
            ) {
                state.sawRequiredBoundaryGroup = true;
            }
        }
    }

    /** Write diagonals in x-major, z-ascending order into {@code out}. */
    static void getSortedDiagonalsOnlyPacked(long packed, long[] out) {
        int x = Helpers.unpackX(packed);
        int z = Helpers.unpackZ(packed);

        // The order fixes the sequence in which diagonals are inspected and so the order of
        // diagonal boundary contacts; frontier order is set by the heap regardless.
        out[0] = Helpers.packQuart(x - 1, z - 1);
        out[1] = Helpers.packQuart(x - 1, z + 1);
        out[2] = Helpers.packQuart(x + 1, z - 1);
        out[3] = Helpers.packQuart(x + 1, z + 1);
    }
}

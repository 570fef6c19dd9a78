/*
 * Flood-fills the connected cells of one biome from a packed start position, records where the
 * region touches other biomes, and classifies the region against the configured size range and an
 * optional required-boundary rule. The public entry points pick a path: min-only and max-enabled
 * scans split on whether the biome has a required-boundary rule, and scanForInspect runs one
 * large-budget scan. Most paths build a ScanState and drive it through canonicalScan, a best-first
 * walk ordered by comparePackedQuarts that updates the region key and boundary tallies through
 * inspectNeighbour. Max-enabled scans feed the same ScanState into a second, larger-budget call
 * when the first one stops at its budget, so the tallies cover both stages. A RangeLocalScratch
 * lends its frontier, enqueued set and neighbour arrays, so one scratch can serve only one scan at
 * a time.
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

public final class CanonicalRegionScanner {
    /**
     * Hard limit on visited cells, used only by scanMinOnlyWithRule, which has no size budget of
     * its own. The check runs before a cell is added, so at most 4096 cells are visited and the
     * cell that would be the 4097th sets exceededCap.
     */
    static final int REQUIRED_BOUNDARY_SCAN_CAP = 4096;

    /**
     * First branch of satisfiesRequiredBoundaryRule: this many qualifying contacts pass the rule
     * whatever the total. scanMinOnlyWithRule also uses it as its early-exit trigger.
     */
    public static final int REQUIRED_BOUNDARY_ABSOLUTE_FLOOR = 4;
    /**
     * Second branch, as a whole percentage. For example, 2 qualifying out of 20 total gives 200 >=
     * 200 and passes, while 1 out of 11 gives 100 < 110 and fails.
     */
    public static final int REQUIRED_BOUNDARY_RATIO_PERCENT = 10;

    /**
     * Visit budget for scanForInspect, which gets no scratch and builds its own structures.
     * Reaching the budget marks the scan incomplete and yields BUDGET_ABORT.
     */
    public static final int INSPECT_BUDGET = 65_536;

    // The rule holds with enough qualifying contacts outright, or with a large enough share of all contacts.
    private static boolean satisfiesRequiredBoundaryRule(ScanState state) {
        // Counts come from ScanState and cover every stage run on that state. A contact is counted
        // once per touching edge, so one foreign cell next to three region cells counts three
        // times.
        int q = state.qualifyingBoundaryContacts;
        // No qualifying contact always fails. This also covers states whose requiredBoundarySet is
        // null, because inspectNeighbour never increments the count for them.
        if (q == 0) return false;
        if (q >= REQUIRED_BOUNDARY_ABSOLUTE_FLOOR) return true;
        int total = state.totalBoundaryContacts;
        return total > 0 && q * 100 >= total * REQUIRED_BOUNDARY_RATIO_PERCENT;
    }

    private CanonicalRegionScanner() {}

    /**
     * Controls when canonicalScan follows diagonal steps. Orthogonal neighbours are always
     * inspected.
     */
    public enum TopologyMode {
        /**
         * Diagonals are inspected only when the current cell's width is at or below the configured
         * threshold.
         */
        MIN_ONLY_CURRENT_THIN,

        /**
         * Diagonals are inspected when the current cell is thin or when the diagonal cell itself
         * is thin, so this mode reaches at least as far as the other one.
         */
        MAX_CANONICAL_WEAK
    }

    public enum TerminationReason {

        COMPLETE,

        /**
         * The scan stopped early because the result was already known to be STABLE. The snapshot
         * then reports complete only if the frontier also happened to be empty.
         */
        MIN_ONLY_STABLE_SHORT_CIRCUIT,

        /**
         * The first budget was exceeded, and the resumed scan then finished within the planner
         * budget.
         */
        OVERSIZED_COMPLETE,

        BUDGET_ABORT
    }

    public enum Classification {
        SMALL,

        STABLE,

        IN_RANGE,

        OVERSIZED,

        BUDGET_ABORT,

        /**
         * The size was acceptable, but the required-boundary rule failed. The snapshot is built
         * with its forced flag set to true.
         */
        SMALL_FORCED
    }

    public record Result(
        RegionSnapshot snapshot,
        TerminationReason termination,
        Classification classification
    ) {}

    /**
     * Dispatches on whether the biome has a required-boundary rule. minInclusive is the smallest
     * region size that counts as stable.
     */
    public static Result scanMinOnly(long startPacked, BiomeType biome, Caches caches, Config config,
                                     int minInclusive, RangeLocalScratch scratch) {
        if (config.hasRequiredBoundaryRule(biome)) {
            return scanMinOnlyWithRule(startPacked, biome, caches, config, minInclusive, scratch);
        }
        return scanMinOnlyLegacy(startPacked, biome, caches, config, minInclusive, scratch);
    }

    private static Result scanMinOnlyLegacy(long startPacked, BiomeType biome, Caches caches, Config config,
                                            int minInclusive, RangeLocalScratch scratch) {
        // Exploration never needs to go past minInclusive + 1 cells. Reaching that count already
        // proves the region is not SMALL.
        int budget = minInclusive + 1;

        // Phase 1 gets its own visited set, separate from the later canonical scan. Its cells only
        // reach the caller through the short-circuit snapshot.
        LongOpenHashSet phase1Visited = freshVisited(initialVisitedCapacity(budget));
        long phase1Key = phase1Flood(startPacked, biome, caches, budget, phase1Visited, scratch);

        // phase1Flood stops at budget, so this holds only when exactly budget cells were reached.
        // For example, with minInclusive 50 the flood must reach 51 orthogonally connected cells.
        if (phase1Visited.size() >= budget) {
            RegionSnapshot stable = new RegionSnapshot(
                phase1Visited, Collections.emptyList(), Collections.emptyMap(),
                false, phase1Visited.size(), phase1Key,
                minInclusive, -1, TopologyMode.MIN_ONLY_CURRENT_THIN, false
            );
            return new Result(stable, TerminationReason.MIN_ONLY_STABLE_SHORT_CIRCUIT,
                Classification.STABLE);
        }

        // The orthogonal-only flood fell short. The canonical scan can still reach more cells
        // through diagonal steps from thin cells, so the region is not yet known to be small.
        ScanState state = freshScanState(scratch, initialVisitedCapacity(budget),
            expectedBoundaryContacts(budget), startPacked);
        ScanOutcome out = canonicalScan(
            startPacked, biome, caches, config, budget,
            TopologyMode.MIN_ONLY_CURRENT_THIN, state
        );
        boolean complete = out.complete;
        int size = out.visited.size();
        // SMALL only when the walk exhausted the region below the minimum. An incomplete walk has
        // hit minInclusive + 1 cells and counts as STABLE.
        Classification cls = (complete && size < minInclusive)
            ? Classification.SMALL : Classification.STABLE;
        RegionSnapshot snapshot = new RegionSnapshot(
            out.visited,
            Collections.unmodifiableList(out.boundaryContacts),
            Collections.unmodifiableMap(out.boundaryNeighborCounts),
            complete, size, out.regionKey,
            minInclusive, -1, TopologyMode.MIN_ONLY_CURRENT_THIN, false
        );
        // Here BUDGET_ABORT termination pairs with STABLE classification. It means the budget was
        // reached, not that the size is unknown.
        return new Result(snapshot,
            complete ? TerminationReason.COMPLETE : TerminationReason.BUDGET_ABORT, cls);
    }

    public static Result scanForInspect(long startPacked, BiomeType biome, Caches caches, Config config) {
        // With a max threshold, the scan uses the wider diagonal rule and reports max. Without
        // one, max is -1 and the min-only topology is used.
        boolean hasMax = config.hasMaxSizeThresholdForBiome(biome);
        int min = config.getSizeThresholdForBiome(biome);
        int max = hasMax ? config.getMaxSizeThresholdForBiome(biome) : -1;
        TopologyMode topo = hasMax
            ? TopologyMode.MAX_CANONICAL_WEAK : TopologyMode.MIN_ONLY_CURRENT_THIN;
        // Passing no scratch gives fresh structures, so this diagnostic scan cannot disturb a
        // scratch in use elsewhere. The initial capacity is capped at 1024 even though the budget
        // is 65,536.
        ScanState state = freshScanState(null, Math.min(INSPECT_BUDGET, 1024),
            expectedBoundaryContacts(INSPECT_BUDGET), startPacked);
        state.requiredBoundarySet = config.getRequiredBoundaryGroups(biome);
        ScanOutcome out = canonicalScan(
            startPacked, biome, caches, config, INSPECT_BUDGET, topo, state
        );
        int size = out.visited.size();
        Classification cls;
        boolean forced = false;
        // When the biome has no required groups the set is null, and every complete classification
        // then falls through to its unforced variant.
        boolean ruleSatisfied = state.requiredBoundarySet == null
            || satisfiesRequiredBoundaryRule(state);
        // The checks run in this order: budget abort, then below minimum, then above maximum, then
        // in range, then no maximum. Any sized result that fails the rule becomes SMALL_FORCED.
        if (!out.complete) {
            cls = Classification.BUDGET_ABORT;
        } else if (size < min) {
            cls = Classification.SMALL;
        } else if (hasMax && size > max) {
            if (!ruleSatisfied) {
                cls = Classification.SMALL_FORCED;
                forced = true;
            } else {
                cls = Classification.OVERSIZED;
            }
        } else if (hasMax) {
            if (!ruleSatisfied) {
                cls = Classification.SMALL_FORCED;
                forced = true;
            } else {
                cls = Classification.IN_RANGE;
            }
        } else {
            if (!ruleSatisfied) {
                cls = Classification.SMALL_FORCED;
                forced = true;
            } else {
                cls = Classification.STABLE;
            }
        }
        RegionSnapshot snapshot = new RegionSnapshot(
            out.visited,
            Collections.unmodifiableList(out.boundaryContacts),
            Collections.unmodifiableMap(out.boundaryNeighborCounts),
            out.complete, size, out.regionKey,
            min, max, topo, forced
        );
        return new Result(snapshot,
            out.complete ? TerminationReason.COMPLETE : TerminationReason.BUDGET_ABORT, cls);
    }

    public static Result scanMaxEnabled(long startPacked, BiomeType biome, Caches caches, Config config,
                                         int minInclusive, int maxInclusive, RangeLocalScratch scratch) {
        if (config.hasRequiredBoundaryRule(biome)) {
            return scanMaxEnabledWithRule(startPacked, biome, caches, config,
                minInclusive, maxInclusive, scratch);
        }
        return scanMaxEnabledLegacy(startPacked, biome, caches, config,
            minInclusive, maxInclusive, scratch);
    }

    private static Result scanMaxEnabledLegacy(long startPacked, BiomeType biome, Caches caches, Config config,
                                                int minInclusive, int maxInclusive, RangeLocalScratch scratch) {
        // Budget is one past the maximum, so a region of exactly maxInclusive cells completes
        // while one more cell makes it incomplete. For example, with max 100, a 100-cell region
        // completes as IN_RANGE and a 101-cell region goes on to the resume path.
        int stageOneBudget = maxInclusive + 1;
        ScanState state = freshScanState(scratch, initialVisitedCapacity(stageOneBudget),
            expectedBoundaryContacts(stageOneBudget), startPacked);
        ScanOutcome out = canonicalScan(
            startPacked, biome, caches, config, maxInclusive + 1,
            TopologyMode.MAX_CANONICAL_WEAK, state
        );
        // complete means the frontier emptied before the budget was reached, so the size is exact
        // and at most maxInclusive.
        if (out.complete) {
            int size = out.visited.size();
            Classification cls = size < minInclusive
                ? Classification.SMALL : Classification.IN_RANGE;
            RegionSnapshot snap = new RegionSnapshot(
                out.visited, Collections.unmodifiableList(out.boundaryContacts),
                Collections.unmodifiableMap(out.boundaryNeighborCounts),
                true, size, out.regionKey,
                minInclusive, maxInclusive, TopologyMode.MAX_CANONICAL_WEAK, false
            );
            return new Result(snap, TerminationReason.COMPLETE, cls);
        }

        // The region is already known to exceed the maximum. The scan now continues from the same
        // ScanState under the planner's larger budget, without restarting at the start cell.
        int plannerBudget = OversizedRegionPlanner.plannerBudget(config);
        // Grows the structures before the resumed walk adds many more cells, instead of growing
        // them step by step.
        reserveForOversizedResume(state, plannerBudget);
        // canonicalScan re-enqueues the start only when visited is empty. Here it picks up the
        // frontier left by the first stage.
        ScanOutcome resumed = canonicalScan(
            startPacked, biome, caches, config,
            plannerBudget + 1, TopologyMode.MAX_CANONICAL_WEAK, state
        );
        if (!resumed.complete) {
            // When even the planner budget is exceeded, the partial snapshot keeps the visited
            // cells but reports empty boundary data.
            RegionSnapshot partial = new RegionSnapshot(
                resumed.visited, Collections.emptyList(), Collections.emptyMap(),
                false, resumed.visited.size(), resumed.regionKey,
                minInclusive, maxInclusive, TopologyMode.MAX_CANONICAL_WEAK, false
            );
            return new Result(partial, TerminationReason.BUDGET_ABORT, Classification.BUDGET_ABORT);
        }
        RegionSnapshot full = new RegionSnapshot(
            resumed.visited, Collections.unmodifiableList(resumed.boundaryContacts),
            Collections.unmodifiableMap(resumed.boundaryNeighborCounts),
            true, resumed.visited.size(), resumed.regionKey,
            minInclusive, maxInclusive, TopologyMode.MAX_CANONICAL_WEAK, false
        );
        return new Result(full, TerminationReason.OVERSIZED_COMPLETE, Classification.OVERSIZED);
    }

    private static Result scanMinOnlyWithRule(long startPacked, BiomeType biome, Caches caches, Config config,
                                               int minInclusive, RangeLocalScratch scratch) {
        // Unlike canonicalScan, this walk has no minInclusive-based budget. It stops only on an
        // empty frontier, the early-exit condition or the cap.
        int cap = REQUIRED_BOUNDARY_SCAN_CAP;
        ScanState state = freshScanState(scratch, initialVisitedCapacity(minInclusive + 1),
            expectedBoundaryContacts(minInclusive + 1), startPacked);
        state.requiredBoundarySet = config.getRequiredBoundaryGroups(biome);
        // Seeds the frontier directly, because this method runs its own loop instead of calling
        // canonicalScan.
        state.frontier.enqueue(startPacked);
        state.enqueued.add(startPacked);
        double widthThreshold = config.getWidthThreshold();
        long[] ortho = new long[4];
        long[] diag = new long[4];
        boolean exceededCap = false;
        boolean earlyExitStable = false;

        while (!state.frontier.isEmpty()) {
            long current = state.frontier.dequeueLong();
            if (state.visited.contains(current)) continue;
            int cx = Helpers.unpackX(current), cz = Helpers.unpackZ(current);
            if (caches.getNoise().getBiome(cx, cz) != biome) continue;
            // Checked after the biome filter, so only cells that would actually be added count
            // toward the cap.
            if (state.visited.size() >= cap) { exceededCap = true; break; }
            state.visited.add(current);
            state.observeVisitedKey(current);

            boolean currentThin = caches.getWidth().getWidth(
                cx, cz, caches.getNoise(), config) <= widthThreshold;

            Helpers.getSortedNeighborsPacked(current, ortho);
            for (long n : ortho) inspectNeighbour(current, n, biome, caches, state);

            getSortedDiagonalsOnlyPacked(current, diag);
            // Same diagonal rule as MIN_ONLY_CURRENT_THIN in canonicalScan.
            for (long n : diag) {
                if (currentThin) {
                    inspectNeighbour(current, n, biome, caches, state);
                }
            }

            // With at least four qualifying contacts the rule passes outright, and counts only
            // grow. With the minimum size also met, more exploration cannot change the STABLE
            // result, so the walk stops.
            if (state.qualifyingBoundaryContacts >= REQUIRED_BOUNDARY_ABSOLUTE_FLOOR
                    && state.visited.size() >= minInclusive) {
                earlyExitStable = true;
                break;
            }
        }

        int size = state.visited.size();
        boolean complete = !exceededCap && state.frontier.isEmpty();
        Classification cls;
        boolean forced;
        if (earlyExitStable) {

            cls = Classification.STABLE;
            forced = false;
        } else if (exceededCap) {

            cls = Classification.STABLE;
            forced = false;
        } else if (size < minInclusive) {
            cls = Classification.SMALL;
            forced = false;
        } else if (satisfiesRequiredBoundaryRule(state)) {
            cls = Classification.STABLE;
            forced = false;
        } else {
            cls = Classification.SMALL_FORCED;
            forced = true;
        }

        RegionSnapshot snapshot = new RegionSnapshot(
            state.visited,
            Collections.unmodifiableList(state.boundaryContacts),
            Collections.unmodifiableMap(state.boundaryNeighborCounts),
            complete, size, state.regionKey,
            minInclusive, -1, TopologyMode.MIN_ONLY_CURRENT_THIN, forced
        );
        // Termination is checked in this order: early exit, then complete, then anything else,
        // which here means the cap was hit.
        return new Result(snapshot, earlyExitStable ? TerminationReason.MIN_ONLY_STABLE_SHORT_CIRCUIT
            : complete ? TerminationReason.COMPLETE : TerminationReason.BUDGET_ABORT, cls);
    }

    private static Result scanMaxEnabledWithRule(long startPacked, BiomeType biome, Caches caches, Config config,
                                                   int minInclusive, int maxInclusive, RangeLocalScratch scratch) {
        int stageOneBudget = maxInclusive + 1;
        ScanState state = freshScanState(scratch, initialVisitedCapacity(stageOneBudget),
            expectedBoundaryContacts(stageOneBudget), startPacked);
        // Setting the required groups before the first stage makes qualifying contacts count
        // through both stages. The rule is then judged on the whole region.
        state.requiredBoundarySet = config.getRequiredBoundaryGroups(biome);
        ScanOutcome out = canonicalScan(
            startPacked, biome, caches, config, maxInclusive + 1,
            TopologyMode.MAX_CANONICAL_WEAK, state
        );
        if (out.complete) {
            int size = out.visited.size();
            Classification cls;
            boolean forced = false;
            if (size < minInclusive) {
                cls = Classification.SMALL;
            } else if (satisfiesRequiredBoundaryRule(state)) {
                cls = Classification.IN_RANGE;
            } else {
                cls = Classification.SMALL_FORCED;
                forced = true;
            }
            RegionSnapshot snap = new RegionSnapshot(
                out.visited, Collections.unmodifiableList(out.boundaryContacts),
                Collections.unmodifiableMap(out.boundaryNeighborCounts),
                true, size, out.regionKey,
                minInclusive, maxInclusive, TopologyMode.MAX_CANONICAL_WEAK, forced
            );
            return new Result(snap, TerminationReason.COMPLETE, cls);
        }

        int plannerBudget = OversizedRegionPlanner.plannerBudget(config);
        reserveForOversizedResume(state, plannerBudget);
        ScanOutcome resumed = canonicalScan(
            startPacked, biome, caches, config,
            plannerBudget + 1, TopologyMode.MAX_CANONICAL_WEAK, state
        );
        if (!resumed.complete) {
            RegionSnapshot partial = new RegionSnapshot(
                resumed.visited, Collections.emptyList(), Collections.emptyMap(),
                false, resumed.visited.size(), resumed.regionKey,
                minInclusive, maxInclusive, TopologyMode.MAX_CANONICAL_WEAK, false
            );
            return new Result(partial, TerminationReason.BUDGET_ABORT, Classification.BUDGET_ABORT);
        }

        int size = resumed.visited.size();
        Classification cls;
        boolean forced;
        TerminationReason termination;
        // An oversized region that fails the rule is reported as SMALL_FORCED with COMPLETE
        // termination, not OVERSIZED_COMPLETE.
        if (satisfiesRequiredBoundaryRule(state)) {
            cls = Classification.OVERSIZED;
            forced = false;
            termination = TerminationReason.OVERSIZED_COMPLETE;
        } else {
            cls = Classification.SMALL_FORCED;
            forced = true;
            termination = TerminationReason.COMPLETE;
        }
        RegionSnapshot full = new RegionSnapshot(
            resumed.visited, Collections.unmodifiableList(resumed.boundaryContacts),
            Collections.unmodifiableMap(resumed.boundaryNeighborCounts),
            true, size, resumed.regionKey,
            minInclusive, maxInclusive, TopologyMode.MAX_CANONICAL_WEAK, forced
        );
        return new Result(full, termination, cls);
    }

    /**
     * Mutable walk state shared by canonicalScan, scanMinOnlyWithRule and inspectNeighbour.
     * visited and the boundary tallies go into the returned snapshot, while frontier, enqueued and
     * the neighbour arrays may belong to a scratch that the next scan clears.
     */
    private static final class ScanState {
        final LongHeapPriorityQueue frontier;
        final LongOpenHashSet visited;
        /**
         * Cells ever placed on the frontier, so a cell reached from several neighbours is enqueued
         * only once.
         */
        final LongOpenHashSet enqueued;
        final BoundaryContactBuffer boundaryContacts;
        final Map<BiomeType, Integer> boundaryNeighborCounts = new HashMap<>();
        final long[] ortho;
        final long[] diag;
        final long startPacked;

        /**
         * Smallest visited cell under comparePackedQuarts, giving the region a key that does not
         * depend on the start cell. It stays at startPacked if no cell is ever visited.
         */
        long regionKey;
        boolean regionKeyInitialised = false;

        int totalBoundaryContacts;

        Set<BiomeType> requiredBoundarySet;

        int qualifyingBoundaryContacts;

        ScanState(LongHeapPriorityQueue frontier, LongOpenHashSet visited,
                  LongOpenHashSet enqueued, BoundaryContactBuffer boundaryContacts,
                  long[] ortho, long[] diag, long startPacked) {
            this.frontier = frontier;
            this.visited = visited;
            this.enqueued = enqueued;
            this.boundaryContacts = boundaryContacts;
            this.ortho = ortho;
            this.diag = diag;
            this.startPacked = startPacked;
            this.regionKey = startPacked;
        }

        /**
         * The first visited cell always replaces the placeholder start value. After that, only a
         * cell that compares lower replaces it.
         */
        void observeVisitedKey(long q) {
            if (!regionKeyInitialised || Helpers.comparePackedQuarts(q, regionKey) < 0) {
                regionKey = q;
                regionKeyInitialised = true;
            }
        }
    }

    /**
     * Immutable view of a ScanState after one canonicalScan call. Its collections are the state's
     * own objects, not copies.
     */
    private static final class ScanOutcome {
        final LongOpenHashSet visited;
        final List<BoundaryContact> boundaryContacts;
        final Map<BiomeType, Integer> boundaryNeighborCounts;
        final long regionKey;
        final boolean complete;

        ScanOutcome(LongOpenHashSet visited, List<BoundaryContact> bc,
                    Map<BiomeType, Integer> bnc, long regionKey, boolean complete) {
            this.visited = visited;
            this.boundaryContacts = bc;
            this.boundaryNeighborCounts = bnc;
            this.regionKey = regionKey;
            this.complete = complete;
        }
    }

    private static LongOpenHashSet freshVisited(int initialCapacity) {
        return new LongOpenHashSet(initialCapacity);
    }

    /**
     * Budgets of 1024 or more are used as-is. Smaller ones are capped at 512, so 300 stays 300 and
     * 600 becomes 512.
     */
    private static int initialVisitedCapacity(int budget) {
        return budget >= 1024 ? budget : Math.min(budget, 512);
    }

    private static int expectedBoundaryContacts(int budget) {
        // For example, a budget of 2000 gives min(1024, 4000) = 1024, while any budget below 1024
        // gets 16.
        return budget >= 1024 ? Math.min(1024, budget * 2) : 16;
    }

    private static LongOpenHashSet borrowEnqueued(RangeLocalScratch scratch, int initialCapacity) {
        if (scratch != null) {
            // Clearing first drops entries from any earlier scan that used this scratch.
            scratch.scanEnqueued.clear();
            scratch.scanEnqueued.ensureCapacity(initialCapacity);
            return scratch.scanEnqueued;
        }
        return new LongOpenHashSet(initialCapacity);
    }

    private static ScanState freshScanState(RangeLocalScratch scratch, int initialCapacity,
                                            int expectedContacts, long startPacked) {
        // visited is always fresh, unlike the borrowed structures, because it ends up inside the
        // returned snapshot.
        LongOpenHashSet visited = freshVisited(initialCapacity);
        LongOpenHashSet enqueued = borrowEnqueued(scratch, initialCapacity);
        LongHeapPriorityQueue frontier = borrowFrontier(scratch, initialCapacity);
        long[] ortho = scratch != null ? scratch.scanOrtho : new long[4];
        long[] diag = scratch != null ? scratch.scanDiag : new long[4];
        return new ScanState(frontier, visited, enqueued,
            new BoundaryContactBuffer(expectedContacts), ortho, diag, startPacked);
    }

    private static LongHeapPriorityQueue borrowFrontier(RangeLocalScratch scratch, int initialCapacity) {
        if (scratch != null) {
            scratch.scanFrontier.clear();
            scratch.scanFrontier.ensureCapacity(initialCapacity);
            return scratch.scanFrontier;
        }
        // Orders the frontier by comparePackedQuarts, so cells leave it smallest first.
        return new LongHeapPriorityQueue(initialCapacity, Helpers::comparePackedQuarts);
    }

    /**
     * Read once from a system property, defaulting to 4096. Negative values are clamped to 0,
     * which turns reservation off.
     */
    private static final int OVERSIZED_RESERVE_QUARTS = Math.max(0,
        Integer.getInteger("qualetia.oversizedScan.reserveQuarts", 4096));

    private static void reserveForOversizedResume(ScanState state, int plannerBudget) {
        if (OVERSIZED_RESERVE_QUARTS <= 0) return;
        // For example, a planner budget of 10,000 reserves 4096 slots, and a planner budget of 100
        // reserves 101.
        int target = Math.min(plannerBudget + 1, OVERSIZED_RESERVE_QUARTS);
        if (target <= 0) return;
        state.visited.ensureCapacity(target);
        state.enqueued.ensureCapacity(target);
        state.frontier.ensureCapacity(target);
        state.boundaryContacts.ensureCapacity(target);
    }

    private static long phase1Flood(long startPacked, BiomeType biome, Caches caches, int budget,
                                     LongOpenHashSet visited, RangeLocalScratch scratch) {
        // Counter slot 10 records the current scan phase; restored on exit.
        int[] counters = ProcessingCounters.get();
        int previousPhase = counters[ProcessingCounters.EXPLORATION_PHASE];
        counters[ProcessingCounters.EXPLORATION_PHASE] = 1;
        try {
        // For example, a budget of 2000 gives 256, a budget of 500 gives 64, and a budget of 50
        // gives 50. The queue can still grow past this.
        int queueCapacity = budget >= 1024 ? Math.min(budget, 256) : Math.min(budget, 64);
        LongArrayFIFOQueue queue;
        long[] ortho;
        if (scratch != null) {
            scratch.phase1Queue.clear();
            scratch.phase1Queue.ensureCapacity(queueCapacity);
            queue = scratch.phase1Queue;
            ortho = scratch.phase1Ortho;
        } else {
            queue = new LongArrayFIFOQueue(queueCapacity);
            ortho = new long[4];
        }
        queue.enqueue(startPacked);
        // Stays Long.MIN_VALUE if the start cell is not in the biome and nothing is visited.
        long minKey = Long.MIN_VALUE;
        boolean haveKey = false;

        // Plain breadth-first order over orthogonal neighbours only. Stopping at budget caps
        // visited.size() at exactly budget.
        while (!queue.isEmpty() && visited.size() < budget) {
            long current = queue.dequeueLong();
            if (visited.contains(current)) continue;
            int cx = Helpers.unpackX(current), cz = Helpers.unpackZ(current);
            if (caches.getNoise().getBiome(cx, cz) != biome) continue;
            visited.add(current);

            if (!haveKey || Helpers.comparePackedQuarts(current, minKey) < 0) {
                minKey = current;
                haveKey = true;
            }

            Helpers.getSortedNeighborsPacked(current, ortho);
            for (long n : ortho) {
                // There is no enqueued set here, so a cell can be queued more than once, and cells
                // of other biomes are queued too. Both cases are filtered on dequeue.
                if (!visited.contains(n)) queue.enqueue(n);
            }
        }
        return minKey;
        } finally {
            counters[ProcessingCounters.EXPLORATION_PHASE] = previousPhase;
        }
    }

    private static ScanOutcome canonicalScan(long startPacked, BiomeType biome, Caches caches,
                                              Config config, int budget,
                                              TopologyMode topology, ScanState existing) {
        // Counter slot 10 records the current scan phase; restored on exit.
        int[] counters = ProcessingCounters.get();
        int previousPhase = counters[ProcessingCounters.EXPLORATION_PHASE];
        counters[ProcessingCounters.EXPLORATION_PHASE] = 2;
        try {
        ScanState state;
        // A reused state with visits already recorded keeps its frontier. Only an empty one is
        // seeded with the start cell.
        if (existing != null) {
            state = existing;
            if (state.visited.size() == 0) {
                state.frontier.enqueue(startPacked);
                state.enqueued.add(startPacked);
            }
        } else {
            state = new ScanState(
                new LongHeapPriorityQueue(initialVisitedCapacity(budget), Helpers::comparePackedQuarts),
                new LongOpenHashSet(initialVisitedCapacity(budget)),
                new LongOpenHashSet(initialVisitedCapacity(budget)),
                new BoundaryContactBuffer(expectedBoundaryContacts(budget)),
                new long[4], new long[4], startPacked);
            state.frontier.enqueue(startPacked);
            state.enqueued.add(startPacked);
        }

        double widthThreshold = config.getWidthThreshold();
        long[] ortho = state.ortho;
        long[] diag = state.diag;

        // Each visit adds at most one cell, so the loop ends with visited.size() <= budget.
        while (!state.frontier.isEmpty() && state.visited.size() < budget) {
            long current = state.frontier.dequeueLong();
            if (state.visited.contains(current)) continue;
            int cx = Helpers.unpackX(current), cz = Helpers.unpackZ(current);
            if (caches.getNoise().getBiome(cx, cz) != biome) continue;
            state.visited.add(current);
            state.observeVisitedKey(current);

            boolean currentThin = caches.getWidth().getWidth(
                cx, cz, caches.getNoise(), config) <= widthThreshold;

            Helpers.getSortedNeighborsPacked(current, ortho);
            for (long n : ortho) inspectNeighbour(current, n, biome, caches, state);

            getSortedDiagonalsOnlyPacked(current, diag);
            for (long n : diag) {
                boolean consider;
                // See TopologyMode for what the two branches allow.
                if (topology == TopologyMode.MIN_ONLY_CURRENT_THIN) {
                    consider = currentThin;
                } else {
                    if (currentThin) {
                        consider = true;
                    } else {
                        // The width of the diagonal cell is looked up before its biome is known.
                        // inspectNeighbour later handles a foreign cell as a boundary contact.
                        int nx = Helpers.unpackX(n), nz = Helpers.unpackZ(n);
                        consider = caches.getWidth().getWidth(
                            nx, nz, caches.getNoise(), config) <= widthThreshold;
                    }
                }
                if (consider) inspectNeighbour(current, n, biome, caches, state);
            }
        }

        // Complete only if the frontier emptied before the budget was reached. A region of exactly
        // budget cells therefore reports incomplete.
        boolean complete = state.visited.size() < budget;
        return new ScanOutcome(state.visited, state.boundaryContacts,
            state.boundaryNeighborCounts, state.regionKey, complete);
        } finally {
            counters[ProcessingCounters.EXPLORATION_PHASE] = previousPhase;
        }
    }

    private static void inspectNeighbour(long source, long neighbour, BiomeType biome,
                                          Caches caches, ScanState state) {
        int nx = Helpers.unpackX(neighbour), nz = Helpers.unpackZ(neighbour);
        BiomeType nb = caches.getNoise().getBiome(nx, nz);
        // Same-biome neighbours are queued at most once. Foreign neighbours are tallied every
        // time, once per source-neighbour pair.
        if (nb == biome) {
            if (!state.visited.contains(neighbour) && state.enqueued.add(neighbour)) {
                state.frontier.enqueue(neighbour);
            }
        } else {
            state.boundaryNeighborCounts.merge(nb, 1, Integer::sum);
            state.totalBoundaryContacts++;
            // Records which region cell touched which foreign cell, and that cell's biome, for the
            // snapshot's contact list.
            state.boundaryContacts.addContact(source, neighbour, nb);
            if (state.requiredBoundarySet != null
                    && state.requiredBoundarySet.contains(nb)) {
                state.qualifyingBoundaryContacts++;
            }
        }
    }

    /**
     * Writes the four diagonal cells into out, x-major: lower x first, and within each x, lower z
     * first. out must have room for four entries.
     */
    static void getSortedDiagonalsOnlyPacked(long packed, long[] out) {
        int x = Helpers.unpackX(packed), z = Helpers.unpackZ(packed);
        out[0] = Helpers.packQuart(x - 1, z - 1);
        out[1] = Helpers.packQuart(x - 1, z + 1);
        out[2] = Helpers.packQuart(x + 1, z - 1);
        out[3] = Helpers.packQuart(x + 1, z + 1);
    }

}

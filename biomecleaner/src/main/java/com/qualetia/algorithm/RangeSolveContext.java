package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.LongOpenHashMap;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.XRegionMemo;
import com.qualetia.algorithm.types.BiomeType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Per-region lookup/memo state used while solving one region, grouped so it can be pooled as a
 * single object (see {@link RangeScratchPool}). {@link #reset} clears every collection while keeping
 * their already-grown capacity.
 */
public final class RangeSolveContext {
    final LongOpenHashMap<XRegionMemo.XRegionOutcome> exteriorOutcomeByPackedQuart = new LongOpenHashMap<>(256);
    final LongOpenHashMap<XRegionMemo.XRegionOutcome> exteriorOutcomeByRegionKey = new LongOpenHashMap<>(32);
    /** Exterior packed quarts dropped while processing the current region. */
    final LongOpenHashSet exteriorDroppedPackedQuarts = new LongOpenHashSet(16);
    /** Final labels memoised during exterior solving. */
    final Map<Long, BiomeType> exteriorFinalLabelMemo = new HashMap<>();

    // Memo of small-region outcomes keyed by region key.
    final Map<Long, SmallRegionOutcome> smallRegionOutcomeByKey = new HashMap<>();
    // Iterative small-region back-edge tracking (recursion-stack analogue).
    final Set<Long> activeSmallRegionKeys = new HashSet<>();
    /**
     * Used as a stack: push adds at the head, so the head is the innermost region still being
     * resolved and the tail is the outermost one.
     */
    final Deque<Long> smallRegionStack = new ArrayDeque<>();
    /**
     * Entries are added when a resolve starts and are dropped only by reset, so they outlive the
     * resolve call that added them.
     */
    final Map<Long, RegionSnapshot> smallRegionSnapshotByKey = new HashMap<>();

    // Root of the pending SCC, or Long.MIN_VALUE when none is pending.
    long pendingSccRoot = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE is the "none" sentinel, so a region key equal to it cannot be told apart from
     * having no pending SCC.
     */
    boolean hasPendingScc() { return pendingSccRoot != Long.MIN_VALUE; }
    boolean isPendingSccRoot(long key) { return pendingSccRoot == key; }

    // Raises the pending SCC root to the shallowest active component on a back-edge.
    void raiseSccBackEdge(long root) {
        if (pendingSccRoot == Long.MIN_VALUE) {
            pendingSccRoot = root;
            return;
        }
        long shallower = pendingSccRoot;
        // Walks from the tail (first pushed) toward the head. Keys not on the stack never match,
        // so if neither key is present the pending root is kept.
        for (Iterator<Long> it = smallRegionStack.descendingIterator(); it.hasNext(); ) {
            long k = it.next();
            if (k == root || k == pendingSccRoot) shallower = k;
        }
        pendingSccRoot = shallower;
    }

    void clearPendingScc() { pendingSccRoot = Long.MIN_VALUE; }

    /**
     * Also clears the pending SCC root, so a back-edge left over from an earlier region cannot cut
     * short the next one.
     */
    void reset() {
        exteriorFinalLabelMemo.clear();
        exteriorOutcomeByPackedQuart.clear();
        exteriorOutcomeByRegionKey.clear();
        exteriorDroppedPackedQuarts.clear();
        smallRegionOutcomeByKey.clear();
        activeSmallRegionKeys.clear();
        smallRegionStack.clear();
        smallRegionSnapshotByKey.clear();
        pendingSccRoot = Long.MIN_VALUE;
    }

    /** Small-region outcome: a replacement biome, or null for a no-op (record = value equality). */
    record SmallRegionOutcome(BiomeType replacement) {
        /**
         * A no-op is stored as an outcome object rather than a null map value, so a memo lookup
         * can tell "decided, no change" apart from "never decided".
         */
        static SmallRegionOutcome noOp()                                { return new SmallRegionOutcome(null); }
        static SmallRegionOutcome replaced(BiomeType target) { return new SmallRegionOutcome(target); }
        boolean isReplacement() { return replacement != null; }
    }
}

/*
 * Keeps one int array of length COUNT per thread, with slots named by the index constants, so a
 * counter can be bumped with get()[INDEX]++ and read back later on the same thread. The array is
 * created on a thread's first get or reset and is returned directly, not copied, so reset zeroes
 * the same array that earlier get calls returned.
 */
package com.qualetia.algorithm.jfr;

/**
 * Thread-local processing counters. Each thread gets a dense int[COUNT]
 * indexed by the constants below, so increments need no synchronization.
 */
public final class ProcessingCounters {

    /**
     * Each constant is a slot index, so two constants must never share a number or their counters
     * would merge.
     */
    public static final int STABILITY_CACHE_HITS = 0;
    public static final int EXPLORATION_COUNT = 1;
    public static final int STABLE_REGION_QUARTS = 2;
    public static final int SMALL_REGION_QUARTS = 3;
    public static final int REPLACEMENTS_APPLIED = 4;
    public static final int MAX_CHAIN_DEPTH = 5;
    public static final int CHAINS_AT_LIMIT = 6;
    public static final int NOISE_CACHE_MISSES = 7;
    public static final int NOISE_CACHE_MISSES_PHASE1 = 8;
    public static final int NOISE_CACHE_MISSES_PHASE2 = 9;
    public static final int EXPLORATION_PHASE = 10;
    public static final int NOISE_CONTENDED_ACQUIRES = 11;
    public static final int NOISE_CONTENDED_STRIPES = 12;
    public static final int STABILITY_STRIPE_MASK = 13;
    public static final int RANGE_BUDGET_ABORT = 14;
    public static final int RANGE_OVERSIZED_NOOP = 15;

    public static final int RANGE_MIN_ONLY_SCANS = 16;
    public static final int RANGE_MAX_ENABLED_SCANS = 17;
    public static final int RANGE_STABLE_CLASSIFICATIONS = 18;
    public static final int RANGE_IN_RANGE_CLASSIFICATIONS = 19;
    public static final int RANGE_SMALL_CLASSIFICATIONS = 20;
    public static final int RANGE_SMALL_FORCED_CLASSIFICATIONS = 21;
    public static final int RANGE_OVERSIZED_CLASSIFICATIONS = 22;
    public static final int RANGE_OVERSIZED_SUCCESS = 23;
    public static final int RANGE_NEVER_REPLACE_FAST_EXIT = 24;
    public static final int RANGE_MAX_REGION_QUARTS = 25;
    public static final int RANGE_MAX_OVERSIZED_REGION_QUARTS = 26;
    public static final int RANGE_BOUNDARY_CONTACTS = 27;
    public static final int RANGE_MAX_BOUNDARY_CONTACTS = 28;
    public static final int RANGE_OVERSIZED_SHELL_QUARTS = 29;
    public static final int RANGE_OVERSIZED_KEEP_QUARTS = 30;
    public static final int RANGE_SMALL_REGION_MEMO_HITS = 31;
    public static final int RANGE_XREGION_MEMO_HITS = 32;
    public static final int RANGE_OVERSIZED_SINGLEFLIGHT_WAITS = 33;
    public static final int RANGE_OVERSIZED_SINGLEFLIGHT_HITS = 34;
    public static final int RANGE_OVERSIZED_LOCAL_PROJECTIONS = 35;
    public static final int RANGE_OVERSIZED_LOCAL_PROJECTION_QUARTS = 36;
    public static final int RANGE_OVERSIZED_SINGLEFLIGHT_DEFERS = 37;
    public static final int RANGE_OVERSIZED_PREFETCHES = 38;
    public static final int RANGE_OVERSIZED_PREFETCH_REQUESTED_QUARTS = 39;
    public static final int RANGE_OVERSIZED_PREFETCH_HITS_BEFORE = 40;
    public static final int RANGE_OVERSIZED_PREFETCH_CAP_LIMITED = 41;
    public static final int RANGE_OVERSIZED_PREFETCH_MISSES_AFTER_PHASE1 = 42;
    public static final int RANGE_OVERSIZED_PREFETCH_MISSES_AFTER_PHASE2 = 43;

    public static final int NOISE_CONTENDED_STRIPES_HIGH = 44; // stripes 32-63 of NOISE_CONTENDED_STRIPES

    /**
     * Must be one more than the highest index: the last slot is 44, so COUNT is 45. Adding a
     * constant without raising COUNT makes any access to its slot throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int COUNT = 45;

    /**
     * withInitial allocates lazily, once per thread. Pooled threads keep their array between
     * tasks, so values carry over unless reset is called.
     */
    private static final ThreadLocal<int[]> COUNTERS = ThreadLocal.withInitial(() -> new int[COUNT]);

    private ProcessingCounters() { /* static-only */ }

    /**
     * Returns the live array, so writes through it change this thread's counters.
     */
    public static int[] get() {
        return COUNTERS.get();
    }

    /**
     * Zeroes in place instead of allocating, so arrays already obtained from get stay current.
     */
    public static void reset() {
        int[] c = COUNTERS.get();
        for (int i = 0; i < COUNT; i++) c[i] = 0;
    }
}

/*
 * Memoizes a biome-producing noise function over quart coordinates, computing missing values
 * outside any lock. getBiome looks first in a per-thread override map, then in a per-thread
 * direct-mapped L0 array, then in one of 64 independently locked ARC stripes chosen by hashing the
 * packed coordinates. On a miss it calls the noise function and inserts the result into T1 for a
 * fresh key or T2 after a ghost hit. The batch paths group coordinates by stripe so each stripe is
 * locked once for lookup and once more only for insertion. An optional per-thread adaptive
 * prefetch scope, opened by beginAdaptivePrefetchScope and closed by endAdaptivePrefetchScope,
 * watches getBiome misses and fills a rectangle plus neighbouring tiles once a miss threshold is
 * crossed.
 */
package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.DebugTrace;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;

/**
 * NoiseCache - Thread-safe cache for noise evaluator results
 * 
 * Caches quart coordinate biome results to prevent redundant noise evaluations.
 * Entries are spread over independently locked stripes, each of which is an
 * ARC cache (resident lists T1/T2, ghost lists B1/B2).
 * 
 * The cache key packs quart coordinates (qx, qz) into a single long for
 * efficient hashing and storage.
 * 
 * Prefetch and warming support:
 * - Batch prefetch via batchPopulate() for chunk-level population
 * - Rectangle prefetch via batchPopulateQuartBounds()
 * - Region-level warming from recorded quart sets
 */
public class NoiseCache {

    /**
     * stripeIndex reduces its hash modulo this count. The contention bookkeeping in getBiome
     * records stripes in two 32-bit int masks, one for 0–31 and one for 32–63, so the value must
     * stay at most 64 for each stripe to get its own bit.
     */
    private static final int NUM_STRIPES = 64;
    /**
     * Called with boxed Integer arguments on every miss, both in getBiome and in the batch paths,
     * and never while a stripe lock is held.
     */
    private final BiFunction<Integer, Integer, BiomeType> noiseFunction;
    /**
     * Total resident capacity, split across the stripes by the constructor. Each stripe enforces
     * only its own share, so one hot stripe cannot borrow space from the others.
     */
    private final int maxSize;

    /** Per-stripe ARC caches. Indexed by stripeIndex(qx, qz). */
    private final ArcStripe[] stripes;

    /**
     * Counts override hits, L0 hits, stripe hits and batch hits alike. A LongAdder lets many
     * threads increment it without fighting over one cell, and getHits sums the cells on read.
     */
    private final LongAdder hits = new LongAdder();
    /**
     * Counts noise evaluations made by getBiome and by both batch paths. It includes evaluations
     * whose result was discarded because another thread had inserted the key first.
     */
    private final LongAdder misses = new LongAdder();

    /**
     * Thread-local overrides: per-thread values for quarts being written.
     * Checked before the shared cache so a thread sees its own writes.
     *
     * Lifetime: putLocalOverride populates the local map, getBiome reads from it
     * first, clearLocalOverrides() empties it.
     */
    static final ThreadLocal<LongOpenHashMap<BiomeType>> LOCAL_OVERRIDES = ThreadLocal
            .withInitial(() -> new LongOpenHashMap<>(16));

    /**
     * Region warm data: region key → set of quart coords belonging to that
     * region, so the region can be pre-warmed later.
     */
    private final ConcurrentHashMap<Long, LongOpenHashSet> regionWarmData = new ConcurrentHashMap<>();

    /** Reusable per-thread scratch for the batchPopulate() path. */
    private static final ThreadLocal<BatchScratch> BATCH_SCRATCH = ThreadLocal.withInitial(BatchScratch::new);
    /**
     * Each thread keeps the largest arrays it has ever needed and never shrinks them. For example,
     * a 4096-quart rectangle leaves seven 4096-element arrays alive on that thread.
     */
    private static final ThreadLocal<BoundsBatchScratch> BOUNDS_BATCH_SCRATCH =
            ThreadLocal.withInitial(BoundsBatchScratch::new);

    /** Runtime-only adaptive prefetch scope for the current processor operation. */
    private static final ThreadLocal<AdaptivePrefetchScope> ADAPTIVE_PREFETCH_SCOPE = new ThreadLocal<>();

    /** Miss count (outside phase 1) that triggers the prefetch rectangle. */
    private static final int ADAPTIVE_PREFETCH_MISS_THRESHOLD = 512;
    /** Miss count during phase 1 that triggers the prefetch rectangle. */
    private static final int ADAPTIVE_PREFETCH_PHASE1_MISS_THRESHOLD = 128;
    /** After a trigger, escalate one neighbouring quart tile for each N more misses. */
    private static final int ADAPTIVE_PREFETCH_ESCALATION_MISS_INTERVAL = Math.max(1,
            Integer.getInteger("qualetia.adaptivePrefetch.escalationMissInterval", 512));
    /** Neighbour tile edge length in quart coordinates. */
    private static final int ADAPTIVE_PREFETCH_ESCALATION_TILE_QUARTS = Math.max(1,
            Integer.getInteger("qualetia.adaptivePrefetch.escalationTileQuarts", 16));
    /** Hard cap keeps cache pollution bounded for one adaptive operation. */
    private static final int ADAPTIVE_PREFETCH_ESCALATION_CAP_QUARTS = Math.max(0,
            Integer.getInteger("qualetia.adaptivePrefetch.escalationCapQuarts", 4096));

    /**
     * Bounded proactive batch-populate for oversized scans.
     * This is disabled by default.
     */
    private static final int OVERSIZED_SCAN_PREFETCH_MARGIN_QUARTS = Math.max(0,
            Integer.getInteger("qualetia.oversizedScan.prefetch.marginQuarts", 16));
    /**
     * Edge length of the tiles that the expanded scan rectangle is split into, visited ring by
     * ring. Math.max(1, ...) rules out a division by zero in Math.floorDiv.
     */
    private static final int OVERSIZED_SCAN_PREFETCH_TILE_QUARTS = Math.max(1,
            Integer.getInteger("qualetia.oversizedScan.prefetch.tileQuarts", 16));
    /**
     * Upper bound on quarts requested per prefetchOversizedScanBounds call. A non-positive
     * property value is clamped to 0, which makes that method return at its first check.
     */
    private static final int OVERSIZED_SCAN_PREFETCH_CAP_QUARTS = Math.max(0,
            Integer.getInteger("qualetia.oversizedScan.prefetch.capQuarts", 4096));

    /**
     * Per-thread state for one processor operation. The bounds are fixed at construction, and the
     * counters are mutated only by the thread that owns the scope through the ThreadLocal, so the
     * fields are plain and unsynchronized.
     */
    private static final class AdaptivePrefetchScope {
        final int haloMinQx;
        final int haloMinQz;
        final int haloMaxQx;
        final int haloMaxQz;
        final int prefetchMinQx;
        final int prefetchMinQz;
        final int prefetchMaxQx;
        final int prefetchMaxQz;

        /**
         * Set once by observeAdaptivePrefetchMiss when the threshold fires. After that, misses
         * feed escalation instead of being tested against the trigger.
         */
        boolean triggered;
        /**
         * Coordinates of the miss that fired the trigger. Escalation tiles are placed at
         * whole-tile offsets from this quart.
         */
        int triggerQx;
        int triggerQz;
        /**
         * Value of the running per-thread NOISE_CACHE_MISSES counter at the moment of the trigger,
         * so it is at least the phase threshold.
         */
        int triggerMisses;
        /**
         * Exploration phase (1 or 2) that was active when the trigger fired. Phase 0 never
         * triggers.
         */
        int triggerPhase;
        /**
         * Quarts actually computed by prefetching: the rectangle area minus its prior hits, plus
         * each escalation tile's area minus its prior hits.
         */
        int prefetchedQuarts;
        /**
         * Misses counted only after the trigger. Compared against nextEscalationMissTarget to
         * decide when the next tile is fetched.
         */
        int missesAfterPrefetch;
        int escalationCount;
        int escalationQuarts;
        /**
         * With the default interval of 512, escalations fire at 512, 1024, 1536, ... misses after
         * the trigger.
         */
        int nextEscalationMissTarget = ADAPTIVE_PREFETCH_ESCALATION_MISS_INTERVAL;
        /**
         * The escalation cursor starts on ring 1 at tile offset (-1,-1), the first neighbour in
         * row-major order around the trigger tile.
         */
        int escalationRing = 1;
        int escalationDx = -1;
        int escalationDz = -1;
        /**
         * Becomes true once escalationQuarts reaches the cap, or on the first escalation attempt
         * when the cap is 0.
         */
        boolean escalationCapReached;
        /**
         * The oversized-scan counters are accumulated by prefetchOversizedScanBounds while this
         * scope is open. The two miss counters are advanced by getBiome only after at least one
         * such prefetch has been recorded in this scope.
         */
        int oversizedScanPrefetches;
        int oversizedScanPrefetchRequestedQuarts;
        int oversizedScanPrefetchHitsBefore;
        int oversizedScanPrefetchCapLimited;
        int oversizedScanPrefetchMissesAfterPhase1;
        int oversizedScanPrefetchMissesAfterPhase2;

        AdaptivePrefetchScope(int haloMinQx, int haloMinQz, int haloMaxQx, int haloMaxQz,
                int prefetchMinQx, int prefetchMinQz, int prefetchMaxQx, int prefetchMaxQz) {
            this.haloMinQx = haloMinQx;
            this.haloMinQz = haloMinQz;
            this.haloMaxQx = haloMaxQx;
            this.haloMaxQz = haloMaxQz;
            this.prefetchMinQx = prefetchMinQx;
            this.prefetchMinQz = prefetchMinQz;
            this.prefetchMaxQx = prefetchMaxQx;
            this.prefetchMaxQz = prefetchMaxQz;
        }

        /**
         * Bounds are inclusive, so a quart lying exactly on a halo edge counts as inside. For
         * example, with a halo of 0..15, qx = 15 is inside and qx = 16 is outside.
         */
        boolean outsideHalo(int qx, int qz) {
            return qx < haloMinQx || qx > haloMaxQx
                    || qz < haloMinQz || qz > haloMaxQz;
        }

        /**
         * Inclusive cell count of the prefetch rectangle. For example, 0..15 by 0..15 gives 16 *
         * 16 = 256, and 256 minus the hits found becomes prefetchedQuarts.
         */
        int prefetchArea() {
            return (prefetchMaxQx - prefetchMinQx + 1)
                    * (prefetchMaxQz - prefetchMinQz + 1);
        }
    }

    /**
     * Snapshot returned by endAdaptivePrefetchScope. Because that method returns none() whenever
     * the trigger never fired, the oversized-scan fields are reported only for triggered scopes.
     */
    public record AdaptivePrefetchStats(
            boolean triggered,
            int triggerQx,
            int triggerQz,
            int triggerMisses,
            int triggerPhase,
            int prefetchedQuarts,
            int missesAfterPrefetch,
            int escalationCount,
            int escalationQuarts,
            boolean escalationCapReached,
            int oversizedScanPrefetches,
            int oversizedScanPrefetchRequestedQuarts,
            int oversizedScanPrefetchHitsBefore,
            int oversizedScanPrefetchCapLimited,
            int oversizedScanPrefetchMissesAfterPhase1,
            int oversizedScanPrefetchMissesAfterPhase2) {

        /**
         * All-zero result used when no scope existed or it never triggered.
         */
        public static AdaptivePrefetchStats none() {
            return new AdaptivePrefetchStats(false, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * requestedQuarts includes quarts that were already cached, and hitsBefore counts those.
     * capLimited is true when the margin-expanded rectangle was larger than the cap.
     */
    public record OversizedScanPrefetchStats(
            int requestedQuarts,
            int hitsBefore,
            boolean capLimited) {

        public static OversizedScanPrefetchStats none() {
            return new OversizedScanPrefetchStats(0, 0, false);
        }
    }

    /**
     * Reusable scratch for batchPopulate(). Fixed-size parallel arrays for the
     * 16 quarts of one chunk avoid per-call allocation.
     */
    private static final class BatchScratch {
        /**
         * qxs, qzs and stripeIndices are parallel and are reordered together by the insertion
         * sort, so entry i always describes one quart.
         */
        final int[] qxs = new int[16];
        final int[] qzs = new int[16];
        final int[] stripeIndices = new int[16];
        /**
         * The miss arrays hold the misses of the current stripe group only. They are reset for
         * each group, and 16 slots suffice because a chunk has 16 quarts.
         */
        final int[] missQx = new int[16];
        final int[] missQz = new int[16];
        final int[] missGhost = new int[16];
        /**
         * Holds noise results parallel to missQx/missQz. Each slot is written before it is read
         * within a group, so values from a previous call are never used.
         */
        final BiomeType[] computed = new BiomeType[16];
    }

    /** Reusable scratch for rectangle prefetch. Grows to fit the largest request seen. */
    private static final class BoundsBatchScratch {
        /**
         * Starts empty, so the first request allocates exactly its own size.
         */
        int[] qxs = new int[0];
        int[] qzs = new int[0];
        int[] stripeIndices = new int[0];
        int[] missQx = new int[0];
        int[] missQz = new int[0];
        int[] missGhost = new int[0];
        BiomeType[] computed = new BiomeType[0];

        /**
         * Grows to at least double the old length. For example, at 256 a request for 300 gives
         * 512, while a request for 2000 gives 2000. Old contents are dropped, which is fine
         * because every caller refills the arrays before reading them.
         */
        void ensureCapacity(int capacity) {
            if (qxs.length >= capacity) {
                return;
            }
            int newCapacity = Math.max(capacity, qxs.length * 2);
            if (newCapacity == 0) {
                newCapacity = capacity;
            }
            qxs = new int[newCapacity];
            qzs = new int[newCapacity];
            stripeIndices = new int[newCapacity];
            missQx = new int[newCapacity];
            missQz = new int[newCapacity];
            missGhost = new int[newCapacity];
            computed = new BiomeType[newCapacity];
        }
    }

    // =======================================================================
    // L0: per-thread bounded scratch
    // =======================================================================
    //
    // A per-thread, fixed-size direct-mapped cache consulted after the
    // thread-local overrides (so it can never mask them) and before the shared
    // stripes. It is bounded (fixed arrays) and generation-invalidated so
    // clearing it is O(1).
    private static final int L0_SLOTS = 256;
    /**
     * L0_SLOTS is a power of two, so masking with this value equals taking the key modulo 256.
     */
    private static final int L0_MASK = L0_SLOTS - 1;

    /**
     * A slot is live only when its slotGen equals gen. Starting gen at 1 while slotGen is
     * zero-filled means no slot is live in a fresh scratch.
     */
    private static final class L0Scratch {
        final long[] keys = new long[L0_SLOTS];
        final BiomeType[] values = new BiomeType[L0_SLOTS];
        final int[] slotGen = new int[L0_SLOTS];
        int gen = 1;
    }

    /**
     * The cache is direct-mapped, so keys sharing a slot overwrite each other. For example, (0,5)
     * packs to 5 and lands in slot 5, and (1,5) also lands in slot 5 because the qx bit at
     * position 32 shifts to bit 11 and to nothing, both outside the mask.
     */
    private static int l0Slot(long key) {
        return (int) ((key ^ (key >>> 21) ^ (key >>> 42)) & L0_MASK);
    }

    /**
     * Stamping the current generation makes the slot live. Whatever key previously occupied the
     * slot is replaced.
     */
    private static void l0Store(L0Scratch l0, int slot, long key, BiomeType value) {
        l0.keys[slot] = key;
        l0.values[slot] = value;
        l0.slotGen[slot] = l0.gen;
    }

    /**
     * An instance field, so each NoiseCache has its own per-thread L0, unlike the static override
     * map. remove and clear touch only the stripes, so a value already in this thread's L0 stays
     * visible to getBiome until clearLocalL0 runs on that thread.
     */
    private final ThreadLocal<L0Scratch> l0Scratch = ThreadLocal.withInitial(L0Scratch::new);

    /**
     * Clear the per-thread L0 scratch (O(1) via generation bump).
     */
    public void clearLocalL0() {
        L0Scratch l0 = l0Scratch.get();
        // Just before gen would overflow, it restarts at 1 and every stamp is zeroed. Otherwise a
        // slot stamped in an old generation could match again after wraparound.
        if (l0.gen == Integer.MAX_VALUE) {
            l0.gen = 1;
            Arrays.fill(l0.slotGen, 0);
        } else {
            l0.gen++;
        }
    }

    /**
     * Create a new NoiseCache with an underlying noise function and max size.
     *
     * @param noiseFunction the function that computes the biome for (qx, qz) when
     *                      missing
     * @param maxSize       maximum cache size
     */
    public NoiseCache(BiFunction<Integer, Integer, BiomeType> noiseFunction, int maxSize) {
        this.noiseFunction = noiseFunction;
        this.maxSize = maxSize;

        // Spreads maxSize as evenly as possible. For example, 1000 gives a base of 15 and a
        // remainder of 40, so stripes 0–39 hold 16 and stripes 40–63 hold 15, which totals 640 +
        // 360 = 1000.
        int baseCapacity = maxSize / NUM_STRIPES;
        int remainder = maxSize % NUM_STRIPES;
        this.stripes = new ArcStripe[NUM_STRIPES];
        for (int i = 0; i < NUM_STRIPES; i++) {
            int capacity = baseCapacity + (i < remainder ? 1 : 0);
            this.stripes[i] = new ArcStripe(capacity);
        }
    }

    /** Pack (qx, qz) into a single long. */
    private static long packCoords(int qx, int qz) {
        // qz is masked to 32 bits so its sign extension cannot overwrite the qx half. For example,
        // (1,-1) packs to 0x00000001FFFFFFFF and unpacks with (int)(key >> 32) and (int) key.
        return ((long) qx << 32) | (qz & 0xFFFFFFFFL);
    }

    /**
     * Compute stripe index from packed quart coordinates. Uses a SplitMix64-style
     * finalizer to spread sequential (qx, qz) pairs across stripes.
     */
    private int stripeIndex(int qx, int qz) {
        long key = packCoords(qx, qz);
        key = (key ^ (key >>> 30)) * 0xbf58476d1ce4e5b9L;
        key = (key ^ (key >>> 27)) * 0x94d049bb133111ebL;
        key = key ^ (key >>> 31);
        // The unsigned shift clears the sign bit before %, so the index always falls in 0..63. A
        // negative long modulo 64 would give a negative array index.
        return (int) ((key >>> 1) % NUM_STRIPES);
    }

    /**
     * Prepare adaptive prefetch for one processor operation. Prefetch of the given
     * rectangle is deferred until enough misses occur outside the halo bounds.
     */
    public static void beginAdaptivePrefetchScope(
            int haloMinQx,
            int haloMinQz,
            int haloMaxQx,
            int haloMaxQz,
            int prefetchMinQx,
            int prefetchMinQz,
            int prefetchMaxQx,
            int prefetchMaxQz) {
        // Replaces any scope already on this thread without reporting it. Each begin must be
        // paired with endAdaptivePrefetchScope on the same thread.
        ADAPTIVE_PREFETCH_SCOPE.set(new AdaptivePrefetchScope(
                haloMinQx,
                haloMinQz,
                haloMaxQx,
                haloMaxQz,
                prefetchMinQx,
                prefetchMinQz,
                prefetchMaxQx,
                prefetchMaxQz));
    }

    /** Finish adaptive prefetch accounting for the current processor operation. */
    public static AdaptivePrefetchStats endAdaptivePrefetchScope() {
        AdaptivePrefetchScope scope = ADAPTIVE_PREFETCH_SCOPE.get();
        // The scope is removed before the result is built, so the thread is left without a scope
        // on every path, including the none() returns.
        ADAPTIVE_PREFETCH_SCOPE.remove();
        if (scope == null || !scope.triggered) {
            return AdaptivePrefetchStats.none();
        }
        return new AdaptivePrefetchStats(
                true,
                scope.triggerQx,
                scope.triggerQz,
                scope.triggerMisses,
                scope.triggerPhase,
                scope.prefetchedQuarts,
                scope.missesAfterPrefetch,
                scope.escalationCount,
                scope.escalationQuarts,
                scope.escalationCapReached,
                scope.oversizedScanPrefetches,
                scope.oversizedScanPrefetchRequestedQuarts,
                scope.oversizedScanPrefetchHitsBefore,
                scope.oversizedScanPrefetchCapLimited,
                scope.oversizedScanPrefetchMissesAfterPhase1,
                scope.oversizedScanPrefetchMissesAfterPhase2);
    }

    /**
     * Get cached value or compute it using the noise function.
     *
     * <p><b>Lock contract:</b> {@code stripe.lock} is never held across
     * {@link #noiseFunction} evaluation.</p>
     *
     * <p>Sets the stripe's bit in the per-thread contention mask when the lock is contended.</p>
     */
    public BiomeType getBiome(int qx, int qz) {
        // The same packed key is used for overrides, L0 and the stripe lists, so all three layers
        // agree on identity.
        long key = packCoords(qx, qz);
        boolean debugThis = DebugTrace.isTarget(key);

        // 1. Check this thread's local overrides first so its own writes always win.
        LongOpenHashMap<BiomeType> tl = LOCAL_OVERRIDES.get();
        // The size check skips the hash lookup when no overrides are set, which is the common
        // case.
        if (tl.size() != 0) {
            BiomeType override = tl.get(key);
            // A null result falls through to L0, so a key mapped to null behaves as if it had no
            // override.
            if (override != null) {
                hits.increment();
                if (debugThis) {
                    DebugTrace.logQuart(qx, qz, "[NoiseCache] getBiome(" + qx + "," + qz + ") OVERRIDE = "
                            + override.getMinecraftId());
                }
                return override;
            }
        }

        // 1b. L0 per-thread scratch, consulted after the local overrides.
        L0Scratch l0 = l0Scratch.get();
        int l0slot = l0Slot(key);
        // All three checks are needed: the generation rejects entries from before the last
        // clearLocalL0, the key comparison rejects a different key sharing the slot, and the null
        // check rejects a slot never written.
        if (l0.slotGen[l0slot] == l0.gen && l0.keys[l0slot] == key && l0.values[l0slot] != null) {
            // An L0 hit counts as a shared hit but does not refresh the key's place in its stripe,
            // so the stripe may evict a key this thread keeps reading from L0.
            hits.increment();
            return l0.values[l0slot];
        }

        // 2. Check the cache (ARC get: T1 -> T2, ghost adaptation)
        int si = stripeIndex(qx, qz);
        ArcStripe stripe = stripes[si];

        boolean inB1;
        boolean inB2;
        // tryLock separates the two paths. Uncontended lookups do full ARC promotion, while a
        // contended thread falls back to a blocking lock and reads without moving nodes.
        if (stripe.lock.tryLock()) {
            try {
                // On a second reference, T1 promotes to the T2 MRU end. Detach plus attachMru
                // moves the same node between lists without allocating a new one.
                Node<BiomeType> t1Node = stripe.t1.detach(key);
                if (t1Node != null) {
                    stripe.t2.attachMru(t1Node);
                    hits.increment();
                    if (debugThis) {
                        DebugTrace.logQuart(qx, qz, "[NoiseCache] getBiome(" + qx + "," + qz
                                + ") HIT T1 = " + t1Node.value.getMinecraftId());
                    }
                    l0Store(l0, l0slot, key, t1Node.value);
                    return t1Node.value;
                }

                // A T2 hit only refreshes recency within T2.
                BiomeType t2Value = stripe.t2.moveToMru(key);
                if (t2Value != null) {
                    hits.increment();
                    if (debugThis) {
                        DebugTrace.logQuart(qx, qz, "[NoiseCache] getBiome(" + qx + "," + qz
                                + ") HIT T2 = " + t2Value.getMinecraftId());
                    }
                    l0Store(l0, l0slot, key, t2Value);
                    return t2Value;
                }

                // The ghost outcome is kept in locals because the ghost entry is removed here,
                // while insertion happens after the lock is released and must still know whether
                // T1 or T2 is the target.
                inB1 = stripe.b1.contains(key);
                inB2 = stripe.b2.contains(key);
                if (inB1) {
                    // A B1 ghost hit means recency entries were evicted too soon, so p, the target
                    // size of T1, grows by max(1, |B2|/|B1|), capped at capacity. For example,
                    // with |B1| = 4 and |B2| = 10 the delta is 2, so p goes from 5 to 7.
                    int delta = Math.max(1, stripe.b2.size() / Math.max(1, stripe.b1.size()));
                    stripe.p = Math.min(stripe.p + delta, stripe.capacity);
                    stripe.b1.remove(key);
                } else if (inB2) {
                    // A B2 ghost hit shrinks p toward favouring T2. For example, with |B1| = 3 and
                    // |B2| = 12, 3/12 is 0, so the delta is clamped to 1 and p goes from 7 to 6.
                    int delta = Math.max(1, stripe.b1.size() / Math.max(1, stripe.b2.size()));
                    stripe.p = Math.max(stripe.p - delta, 0);
                    stripe.b2.remove(key);
                }
            } finally {
                stripe.lock.unlock();
            }
        } else {
            // Lock contended: record the contention and the stripe bit, then read
            // without reordering the resident lists.
            stripe.lock.lock();
            int[] cc = ProcessingCounters.get();
            cc[ProcessingCounters.NOISE_CONTENDED_ACQUIRES]++;
            // Java masks int shift distances to five bits, so 1 << si sets bit si mod 32 in
            // whichever of the two masks the stripe's range selects.
            cc[si < 32 ? ProcessingCounters.NOISE_CONTENDED_STRIPES : ProcessingCounters.NOISE_CONTENDED_STRIPES_HIGH] |= (1 << si);
            try {
                // peekValue leaves nodes in place, so a key seen a second time under contention
                // stays in T1 instead of moving to T2.
                BiomeType t1Value = stripe.t1.peekValue(key);
                if (t1Value != null) {
                    hits.increment();
                    l0Store(l0, l0slot, key, t1Value);
                    return t1Value;
                }
                BiomeType t2Value = stripe.t2.peekValue(key);
                if (t2Value != null) {
                    hits.increment();
                    l0Store(l0, l0slot, key, t2Value);
                    return t2Value;
                }
                // Ghost adaptation still happens on the contended path, because it must remove the
                // ghost and adjust p before the insert decides between T1 and T2.
                inB1 = stripe.b1.contains(key);
                inB2 = stripe.b2.contains(key);
                if (inB1) {
                    int delta = Math.max(1, stripe.b2.size() / Math.max(1, stripe.b1.size()));
                    stripe.p = Math.min(stripe.p + delta, stripe.capacity);
                    stripe.b1.remove(key);
                } else if (inB2) {
                    int delta = Math.max(1, stripe.b1.size() / Math.max(1, stripe.b2.size()));
                    stripe.p = Math.max(stripe.p - delta, 0);
                    stripe.b2.remove(key);
                }
            } finally {
                stripe.lock.unlock();
            }
        }

        // 3. Cache miss — evaluate noise outside all locks
        BiomeType value = noiseFunction.apply(qx, qz);
        if (debugThis) {
            DebugTrace.logQuart(qx, qz, "[NoiseCache] getBiome(" + qx + "," + qz
                    + ") MISS — noiseFunction returned " + value.getMinecraftId());
        }
        misses.increment();
        // Per-thread counter (no contention).
        int[] mc = ProcessingCounters.get();
        // The incremented value is also the running count handed to observeAdaptivePrefetchMiss
        // for its threshold test.
        mc[ProcessingCounters.NOISE_CACHE_MISSES]++;

        int phase = mc[ProcessingCounters.EXPLORATION_PHASE]; // 0 = neither, 1 = phase1, 2 = phase2
        if (phase == 1) mc[ProcessingCounters.NOISE_CACHE_MISSES_PHASE1]++;
        else if (phase == 2) mc[ProcessingCounters.NOISE_CACHE_MISSES_PHASE2]++;

        // May synchronously populate a whole prefetch rectangle or an escalation tile on this
        // thread before the current miss is inserted.
        observeAdaptivePrefetchMiss(qx, qz, mc[ProcessingCounters.NOISE_CACHE_MISSES], phase);

        // Only counted once this thread's counters show an oversized-scan prefetch. The scope's
        // own counters additionally need a scope that performed one itself.
        if (mc[ProcessingCounters.RANGE_OVERSIZED_PREFETCHES] > 0) {
            AdaptivePrefetchScope scope = ADAPTIVE_PREFETCH_SCOPE.get();
            if (phase == 1) {
                mc[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_MISSES_AFTER_PHASE1]++;
                if (scope != null && scope.oversizedScanPrefetches > 0) {
                    scope.oversizedScanPrefetchMissesAfterPhase1++;
                }
            } else if (phase == 2) {
                mc[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_MISSES_AFTER_PHASE2]++;
                if (scope != null && scope.oversizedScanPrefetches > 0) {
                    scope.oversizedScanPrefetchMissesAfterPhase2++;
                }
            }
        }

        // 4. Insert: T1 for a fresh key, T2 after a ghost hit; keep a concurrent insert if present
        stripe.lock.lock();
        try {
            // If another thread inserted the key into T1 meanwhile, this access is its second
            // reference and promotes it. Its value is returned and the freshly computed one is
            // discarded, so all callers share the first inserted value.
            Node<BiomeType> existingNode = stripe.t1.detach(key);
            if (existingNode != null) {
                stripe.t2.attachMru(existingNode);
                l0Store(l0, l0slot, key, existingNode.value);
                return existingNode.value;
            }

            BiomeType existing = stripe.t2.moveToMru(key);
            if (existing != null) {
                l0Store(l0, l0slot, key, existing);
                return existing;
            }

            // Follows ARC: a key never seen goes to T1, and a key remembered in a ghost list goes
            // straight to T2. ensureCapacity evicts at most one entry just before the add.
            if (!inB1 && !inB2) {
                stripe.ensureCapacity();
                stripe.t1.addMru(key, value);
            } else {
                stripe.ensureCapacity();
                stripe.t2.addMru(key, value);
            }

            // Eviction may have pushed a key into a ghost list, so the ghosts are trimmed back to
            // at most capacity entries in total.
            stripe.trimGhostLists();
            l0Store(l0, l0slot, key, value);
            return value;
        } finally {
            stripe.lock.unlock();
        }
    }

    /**
     * Check if a key exists in the cache without computing missing values.
     */
    public boolean containsKey(int qx, int qz) {
        // Checks only the resident T1/T2 lists. It ignores overrides and L0, changes no recency
        // and updates no counters.
        long key = packCoords(qx, qz);
        ArcStripe stripe = stripes[stripeIndex(qx, qz)];
        stripe.lock.lock();
        try {
            return stripe.t1.contains(key) || stripe.t2.contains(key);
        } finally {
            stripe.lock.unlock();
        }
    }

    // =========================================================================
    // Thread-local overrides
    // =========================================================================

    /**
     * Put a value into this thread's local override map.
     * Subsequent getBiome() calls on this thread will see these values,
     * even if the shared cache evicts them.
     *
     * Key encoding: {@code (qx << 32) | qz}.
     */
    public static void putLocalOverride(int qx, int qz, BiomeType value) {
        // The map is static, so the override applies to every NoiseCache instance that this thread
        // queries for the same coordinates. It lasts until clearLocalOverrides.
        long key = packCoords(qx, qz);
        LOCAL_OVERRIDES.get().put(key, value);
    }

    /**
     * Clear this thread's local override map.
     * Callers should clear it when done so pooled threads do not keep stale overrides.
     */
    public static void clearLocalOverrides() {
        // Leaves L0 untouched. That is enough because override hits return before L0 is ever
        // written.
        LOCAL_OVERRIDES.get().clear();
    }

    /**
     * Batch-populate the cache with all quart coordinates for a chunk.
     * Takes chunk coordinates and evaluates noise for all 16 quart coords
     * within that chunk (4x4 grid). Useful for pre-warming the cache before
     * processing a chunk.
     *
     * @param chunkX chunk X coordinate
     * @param chunkZ chunk Z coordinate
     * @return number of quarts that were already cached
     */
    public int batchPopulate(int chunkX, int chunkZ) {
        // Each chunk spans 4 quarts per axis. For example, chunkX = -1 gives baseQx = -4, covering
        // quarts -4..-1.
        int baseQx = chunkX * 4;
        int baseQz = chunkZ * 4;
        int totalHits = 0;

        BatchScratch scratch = BATCH_SCRATCH.get();
        final int[] qxs = scratch.qxs;
        final int[] qzs = scratch.qzs;
        final int[] stripeIndices = scratch.stripeIndices;
        final int[] missQx = scratch.missQx;
        final int[] missQz = scratch.missQz;
        final int[] missGhost = scratch.missGhost;
        final BiomeType[] computed = scratch.computed;

        for (int dx = 0; dx < 4; dx++) {
            for (int dz = 0; dz < 4; dz++) {
                // Fills slots 0..15 as a 4x4 grid, with i = dx * 4 + dz.
                int i = dx * 4 + dz;
                qxs[i] = baseQx + dx;
                qzs[i] = baseQz + dz;
                stripeIndices[i] = stripeIndex(qxs[i], qzs[i]);
            }
        }

        // Insertion sort by stripe so each stripe's quarts are handled under one lock
        for (int i = 1; i < 16; i++) {
            int si = stripeIndices[i];
            int qx = qxs[i];
            int qz = qzs[i];
            int j = i - 1;
            // The strict > keeps quarts of equal stripe in their original order. For 16 elements
            // an insertion sort costs little.
            while (j >= 0 && stripeIndices[j] > si) {
                stripeIndices[j + 1] = stripeIndices[j];
                qxs[j + 1] = qxs[j];
                qzs[j + 1] = qzs[j];
                j--;
            }
            stripeIndices[j + 1] = si;
            qxs[j + 1] = qx;
            qzs[j + 1] = qz;
        }

        // After sorting, idx..groupEnd-1 is a run of quarts sharing one stripe, and each run is
        // handled under a single lock.
        int idx = 0;
        while (idx < 16) {
            int currentStripe = stripeIndices[idx];
            int groupEnd = idx + 1;
            while (groupEnd < 16 && stripeIndices[groupEnd] == currentStripe) {
                groupEnd++;
            }

            ArcStripe stripe = stripes[currentStripe];
            int hitCount = 0;
            int missCount = 0;

            // Does the same ARC work as getBiome's uncontended path but skips overrides and L0 and
            // never writes L0.
            stripe.lock.lock();
            try {
                for (int i = idx; i < groupEnd; i++) {
                    long key = packCoords(qxs[i], qzs[i]);
                    Node<BiomeType> t1Node = stripe.t1.detach(key);
                    if (t1Node != null) {
                        stripe.t2.attachMru(t1Node);
                        ++hitCount;
                        if (DebugTrace.isTarget(key)) {
                            DebugTrace.logQuart(qxs[i], qzs[i], "[NoiseCache] batchPopulate HIT T1(" + qxs[i] + "," + qzs[i] + ") = "
                                    + t1Node.value.getMinecraftId() + " chunk(" + chunkX + "," + chunkZ + ")");
                        }
                        continue;
                    }

                    BiomeType t2Value = stripe.t2.moveToMru(key);
                    if (t2Value != null) {
                        ++hitCount;
                        if (DebugTrace.isTarget(key)) {
                            DebugTrace.logQuart(qxs[i], qzs[i], "[NoiseCache] batchPopulate HIT T2(" + qxs[i] + "," + qzs[i] + ") = "
                                    + t2Value.getMinecraftId() + " chunk(" + chunkX + "," + chunkZ + ")");
                        }
                        continue;
                    }

                    // 0 means no ghost, 1 a B1 hit and 2 a B2 hit. Only nonzero versus zero
                    // matters at insertion.
                    int ghostState = 0;
                    if (stripe.b1.contains(key)) {
                        int delta = Math.max(1, stripe.b2.size() / Math.max(1, stripe.b1.size()));
                        stripe.p = Math.min(stripe.p + delta, stripe.capacity);
                        stripe.b1.remove(key);
                        ghostState = 1;
                    } else if (stripe.b2.contains(key)) {
                        int delta = Math.max(1, stripe.b1.size() / Math.max(1, stripe.b2.size()));
                        stripe.p = Math.max(stripe.p - delta, 0);
                        stripe.b2.remove(key);
                        ghostState = 2;
                    }

                    missQx[missCount] = qxs[i];
                    missQz[missCount] = qzs[i];
                    missGhost[missCount] = ghostState;
                    ++missCount;
                }
            } finally {
                stripe.lock.unlock();
            }

            if (hitCount > 0) {
                hits.add(hitCount);
                totalHits += hitCount;
            }

            // Noise is evaluated for the whole group with the stripe unlocked, then the lock is
            // taken once more for all inserts.
            if (missCount != 0) {
                for (int i = 0; i < missCount; i++) {
                    computed[i] = noiseFunction.apply(missQx[i], missQz[i]);
                    long dbgKey = packCoords(missQx[i], missQz[i]);
                    if (DebugTrace.isTarget(dbgKey)) {
                        DebugTrace.logQuart(missQx[i], missQz[i], "[NoiseCache] batchPopulate MISS — noiseFunction(" + missQx[i] + "," + missQz[i] + ") = "
                                + computed[i].getMinecraftId() + " chunk(" + chunkX + "," + chunkZ + ") thread=" + Thread.currentThread().getName());
                    }
                }

                misses.add(missCount);

                stripe.lock.lock();
                try {
                    for (int i = 0; i < missCount; i++) {
                        long key = packCoords(missQx[i], missQz[i]);
                        BiomeType value = computed[i];
                        int ghostState = missGhost[i];

                        // The re-check mirrors getBiome: a key inserted by another thread during
                        // evaluation is promoted or refreshed, and the computed value is dropped.
                        Node<BiomeType> existingNode = stripe.t1.detach(key);
                        if (existingNode != null) {
                            stripe.t2.attachMru(existingNode);
                            continue;
                        }

                        BiomeType existing = stripe.t2.moveToMru(key);
                        if (existing != null) {
                            continue;
                        }

                        if (ghostState > 0) {
                            stripe.ensureCapacity();
                            stripe.t2.addMru(key, value);
                        } else {
                            stripe.ensureCapacity();
                            stripe.t1.addMru(key, value);
                        }
                    }

                    // Trimming happens once per group rather than per insert, so ghosts may
                    // briefly exceed capacity inside the loop.
                    stripe.trimGhostLists();
                } finally {
                    stripe.lock.unlock();
                }
            }

            idx = groupEnd;
        }

        // The number of the chunk's 16 quarts already resident. For example, 12 means 4 were
        // computed. A key raced in by another thread counts as a miss, not a hit.
        return totalHits;
    }

    /**
     * missesThisChunk is the running NOISE_CACHE_MISSES value passed in by getBiome. Without a
     * scope, or in phase 0, nothing is observed.
     */
    private void observeAdaptivePrefetchMiss(int qx, int qz, int missesThisChunk, int phase) {
        AdaptivePrefetchScope scope = ADAPTIVE_PREFETCH_SCOPE.get();
        if (scope == null || phase == 0) {
            return;
        }
        if (scope.triggered) {
            scope.missesAfterPrefetch++;
            // Each escalation raises the target by one interval, so at most one tile is fetched
            // per interval of misses.
            if (scope.missesAfterPrefetch >= scope.nextEscalationMissTarget) {
                prefetchNextEscalationTile(scope);
                scope.nextEscalationMissTarget += ADAPTIVE_PREFETCH_ESCALATION_MISS_INTERVAL;
            }
            return;
        }

        // Phase 1 triggers sooner, at 128 misses, than other phases, which need 512.
        int threshold = phase == 1
                ? ADAPTIVE_PREFETCH_PHASE1_MISS_THRESHOLD
                : ADAPTIVE_PREFETCH_MISS_THRESHOLD;
        // Both conditions must hold. For example, in phase 1 a miss just past haloMaxQx with the
        // counter at 130 triggers, while the same counter on a miss inside the halo does not.
        if (!scope.outsideHalo(qx, qz) || missesThisChunk < threshold) {
            return;
        }

        scope.triggered = true;
        scope.triggerQx = qx;
        scope.triggerQz = qz;
        scope.triggerMisses = missesThisChunk;
        scope.triggerPhase = phase;

        // Populates the rectangle on the calling thread, inside getBiome's miss path, using the
        // stripe-batched path rather than getBiome.
        int hitsBefore = batchPopulateQuartBounds(
                scope.prefetchMinQx,
                scope.prefetchMinQz,
                scope.prefetchMaxQx,
                scope.prefetchMaxQz);
        // For example, a 16x16 rectangle with 40 quarts already cached records 256 - 40 = 216
        // prefetched quarts.
        scope.prefetchedQuarts = Math.max(0, scope.prefetchArea() - hitsBefore);
    }

    /**
     * Proactively populate a bounded set of oversized-scan quarts after the observed
     * scan bounds are known. Tiles are visited in rings outward from the start quart so
     * the nearest regions are warmed first, stopping at the configured cap. Returns
     * zeroes when disabled, when the bounds are empty, or when nothing was requested.
     */
    public OversizedScanPrefetchStats prefetchOversizedScanBounds(
            int startQx,
            int startQz,
            int observedMinQx,
            int observedMinQz,
            int observedMaxQx,
            int observedMaxQz) {
        // Returns none() when the feature is disabled, the cap is non-positive or the observed
        // bounds are empty, without touching any counter.
        if (!oversizedScanPrefetchEnabled()
                || OVERSIZED_SCAN_PREFETCH_CAP_QUARTS <= 0
                || observedMaxQx < observedMinQx
                || observedMaxQz < observedMinQz) {
            return OversizedScanPrefetchStats.none();
        }

        // Widens the observed bounds by the margin on every side. For example, 0..31 with a margin
        // of 16 becomes -16..47.
        int minQx = observedMinQx - OVERSIZED_SCAN_PREFETCH_MARGIN_QUARTS;
        int minQz = observedMinQz - OVERSIZED_SCAN_PREFETCH_MARGIN_QUARTS;
        int maxQx = observedMaxQx + OVERSIZED_SCAN_PREFETCH_MARGIN_QUARTS;
        int maxQz = observedMaxQz + OVERSIZED_SCAN_PREFETCH_MARGIN_QUARTS;
        long expandedArea = rectangleArea(minQx, minQz, maxQx, maxQz);
        boolean capLimited = expandedArea > OVERSIZED_SCAN_PREFETCH_CAP_QUARTS;

        int requested = 0;
        int hitsBefore = 0;
        int tile = OVERSIZED_SCAN_PREFETCH_TILE_QUARTS;
        // floorDiv keeps negative quarts in the right tile. For example, qx = -1 with a tile of 16
        // falls in tile -1, not 0.
        int startTileX = Math.floorDiv(startQx, tile);
        int startTileZ = Math.floorDiv(startQz, tile);
        int minTileX = Math.floorDiv(minQx, tile);
        int minTileZ = Math.floorDiv(minQz, tile);
        int maxTileX = Math.floorDiv(maxQx, tile);
        int maxTileZ = Math.floorDiv(maxQz, tile);
        // Chebyshev distance in tiles from the start tile to the farthest edge of the tile range.
        // For example, start tile 0 with tiles -1..2 gives 2.
        int maxRing = Math.max(
                Math.max(Math.abs(startTileX - minTileX), Math.abs(startTileX - maxTileX)),
                Math.max(Math.abs(startTileZ - minTileZ), Math.abs(startTileZ - maxTileZ)));

        outer:
        for (int ring = 0; ring <= maxRing && requested < OVERSIZED_SCAN_PREFETCH_CAP_QUARTS; ring++) {
            for (int tx = startTileX - ring; tx <= startTileX + ring; tx++) {
                for (int tz = startTileZ - ring; tz <= startTileZ + ring; tz++) {
                    // Only tiles on the ring's border are processed, because interior tiles were
                    // covered by earlier rings.
                    if (Math.max(Math.abs(tx - startTileX), Math.abs(tz - startTileZ)) != ring) {
                        continue;
                    }
                    // Ring tiles can extend past the expanded tile range when the start lies
                    // off-centre or outside it, and those tiles are skipped.
                    if (tx < minTileX || tx > maxTileX || tz < minTileZ || tz > maxTileZ) {
                        continue;
                    }
                    // Clips the tile to the expanded rectangle, so edge tiles may be smaller than
                    // tile x tile.
                    int tileMinQx = Math.max(minQx, tx * tile);
                    int tileMinQz = Math.max(minQz, tz * tile);
                    int tileMaxQx = Math.min(maxQx, (tx * tile) + tile - 1);
                    int tileMaxQz = Math.min(maxQz, (tz * tile) + tile - 1);
                    int area = (int) rectangleArea(tileMinQx, tileMinQz, tileMaxQx, tileMaxQz);
                    int remaining = OVERSIZED_SCAN_PREFETCH_CAP_QUARTS - requested;
                    // When the budget cannot cover the tile, the request keeps the width and takes
                    // as many full rows as fit. For example, a 16x16 tile with 100 remaining
                    // becomes 16x6 = 96, and a later tile with 4 remaining becomes 4x1.
                    if (area > remaining) {
                        int tileWidth = tileMaxQx - tileMinQx + 1;
                        int requestWidth = Math.min(tileWidth, remaining);
                        int requestHeight = Math.max(1, remaining / requestWidth);
                        tileMaxQx = tileMinQx + requestWidth - 1;
                        tileMaxQz = tileMinQz + requestHeight - 1;
                        area = requestWidth * requestHeight;
                    }
                    if (area <= 0) {
                        continue;
                    }
                    // hitsBefore sums the quarts that were already cached across all requested
                    // tiles.
                    hitsBefore += batchPopulateQuartBounds(tileMinQx, tileMinQz, tileMaxQx, tileMaxQz);
                    requested += area;
                    // Stops at the cap even in the middle of a ring, so closer rings are always
                    // filled first.
                    if (requested >= OVERSIZED_SCAN_PREFETCH_CAP_QUARTS) {
                        break outer;
                    }
                }
            }
        }

        // When nothing was requested, none() is returned and neither the counters nor the scope
        // are touched.
        if (requested == 0) {
            return OversizedScanPrefetchStats.none();
        }

        // The per-thread counters record every call that requested something, whether or not a
        // scope is open.
        int[] counters = ProcessingCounters.get();
        counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCHES]++;
        counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_REQUESTED_QUARTS] += requested;
        counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_HITS_BEFORE] += hitsBefore;
        if (capLimited) {
            counters[ProcessingCounters.RANGE_OVERSIZED_PREFETCH_CAP_LIMITED]++;
        }
        AdaptivePrefetchScope scope = ADAPTIVE_PREFETCH_SCOPE.get();
        if (scope != null) {
            scope.oversizedScanPrefetches++;
            scope.oversizedScanPrefetchRequestedQuarts += requested;
            scope.oversizedScanPrefetchHitsBefore += hitsBefore;
            if (capLimited) {
                scope.oversizedScanPrefetchCapLimited++;
            }
        }
        return new OversizedScanPrefetchStats(requested, hitsBefore, capLimited);
    }

    /**
     * Computed in long so wide rectangles do not overflow int. Empty bounds give 0.
     */
    private static long rectangleArea(int minQx, int minQz, int maxQx, int maxQz) {
        if (maxQx < minQx || maxQz < minQz) {
            return 0L;
        }
        return (long) (maxQx - minQx + 1) * (long) (maxQz - minQz + 1);
    }

    private static boolean oversizedScanPrefetchEnabled() {
        // The property is read on every call, so enabling it at runtime takes effect on the next
        // call.
        return Boolean.parseBoolean(System.getProperty("qualetia.oversizedScan.prefetch.enabled", "false"));
    }

    private void prefetchNextEscalationTile(AdaptivePrefetchScope scope) {
        // A cap of 0, or an exhausted budget, only sets the flag. No tile is fetched and the
        // cursor does not move.
        if (ADAPTIVE_PREFETCH_ESCALATION_CAP_QUARTS <= 0
                || scope.escalationQuarts >= ADAPTIVE_PREFETCH_ESCALATION_CAP_QUARTS) {
            scope.escalationCapReached = true;
            return;
        }

        // Fits the tile to the remaining budget. For example, with a cap of 4096, 4000 used and a
        // tile of 16, remaining is 96, giving a 16x6 tile of area 96.
        int remaining = ADAPTIVE_PREFETCH_ESCALATION_CAP_QUARTS - scope.escalationQuarts;
        int tile = ADAPTIVE_PREFETCH_ESCALATION_TILE_QUARTS;
        int requestWidth = Math.min(tile, remaining);
        int requestHeight = Math.min(tile, Math.max(1, remaining / requestWidth));
        int dx = scope.escalationDx;
        int dz = scope.escalationDz;
        // Offsets are in whole tiles from the trigger quart. For example, offset (-1,-1) with a
        // tile of 16 covers triggerQx-16..triggerQx-1 and triggerQz-16..triggerQz-1.
        int minQx = scope.triggerQx + (dx * tile);
        int minQz = scope.triggerQz + (dz * tile);
        int maxQx = minQx + requestWidth - 1;
        int maxQz = minQz + requestHeight - 1;
        int area = requestWidth * requestHeight;

        int hitsBefore = batchPopulateQuartBounds(minQx, minQz, maxQx, maxQz);
        scope.escalationCount++;
        scope.escalationQuarts += area;
        // Only quarts not already cached count as prefetched, while escalationQuarts counts the
        // full requested area against the cap.
        scope.prefetchedQuarts += Math.max(0, area - hitsBefore);
        advanceEscalationCursor(scope);

        if (scope.escalationQuarts >= ADAPTIVE_PREFETCH_ESCALATION_CAP_QUARTS) {
            scope.escalationCapReached = true;
        }
    }

    /**
     * Walks each ring in row-major order over its border. Ring 1 yields (-1,-1), (-1,0), (-1,1),
     * (0,-1), (0,1), (1,-1), (1,0), (1,1), then ring 2 starts at (-2,-2). Offset (0,0) is never
     * produced.
     */
    private static void advanceEscalationCursor(AdaptivePrefetchScope scope) {
        int ring = scope.escalationRing;
        int dx = scope.escalationDx;
        int dz = scope.escalationDz;
        do {
            dz++;
            if (dz > ring) {
                dz = -ring;
                dx++;
            }
            if (dx > ring) {
                ring++;
                dx = -ring;
                dz = -ring;
            }
        } while (Math.max(Math.abs(dx), Math.abs(dz)) < ring); // only the ring's own tiles

        scope.escalationRing = ring;
        scope.escalationDx = dx;
        scope.escalationDz = dz;
    }

    /**
     * Batch-populate an arbitrary inclusive quart rectangle.
     *
     * @return number of quarts that were already cached
     */
    public int batchPopulateQuartBounds(int minQx, int minQz, int maxQx, int maxQz) {
        // Inverted bounds give 0 without touching scratch or any lock.
        if (maxQx < minQx || maxQz < minQz) {
            return 0;
        }

        int totalHits = 0;

        // Bounds can cover thousands of quarts. The per-thread scratch avoids
        // allocating large arrays per call; quarts are bucketed by stripe so each
        // stripe is locked once for lookup (and once more only if it had misses).
        // The scratch grows monotonically.
        int width = maxQx - minQx + 1;
        int height = maxQz - minQz + 1;
        // The cell count of the inclusive rectangle. The scratch is sized to it and every stripe
        // pass scans all of it.
        int count = width * height;
        if (count <= 0) return 0;

        BoundsBatchScratch scratch = BOUNDS_BATCH_SCRATCH.get();
        scratch.ensureCapacity(count);
        final int[] qxs = scratch.qxs;
        final int[] qzs = scratch.qzs;
        final int[] stripeIndices = scratch.stripeIndices;
        final int[] missQx = scratch.missQx;
        final int[] missQz = scratch.missQz;
        final int[] missGhost = scratch.missGhost;
        final BiomeType[] computed = scratch.computed;

        // Entries are laid out qx-major. Any order works because each stripe pass filters by
        // stripeIndices.
        int n = 0;
        for (int qx = minQx; qx <= maxQx; qx++) {
            for (int qz = minQz; qz <= maxQz; qz++) {
                qxs[n] = qx;
                qzs[n] = qz;
                stripeIndices[n] = stripeIndex(qx, qz);
                n++;
            }
        }

        // Visits all 64 stripes and scans every quart in each pass, so each stripe lock is taken
        // at least once even when no quart of the rectangle hashes to it.
        for (int currentStripe = 0; currentStripe < NUM_STRIPES; currentStripe++) {
            ArcStripe stripe = stripes[currentStripe];
            int hitCount = 0;
            int missCount = 0;

            stripe.lock.lock();
            try {
                for (int i = 0; i < count; i++) {
                    if (stripeIndices[i] != currentStripe) continue;
                    long key = packCoords(qxs[i], qzs[i]);

                    Node<BiomeType> t1Node = stripe.t1.detach(key);
                    if (t1Node != null) {
                        stripe.t2.attachMru(t1Node);
                        ++hitCount;
                        continue;
                    }

                    BiomeType t2Value = stripe.t2.moveToMru(key);
                    if (t2Value != null) {
                        ++hitCount;
                        continue;
                    }

                    int ghostState = 0;
                    if (stripe.b1.contains(key)) {
                        int delta = Math.max(1, stripe.b2.size() / Math.max(1, stripe.b1.size()));
                        stripe.p = Math.min(stripe.p + delta, stripe.capacity);
                        stripe.b1.remove(key);
                        ghostState = 1;
                    } else if (stripe.b2.contains(key)) {
                        int delta = Math.max(1, stripe.b1.size() / Math.max(1, stripe.b2.size()));
                        stripe.p = Math.max(stripe.p - delta, 0);
                        stripe.b2.remove(key);
                        ghostState = 2;
                    }

                    missQx[missCount] = qxs[i];
                    missQz[missCount] = qzs[i];
                    missGhost[missCount] = ghostState;
                    // missCount never exceeds count, because a stripe can own at most every quart,
                    // so the scratch arrays sized to count are large enough.
                    ++missCount;
                }
            } finally {
                stripe.lock.unlock();
            }

            if (hitCount > 0) {
                hits.add(hitCount);
                totalHits += hitCount;
            }
            if (missCount == 0) {
                continue;
            }

            // Noise evaluation runs with the stripe unlocked, as in getBiome.
            for (int i = 0; i < missCount; i++) {
                computed[i] = noiseFunction.apply(missQx[i], missQz[i]);
            }

            misses.add(missCount);

            stripe.lock.lock();
            try {
                for (int i = 0; i < missCount; i++) {
                    long key = packCoords(missQx[i], missQz[i]);
                    BiomeType value = computed[i];
                    int ghostState = missGhost[i];

                    // Re-checks for a concurrent insert before adding, so a key inserted meanwhile
                    // keeps its first value.
                    Node<BiomeType> existingNode = stripe.t1.detach(key);
                    if (existingNode != null) {
                        stripe.t2.attachMru(existingNode);
                        continue;
                    }

                    BiomeType existing = stripe.t2.moveToMru(key);
                    if (existing != null) {
                        continue;
                    }

                    if (ghostState > 0) {
                        stripe.ensureCapacity();
                        stripe.t2.addMru(key, value);
                    } else {
                        stripe.ensureCapacity();
                        stripe.t1.addMru(key, value);
                    }
                }

                stripe.trimGhostLists();
            } finally {
                stripe.lock.unlock();
            }
        }

        // Sum of already-resident quarts over all stripes, which callers subtract from the
        // rectangle area.
        return totalHits;
    }

    // =========================================================================
    // Region-level warming: tracks which quarts each region touches
    // =========================================================================

    /**
     * Pre-warm all quart coordinates belonging to a region.
     *
     * @param regionQuarts the set of quart coords in this region's chunks
     */
    public void warmRegion(LongOpenHashSet regionQuarts) {
        if (regionQuarts == null) return;
        int size = regionQuarts.size();
        if (size == 0) return;
        // Snapshot into a key array before iterating.
        long[] scratch = new long[size];
        int n = regionQuarts.copyKeysTo(scratch);
        for (int i = 0; i < n; i++) {
            long packed = scratch[i];
            // The inverse of packCoords: the arithmetic shift restores qx's sign, and the int cast
            // keeps the low 32 bits as qz.
            int qx = (int) (packed >> 32);
            int qz = (int) packed;
            // Each quart goes through getBiome, so this thread's overrides and L0 apply, hits and
            // misses are counted, and an open adaptive scope observes the misses.
            getBiome(qx, qz);
        }
    }

    /**
     * Record quart coordinates for a region. The first recorded set per region is kept.
     */
    public void recordRegionQuartsForWarming(long regionKey, LongOpenHashSet regionQuarts) {
        if (regionQuarts == null) return;
        // Only the first set per key is kept, and later calls for that key are ignored. The map
        // holds the caller's set itself, so later changes to it affect warming.
        regionWarmData.putIfAbsent(regionKey, regionQuarts);
    }

    /**
     * Warm cache for a specific region if warm data exists.
     *
     * @return true if warm data was available and warming was performed
     */
    public boolean warmRegionByKey(long regionKey) {
        // A missing key returns false without warming anything.
        LongOpenHashSet quarts = regionWarmData.get(regionKey);
        if (quarts == null) {
            return false;
        }
        warmRegion(quarts);
        return true;
    }

    public boolean hasRegionWarmDataForTesting(long regionKey) {
        return regionWarmData.containsKey(regionKey);
    }

    // =========================================================================
    // Basic accessors and maintenance
    // =========================================================================

    /**
     * Get the current number of entries in the cache.
     * @return the number of cached entries
     */
    public int size() {
        // Locks one stripe at a time, so under concurrent writes the total is not one consistent
        // snapshot. Ghost entries are not counted.
        int total = 0;
        for (ArcStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                total += stripe.t1.size() + stripe.t2.size();
            } finally {
                stripe.lock.unlock();
            }
        }
        return total;
    }

    /**
     * Get the maximum size of the cache.
     *
     * @return the maximum size
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Get a snapshot of all keys currently in the cache.
     *
     * <p>Acquires each stripe lock in turn and collects the live T1/T2 keys;
     * B1/B2 ghost keys are excluded.</p>
     */
    public Set<Long> getKeys() {
        // Returns a fresh HashSet, so the caller's set is independent of later cache changes.
        Set<Long> keys = new HashSet<>();
        for (ArcStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                keys.addAll(stripe.t1.keys());
                keys.addAll(stripe.t2.keys());
            } finally {
                stripe.lock.unlock();
            }
        }
        return keys;
    }

    /**
     * Remove a specific key from the cache (both T1 and T2).
     *
     * @param packedKey the packed long key (qx|qz) to evict
     * @return true if the key was found in cache and removed
     */
    public boolean remove(long packedKey) {
        // Unpacks with the inverse of packCoords so the lookup hits the same stripe the key was
        // stored in.
        int qx = (int) (packedKey >> 32);
        int qz = (int) packedKey;
        ArcStripe stripe = stripes[stripeIndex(qx, qz)];
        stripe.lock.lock();
        try {
            // Removes only the resident entry. No ghost is recorded, and this thread's L0 and
            // overrides are left as they are.
            BiomeType v = stripe.t1.remove(packedKey);
            if (v != null) return true;
            v = stripe.t2.remove(packedKey);
            return v != null;
        } finally {
            stripe.lock.unlock();
        }
    }

    /**
     * Clear all cached values across every stripe.
     */
    public void clear() {
        // Also resets p and drops the region warm data, but leaves the hit and miss counters, L0
        // and the overrides untouched.
        for (ArcStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                stripe.t1.clear();
                stripe.t2.clear();
                stripe.b1.clear();
                stripe.b2.clear();
                stripe.p = 0;
            } finally {
                stripe.lock.unlock();
            }
        }
        regionWarmData.clear();
    }

    /**
     * Get the number of cache hits.
     *
     * @return hit count
     */
    public long getHits() {
        return hits.sum();
    }

    /**
     * Get the number of cache misses.
     *
     * @return miss count
     */
    public long getMisses() {
        return misses.sum();
    }

    /**
     * Reset hit and miss counters.
     */
    public void resetCounters() {
        // The two resets are separate, so a concurrent increment may land between them.
        hits.reset();
        misses.reset();
    }

    /**
     * One independently-locked ARC sub-cache. The stripe for a given key is
     * {@link #stripeIndex(int, int)}.
     */
    private static final class ArcStripe {
        /**
         * Guards t1, t2, b1, b2 and p. Every read or write of these goes through this lock.
         */
        final ReentrantLock lock = new ReentrantLock();
        final int capacity;
        final LruList<BiomeType> t1 = new LruList<>();
        final LruList<BiomeType> t2 = new LruList<>();
        final LruList<Void> b1 = new LruList<>();
        final LruList<Void> b2 = new LruList<>();
        /**
         * Target size of T1 within 0..capacity. Ghost hits move it, and evictOne compares T1's
         * size against it.
         */
        int p = 0;

        ArcStripe(int capacity) {
            this.capacity = capacity;
        }

        void ensureCapacity() {
            // Called immediately before each add, and evicts one entry when the resident count has
            // reached capacity.
            if (t1.size() + t2.size() >= capacity) {
                evictOne();
            }
        }

        private void evictOne() {
            // ARC replacement: T1's LRU goes to B1 when T1 exceeds its target p or T2 is empty,
            // otherwise T2's LRU goes to B2. For example, with p = 3 and |T1| = 5, T1 loses its
            // LRU entry. Ghosts store a null value.
            if (t1.size() > 0 && (t1.size() > p || t2.size() == 0)) {
                long evicted = t1.removeLru();
                if (evicted != LruList.NO_KEY) {
                    b1.addMru(evicted, null);
                }
            } else if (t2.size() > 0) {
                long evicted = t2.removeLru();
                if (evicted != LruList.NO_KEY) {
                    b2.addMru(evicted, null);
                }
            }
        }

        void trimGhostLists() {
            // Drops the LRU entry from the larger ghost list. When the two lists are the same
            // size, B2 loses one.
            while (b1.size() + b2.size() > capacity) {
                if (b1.size() > b2.size()) {
                    b1.removeLru();
                } else {
                    b2.removeLru();
                }
            }
        }
    }

    private static final class LruList<V> {
        /**
         * Sentinel returned by removeLru when the list is empty. evictOne checks for it before
         * recording a ghost.
         */
        private static final long NO_KEY = Long.MIN_VALUE;
        /**
         * Maps each key to its node for O(1) lookup. Nodes are linked in order from the LRU end
         * after head to the MRU end before tail.
         */
        private final LongOpenHashMap<Node<V>> map = new LongOpenHashMap<>(16);
        /**
         * head and tail are sentinels that are never removed, so link and unlink never test for
         * null neighbours.
         */
        private final Node<V> head = new Node<>(0, null);
        private final Node<V> tail = new Node<>(0, null);

        LruList() {
            head.next = tail;
            tail.prev = head;
        }

        boolean updateValue(long key, V value) {
            Node<V> node = map.get(key);
            if (node == null) {
                return false;
            }
            node.value = value;
            return true;
        }

        /**
         * For a present key, replaces the value, moves it to the MRU end and returns the old
         * value. For a new key, returns null.
         */
        V addMru(long key, V value) {
            Node<V> existing = map.get(key);
            if (existing != null) {
                V old = existing.value;
                existing.value = value;
                unlink(existing);
                linkBefore(tail, existing);
                return old;
            }
            Node<V> node = new Node<>(key, value);
            map.put(key, node);
            linkBefore(tail, node);
            return null;
        }

        V remove(long key) {
            Node<V> node = map.remove(key);
            if (node == null) {
                return null;
            }
            unlink(node);
            return node.value;
        }

        V peekValue(long key) {
            Node<V> node = map.get(key);
            return node != null ? node.value : null;
        }

        V moveToMru(long key) {
            Node<V> node = map.get(key);
            if (node == null) {
                return null;
            }
            unlink(node);
            linkBefore(tail, node);
            return node.value;
        }

        /**
         * Unlike remove, returns the node itself so it can be re-attached to another list without
         * allocating.
         */
        Node<V> detach(long key) {
            Node<V> node = map.remove(key);
            if (node == null) {
                return null;
            }
            unlink(node);
            return node;
        }

        /**
         * The node must already be unlinked, as detach leaves it. The key is not checked for
         * presence.
         */
        void attachMru(Node<V> node) {
            map.put(node.key, node);
            linkBefore(tail, node);
        }

        long removeLru() {
            // An empty list is detected by head pointing straight at tail.
            if (head.next == tail) {
                return NO_KEY;
            }
            Node<V> lru = head.next;
            map.remove(lru.key);
            unlink(lru);
            return lru.key;
        }

        boolean contains(long key) {
            return map.containsKey(key);
        }

        int size() {
            return map.size();
        }

        Set<Long> keys() {
            return map.keySet();
        }

        void clear() {
            // Resets the sentinels. The old nodes become unreachable along with the map entries.
            map.clear();
            head.next = tail;
            tail.prev = head;
        }

        private void unlink(Node<V> node) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            // Clearing the node's pointers lets a detached node be attached elsewhere without
            // stale links.
            node.prev = null;
            node.next = null;
        }

        /**
         * Inserts the node just before the given node. Passing tail makes it the most recently
         * used.
         */
        private void linkBefore(Node<V> before, Node<V> node) {
            node.prev = before.prev;
            node.next = before;
            before.prev.next = node;
            before.prev = node;
        }
    }

    /**
     * key is final because the owning map is keyed by it, while value is mutable so addMru can
     * replace it in place.
     */
    private static final class Node<V> {
        final long key;
        V value;
        Node<V> prev;
        Node<V> next;

        Node(long key, V value) {
            this.key = key;
            this.value = value;
        }
    }

}

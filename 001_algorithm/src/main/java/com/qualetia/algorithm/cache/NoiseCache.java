package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.DebugTrace;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;

/**
 * Cache for procedural-noise biome lookups keyed by quart-coordinate, using
 * an Adaptive Replacement Cache (ARC) algorithm partitioned into 64
 * independently locked stripes selected by a hash of the coordinates.
 *
 * <p>ARC maintains <em>two</em> LRU lists (T1 = recency, T2 = frequency)
 * alongside their ghost counterparts (B1, B2), and dynamically re-balances
 * the split point {@code p} between them based on observed hit patterns:</p>
 *
 * <ul>
 *   <li>A hit in T1 moves the entry to T2; a hit in T2 refreshes it. Both
 *       return the biome immediately.</li>
 *   <li>A miss that hits a key in the ghost list B1 means we evicted
 *       something that would have been a hit had we kept more recency
 *       room &rarr; increase {@code p}.</li>
 *   <li>A miss that hits a key in B2 means we evicted something that would
 *       have been a hit had we kept more frequency room &rarr; decrease
 *       {@code p}.</li>
 *   <li>On insertion, a new key goes to T1; a key found in B1 or B2 goes
 *       to T2.</li>
 *   <li>On eviction, pick the LRU entry of T1 if {@code |T1| > p} (or T2 is
 *       empty), otherwise the LRU entry of T2; push the evicted key onto the
 *       corresponding ghost list (B1 or B2).</li>
 * </ul>
 */
public class NoiseCache {
    /**
     * stripeIndex reduces modulo this, and the contention bitmask splits stripes over two 32-bit
     * counter words, which covers exactly 64.
     */
    private static final int NUM_STRIPES = 64;

    private final BiFunction<Integer, Integer, BiomeType> noiseFunction;
    private final int maxSize;
    private final ArcStripe[] stripes;
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();

    // MC-frozen overrides: per-worker local cache for Phase 1 snapshot values.
    // These take priority over the freshly-computed noise function.
    static final ThreadLocal<LongOpenHashMap<BiomeType>> LOCAL_OVERRIDES =
        ThreadLocal.withInitial(() -> new LongOpenHashMap<>(16)); // Visible for testing

    // Next-tick warming data: maps region keys to the set of quart
    // coordinates recorded for that region. warmRegionByKey looks up this
    // map and warms the ARC cache with these quart coordinates.
    private final ConcurrentHashMap<Long, LongOpenHashSet> regionWarmData = new ConcurrentHashMap<>();

    /**
     * Per-thread scratch lets concurrent batchPopulate calls reuse arrays without sharing them.
     * The contents are meaningful only within one call.
     */
    private static final ThreadLocal<BatchScratch> BATCH_SCRATCH = ThreadLocal.withInitial(BatchScratch::new);

    private static final class BatchScratch {
        /**
         * Sixteen slots, one per quart of a chunk's 4x4 grid. The miss arrays need no more, since
         * at most all 16 positions miss.
         */
        final int[] qxs = new int[16];
        final int[] qzs = new int[16];
        final int[] stripeIndices = new int[16];
        final int[] missQx = new int[16];
        final int[] missQz = new int[16];
        // Per-miss ghost-list side: 0 = in neither ghost list, 1 = was in B1, 2 = was in B2.
        // Used by the commit step to choose between addMru(T1) and addMru(T2).
        final int[] missGhost = new int[16];
        final BiomeType[] computed = new BiomeType[16];
    }

    // Persistent scratch for batchPopulateQuartBounds, which handles bounding
    // boxes of arbitrary size. We group lookups per-stripe instead of globally
    // sorting so there is no fixed upper limit on the number of (qx,qz) pairs
    // per call.
    private static final ThreadLocal<BoundsBatchScratch> BOUNDS_BATCH_SCRATCH =
        ThreadLocal.withInitial(BoundsBatchScratch::new);

    private static final class BoundsBatchScratch {
        int[] qxs = new int[0];
        int[] qzs = new int[0];
        int[] stripeIndices = new int[0];
        int[] missQx = new int[0];
        int[] missQz = new int[0];
        int[] missGhost = new int[0];
        BiomeType[] computed = new BiomeType[0];

        void ensureCapacity(int capacity) {
            if (qxs.length >= capacity) {
                return;
            }
            // Growth at least doubles to limit reallocations. Old contents are not copied because
            // every call writes the arrays before reading them.
            int newCapacity = Math.max(capacity, qxs.length * 2);
            if (newCapacity == 0) { newCapacity = capacity; }
            qxs = new int[newCapacity];
            qzs = new int[newCapacity];
            stripeIndices = new int[newCapacity];
            missQx = new int[newCapacity];
            missQz = new int[newCapacity];
            missGhost = new int[newCapacity];
            computed = new BiomeType[newCapacity];
        }
    }

    public NoiseCache(BiFunction<Integer, Integer, BiomeType> noiseFunction, int maxSize) {
        this.noiseFunction = noiseFunction;
        this.maxSize = maxSize;
        // Capacity is spread so the stripes sum exactly to maxSize. For example, maxSize=1000
        // gives base 15 and remainder 40, so stripes 0..39 hold 16 and stripes 40..63 hold 15 (640
        // + 360).
        int baseCapacity = maxSize / NUM_STRIPES;
        int remainder = maxSize % NUM_STRIPES;
        this.stripes = new ArcStripe[NUM_STRIPES];
        for (int i = 0; i < NUM_STRIPES; i++) {
            int capacity = baseCapacity + (i < remainder ? 1 : 0);
            this.stripes[i] = new ArcStripe(capacity);
        }
    }

    private static long packCoords(int qx, int qz) {
        // qz is masked so a negative qz cannot sign-extend over the qx half. For example, qx=1,
        // qz=-1 packs to 0x00000001FFFFFFFF. Unpack with (int)(key >> 32) and (int)key.
        return ((long) qx << 32) | ((long) qz & 0xFFFFFFFFL);
    }

    private int stripeIndex(int qx, int qz) {
        // SplitMix64-style finalizer to spread coordinates evenly across stripes.
        long packed = ((long) qx << 32) | ((long) qz & 0xFFFFFFFFL);
        packed = (packed ^ (packed >>> 30)) * 0xbf58476d1ce4e5b9L;
        packed = (packed ^ (packed >>> 27)) * 0x94d049bb133111ebL;
        packed = packed ^ (packed >>> 31);
        // The unsigned shift clears the sign bit, so the remainder is always 0..63. A signed % on
        // a negative value would give a negative index.
        return (int)((packed >>> 1) % NUM_STRIPES);
    }

    public BiomeType getBiome(int qx, int qz) {
        long key = packCoords(qx, qz);
        boolean debugThis = DebugTrace.isTarget(key);

        // Check MC-frozen overrides first (Phase 1 snapshot values)
        LongOpenHashMap<BiomeType> tl = LOCAL_OVERRIDES.get();
        // The size check skips the hash probe when this thread has no overrides. An override is
        // counted as a hit and is never admitted to the stripes.
        if (tl.size() != 0) {
            BiomeType override = tl.get(key);
            if (override != null) {
                hits.increment();
                if (debugThis) {
                    DebugTrace.log("[NoiseCache] getBiome(" + qx + "," + qz + ") OVERRIDE = " + override.getMinecraftId());
                }
                return override;
            }
        }

        int si = stripeIndex(qx, qz);
        ArcStripe stripe = stripes[si];

        // ARC lookup under the stripe lock. Possible outcomes:
        //   T1/T2 hit                        -> return
        //   B1 hit (still missing main list) -> grow the recency side (increase p)
        //   B2 hit (still missing main list) -> grow the frequency side (decrease p)
        boolean inB1;
        boolean inB2;
        // tryLock comes first so an uncontended lookup takes the fast path. Only a failed attempt
        // falls through to the blocking path that records contention.
        if (stripe.lock.tryLock()) {
            try {
                // Check T1 (recency)
                Node<BiomeType> t1Node = stripe.t1.detach(key);
                if (t1Node != null) {
                    stripe.t2.attachMru(t1Node);
                    hits.increment();
                    if (debugThis) {
                        DebugTrace.log("[NoiseCache] getBiome(" + qx + "," + qz + ") HIT T1 = " + t1Node.value.getMinecraftId());
                    }
                    return t1Node.value;
                }
                // Check T2 (frequency)
                BiomeType t2Value = stripe.t2.moveToMru(key);
                if (t2Value != null) {
                    hits.increment();
                    if (debugThis) {
                        DebugTrace.log("[NoiseCache] getBiome(" + qx + "," + qz + ") HIT T2 = " + t2Value.getMinecraftId());
                    }
                    return t2Value;
                }
                // Adjust p based on ghost-list hits before we drop the lock.
                inB1 = stripe.b1.contains(key);
                inB2 = stripe.b2.contains(key);
                if (inB1) {
                    // The step size is the ratio of the other ghost list to this one, at least 1.
                    // With |B1|=2 and |B2|=10, a B1 hit raises p by 5, capped at capacity.
                    int delta = Math.max(1, stripe.b2.size() / Math.max(1, stripe.b1.size()));
                    stripe.p = Math.min(stripe.p + delta, stripe.capacity);
                    stripe.b1.remove(key);
                } else if (inB2) {
                    // This mirrors the B1 case. With |B1|=9 and |B2|=3, a B2 hit lowers p by 3,
                    // floored at 0.
                    int delta = Math.max(1, stripe.b1.size() / Math.max(1, stripe.b2.size()));
                    stripe.p = Math.max(stripe.p - delta, 0);
                    stripe.b2.remove(key);
                }
            } finally {
                stripe.lock.unlock();
            }
        } else {
            stripe.lock.lock();
            int[] cc = ProcessingCounters.get();
            // Contended lock: count the event and mark the stripe
            cc[ProcessingCounters.NOISE_CONTENDED_ACQUIRES]++;
            // An int shift in Java uses only the low five bits of the count, so for stripes 32..63
            // `1 << si` sets bit si-32 in the HIGH word. Stripe 40 sets bit 8 of
            // NOISE_CONTENDED_STRIPES_HIGH.
            cc[si < 32 ? ProcessingCounters.NOISE_CONTENDED_STRIPES : ProcessingCounters.NOISE_CONTENDED_STRIPES_HIGH] |= (1 << si);
            try {
                // Under contention, hits are read with peekValue. A T1 hit stays in T1 and neither
                // list's LRU order changes, unlike the tryLock path above.
                BiomeType t1Value = stripe.t1.peekValue(key);
                if (t1Value != null) {
                    hits.increment();
                    return t1Value;
                }
                BiomeType t2Value = stripe.t2.peekValue(key);
                if (t2Value != null) {
                    hits.increment();
                    return t2Value;
                }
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

        // --- Full miss ---
        BiomeType value = noiseFunction.apply(qx, qz);
        if (debugThis) {
            DebugTrace.log("[NoiseCache] getBiome(" + qx + "," + qz + ") MISS — noiseFunction returned " + value.getMinecraftId());
        }
        misses.increment();
        int[] mc = ProcessingCounters.get();
        // Miss counters: total, then per phase (slot 10 holds the current phase)
        mc[ProcessingCounters.NOISE_CACHE_MISSES]++;
        int phase = mc[ProcessingCounters.EXPLORATION_PHASE];
        if (phase == 1) {
            mc[ProcessingCounters.NOISE_CACHE_MISSES_PHASE1]++;
        } else if (phase == 2) {
            mc[ProcessingCounters.NOISE_CACHE_MISSES_PHASE2]++;
        }

        stripe.lock.lock();
        try {
            // Race condition check: another thread may have cached this key
            // while we were computing noise outside the lock.
            Node<BiomeType> existingNode = stripe.t1.detach(key);
            if (existingNode != null) {
                stripe.t2.attachMru(existingNode);
                return existingNode.value;
            }
            BiomeType existing = stripe.t2.moveToMru(key);
            if (existing != null) {
                return existing;
            }
            // Per ARC: admit to T2 if the key was in a ghost list (B1 or B2).
            if (inB1 || inB2) {
                stripe.ensureCapacity();
                stripe.t2.addMru(key, value);
            } else {
                // Fresh key -> T1.
                stripe.ensureCapacity();
                stripe.t1.addMru(key, value);
            }
            stripe.trimGhostLists();
            return value;
        } finally {
            stripe.lock.unlock();
        }
    }

    public boolean containsKey(int qx, int qz) {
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
    // LOCAL OVERRIDES — Phase 1 snapshot values held per worker thread.
    // getBiome checks these before the shared ARC stripes.
    // =========================================================================

    /**
     * Store a Phase 1 frozen biome result as a local override for the current
     * worker thread. This value takes priority over the shared ARC stripes in
     * {@link #getBiome(int, int)}.
     */
    public static void putLocalOverride(int qx, int qz, BiomeType value) {
        // The value goes into the calling thread's map only. Other worker threads never see it,
        // and it stays until clearLocalOverrides runs on this same thread.
        long key = packCoords(qx, qz);
        LOCAL_OVERRIDES.get().put(key, value);
    }

    /**
     * Clear all local overrides for the current worker thread.
     */
    public static void clearLocalOverrides() {
        LOCAL_OVERRIDES.get().clear();
    }

    // =========================================================================
    // BATCH PRE-POPULATION
    // =========================================================================

    /**
     * Pre-populate the ARC stripes for a chunk's 4x4 quart grid.
     *
     * <p>Batches lookups by stripe to reduce lock contention. Groups of entries
     * in the same stripe are locked once, then committed once. Stripe grouping
     * uses lightweight insertion sort &mdash; no object allocation, no comparator,
     * no hashtable.</p>
     *
     * @return number of quart positions that were already cached (hits)
     */
    public int batchPopulate(int chunkX, int chunkZ) {
        // Four quarts per chunk axis. For example, chunkX=-2 gives baseQx=-8, covering qx -8..-5.
        int baseQx = chunkX * 4;
        int baseQz = chunkZ * 4;
        int totalHits = 0;

        BatchScratch scratch = BATCH_SCRATCH.get();
        int[] qxs = scratch.qxs;
        int[] qzs = scratch.qzs;
        int[] stripeIndices = scratch.stripeIndices;
        int[] missQx = scratch.missQx;
        int[] missQz = scratch.missQz;
        int[] missGhost = scratch.missGhost;
        BiomeType[] computed = scratch.computed;

        // Phase 1: Collect all 16 positions
        int k = 0;
        for (int dx = 0; dx < 4; dx++) {
            for (int dz = 0; dz < 4; dz++) {
                qxs[k] = baseQx + dx;
                qzs[k] = baseQz + dz;
                stripeIndices[k] = stripeIndex(qxs[k], qzs[k]);
                k++;
            }
        }

        // Phase 2: Insertion sort by stripeIndex (parallel arrays).
        for (int i = 1; i < 16; i++) {
            int si = stripeIndices[i];
            int qx = qxs[i];
            int qz = qzs[i];
            int j = i - 1;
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

        // Phase 3: Process groups of same-stripe entries sequentially.
        int groupStart = 0;
        while (groupStart < 16) {
            int currentStripe = stripeIndices[groupStart];
            int groupEnd = groupStart + 1;
            // Find extent of the group (same stripeIndex)
            while (groupEnd < 16 && stripeIndices[groupEnd] == currentStripe) {
                groupEnd++;
            }

            ArcStripe stripe = stripes[currentStripe];

            // Single lock-per-group: handle ARC reads and ghost-list updates for
            // all entries in the stripe and collect the (qx, qz, ghostState)
            // misses on the way.
            int hitCount = 0;
            int missCount = 0;
            stripe.lock.lock();
            try {
                for (int i = groupStart; i < groupEnd; i++) {
                    long key = packCoords(qxs[i], qzs[i]);
                    // The hit and ghost handling matches getBiome's uncontended path. The ghost
                    // side of each miss is saved in missGhost for the commit step.
                    Node<BiomeType> t1Node = stripe.t1.detach(key);
                    if (t1Node != null) {
                        stripe.t2.attachMru(t1Node);
                        hitCount++;
                        if (DebugTrace.isTarget(key)) {
                            DebugTrace.log("[NoiseCache] batchPopulate HIT T1(" + qxs[i] + "," + qzs[i] + ") = " + t1Node.value.getMinecraftId() + " chunk(" + chunkX + "," + chunkZ + ")");
                        }
                    } else {
                        BiomeType t2Value = stripe.t2.moveToMru(key);
                        if (t2Value != null) {
                            hitCount++;
                            if (DebugTrace.isTarget(key)) {
                                DebugTrace.log("[NoiseCache] batchPopulate HIT T2(" + qxs[i] + "," + qzs[i] + ") = " + t2Value.getMinecraftId() + " chunk(" + chunkX + "," + chunkZ + ")");
                            }
                        } else {
                            // Miss: snapshot ghost-hit state and adjust p.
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
                            missCount++;
                        }
                    }
                }
            } finally {
                stripe.lock.unlock();
            }

            if (hitCount > 0) {
                hits.add(hitCount);
                totalHits += hitCount;
            }

            if (missCount == 0) {
                groupStart = groupEnd;
                continue;
            }

            // Compute noise outside any lock (independent per position).
            for (int i = 0; i < missCount; i++) {
                computed[i] = noiseFunction.apply(missQx[i], missQz[i]);
                long dbgKey = packCoords(missQx[i], missQz[i]);
                if (DebugTrace.isTarget(dbgKey)) {
                    DebugTrace.log("[NoiseCache] batchPopulate MISS — noiseFunction(" + missQx[i] + "," + missQz[i] + ") = " + computed[i].getMinecraftId() + " chunk(" + chunkX + "," + chunkZ + ") thread=" + Thread.currentThread().getName());
                }
            }
            misses.add(missCount);

            // Re-acquire stripe.lock once to commit all misses for this stripe.
            stripe.lock.lock();
            try {
                for (int i = 0; i < missCount; i++) {
                    long key = packCoords(missQx[i], missQz[i]);
                    BiomeType value = computed[i];
                    int ghostState = missGhost[i];
                    // Re-check in case another thread admitted this key while
                    // the noise function was executing outside the lock.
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
                // Ghost lists are trimmed once per group, after all of its admissions.
                stripe.trimGhostLists();
            } finally {
                stripe.lock.unlock();
            }

            groupStart = groupEnd;
        }

        return totalHits;
    }

    /**
     * Pre-populate the ARC stripes for an arbitrary AABB range in quart coordinates,
     * using the same per-stripe grouped pattern as {@link #batchPopulate(int, int)}.
     *
     * <p>Unlike batchPopulate, which handles a fixed 4×4 chunk grid with fixed-size
     * scratch arrays, this method handles bounding boxes of arbitrary size by
     * using the growable {@link #BOUNDS_BATCH_SCRATCH} scratch arrays. Stripe
     * grouping uses a linear scan over the 64 stripes instead of insertion sort.</p>
     *
     * @param minQx  minimum quart X (inclusive)
     * @param minQz  minimum quart Z (inclusive)
     * @param maxQx  maximum quart X (inclusive)
     * @param maxQz  maximum quart Z (inclusive)
     * @return number of quart positions that were already cached (hits)
     */
    public int batchPopulateQuartBounds(
            int minQx, int minQz,
            int maxQx, int maxQz) {

        // Empty or inverted bounds do nothing and report 0 hits.
        if (maxQx < minQx || maxQz < minQz) {
            return 0;
        }

        int width  = maxQx - minQx + 1;
        int height = maxQz - minQz + 1;
        int count  = width * height;
        // This also catches a width*height product that wrapped to zero or negative.
        if (count <= 0) {
            return 0;
        }

        BoundsBatchScratch scratch = BOUNDS_BATCH_SCRATCH.get();
        // The arrays grow to at least count. A stripe's missCount never exceeds count, so the miss
        // arrays are large enough as well.
        scratch.ensureCapacity(count);
        int[] qxs            = scratch.qxs;
        int[] qzs            = scratch.qzs;
        int[] stripeIndices  = scratch.stripeIndices;
        int[] missQx         = scratch.missQx;
        int[] missQz         = scratch.missQz;
        int[] missGhost      = scratch.missGhost;
        BiomeType[] computed = scratch.computed;

        // --- Phase 1: Collect all (qx, qz) pairs from the bounding box. ---
        int k = 0;
        for (int qx = minQx; qx <= maxQx; qx++) {
            for (int qz = minQz; qz <= maxQz; qz++) {
                qxs[k] = qx;
                qzs[k] = qz;
                stripeIndices[k] = stripeIndex(qx, qz);
                k++;
            }
        }
        // Grouping is done below by a linear scan per stripe
        // (stripeIndices[i] == currentStripe) with no object allocation.

        // --- Phase 2: Process per-stripe, collecting misses under single lock. ---
        int totalHits = 0;

        // Every one of the 64 stripes is locked and the whole array scanned for it. The cost is
        // therefore 64 * count comparisons, even for a small box.
        for (int currentStripe = 0; currentStripe < NUM_STRIPES; currentStripe++) {
            ArcStripe stripe = stripes[currentStripe];

            // Single lock-per-stripe: handle ARC reads and collect misses.
            int hitCount  = 0;
            int missCount = 0;
            stripe.lock.lock();
            try {
                for (int i = 0; i < count; i++) {
                    if (stripeIndices[i] != currentStripe) {
                        continue;
                    }
                    long key = packCoords(qxs[i], qzs[i]);
                    Node<BiomeType> t1Node = stripe.t1.detach(key);
                    if (t1Node != null) {
                        stripe.t2.attachMru(t1Node);
                        hitCount++;
                        continue;
                    }
                    BiomeType t2Value = stripe.t2.moveToMru(key);
                    if (t2Value != null) {
                        hitCount++;
                        continue;
                    }
                    // Miss: snapshot ghost-hit state and adjust p.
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
                    missQx[missCount]    = qxs[i];
                    missQz[missCount]    = qzs[i];
                    missGhost[missCount] = ghostState;
                    missCount++;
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

            // Compute noise outside the lock (independent per position).
            for (int i = 0; i < missCount; i++) {
                // computed is overwritten for each stripe, so only the current stripe's values are
                // live here.
                computed[i] = noiseFunction.apply(missQx[i], missQz[i]);
            }
            misses.add(missCount);

            // Re-acquire stripe lock to commit all misses for this stripe.
            stripe.lock.lock();
            try {
                for (int i = 0; i < missCount; i++) {
                    long key = packCoords(missQx[i], missQz[i]);
                    BiomeType value    = computed[i];
                    int       ghostState = missGhost[i];
                    // Re-check in case another thread admitted this key while
                    // the noise function was executing outside the lock.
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

        return totalHits;
    }

    // =========================================================================
    // NEXT-TICK WARMING
    // =========================================================================

    /**
     * Warm the ARC stripes for all given quart coordinates.
     *
     * <p>The warm loop computes the biome for each quart through the standard
     * getBiome path, so the results are admitted into the ARC stripes and later
     * queries for these quarts avoid on-demand noise computation.</p>
     *
     * @param regionQuarts quart coordinates, each packed as
     *                     {@code (qx << 32) | (qz & 0xFFFFFFFF)}
     */
    public void warmRegion(LongOpenHashSet regionQuarts) {
        if (regionQuarts == null) {
            return;
        }
        int size = regionQuarts.size();
        if (size == 0) {
            return;
        }
        // The keys are copied into a fresh array sized to the set. The loop runs over the n keys
        // that copyKeysTo reports.
        long[] scratch = new long[size];
        int n = regionQuarts.copyKeysTo(scratch);
        for (int i = 0; i < n; i++) {
            long packed = scratch[i];
            // This is the inverse of packCoords. The arithmetic shift restores a negative qx, and
            // the int cast keeps the low 32 bits as qz.
            int qx = (int) (packed >> 32);
            int qz = (int) packed;
            // Warming goes through getBiome, so this thread's overrides apply and the hit and miss
            // counters move as for ordinary lookups.
            getBiome(qx, qz);
        }
    }

    /**
     * Associate a region key with a set of quart coordinates so that they can
     * later be warmed via {@link #warmRegionByKey(long)}. An existing
     * association for the key is kept.
     *
     * @param regionKey the packed region key to store the association under
     * @param regionQuarts quart coordinates to warm for this region
     */
    public void recordRegionQuartsForWarming(long regionKey, LongOpenHashSet regionQuarts) {
        if (regionQuarts == null) {
            return;
        }
        // The set is stored by reference, and the first set recorded for a key is kept. Later
        // calls for the same key are ignored until clear() empties the map.
        regionWarmData.putIfAbsent(regionKey, regionQuarts);
    }
    /**
     * Retrieve and warm the recorded quarts for a specific region key.
     *
     * @param regionKey the packed region key
     * @return true if data existed and was warmed
     */
    public boolean warmRegionByKey(long regionKey) {
        // The entry is left in place, so the same region can be warmed again.
        LongOpenHashSet quarts = regionWarmData.get(regionKey);
        if (quarts == null) {
            return false;
        }
        warmRegion(quarts);
        return true;
    }
    /**
     * Returns true if there is stored warm data for the given region key.
     *
     * @param regionKey packed region key
     * @return true if stored data exists for this region
     */
    public boolean hasRegionWarmDataForTesting(long regionKey) {
        return regionWarmData.containsKey(regionKey);
    }

    public int size() {
        int total = 0;
        // Stripes are locked one at a time, not together. Under concurrent writes, the total may
        // match no single moment.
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

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Like size(), this gathers stripe by stripe. Each stripe's keys are copied into the result
     * while that stripe's lock is held.
     */
    public Set<Long> getKeys() {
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

    public boolean remove(long packedKey) {
        int qx = (int) (packedKey >> 32);
        int qz = (int) packedKey;
        ArcStripe stripe = stripes[stripeIndex(qx, qz)];
        stripe.lock.lock();
        try {
            // Removal drops the entry without recording it in a ghost list or changing p.
            BiomeType v = stripe.t1.remove(packedKey);
            if (v != null) {
                return true;
            }
            v = stripe.t2.remove(packedKey);
            return v != null;
        } finally {
            stripe.lock.unlock();
        }
    }

    public void clear() {
        for (ArcStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                stripe.t1.clear();
                stripe.t2.clear();
                stripe.b1.clear();
                stripe.b2.clear();
                // p returns to 0 along with the lists. Hit and miss counters are kept;
                // resetCounters clears those.
                stripe.p = 0;
            } finally {
                stripe.lock.unlock();
            }
        }
        // Recorded warm data is dropped too, so warmRegionByKey returns false until regions are
        // recorded again.
        regionWarmData.clear();
    }

    public long getHits() {
        return hits.sum();
    }

    public long getMisses() {
        return misses.sum();
    }

    public void resetCounters() {
        hits.reset();
        misses.reset();
    }

    // =========================================================================
    // INNER CLASSES
    // =========================================================================

    /**
     * One of 64 independently-locked ARC stripes. Each stripe owns its own
     * T1/T2 lists and ghost lists B1/B2 with per-stripe capacities.
     */
    private static final class ArcStripe {
        final ReentrantLock lock = new ReentrantLock();
        final int capacity;
        final LruList<BiomeType> t1 = new LruList<>();
        final LruList<BiomeType> t2 = new LruList<>();
        /**
         * Ghost lists track keys only; their stored values are always null.
         */
        final LruList<Void> b1 = new LruList<>();
        final LruList<Void> b2 = new LruList<>();
        /**
         * p is the target size of T1. The ghost-hit updates keep it within 0..capacity.
         */
        int p = 0;

        ArcStripe(int capacity) {
            this.capacity = capacity;
        }

        void ensureCapacity() {
            // Every caller adds exactly one entry right after this. Evicting at most one therefore
            // keeps |T1|+|T2| no larger than capacity.
            if (t1.size() + t2.size() >= capacity) {
                evictOne();
            }
        }

        private void evictOne() {
            // T1 gives up its LRU entry when it holds more than its target p, or when T2 is empty.
            // With p=3, |T1|=5 and |T2|=2, the victim comes from T1.
            if (t1.size() > 0 && (t1.size() > p || t2.size() == 0)) {
                long evicted = t1.removeLru();
                // removeLru returns NO_KEY on an empty list. This check keeps that sentinel out of
                // the ghost lists.
                if (evicted != Long.MIN_VALUE) {
                    b1.addMru(evicted, null);
                }
            } else if (t2.size() > 0) {
                long evicted = t2.removeLru();
                if (evicted != Long.MIN_VALUE) {
                    b2.addMru(evicted, null);
                }
            }
        }

        void trimGhostLists() {
            // After a commit, B1 and B2 together hold at most capacity keys. The longer list is
            // trimmed first, and a tie trims B2.
            while (b1.size() + b2.size() > capacity) {
                if (b1.size() > b2.size()) {
                    b1.removeLru();
                } else {
                    b2.removeLru();
                }
            }
        }
    }

    /**
     * LRU queue keyed by packed quart coordinates. The sentinel nodes head
     * and tail are kept inside the class; MRU insertions attach before the
     * tail, LRU removals pop the node after the head.
     */
    private static final class LruList<V> {
        private final LongOpenHashMap<Node<V>> map = new LongOpenHashMap<>(16);
        /**
         * Head and tail sentinels mean linkBefore and unlink never see a null neighbour, even on
         * an empty list.
         */
        private final Node<V> head = new Node<>(0, null);
        private static final long NO_KEY = Long.MIN_VALUE;
        private final Node<V> tail = new Node<>(0, null);

        LruList() {
            head.next = tail;
            tail.prev = head;
        }

        /** Update value of existing entry without moving it. */
        boolean updateValue(long key, V value) {
            Node<V> node = map.get(key);
            if (node == null) {
                return false;
            }
            node.value = value;
            return true;
        }

        /** Insert at MRU position or move existing to MRU; returns the previous value or null. */
        V addMru(long key, V value) {
            Node<V> existing = map.get(key);
            if (existing != null) {
                // An existing key gets the new value and moves to MRU, so the map never holds two
                // nodes for one key.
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

        /** Remove by key. Returns the stored value, or null if absent. */
        V remove(long key) {
            Node<V> node = map.remove(key);
            if (node == null) {
                return null;
            }
            unlink(node);
            return node.value;
        }

        /** Return the stored value or null without changing LRU order. */
        V peekValue(long key) {
            Node<V> node = map.get(key);
            return node != null ? node.value : null;
        }

        /** Move to MRU and return the stored value. Null if absent. */
        V moveToMru(long key) {
            Node<V> node = map.get(key);
            if (node == null) {
                return null;
            }
            unlink(node);
            linkBefore(tail, node);
            return node.value;
        }

        /** Detach a node from the list (for T1&rarr;T2 migration) without destroying its value. */
        Node<V> detach(long key) {
            // The same node is returned, so T1-to-T2 migration moves it without allocating.
            Node<V> node = map.remove(key);
            if (node == null) {
                return null;
            }
            unlink(node);
            return node;
        }

        /** Attach an already-constructed node at MRU (for T1&rarr;T2 migration). */
        void attachMru(Node<V> node) {
            // There is no check for an existing entry with the same key. Callers attach only a
            // node just detached from T1, after finding the key missing from T2.
            map.put(node.key, node);
            linkBefore(tail, node);
        }

        /** Drop the LRU entry. Returns the evicted key, or NO_KEY. */
        long removeLru() {
            // An empty list has head linked directly to tail.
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
            map.clear();
            // Resetting the sentinels unlinks all nodes at once. The old nodes become unreachable
            // through the list along with the cleared map.
            head.next = tail;
            tail.prev = head;
        }

        private void unlink(Node<V> n) {
            n.prev.next = n.next;
            n.next.prev = n.prev;
            // The links of a detached node are cleared, so it no longer references its former
            // neighbours.
            n.prev = null;
            n.next = null;
        }

        private void linkBefore(Node<V> before, Node<V> n) {
            n.prev = before.prev;
            n.next = before;
            before.prev.next = n;
            before.prev = n;
        }
    }

    private static final class Node<V> {
        /**
         * The key is fixed for the node's lifetime because the map entry is keyed by it. Only the
         * value and links change.
         */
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

package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.StabilityStatus;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bounded stability cache using a segmented LRU (SLRU) policy.
 *
 * <p>Each stripe keeps two segments:
 * <ul>
 *   <li><b>Protected</b> — stable results and context-independent replaced
 *       results, plus entries promoted by a probationary hit.</li>
 *   <li><b>Probationary</b> — everything else.</li>
 * </ul>
 * Both segments are real LRU lists: a hit in probationary promotes to
 * protected; overflow from protected demotes its LRU entry to probationary.</p>
 *
 * <p>Concurrency: 16 independent segment pairs, each guarded by its own lock.
 * The total capacity {@code maxSize} is split across the stripes.
 * {@link #getKeys} iterates all stripes to build a snapshot, which is O(N)
 * over the entire cache.</p>
 */
public class StabilityCache {

    private static final int NUM_STRIPES = 16;
    // Share of each stripe's capacity reserved for the protected segment.
    private static final double PROTECTED_RATIO = 0.8;

    private final int maxSize;
    private final SlruStripe[] stripes;
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();

    public StabilityCache(int maxSize) {
        this.maxSize = maxSize;
        int baseCapacity = maxSize / NUM_STRIPES;
        int remainder = maxSize % NUM_STRIPES;
        this.stripes = new SlruStripe[NUM_STRIPES];
        for (int i = 0; i < NUM_STRIPES; i++) {
            // The first maxSize % 16 stripes take one extra slot, so capacities add up to maxSize
            // exactly: maxSize 100 gives four stripes of 7 and twelve of 6. Below 16, some stripes
            // get capacity 0.
            int capacity = baseCapacity + (i < remainder ? 1 : 0);
            stripes[i] = new SlruStripe(capacity);
        }
    }

    /**
     * Pack quantized coordinates into a long key.
     * Each coordinate is packed as one 32-bit half.
     */
    private static long packCoords(int qx, int qz) {
        // The low half is masked so a negative qz does not sign-extend over the qx half; qx = 1,
        // qz = -1 packs to 0x00000001_FFFFFFFF.
        return ((long) qx << 32) | (qz & 0xFFFFFFFFL);
    }

    /**
     * Compute stripe index for a key based on quantized coordinates.
     * <p>
     * Hashes the packed coordinates via a SplitMix64-style finalizer then maps
     * to one of the stripes, so sequential coordinates spread across stripes.
     * </p>
     */
    private int stripeIndex(int qx, int qz) {
        // This layout must match packCoords and the unpacking in batchSetStatus and remove;
        // otherwise a key would be looked up in a different stripe than the one it was stored in.
        long packed = ((long) qx << 32) | (qz & 0xFFFFFFFFL);
        // SplitMix64 finalizer for uniform bit distribution
        packed = (packed ^ (packed >>> 30)) * 0xbf58476d1ce4e5b9L;
        packed = (packed ^ (packed >>> 27)) * 0x94d049bb133111ebL;
        packed = packed ^ (packed >>> 31);
        // The unsigned shift clears the sign bit, so the remainder is never negative and always
        // falls in 0..15.
        return (int) ((packed >>> 1) % NUM_STRIPES);
    }

    public StabilityStatus getStatus(int qx, int qz) {
        long key = packCoords(qx, qz);
        SlruStripe stripe = stripes[stripeIndex(qx, qz)];
        stripe.lock.lock();
        try {
            StabilityStatus value = stripe.protectedSeg.moveToMru(key);
            if (value != null) {
                hits.increment();
                return value;
            }
            // Detaching first frees a probationary slot. A protected entry demoted by this
            // promotion then fits back in without evicting anything, so the stripe's total count
            // is unchanged.
            LruList.Node probNode = stripe.probationary.detach(key);
            if (probNode != null) {
                stripe.addToProtectedWithNode(probNode);
                hits.increment();
                return probNode.value;
            }
            misses.increment();
            return null;
        } finally {
            stripe.lock.unlock();
        }
    }

    public void setStatus(int qx, int qz, StabilityStatus status) {
        long key = packCoords(qx, qz);
        int si = stripeIndex(qx, qz);
        SlruStripe stripe = stripes[si];

        // Slot 13 records which stripes were touched.
        ProcessingCounters.get()[ProcessingCounters.STABILITY_STRIPE_MASK] |= (1 << si);

        stripe.lock.lock();
        try {
            // Already present — skip.
            if (stripe.protectedSeg.contains(key) || stripe.probationary.contains(key)) {
                // The first status written for a key wins; a later write neither replaces it nor
                // refreshes its recency.
                return;
            }

            // Room is made before the segment add, which may still demote protected's LRU into
            // probationary and evict probationary's LRU.
            stripe.ensureCapacity();

            if (status.isStable() ||
                (status instanceof StabilityStatus.Replaced r && r.contextIndependent())) {
                stripe.addToProtected(key, status);
            } else {
                stripe.addToProbationary(key, status);
            }
        } finally {
            stripe.lock.unlock();
        }
    }

    /**
     * Bulk-write a list of quantized keys with the same status.
     * Groups keys by stripe to minimize lock acquisitions.
     */
    public void batchSetStatus(long[] keys, int count, StabilityStatus status) {
        int[] stripeIndicesArr = batchStripeIndices.get();
        long[] sortedKeys = batchKeys.get();
        // The scratch arrays belong to the thread and are reused across calls. Both are replaced
        // together so they stay the same length, which the single length check relies on.
        if (stripeIndicesArr.length < count) {
            stripeIndicesArr = new int[count];
            batchStripeIndices.set(stripeIndicesArr);
            sortedKeys = new long[count];
            batchKeys.set(sortedKeys);
        }

        int[] counters = ProcessingCounters.get();
        for (int i = 0; i < count; i++) {
            long key = keys[i];
            sortedKeys[i] = key;
            // Unpacking mirrors packCoords: the signed shift restores a negative qx, and the int
            // cast keeps the low 32 bits as qz.
            int qx = (int) (key >> 32);
            int qz = (int) key;
            int si = stripeIndex(qx, qz);
            stripeIndicesArr[i] = si;
            counters[ProcessingCounters.STABILITY_STRIPE_MASK] |= (1 << si);
        }

        // Insertion sort by stripe index
        for (int i = 1; i < count; i++) {
            // The insertion sort is stable, so keys within one stripe keep their input order; with
            // only 16 possible indices, equal runs end quickly.
            int si = stripeIndicesArr[i];
            long k = sortedKeys[i];
            int j = i - 1;
            while (j >= 0 && stripeIndicesArr[j] > si) {
                stripeIndicesArr[j + 1] = stripeIndicesArr[j];
                sortedKeys[j + 1] = sortedKeys[j];
                j--;
            }
            stripeIndicesArr[j + 1] = si;
            sortedKeys[j + 1] = k;
        }

        boolean isStable = status.isStable();
        // Computed once because every key in the batch shares the status; it must choose the
        // segment the same way setStatus does.
        boolean isProtected = isStable
                || (status instanceof StabilityStatus.Replaced r && r.contextIndependent());

        // Single lock acquisition per stripe group
        int groupStart = 0;
        // Stripes are visited in ascending order and only one lock is held at a time. A count of 0
        // takes no lock.
        while (groupStart < count) {
            int currentStripe = stripeIndicesArr[groupStart];
            int groupEnd = groupStart + 1;
            while (groupEnd < count && stripeIndicesArr[groupEnd] == currentStripe) {
                groupEnd++;
            }

            SlruStripe stripe = stripes[currentStripe];
            stripe.lock.lock();
            try {
                for (int i = groupStart; i < groupEnd; i++) {
                    long key = sortedKeys[i];
                    // Same skip rule as setStatus: an entry already present, including a duplicate
                    // key earlier in this batch, is left as it is.
                    if (stripe.protectedSeg.contains(key) || stripe.probationary.contains(key)) {
                        continue;
                    }
                    stripe.ensureCapacity();
                    if (isProtected) {
                        stripe.addToProtected(key, status);
                    } else {
                        stripe.addToProbationary(key, status);
                    }
                }
            } finally {
                stripe.lock.unlock();
            }
            groupStart = groupEnd;
        }
    }

    /**
     * Arrays start at 2048 slots; a larger batch replaces them with arrays of exactly count
     * entries.
     */
    private static final ThreadLocal<int[]> batchStripeIndices = ThreadLocal.withInitial(() -> new int[2048]);
    private static final ThreadLocal<long[]> batchKeys = ThreadLocal.withInitial(() -> new long[2048]);

    /**
     * Check if a quantized position is on a chunk boundary, i.e. its
     * coordinate modulo 4 is 0 or 3 on either axis.
     */
    private static boolean isChunkBoundary(int qx, int qz) {
        // floorMod keeps the local offset in 0..3 for negative coordinates: qx = -1 gives 3, and
        // qx = -4 gives 0.
        int localX = Math.floorMod(qx, 4);
        int localZ = Math.floorMod(qz, 4);
        return localX == 0 || localX == 3 || localZ == 0 || localZ == 3;
    }

    /** Returns the current number of entries in the cache. */
    public int size() {
        // Stripes are locked one at a time, so under concurrent writes the total need not match
        // any single moment.
        int total = 0;
        for (SlruStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                total += stripe.probationary.size() + stripe.protectedSeg.size();
            } finally {
                stripe.lock.unlock();
            }
        }
        return total;
    }

    /** Returns the configured maximum size of the cache. */
    public int getMaxSize() {
        return maxSize;
    }

    /** Returns the total cache hit count since last reset. */
    public long getHits() {
        return hits.sum();
    }

    /** Returns the total cache miss count since last reset. */
    public long getMisses() {
        return misses.sum();
    }

    /** Resets hit/miss counters to zero. */
    public void resetCounters() {
        // Increments that race with a reset may land on either side of it.
        hits.reset();
        misses.reset();
    }

    /**
     * Returns a snapshot of all packed keys currently in the cache.
     */
    public Set<Long> getKeys() {
        // Keys are copied into a new set while each stripe is locked, so later cache changes do
        // not show in the result; like size(), this is not atomic across stripes.
        Set<Long> keys = new HashSet<>();
        for (SlruStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                keys.addAll(stripe.probationary.keys());
                keys.addAll(stripe.protectedSeg.keys());
            } finally {
                stripe.lock.unlock();
            }
        }
        return keys;
    }

    /**
     * Removes a specific entry from the cache by packed key.
     * @return true if the entry was present and removed
     */
    public boolean remove(long packedKey) {
        int qx = (int) (packedKey >> 32);
        int qz = (int) packedKey;
        SlruStripe stripe = stripes[stripeIndex(qx, qz)];
        stripe.lock.lock();
        try {
            // A key lives in at most one segment, so stopping after the first removal is enough.
            // Hit and miss counters are not touched.
            if (stripe.probationary.remove(packedKey) != null) return true;
            return stripe.protectedSeg.remove(packedKey) != null;
        } finally {
            stripe.lock.unlock();
        }
    }

    /** Clears all entries from the cache. */
    public void clear() {
        // Only entries are cleared; hit and miss counters keep their values.
        for (SlruStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                stripe.probationary.clear();
                stripe.protectedSeg.clear();
            } finally {
                stripe.lock.unlock();
            }
        }
    }

    // ==================== SLRU Stripe ====================

    /**
     * One SLRU stripe: independent protected/probationary LRU segments.
     * All mutations are serialized by {@link #lock}.
     */
    private static final class SlruStripe {
        final ReentrantLock lock = new ReentrantLock();
        final int capacity;
        final int protectedMax;
        final int probationaryMax;
        final LruList probationary = new LruList();
        final LruList protectedSeg = new LruList();

        SlruStripe(int capacity) {
            this.capacity = capacity;
            // The cast truncates, so capacity 7 gives protectedMax 5 and probationaryMax 2, and
            // capacity 1 gives 0 and 1.
            this.protectedMax = (int) (capacity * PROTECTED_RATIO);
            this.probationaryMax = capacity - protectedMax;
        }

        /** Insert/refresh a key into the protected segment, demoting LRU on overflow. */
        void addToProtected(long key, StabilityStatus value) {
            // Demoting before the add keeps protected at or under protectedMax. When protectedMax
            // is 0 and the segment is empty, nothing is demoted and one entry is kept.
            if (protectedSeg.size() >= protectedMax) {
                LruList.Node demoted = protectedSeg.removeLruNode();
                if (demoted != null) addToProbationaryWithNode(demoted);
            }
            protectedSeg.addMru(key, value);
        }

        /** Insert/refresh a key into the probationary segment, evicting its LRU on overflow. */
        void addToProbationary(long key, StabilityStatus value) {
            if (probationary.size() >= probationaryMax) {
                probationary.removeLru();
            }
            probationary.addMru(key, value);
        }

        /** Ensure total capacity headroom for one new entry. */
        void ensureCapacity() {
            // Probationary entries go first; protected ones are evicted only when probationary is
            // empty. With capacity 0 the loop empties the stripe and breaks, and the add that
            // follows still stores one entry.
            while (probationary.size() + protectedSeg.size() >= capacity) {
                if (probationary.size() > 0) {
                    probationary.removeLru();
                } else if (protectedSeg.size() > 0) {
                    protectedSeg.removeLru();
                } else break;
            }
        }

        /** Like {@link #addToProtected} but re-uses an already-created Node (from a probationary hit). */
        void addToProtectedWithNode(LruList.Node node) {
            if (protectedSeg.size() >= protectedMax) {
                LruList.Node demoted = protectedSeg.removeLruNode();
                if (demoted != null) addToProbationaryWithNode(demoted);
            }
            protectedSeg.attachMru(node);
        }

        /** Like {@link #addToProbationary} but re-uses an already-created Node (from protected demotion). */
        void addToProbationaryWithNode(LruList.Node node) {
            if (probationary.size() >= probationaryMax) {
                probationary.removeLru();
            }
            probationary.attachMru(node);
        }
    }

    /**
     * A simple doubly-linked LRU list backed by a {@link LongOpenHashMap}.
     * Not thread-safe — callers must hold the owning stripe's lock.
     * Uses sentinel head/tail nodes for branch-free insert/remove.
     */
    private static final class LruList {

        /** Key/value snapshot of a removed entry. */
        private record LruEntry(long key, StabilityStatus value) {}

        static final class Node {
            final long key;
            StabilityStatus value;
            Node prev, next;
            Node(long key, StabilityStatus value) { this.key = key; this.value = value; }
        }

        private final LongOpenHashMap<Node> map = new LongOpenHashMap<>(16);
        /**
         * The sentinels are never put in the map, so their key 0 does not collide with a stored
         * key 0.
         */
        private final Node head = new Node(0, null);
        private final Node tail = new Node(0, null);

        LruList() {
            head.next = tail;
            tail.prev = head;
        }

        /** Insert key as MRU, or move an existing key's node to MRU. */
        void addMru(long key, StabilityStatus value) {
            Node existing = map.get(key);
            if (existing != null) {
                existing.value = value;
                unlink(existing);
                linkBefore(tail, existing);
                return;
            }
            Node node = new Node(key, value);
            map.put(key, node);
            linkBefore(tail, node);
        }

        /** Remove key, returning its value or null. */
        StabilityStatus remove(long key) {
            Node node = map.remove(key);
            if (node == null) return null;
            unlink(node);
            return node.value;
        }

        /** Move an existing key to MRU, returning its value or null. */
        StabilityStatus moveToMru(long key) {
            Node node = map.get(key);
            if (node == null) return null;
            unlink(node);
            linkBefore(tail, node);
            return node.value;
        }

        /** Detach a Node from this list (removes from map too). Returns the Node for re-attachment, or null. */
        Node detach(long key) {
            Node node = map.remove(key);
            if (node == null) return null;
            unlink(node);
            return node;
        }

        /** Attach an existing Node as MRU in this list. Caller must have removed it from the source list. */
        void attachMru(Node node) {
            // The node must already be unlinked, as detach and removeLruNode leave it; otherwise
            // two lists would share it.
            map.put(node.key, node);
            linkBefore(tail, node);
        }

        /** Remove and return the LRU Node, or null if empty. */
        Node removeLruNode() {
            if (head.next == tail) return null;
            Node lru = head.next;
            map.remove(lru.key);
            unlink(lru);
            return lru;
        }

        /** Remove the LRU entry. No-op if empty. */
        void removeLru() {
            if (head.next == tail) return;
            Node lru = head.next;
            map.remove(lru.key);
            unlink(lru);
        }

        /** Remove and return the LRU entry, or null if empty. */
        LruEntry removeLruEntry() {
            if (head.next == tail) return null;
            Node lru = head.next;
            map.remove(lru.key);
            unlink(lru);
            return new LruEntry(lru.key, lru.value);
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
            // Resetting the sentinels drops every node at once; the old nodes keep their links but
            // are no longer reachable from this list.
            head.next = tail;
            tail.prev = head;
        }

        private void unlink(Node node) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            // Nulling the links keeps a detached node from carrying stale neighbours into
            // attachMru.
            node.prev = null;
            node.next = null;
        }

        private void linkBefore(Node before, Node node) {
            node.prev = before.prev;
            node.next = before;
            // before.prev.next must be set before before.prev is overwritten, or the old
            // predecessor would be lost.
            before.prev.next = node;
            before.prev = node;
        }
    }
}

/*
 * Caches a width value for each quart, computed by a breadth-first ring search outward from that
 * quart until a quart of another biome is found or a distance cap is reached. Each key goes to one
 * of sixteen stripes, chosen by a bit mix of its packed coordinates. Each stripe has its own lock,
 * a hash map from key to node, and a doubly linked recency list between two sentinels. On a miss,
 * the width is computed outside the lock, and the stripe is then checked again before the value is
 * inserted. The search reuses per-thread frontier arrays and a visited set across calls.
 */
package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * WidthCache: lock-striped LRU cache for per-quart stable-biome width.
 */
public class WidthCache {
    private static final int NUM_STRIPES = 16;

    private final int maxSize;
    private final LruStripe[] stripes;

    public WidthCache(int maxSize) {
        this.maxSize = maxSize;
        // Capacity is split across the stripes with the remainder going to the lowest ones, so the
        // stripe capacities add up to maxSize; for maxSize 100 that is base 6, remainder 4, giving
        // stripes 0-3 capacity 7 and the other twelve capacity 6.
        int baseCapacity = maxSize / NUM_STRIPES;
        int remainder = maxSize % NUM_STRIPES;
        stripes = new LruStripe[NUM_STRIPES];
        for (int i = 0; i < NUM_STRIPES; i++) {
            int capacity = baseCapacity + (i < remainder ? 1 : 0);
            stripes[i] = new LruStripe(capacity);
        }
    }

    private int stripeIndex(int qx, int qz) {
        // The two 64-bit multiply-xorshift rounds spread nearby coordinates across all stripes,
        // and the final unsigned shift clears the sign bit so the modulo always gives an index
        // from 0 to 15.
        long packed = (((long) qx) << 32) | (qz & 0xFFFFFFFFL);
        packed = (packed ^ (packed >>> 30)) * 0xbf58476d1ce4e5b9L;
        packed = (packed ^ (packed >>> 27)) * 0x94d049bb133111ebL;
        packed = packed ^ (packed >>> 31);
        return (int) ((packed >>> 1) % NUM_STRIPES);
    }

    public double getWidth(int qx, int qz, NoiseCache noiseCache, Config config) {
        long key = packCoords(qx, qz);
        LruStripe stripe = stripes[stripeIndex(qx, qz)];
        stripe.lock.lock();
        try {
            // A hit is moved to just before tail, which marks it most recently used.
            Node existing = stripe.map.get(key);
            if (existing != null) {
                stripe.unlink(existing);
                stripe.linkBefore(stripe.tail, existing);
                return existing.value;
            }
        } finally {
            stripe.lock.unlock();
        }

        // The width is computed with no lock held, so other keys in the same stripe are not
        // blocked; two threads may compute the same key at once.
        double width = computeWidth(qx, qz, noiseCache, config);

        stripe.lock.lock();
        try {
            // Another thread may have inserted this key while the lock was released; its stored
            // value is returned and the local result is dropped, so each key keeps one value.
            Node existing = stripe.map.get(key);
            if (existing != null) {
                stripe.unlink(existing);
                stripe.linkBefore(stripe.tail, existing);
                return existing.value;
            }
            // Eviction happens before insertion so that a full stripe does not grow past its
            // capacity.
            if (stripe.map.size() >= stripe.capacity) {
                stripe.evictLru();
            }
            Node node = new Node(key, width);
            stripe.map.put(key, node);
            stripe.linkBefore(stripe.tail, node);
            return width;
        } finally {
            stripe.lock.unlock();
        }
    }

    private static long packCoords(int x, int z) {
        return (((long) x) << 32) | (z & 0xFFFFFFFFL);
    }

    private static final int[][] NEIGHBOR_OFFSETS = {
            {-1, 0}, {1, 0}, {0, -1}, {0, 1}
    };

    private static final int MAX_POOL_SIZE = 10000;
    /**
     * Each thread keeps its own pair of frontier buffers and visited set, so concurrent searches
     * never share scratch state.
     */
    private static final ThreadLocal<long[]> FRONTIER_A_POOL = ThreadLocal.withInitial(() -> new long[64]);
    private static final ThreadLocal<long[]> FRONTIER_B_POOL = ThreadLocal.withInitial(() -> new long[64]);
    private static final ThreadLocal<LongOpenHashSet> VISITED_POOL = ThreadLocal.withInitial(() -> new LongOpenHashSet(64));

    private double computeWidth(int qx, int qz, NoiseCache noiseCache, Config config) {
        BiomeType biome = noiseCache.getBiome(qx, qz);
        // The ring count is the truncated maxDistance: a threshold of 8 gives 5.0 and five rings,
        // and a threshold of 7 gives 4.5 and four rings.
        double maxDistance = (config.getWidthThreshold() / 2.0) + 1.0;
        long[] current = FRONTIER_A_POOL.get();
        long[] next = FRONTIER_B_POOL.get();
        LongOpenHashSet visited = VISITED_POOL.get();
        // The pooled set still holds the quarts from this thread's previous search, so it is
        // emptied before use.
        visited.clear();
        try {
            long startPacked = packCoords(qx, qz);
            current[0] = startPacked;
            int currentSize = 1;
            visited.add(startPacked);
            for (int dist = 0; dist < (int) maxDistance; dist++) {
                int nextSize = 0;
                for (int i = 0; i < currentSize; i++) {
                    long packed = current[i];
                    int cx = (int) (packed >> 32);
                    int cz = (int) packed;
                    for (int[] offset : NEIGHBOR_OFFSETS) {
                        int nx = cx + offset[0];
                        int nz = cz + offset[1];
                        long neighborPacked = packCoords(nx, nz);
                        // Quarts already reached on this ring or an earlier one are skipped, so
                        // each quart is checked once.
                        if (!visited.add(neighborPacked)) {
                            continue;
                        }
                        BiomeType neighborBiome = noiseCache.getBiome(nx, nz);
                        // Biomes are compared by identity; the first differing neighbour on ring
                        // dist+1 gives twice that ring number, so a mismatch found while expanding
                        // from ring 2 returns 6.
                        if (neighborBiome != biome) {
                            return ((dist + 1) * 2);
                        }
                        // When the next frontier is full, it is replaced by a copy of double the
                        // length.
                        if (nextSize == next.length) {
                            long[] grown = new long[next.length * 2];
                            System.arraycopy(next, 0, grown, 0, nextSize);
                            next = grown;
                        }
                        next[nextSize++] = neighborPacked;
                    }
                }
                // The two frontier buffers swap roles, so the ring just built becomes the one
                // expanded next.
                long[] tmp = current;
                current = next;
                currentSize = nextSize;
                next = tmp;
            }
            // No differing biome was found within the cap, so the result is twice the unrounded
            // maxDistance, for example 9.0 for a threshold of 7.
            return maxDistance * 2.0;
        } finally {
            // A set that grew past the pool limit is swapped for a small one, so the thread does
            // not keep a large table alive.
            if (visited.size() > MAX_POOL_SIZE) {
                VISITED_POOL.set(new LongOpenHashSet(64));
            }
        }
    }

    public int size() {
        int total = 0;
        // Stripes are locked one after another, so the total is not a single point-in-time
        // snapshot while other threads insert or evict.
        for (LruStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                total += stripe.map.size();
            } finally {
                stripe.lock.unlock();
            }
        }
        return total;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public Set<Long> getKeys() {
        Set<Long> keys = new HashSet<>();
        for (LruStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                keys.addAll(stripe.map.keySet());
            } finally {
                stripe.lock.unlock();
            }
        }
        return keys;
    }

    public boolean remove(long packedKey) {
        // The stripe is found again from the unpacked coordinates; this only matches getWidth if
        // the key has the same layout as packCoords.
        int qx = (int) (packedKey >> 32);
        int qz = (int) packedKey;
        LruStripe stripe = stripes[stripeIndex(qx, qz)];
        stripe.lock.lock();
        try {
            Node node = stripe.map.remove(packedKey);
            if (node == null) {
                return false;
            }
            stripe.unlink(node);
            return true;
        } finally {
            stripe.lock.unlock();
        }
    }

    public void clear() {
        for (LruStripe stripe : stripes) {
            stripe.lock.lock();
            try {
                stripe.map.clear();
                // Relinking the sentinels drops every node from the recency list at once.
                stripe.head.next = stripe.tail;
                stripe.tail.prev = stripe.head;
            } finally {
                stripe.lock.unlock();
            }
        }
    }

    /**
     * head.next is the least recently used node and tail.prev the most recent; the map and the
     * list must always hold the same nodes.
     */
    private static final class LruStripe {
        final ReentrantLock lock = new ReentrantLock();
        final int capacity;
        final LongOpenHashMap<Node> map;
        final Node head;
        final Node tail;

        LruStripe(int capacity) {
            this.capacity = capacity;
            this.map = new LongOpenHashMap<>(16);
            this.head = new Node(0, 0);
            this.tail = new Node(0, 0);
            this.head.next = tail;
            this.tail.prev = head;
        }

        void evictLru() {
            if (head.next == tail) {
                return;
            }
            Node lru = head.next;
            // The node keeps its own key so that eviction can remove the map entry without
            // searching.
            map.remove(lru.key);
            unlink(lru);
        }

        void unlink(Node node) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            // The links are cleared so the detached node no longer points into the list.
            node.prev = null;
            node.next = null;
        }

        /**
         * Splices node in just ahead of before; getWidth always passes tail here.
         */
        void linkBefore(Node before, Node node) {
            node.prev = before.prev;
            node.next = before;
            before.prev.next = node;
            before.prev = node;
        }
    }

    private static final class Node {
        final long key;
        final double value;
        Node prev;
        Node next;

        Node(long key, double value) {
            this.key = key;
            this.value = value;
        }
    }
}

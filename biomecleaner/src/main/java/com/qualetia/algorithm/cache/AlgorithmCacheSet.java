/*
 * Watches how full the noise, width and stability caches of a Caches delegate are, and shrinks
 * them by dropping the entries whose quart position is farthest from every player. checkThresholds
 * only raises a flag; trimFarFrom does the work later, and only while that flag is set, with an
 * in-progress flag taken by compare-and-set so one caller trims at a time. Each cache above 65% of
 * its maximum is cut back to that size. Every key gets its chunk distance to the nearest player, a
 * quickselect finds a distance cutoff, and keys at or beyond it are removed. Eviction count and
 * total time are kept in atomic counters.
 */
package com.qualetia.algorithm.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

/**
 * Unified cache set with automatic size management.
 * 
 * This class wraps the three core caches (NoiseCache, WidthCache, StabilityCache)
 * and adds eviction logic. When a cache's fill ratio exceeds its threshold,
 * it trims caches using a distance-based eviction strategy - entries farthest
 * from any player are evicted first.
 */
public final class AlgorithmCacheSet {

    /**
     * Fill ratio that flags eviction for noise and width; for example, a 10000-entry cache is
     * flagged at 8500 entries.
     */
    private static final double TRIGGER_THRESHOLD = 0.85;
    private static final double STABILITY_TRIGGER_THRESHOLD = 0.92;
    private static final double TARGET_THRESHOLD = 0.65;

    private final Caches delegate;
    private final AtomicBoolean evictionNeeded = new AtomicBoolean(false);
    /**
     * Set only by the compare-and-set in trimFarFrom, so concurrent callers skip instead of
     * trimming the same caches twice.
     */
    private final AtomicBoolean evictionInProgress = new AtomicBoolean(false);
    private final AtomicLong evictionCount = new AtomicLong(0);
    private final AtomicLong totalEvictionTimeNs = new AtomicLong(0);

    public record PlayerChunkPosition(int chunkX, int chunkZ) {

        /**
         * The high 32 bits hold the quart x and the low 32 bits the quart z. An arithmetic shift
         * by 2 floors toward negative infinity, so qx -5 maps to -2. The result is the Chebyshev
         * distance in those units.
         */
        public int distanceToPackedQuart(long packedQuart) {
            int qx = (int) (packedQuart >> 32);
            int qz = (int) packedQuart;
            int quartChunkX = qx >> 2;
            int quartChunkZ = qz >> 2;
            return Math.max(Math.abs(quartChunkX - this.chunkX), Math.abs(quartChunkZ - this.chunkZ));
        }
    }

    public AlgorithmCacheSet(Caches delegate) {
        this.delegate = delegate;
    }

    public NoiseCache noise() {
        return delegate.getNoise();
    }

    public WidthCache width() {
        return delegate.getWidth();
    }

    public StabilityCache stability() {
        return delegate.getStability();
    }

    /**
     * Returns early while a trim is pending or running, so the caches are not re-measured until
     * trimFarFrom clears the flags.
     */
    public void checkThresholds() {
        if (evictionNeeded.get() || evictionInProgress.get()) {
            return;
        }

        NoiseCache noise = noise();
        WidthCache width = width();
        StabilityCache stability = stability();

        boolean needsEviction =
                exceedsThreshold(noise.size(), noise.getMaxSize(), TRIGGER_THRESHOLD) ||
                exceedsThreshold(width.size(), width.getMaxSize(), TRIGGER_THRESHOLD) ||
                exceedsThreshold(stability.size(), stability.getMaxSize(), STABILITY_TRIGGER_THRESHOLD);

        if (needsEviction) {
            evictionNeeded.set(true);
        }
    }

    private boolean exceedsThreshold(int currentSize, int maxSize, double threshold) {
        // A cache whose max size is zero or negative never counts as full.
        return maxSize > 0 && ((double) currentSize / maxSize) >= threshold;
    }

    public void trimFarFrom(Supplier<List<PlayerChunkPosition>> playerPositionSupplier) {
        if (!evictionNeeded.get() || evictionInProgress.get()) {
            return;
        }

        // The earlier check is only a cheap filter, and this compare-and-set is what lets just one
        // thread past.
        if (!evictionInProgress.compareAndSet(false, true)) {
            return;
        }

        try {
            long startNs = System.nanoTime();

            List<PlayerChunkPosition> players = playerPositionSupplier.get();
            NoiseCache noise = noise();
            WidthCache width = width();
            StabilityCache stability = stability();

            // Once flagged, all three caches are visited, but each one is trimmed only if it is
            // above its own 65% target.
            evictCache(noise.getKeys(), noise::remove, noise.getMaxSize(), players);
            evictCache(width.getKeys(), width::remove, width.getMaxSize(), players);
            evictCache(stability.getKeys(), stability::remove, stability.getMaxSize(), players);

            long durationNs = System.nanoTime() - startNs;
            evictionCount.incrementAndGet();
            totalEvictionTimeNs.addAndGet(durationNs);

        } finally {
            // Cleared in finally, so a throwing supplier or remove still leaves the set able to
            // trim again after the next checkThresholds.
            evictionNeeded.set(false);
            evictionInProgress.set(false);
        }
    }

    private void evictCache(Set<Long> keys, LongPredicate removeFunction, int maxSize, 
                            List<PlayerChunkPosition> players) {
        if (keys.isEmpty() || maxSize <= 0) {
            return;
        }

        // Example: maxSize 1000 gives target 650; with 900 keys, 250 must go.
        int targetSize = (int) (maxSize * TARGET_THRESHOLD);
        int currentSize = keys.size();

        if (currentSize <= targetSize) {
            return;
        }

        int entriesToEvict = currentSize - targetSize;

        List<KeyDistance> keyDistances = new ArrayList<>(keys.size());
        for (long key : keys) {
            int distance = calculateMinDistance(key, players);
            keyDistances.add(new KeyDistance(key, distance));
        }

        int thresholdDistance = quickSelectThreshold(keyDistances, entriesToEvict);

        // Every key at or beyond the cutoff is removed, so ties at the cutoff distance can remove
        // more than entriesToEvict keys.
        for (KeyDistance kd : keyDistances) {
            if (kd.distance >= thresholdDistance) {
                removeFunction.test(kd.key);
            }
        }
    }

    private int calculateMinDistance(long packedQuart, List<PlayerChunkPosition> players) {
        // With no players, every key gets MAX_VALUE, the cutoff becomes MAX_VALUE, and the whole
        // cache is removed.
        if (players.isEmpty()) {
            return Integer.MAX_VALUE;
        }

        int minDistance = Integer.MAX_VALUE;
        for (PlayerChunkPosition player : players) {
            int distance = player.distanceToPackedQuart(packedQuart);
            if (distance < minDistance) {
                minDistance = distance;
            }
        }
        return minDistance;
    }

    private int quickSelectThreshold(List<KeyDistance> keyDistances, int k) {
        if (keyDistances.isEmpty() || k <= 0) {
            return Integer.MAX_VALUE;
        }

        // Evicting at least every key returns MIN_VALUE, which every distance meets.
        if (k >= keyDistances.size()) {
            return Integer.MIN_VALUE;
        }

        // The index in ascending order of the smallest distance among the k farthest keys. With
        // 900 keys and k 250 this is index 650.
        int targetIndex = keyDistances.size() - k;
        return quickSelect(keyDistances, 0, keyDistances.size() - 1, targetIndex);
    }

    /**
     * Partitions the list in place and recurses only into the side that holds targetIndex, until
     * one element is left or the pivot lands on it.
     */
    private int quickSelect(List<KeyDistance> list, int left, int right, int targetIndex) {
        if (left == right) {
            return list.get(left).distance;
        }

        int pivotIndex = partition(list, left, right);

        if (targetIndex == pivotIndex) {
            return list.get(pivotIndex).distance;
        } else if (targetIndex < pivotIndex) {
            return quickSelect(list, left, pivotIndex - 1, targetIndex);
        } else {
            return quickSelect(list, pivotIndex + 1, right, targetIndex);
        }
    }

    private int partition(List<KeyDistance> list, int left, int right) {
        // Median of three orders left, mid and right so that list[left] <= pivot <= list[right].
        int mid = left + (right - left) / 2;

        if (list.get(left).distance > list.get(mid).distance) swap(list, left, mid);
        if (list.get(left).distance > list.get(right).distance) swap(list, left, right);
        if (list.get(mid).distance > list.get(right).distance) swap(list, mid, right);
        if (right - left == 1) return left; // two entries, now in order

        // The pivot is parked at right-1. The ordered ends act as sentinels that stop the i and j
        // scans without extra bounds checks.
        swap(list, mid, right - 1);

        int pivotValue = list.get(right - 1).distance;
        int i = left;
        int j = right - 1;

        while (true) {
            while (list.get(++i).distance < pivotValue) {
            }

            while (j > left && list.get(--j).distance > pivotValue) {
            }

            if (i >= j) break;
            swap(list, i, j);
        }

        // Moves the pivot to i, its final sorted position, with smaller-or-equal values to its
        // left and larger-or-equal values to its right.
        swap(list, i, right - 1);
        return i;
    }

    private void swap(List<KeyDistance> list, int i, int j) {
        KeyDistance temp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, temp);
    }

    private record KeyDistance(long key, int distance) {}

    public long getEvictionCount() {
        return evictionCount.get();
    }

    public long getTotalEvictionTimeNs() {
        return totalEvictionTimeNs.get();
    }

    public double getAverageEvictionTimeMs() {
        long count = evictionCount.get();
        // Returns 0.0 before any eviction has run, so there is no division by zero.
        return count > 0 ? (totalEvictionTimeNs.get() / (double) count) / 1_000_000.0 : 0.0;
    }

    public void resetEvictionStats() {
        evictionCount.set(0);
        totalEvictionTimeNs.set(0);
    }

    public void clear() {
        delegate.clearAll();
    }

    public Caches legacy() {
        return delegate;
    }
}

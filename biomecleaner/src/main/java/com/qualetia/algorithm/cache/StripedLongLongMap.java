/*
 * Maps long keys to long values through a power-of-two array of stripes, each a lock-guarded
 * open-addressing table with linear probing. A key's mixHash picks its stripe, and the same hash,
 * masked to the table length, picks its first probe slot inside that stripe. Entries are only
 * added through putIfAbsent and are dropped only by clear. Long.MIN_VALUE marks a free slot.
 */
package com.qualetia.algorithm.cache;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread-safe striped map from {@code long} keys to {@code long} values,
 * backed by per-stripe open-addressing hash tables.
 *
 * <p>Same design as {@link StripedLongObjectMap}, but with primitive
 * arrays: no Node objects and no autoboxing.</p>
 */
final class StripedLongLongMap {

    /**
     * A free slot ends every probe, so lookups stop at the first EMPTY they meet.
     */
    private static final long EMPTY = Long.MIN_VALUE;
    /**
     * The table doubles once size reaches this share of capacity. For example, 16 slots give a
     * threshold of 12, which keeps free slots that end probe loops.
     */
    private static final float LOAD_FACTOR = 0.75f;

    private final Stripe[] stripes;

    /**
     * @param stripeCount number of lock stripes (rounded up to a power of 2)
     * @param initialCapacityPerStripe initial capacity of each stripe's table
     */
    StripedLongLongMap(int stripeCount, int initialCapacityPerStripe) {
        // The stripe count is rounded up to a power of two, e.g. 10 becomes 16, so stripeFor can
        // mask instead of taking a modulo.
        int n = tableSizeFor(stripeCount);
        this.stripes = new Stripe[n];
        for (int i = 0; i < n; i++) {
            stripes[i] = new Stripe(initialCapacityPerStripe);
        }
    }

    long getOrDefault(long key, long defaultValue) {
        Stripe stripe = stripeFor(key);
        stripe.lock.lock();
        try {
            return stripe.getOrDefault(key, defaultValue);
        } finally {
            stripe.lock.unlock();
        }
    }

    void putIfAbsent(long key, long value) {
        Stripe stripe = stripeFor(key);
        stripe.lock.lock();
        try {
            stripe.putIfAbsent(key, value);
        } finally {
            stripe.lock.unlock();
        }
    }

    /** Iterate over all entries. Caller must not mutate the map during iteration. */
    void forEach(LongLongConsumer consumer) {
        // Stripes are locked one at a time, so entries added to other stripes during the walk may
        // or may not be seen.
        for (Stripe stripe : stripes) {
            stripe.lock.lock();
            try {
                stripe.forEach(consumer);
            } finally {
                stripe.lock.unlock();
            }
        }
    }

    /** Clears all entries across all stripes. */
    void clear() {
        for (Stripe stripe : stripes) {
            stripe.lock.lock();
            try {
                stripe.clear();
            } finally {
                stripe.lock.unlock();
            }
        }
    }

    @FunctionalInterface
    interface LongLongConsumer {
        void accept(long key, long value);
    }

    private Stripe stripeFor(long key) {
        // With a power-of-two length, masking keeps the low bits, which gives an index in range
        // even for negative hashes.
        return stripes[mixHash(key) & (stripes.length - 1)];
    }

    // ==================== Inner Stripe ====================

    private static final class Stripe {

        private long[] keys;
        private long[] values;
        private int size;
        private int threshold;
        final ReentrantLock lock = new ReentrantLock();

        Stripe(int initialCapacity) {
            int cap = tableSizeFor(initialCapacity);
            this.keys = new long[cap];
            this.values = new long[cap];
            Arrays.fill(keys, EMPTY);
            this.threshold = (int) (cap * LOAD_FACTOR);
        }

        long getOrDefault(long key, long defaultValue) {
            int mask = keys.length - 1;
            // Probes slot by slot from the hash position and wraps with the mask until it finds
            // the key or a free slot.
            int idx = mixHash(key) & mask;
            while (true) {
                long k = keys[idx];
                if (k == EMPTY) return defaultValue;
                if (k == key) return values[idx];
                idx = (idx + 1) & mask;
            }
        }

        void putIfAbsent(long key, long value) {
            // The size check runs before the key is searched, so a call for a key that is already
            // present can still double the table.
            if (size >= threshold) resize();
            int mask = keys.length - 1;
            int idx = mixHash(key) & mask;
            while (true) {
                long k = keys[idx];
                if (k == EMPTY) {
                    keys[idx] = key;
                    values[idx] = value;
                    size++;
                    return;
                }
                // The first value stored for a key is kept, and later values for it are ignored.
                if (k == key) return; // already present
                idx = (idx + 1) & mask;
            }
        }

        void forEach(LongLongConsumer consumer) {
            for (int i = 0; i < keys.length; i++) {
                long key = keys[i];
                if (key != EMPTY) {
                    consumer.accept(key, values[i]);
                }
            }
        }

        void clear() {
            Arrays.fill(keys, EMPTY);
            // Values are left as they are, because a slot whose key is EMPTY is never read. The
            // grown capacity is kept.
            size = 0;
        }

        private void resize() {
            long[] oldKeys = keys;
            long[] oldValues = values;
            // Rehashing needs no equality check, because the old table already holds each key
            // once.
            int newCap = oldKeys.length * 2;
            keys = new long[newCap];
            values = new long[newCap];
            Arrays.fill(keys, EMPTY);
            threshold = (int) (newCap * LOAD_FACTOR);
            int mask = newCap - 1;
            for (int i = 0; i < oldKeys.length; i++) {
                long key = oldKeys[i];
                if (key == EMPTY) continue;
                int idx = mixHash(key) & mask;
                while (keys[idx] != EMPTY) {
                    idx = (idx + 1) & mask;
                }
                keys[idx] = key;
                values[idx] = oldValues[i];
            }
        }
    }

    // ==================== Shared hash utilities ====================

    private static int mixHash(long key) {
        key = (key ^ (key >>> 30)) * 0xbf58476d1ce4e5b9L;
        key = (key ^ (key >>> 27)) * 0x94d049bb133111ebL;
        key = key ^ (key >>> 31);
        // Folds the high 32 bits into the low ones so that both halves of the key affect the
        // masked index.
        return (int) (key ^ (key >>> 32));
    }

    private static int tableSizeFor(int cap) {
        // Smears the highest set bit of cap-1 into every lower bit and adds one. For example, 10
        // gives 9, then 15, then 16. Inputs 0 and 1 give 1 through the max.
        int n = cap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return Math.max(1, n + 1);
    }
}

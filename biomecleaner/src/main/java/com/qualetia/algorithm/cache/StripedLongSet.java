package com.qualetia.algorithm.cache;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongPredicate;

/**
 * A thread-safe, striped set of {@code long} values.
 *
 * <p>Wraps multiple {@link LongOpenHashSet}s, each guarded by its own
 * {@link ReentrantLock}. Operations on values in different stripes can
 * proceed in parallel.</p>
 *
 * <p>The stripe count is rounded up to a power of 2. Each stripe uses the same
 * {@link LongOpenHashSet} implementation for fast, hash-object-free membership
 * tests — no wrapper object allocated per entry.</p>
 *
 * @see LongOpenHashSet
 */
public final class StripedLongSet {

    private static final int DEFAULT_STRIPES = 64;

    private final Stripe[] stripes;
    private final AtomicInteger size = new AtomicInteger();

    public StripedLongSet() {
        this(DEFAULT_STRIPES, 16);
    }

    public StripedLongSet(int stripeCount, int initialCapacityPerStripe) {
        // Rounded to a power of two so stripeFor can mask, e.g. 100 becomes 128.
        int stripesPowerOfTwo = tableSizeFor(stripeCount);
        this.stripes = new Stripe[stripesPowerOfTwo];
        for (int i = 0; i < stripes.length; i++) {
            stripes[i] = new Stripe(initialCapacityPerStripe);
        }
    }

    /** Adds a value to the set. Returns {@code true} if the value was not already present. */
    public boolean add(long value) {
        Stripe s = stripeFor(value);
        s.lock.lock();
        try {
            boolean added = s.set.add(value);
            if (added) {
                size.incrementAndGet();
            }
            return added;
        } finally {
            s.lock.unlock();
        }
    }

    /** Returns {@code true} if the set contains the specified value. */
    public boolean contains(long value) {
        Stripe s = stripeFor(value);
        s.lock.lock();
        try {
            return s.set.contains(value);
        } finally {
            s.lock.unlock();
        }
    }

    /** Removes a value from the set. Returns {@code true} if the value was present. */
    public boolean remove(long value) {
        Stripe s = stripeFor(value);
        s.lock.lock();
        try {
            boolean removed = s.set.remove(value);
            if (removed) {
                size.decrementAndGet();
            }
            return removed;
        } finally {
            s.lock.unlock();
        }
    }

    /**
     * Removes all elements in the set that match the given predicate.
     * Stripes are locked one at a time and a snapshot of keys is collected
     * before removal to avoid concurrent-modification issues.
     *
     * @return the number of elements removed
     */
    public int removeIf(LongPredicate predicate) {
        int removed = 0;
        // Stripes are visited one at a time, so values added to a stripe already passed are not
        // tested.
        for (Stripe s : stripes) {
            s.lock.lock();
            try {
                int n = s.set.size();
                // continue still runs the finally block, so the lock is released.
                if (n == 0) continue;
                long[] keys = new long[n];
                // The returned count bounds the loop, not the array length.
                int copied = s.set.copyKeysTo(keys);
                for (int i = 0; i < copied; i++) {
                    long key = keys[i];
                    // Removal is confirmed before counting, so removed matches the entries
                    // actually taken out. The predicate runs with the stripe lock held.
                    if (predicate.test(key) && s.set.remove(key)) {
                        removed++;
                    }
                }
            } finally {
                s.lock.unlock();
            }
        }
        // Size is adjusted once after all stripes, so during the call size() can exceed the real
        // count.
        if (removed > 0) {
            size.addAndGet(-removed);
        }
        return removed;
    }

    public int size() {
        return size.get();
    }

    public void clear() {
        for (Stripe s : stripes) {
            s.lock.lock();
            try {
                s.set.clear();
            } finally {
                s.lock.unlock();
            }
        }
        size.set(0);
    }

    // ==================== Inner types ====================

    private Stripe stripeFor(long value) {
        return stripes[mixHash(value) & (stripes.length - 1)];
    }

    private static final class Stripe {
        final ReentrantLock lock = new ReentrantLock();
        final LongOpenHashSet set;

        Stripe(int initialCapacity) {
            this.set = new LongOpenHashSet(initialCapacity);
        }
    }

    /** Hash mixer for spreading 64-bit values across 32-bit hash space. */
    private static int mixHash(long key) {
        // Spreads all 64 bits into the low bits selected by the stripe mask.
        key = (key ^ (key >>> 30)) * 0xbf58476d1ce4e5b9L;
        key = (key ^ (key >>> 27)) * 0x94d049bb133111ebL;
        key = key ^ (key >>> 31);
        return (int) (key ^ (key >>> 32));
    }

    private static int tableSizeFor(int cap) {
        // Next power of two at or above cap. Zero or less, or above 2^30, gives 1.
        int n = cap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return Math.max(1, n + 1);
    }
}

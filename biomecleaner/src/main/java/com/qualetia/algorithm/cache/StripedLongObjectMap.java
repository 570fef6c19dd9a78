package com.qualetia.algorithm.cache;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread-safe, striped map from {@code long} keys to object values.
 *
 * <p>Wraps multiple {@link LongOpenHashMap}s, each guarded by its own
 * {@link ReentrantLock}. Operations on keys in different stripes can proceed
 * in parallel, eliminating the single-lock bottleneck of a
 * {@code Collections.synchronizedMap}.</p>
 *
 * <p>The stripe count is rounded up to a power of 2. Each stripe uses the same
 * {@link LongOpenHashMap} implementation for fast, hash-object-free lookup.</p>
 *
 * @param <V> the value type
 * @see LongOpenHashMap
 */
public final class StripedLongObjectMap<V> {

    private static final int DEFAULT_STRIPES = 64;

    private final Stripe<V>[] stripes;
    /**
     * Each mutation updates this while its stripe lock is held. clear resets it after all stripes
     * are emptied.
     */
    private final AtomicInteger size = new AtomicInteger();

    public StripedLongObjectMap() {
        this(DEFAULT_STRIPES, 16);
    }

    public StripedLongObjectMap(int stripeCount, int initialCapacityPerStripe) {
        int stripesPowerOfTwo = tableSizeFor(stripeCount);
        // Rounded to a power of two so stripeFor can mask, e.g. 100 stripes become 128.
        this.stripes = new Stripe[stripesPowerOfTwo];
        for (int i = 0; i < stripes.length; i++) {
            stripes[i] = new Stripe<>(initialCapacityPerStripe);
        }
    }

    public V get(long key) {
        Stripe<V> s = stripeFor(key);
        s.lock.lock();
        try {
            return s.map.get(key);
        } finally {
            s.lock.unlock();
        }
    }

    public V put(long key, V value) {
        Stripe<V> s = stripeFor(key);
        s.lock.lock();
        try {
            V old = s.map.put(key, value);
            // A null previous value is counted as a new entry.
            if (old == null) {
                size.incrementAndGet();
            }
            return old;
        } finally {
            s.lock.unlock();
        }
    }

    public V putIfAbsent(long key, V value) {
        Stripe<V> s = stripeFor(key);
        s.lock.lock();
        try {
            // Lookup and insert run under one lock, so no other thread can insert the key in
            // between.
            V prev = s.map.get(key);
            if (prev != null) {
                return prev;
            }
            s.map.put(key, value);
            size.incrementAndGet();
            return null;
        } finally {
            s.lock.unlock();
        }
    }

    public V remove(long key) {
        Stripe<V> s = stripeFor(key);
        s.lock.lock();
        try {
            V old = s.map.remove(key);
            if (old != null) {
                size.decrementAndGet();
            }
            return old;
        } finally {
            s.lock.unlock();
        }
    }

    /**
     * Removes the mapping only if it currently equals the given value
     * (reference equality, {@code ==}).
     *
     * @return {@code true} if the mapping was removed
     */
    public boolean removeSame(long key, V expectedValue) {
        // A null expected value never matches, even for an absent key.
        if (expectedValue == null) return false;
        Stripe<V> s = stripeFor(key);
        s.lock.lock();
        try {
            V current = s.map.get(key);
            // This is a reference comparison, so an equal but distinct object leaves the mapping
            // in place.
            if (current != expectedValue) {
                return false;
            }
            s.map.remove(key);
            size.decrementAndGet();
            return true;
        } finally {
            s.lock.unlock();
        }
    }

    public boolean containsKey(long key) {
        // A key mapped to null reads as absent.
        return get(key) != null;
    }

    public int size() {
        return size.get();
    }

    public boolean isEmpty() {
        return size.get() == 0;
    }

    public void clear() {
        for (Stripe<V> s : stripes) {
            s.lock.lock();
            try {
                s.map.clear();
            } finally {
                s.lock.unlock();
            }
        }
        size.set(0);
    }

    // ==================== Per-stripe locking API ====================

    /**
     * Perform an operation with the underlying stripe's map locked.
     * The operation receives a direct reference to the stripe's
     * {@link LongOpenHashMap} and must not mutate maps belonging to
     * other stripes.
     *
     * <p>Use this for multi-step operations that need atomicity within a
     * single stripe.</p>
     */
    public <R> R withStripeLock(long key, StripeOperation<V, R> operation) {
        Stripe<V> s = stripeFor(key);
        s.lock.lock();
        try {
            // size() follows the net change in this stripe's map, so the operation may add or
            // remove entries through the given reference.
            int before = s.map.size();
            // The lock is reentrant, so this object's mutators can be called from here for a key
            // in the same stripe. Their size change is then counted a second time by the delta.
            R result = operation.apply(s.map);
            int after = s.map.size();
            if (after != before) {
                size.addAndGet(after - before);
            }
            return result;
        } finally {
            s.lock.unlock();
        }
    }

    /**
     * Operation receiving a direct reference to a stripe's map,
     * executed while the stripe lock is held.
     */
    public interface StripeOperation<V, R> {
        R apply(LongOpenHashMap<V> map);
    }

    // ==================== Inner types ====================

    private Stripe<V> stripeFor(long key) {
        return stripes[mixHash(key) & (stripes.length - 1)];
    }

    private static final class Stripe<V> {
        final ReentrantLock lock = new ReentrantLock();
        final LongOpenHashMap<V> map;

        Stripe(int initialCapacity) {
            this.map = new LongOpenHashMap<>(initialCapacity);
        }
    }

    /** Hash mixer for spreading 64-bit keys across 32-bit hash space. */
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

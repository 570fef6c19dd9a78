package com.qualetia.algorithm.cache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Primitive open-addressing hash map from long keys to Object values.
 *
 * Uses linear probing with power-of-2 sizing and {@link Long#MIN_VALUE}
 * as the empty sentinel. Avoids the per-entry objects and key boxing
 * of java.util.HashMap.
 *
 * @param <V> value type
 */
public final class LongOpenHashMap<V> {

    /** Sentinel value representing an empty key slot. */
    private static final long EMPTY = Long.MIN_VALUE;

    /** Maximum load factor for the open-addressing table. */
    private static final float LOAD_FACTOR = 0.75f;

    /**
     * A slot is free exactly when its key is EMPTY, so Long.MIN_VALUE must not be used as a key.
     * Freed slots get a null value so the map keeps no reference to removed objects.
     */
    private long[] keys;
    private Object[] values;
    private int size;
    private int threshold;

    /**
     * Creates a map sized to hold {@code initialCapacity} entries before rehashing.
     */
    public LongOpenHashMap(int initialCapacity) {
        final int cap = tableSizeFor(initialCapacity);
        this.keys = new long[cap];
        this.values = new Object[cap];
        Arrays.fill(this.keys, EMPTY);
        this.threshold = (int) (cap * LOAD_FACTOR);
    }

    /**
     * Returns the value associated with {@code key}, or null if absent.
     */
    @SuppressWarnings("unchecked")
    public V get(long key) {
        final int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            final long k = keys[idx];
            if (k == EMPTY) return null;
            if (k == key) return (V) values[idx];
            idx = (idx + 1) & mask;
        }
    }

    /**
     * Associates {@code value} with {@code key}, overwriting any existing mapping.
     *
     * @return the previous value associated with {@code key}, or null if none
     */
    @SuppressWarnings("unchecked")
    public V put(long key, V value) {
        // Resizing first keeps free slots in the table so the probe loop ends, and computes the
        // index against the final mask.
        if (size >= threshold) resize();
        final int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            final long k = keys[idx];
            if (k == EMPTY) {
                keys[idx] = key;
                values[idx] = value;
                size++;
                return null;
            }
            if (k == key) {
                final V old = (V) values[idx];
                values[idx] = value;
                return old;
            }
            idx = (idx + 1) & mask;
        }
    }

    /**
     * Removes the mapping for {@code key} and returns its value (or null).
     * Uses backward-shift deletion to preserve the linear-probe chain.
     *
     * @return the value that was removed, or null
     */
    @SuppressWarnings("unchecked")
    public V remove(long key) {
        // The slot cannot simply be marked EMPTY. Lookups stop at the first EMPTY, so later
        // entries in the same probe run would become unreachable.
        final int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            final long k = keys[idx];
            if (k == EMPTY) return null;
            if (k == key) {
                final V old = (V) values[idx];
                size--;
                backwardShift(idx, mask);
                return old;
            }
            idx = (idx + 1) & mask;
        }
    }

    /**
     * Backward-shift deletion helper. After removing the entry at {@code gap},
     * walks forward and pulls back entries whose home bucket sits at or before
     * {@code gap} in the cyclic probe order. Keeps the open-addressing chain
     * intact so subsequent {@link #get} / {@link #remove} calls still succeed.
     */
    private void backwardShift(int gap, int mask) {
        int curr = (gap + 1) & mask;
        while (true) {
            final long k = keys[curr];
            if (k == EMPTY) {
                // End of the probe run: the last gap is freed and its value dropped.
                keys[gap] = EMPTY;
                values[gap] = null;
                return;
            }
            final int home = mixHash(k) & mask;
            // An entry stays put when its home lies cyclically in (gap, curr]. Moving it to gap
            // would place it before its home, where lookups from home would miss it. The second
            // branch covers curr having wrapped past the table end. Example with 16 slots, gap 14
            // and curr 1: home 15 stays, home 12 moves to 14.
            final boolean inPlace = (curr > gap)
                ? (home > gap && home <= curr)
                : (home > gap || home <= curr);
            if (!inPlace) {
                keys[gap] = k;
                values[gap] = values[curr];
                // The vacated slot becomes the new gap, and scanning continues until an EMPTY slot
                // ends the run.
                gap = curr;
            }
            curr = (curr + 1) & mask;
        }
    }

    /**
     * Returns true if the map contains a mapping for {@code key}.
     */
    public boolean containsKey(long key) {
        final int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            final long k = keys[idx];
            if (k == EMPTY) return false;
            if (k == key) return true;
            idx = (idx + 1) & mask;
        }
    }

    /**
     * Returns the number of key-value mappings in this map.
     */
    public int size() {
        return size;
    }

    /**
     * Returns a new {@link HashSet} containing every key in this map.
     */
    public Set<Long> keySet() {
        // Keys are boxed here. The result is a separate set, so later map changes do not affect
        // it.
        Set<Long> result = new HashSet<>(size * 2);
        for (long k : keys) {
            if (k != EMPTY) result.add(k);
        }
        return result;
    }

    /**
     * Visits every (key, value) pair in the map exactly once. Iteration order
     * follows the table layout and is unsorted.
     *
     * @param action consumer receiving each key and its associated value
     */
    @SuppressWarnings("unchecked")
    public void forEachEntry(LongObjectConsumer<? super V> action) {
        for (int i = 0; i < keys.length; i++) {
            final long k = keys[i];
            if (k != EMPTY) {
                final V value = (V) values[i];
                action.accept(k, value);
            }
        }
    }

    /**
     * Primitive two-arg consumer for {@link #forEachEntry(LongObjectConsumer)}.
     */
    @FunctionalInterface
    public interface LongObjectConsumer<V> {
        void accept(long key, V value);
    }

    /**
     * Removes all mappings from this map and resets size to zero,
     * keeping the backing arrays.
     */
    public void clear() {
        // Values are nulled too, so the map keeps no references to the old objects.
        Arrays.fill(keys, EMPTY);
        Arrays.fill(values, null);
        size = 0;
    }

    // ---- internal ----

    private void resize() {
        final long[] oldKeys = keys;
        final Object[] oldValues = values;
        final int newCap = oldKeys.length * 2;
        keys = new long[newCap];
        values = new Object[newCap];
        Arrays.fill(keys, EMPTY);
        // Old keys are distinct, so each is placed in the first free slot of the doubled table
        // without comparing keys.
        threshold = (int) (newCap * LOAD_FACTOR);
        final int mask = newCap - 1;
        for (int i = 0; i < oldKeys.length; i++) {
            final long k = oldKeys[i];
            if (k != EMPTY) {
                int idx = mixHash(k) & mask;
                while (keys[idx] != EMPTY) idx = (idx + 1) & mask;
                keys[idx] = k;
                values[idx] = oldValues[i];
            }
        }
    }

    /** 64→32 bit mixer to spread key bits across the hash domain. */
    private static int mixHash(long key) {
        key ^= key >>> 30;
        key *= 0xbf58476d1ce4e5b9L;
        key ^= key >>> 27;
        key *= 0x94d049bb133111ebL;
        key ^= key >>> 31;
        return (int) (key ^ (key >>> 32));
    }

    /** Returns the smallest power of 2 ≥ {@code cap}, with a minimum of 16. */
    private static int tableSizeFor(int cap) {
        int n = cap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return Math.max(16, n + 1);
    }
}

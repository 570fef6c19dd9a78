package com.qualetia.algorithm.cache;

import java.util.Arrays;

/**
 * Primitive open-addressing hash map from long keys to int values.
 *
 * Uses linear probing with power-of-2 sizing and {@link Long#MIN_VALUE}
 * as the empty sentinel. Avoids wrapper-type boxing for long → int mappings.
 */
public final class LongIntOpenHashMap {

    /** Sentinel value representing an empty key slot. */
    private static final long EMPTY = Long.MIN_VALUE;

    /** Maximum load factor for the open-addressing table. */
    private static final float LOAD_FACTOR = 0.75f;

    /**
     * Keys and values are parallel arrays. A slot is free exactly when its key is EMPTY, so
     * callers must not pass Long.MIN_VALUE as a key.
     */
    private long[] keys;
    private int[] values;
    private int size;
    private int threshold;

    /**
     * Creates a map sized to hold {@code initialCapacity} entries before rehashing.
     */
    public LongIntOpenHashMap(int initialCapacity) {
        // A power-of-two length lets "& mask" stand in for modulo. For example, 100 gives 128
        // slots and a threshold of 96.
        final int cap = tableSizeFor(initialCapacity);
        this.keys = new long[cap];
        this.values = new int[cap];
        Arrays.fill(this.keys, EMPTY);
        this.threshold = (int) (cap * LOAD_FACTOR);
    }

    /**
     * Returns the value associated with {@code key}, or {@code defaultValue}
     * if the key is not present.
     */
    public int getOrDefault(long key, int defaultValue) {
        // Probing stops at the first EMPTY slot. Resizing at 75% load keeps free slots, so the
        // loop always ends.
        final int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            final long k = keys[idx];
            if (k == EMPTY) return defaultValue;
            if (k == key) return values[idx];
            idx = (idx + 1) & mask;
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
     * Associates {@code value} with {@code key}, overwriting any existing mapping.
     */
    public void put(long key, int value) {
        // Grow before probing so the index is computed against the final mask. This can resize
        // even when the key is already present.
        if (size >= threshold) resize();
        final int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            final long k = keys[idx];
            if (k == EMPTY) {
                keys[idx] = key;
                values[idx] = value;
                size++;
                return;
            }
            if (k == key) {
                values[idx] = value;
                return;
            }
            idx = (idx + 1) & mask;
        }
    }

    /**
     * Associates {@code value} with {@code key} only if no mapping for {@code key}
     * already exists. Equivalent to the check-then-put pattern in one pass —
     * returns {@code true} when the entry was added, {@code false} when the key
     * was already present (no mutation).
     */
    public boolean addIfAbsent(long key, int value) {
        if (size >= threshold) resize();
        final int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            final long k = keys[idx];
            if (k == EMPTY) {
                keys[idx] = key;
                values[idx] = value;
                size++;
                return true;
            }
            if (k == key) {
                return false;
            }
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
     * Visits every (key, value) pair in the map exactly once. Iteration order
     * follows the table layout and is unsorted.
     *
     * @param action consumer receiving each key and its associated value
     */
    public void forEachEntry(LongIntConsumer action) {
        // Order depends on hash placement and changes after a resize.
        for (int i = 0; i < keys.length; i++) {
            final long k = keys[i];
            if (k != EMPTY) {
                action.accept(k, values[i]);
            }
        }
    }

    /**
     * Primitive two-arg consumer for {@link #forEachEntry(LongIntConsumer)}.
     */
    @FunctionalInterface
    public interface LongIntConsumer {
        void accept(long key, int value);
    }

    // ---- internal ----

    private void resize() {
        final long[] oldKeys = keys;
        final int[] oldValues = values;
        // Old keys are already distinct, so each is rehashed into the first free slot without an
        // equality check.
        final int newCap = oldKeys.length * 2;
        keys = new long[newCap];
        values = new int[newCap];
        Arrays.fill(keys, EMPTY);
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
        // These mixing rounds spread keys that differ only in high bits across the low bits the
        // mask keeps.
        key ^= key >>> 30;
        key *= 0xbf58476d1ce4e5b9L;
        key ^= key >>> 27;
        key *= 0x94d049bb133111ebL;
        key ^= key >>> 31;
        // Folding the upper 32 bits in keeps them affecting the truncated result.
        return (int) (key ^ (key >>> 32));
    }

    /** Returns the smallest power of 2 ≥ {@code cap}, with a minimum of 16. */
    private static int tableSizeFor(int cap) {
        // Smearing the top set bit of cap-1 rightward leaves all ones below it, so n+1 is the next
        // power of two. Zero or negative cap yields 0 and falls back to 16.
        int n = cap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return Math.max(16, n + 1);
    }
}

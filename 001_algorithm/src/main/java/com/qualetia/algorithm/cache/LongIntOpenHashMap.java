/*
 * Maps long keys to int values using linear probing over parallel key and value arrays, with no
 * removal operation. put and findSlot start at a mixed hash masked to the power-of-two table and
 * step one slot at a time until they reach the key or a free slot. The table doubles once the
 * entry count reaches three quarters of capacity. Long.MIN_VALUE marks a free slot, so it cannot
 * be stored as a key.
 */
package com.qualetia.algorithm.cache;

import java.util.Arrays;

public final class LongIntOpenHashMap {
    private static final long EMPTY = Long.MIN_VALUE;
    private static final float LOAD_FACTOR = 0.75f;

    private long[] keys;
    private int[] values;
    private int size;
    private int threshold;

    public LongIntOpenHashMap(int initialCapacity) {
        int cap = tableSizeFor(initialCapacity);
        this.keys = new long[cap];
        this.values = new int[cap];
        Arrays.fill(keys, EMPTY);
        this.threshold = (int)(cap * LOAD_FACTOR);
    }

    /**
     * findSlot returns either the key's own slot or the first free slot in its probe run, so
     * landing on a free slot means the key is absent.
     */
    public int getOrDefault(long key, int defaultValue) {
        int idx = findSlot(key);
        return keys[idx] == EMPTY ? defaultValue : values[idx];
    }

    public boolean containsKey(long key) {
        return keys[findSlot(key)] != EMPTY;
    }

    public void put(long key, int value) {
        // Growing before probing keeps at least one slot free, so this loop and the one in
        // findSlot always reach a free slot and end.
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
            if (k == key) {
                values[idx] = value;
                return;
            }
            idx = (idx + 1) & mask;
        }
    }

    private int findSlot(long key) {
        int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            long k = keys[idx];
            if (k == EMPTY || k == key) return idx;
            idx = (idx + 1) & mask;
        }
    }

    private void resize() {
        long[] oldKeys = keys;
        int[] oldValues = values;
        int newCap = oldKeys.length * 2;
        this.keys = new long[newCap];
        this.values = new int[newCap];
        Arrays.fill(keys, EMPTY);
        this.threshold = (int)(newCap * LOAD_FACTOR);

        int mask = newCap - 1;
        // Each old key is reinserted from its new home slot; keys are already unique, so the loop
        // only searches for a free slot and never compares keys.
        for (int i = 0; i < oldKeys.length; i++) {
            long k = oldKeys[i];
            if (k == EMPTY) continue;
            int idx = mixHash(k) & mask;
            while (keys[idx] != EMPTY) idx = (idx + 1) & mask;
            keys[idx] = k;
            values[idx] = oldValues[i];
        }
    }

    /**
     * Scrambles all 64 bits, then folds the high half into the low int, so keys that differ only
     * in their upper bits still spread across slots after masking.
     */
    private static int mixHash(long key) {
        key ^= key >>> 30;
        key *= 0xbf58476d1ce4e5b9L;
        key ^= key >>> 27;
        key *= 0x94d049bb133111ebL;
        key ^= key >>> 31;
        return (int) (key ^ (key >>> 32));
    }

    /**
     * Rounds up to a power of two with a floor of 16, so index & (length - 1) works as a modulo.
     * For example, 100 becomes 99, is smeared to 127, and returns 128; inputs of 0 or 1 give 16.
     */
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

/*
 * Generic map from long keys to object values, using the same linear-probing layout as the int map
 * but adding removal. get, put, remove and containsKey all probe from a mixed hash masked into a
 * power-of-two table until they find the key or a free slot. Removal fills the hole by shifting
 * later entries back instead of leaving markers, so a free slot always ends a probe run. The table
 * doubles when the count reaches three quarters of capacity and never shrinks, and Long.MIN_VALUE
 * is reserved to mark free slots.
 */
package com.qualetia.algorithm.cache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class LongOpenHashMap<V> {
    private static final long EMPTY = Long.MIN_VALUE;
    private static final float LOAD_FACTOR = 0.75f;

    private long[] keys;
    private Object[] values;
    private int size;
    private int threshold;

    public LongOpenHashMap(int initialCapacity) {
        int cap = tableSizeFor(initialCapacity);
        this.keys = new long[cap];
        this.values = new Object[cap];
        Arrays.fill(keys, EMPTY);
        this.threshold = (int)(cap * LOAD_FACTOR);
    }

    @SuppressWarnings("unchecked")
    public V get(long key) {
        int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            long k = keys[idx];
            if (k == EMPTY) return null;
            if (k == key) return (V) values[idx];
            idx = (idx + 1) & mask;
        }
    }

    @SuppressWarnings("unchecked")
    public V put(long key, V value) {
        // Growing before probing keeps a free slot in the table, so the probe loop always ends.
        if (size >= threshold) resize();
        int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            long k = keys[idx];
            if (k == EMPTY) {
                keys[idx] = key;
                values[idx] = value;
                size++;
                // Returns null for a new key, or the replaced value when the key was already
                // present.
                return null;
            }
            if (k == key) {
                V old = (V) values[idx];
                values[idx] = value;
                return old;
            }
            idx = (idx + 1) & mask;
        }
    }

    @SuppressWarnings("unchecked")
    public V remove(long key) {
        int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            long k = keys[idx];
            if (k == EMPTY) return null;
            if (k == key) {
                V old = (V) values[idx];
                size--;
                // backwardShift clears whichever slot is left empty at the end, key and value
                // both, so the map keeps no reference to the removed value.
                backwardShift(idx, mask);
                return old;
            }
            idx = (idx + 1) & mask;
        }
    }

    /**
     * Walks the cluster that follows the hole. An entry may move back into the gap only if its
     * home slot lies outside the cyclic range (gap, curr]; otherwise it would sit before its home,
     * where probes never look. Each moved entry's old slot becomes the new gap, and the first free
     * slot ends the walk and clears the last gap.
     */
    private void backwardShift(int gap, int mask) {
        int curr = (gap + 1) & mask;
        while (true) {
            long k = keys[curr];
            if (k == EMPTY) {
                keys[gap] = EMPTY;
                values[gap] = null;
                return;
            }
            int home = mixHash(k) & mask;
            // Example with mask 15: for gap 3 and curr 5, an entry with home 4 lies in (3,5] and
            // stays, while home 2 moves to slot 3. When the range wraps, with gap 14 and curr 1,
            // home 0 lies in (14,1] and stays, while home 13 moves.
            if (curr > gap ? (home <= gap || home > curr)
                           : (home <= gap && home > curr)) {
                keys[gap] = k;
                values[gap] = values[curr];
                gap = curr;
            }
            curr = (curr + 1) & mask;
        }
    }

    public boolean containsKey(long key) {
        int mask = keys.length - 1;
        int idx = mixHash(key) & mask;
        while (true) {
            long k = keys[idx];
            if (k == EMPTY) return false;
            if (k == key) return true;
            idx = (idx + 1) & mask;
        }
    }

    public int size() { return size; }

    public Set<Long> keySet() {
        // The keys are boxed into a new HashSet, so the result is a snapshot and later changes to
        // the map do not show in it.
        Set<Long> result = new HashSet<>(size * 2);
        for (long k : keys) {
            if (k != EMPTY) result.add(k);
        }
        return result;
    }

    public void clear() {
        // Capacity is kept. Values are nulled so the map drops its references to them.
        Arrays.fill(keys, EMPTY);
        Arrays.fill(values, null);
        size = 0;
    }

    private void resize() {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        int newCap = oldKeys.length * 2;
        this.keys = new long[newCap];
        this.values = new Object[newCap];
        Arrays.fill(keys, EMPTY);
        this.threshold = (int)(newCap * LOAD_FACTOR);

        int mask = newCap - 1;
        // Each old key is reinserted from its new home slot; keys are unique, so only a free slot
        // is searched for.
        for (int i = 0; i < oldKeys.length; i++) {
            long k = oldKeys[i];
            if (k == EMPTY) continue;
            int idx = mixHash(k) & mask;
            while (keys[idx] != EMPTY) idx = (idx + 1) & mask;
            keys[idx] = k;
            values[idx] = oldValues[i];
        }
    }

    private static int mixHash(long key) {
        key ^= key >>> 30;
        key *= 0xbf58476d1ce4e5b9L;
        key ^= key >>> 27;
        key *= 0x94d049bb133111ebL;
        key ^= key >>> 31;
        return (int) (key ^ (key >>> 32));
    }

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

/*
 * A set of primitive longs using linear probing and backward-shift removal, with an option to
 * freeze a copy. add, contains and remove probe from a mixed hash masked into a power-of-two
 * table. Removal pulls later cluster entries into the gap, so a free slot always ends a search.
 * frozenCopy clones the table into a new set whose add, remove and clear throw, while contains,
 * forEach and copyKeysTo still work. Long.MIN_VALUE marks free slots and cannot be a member.
 */
package com.qualetia.algorithm.cache;

import java.util.Arrays;
import java.util.function.LongConsumer;

public final class LongOpenHashSet {
    private static final long EMPTY = Long.MIN_VALUE;
    private static final float LOAD_FACTOR = 0.75f;

    private long[] table;
    private int size;
    private int threshold;
    /**
     * Set only on sets returned by frozenCopy; once it is true, add, remove and clear throw
     * instead of changing the table.
     */
    private boolean frozen;

    public LongOpenHashSet(int initialCapacity) {
        int cap = tableSizeFor(initialCapacity);
        this.table = new long[cap];
        Arrays.fill(table, EMPTY);
        this.threshold = (int)(cap * LOAD_FACTOR);
    }

    public boolean add(long value) {
        if (frozen) throw new UnsupportedOperationException("LongOpenHashSet is frozen (immutable projection)");
        // Growing before probing keeps a free slot, so the loop below always ends.
        if (size >= threshold) resize();
        int mask = table.length - 1;
        int idx = mixHash(value) & mask;
        while (true) {
            long existing = table[idx];
            if (existing == EMPTY) {
                table[idx] = value;
                size++;
                return true;
            }
            // Adding a value that is already present leaves the set unchanged and returns false.
            if (existing == value) return false;
            idx = (idx + 1) & mask;
        }
    }

    public boolean contains(long value) {
        int mask = table.length - 1;
        int idx = mixHash(value) & mask;
        while (true) {
            long existing = table[idx];
            if (existing == EMPTY) return false;
            if (existing == value) return true;
            idx = (idx + 1) & mask;
        }
    }

    public boolean remove(long value) {
        if (frozen) throw new UnsupportedOperationException("LongOpenHashSet is frozen (immutable projection)");
        int mask = table.length - 1;
        int idx = mixHash(value) & mask;
        while (true) {
            long existing = table[idx];
            if (existing == EMPTY) return false;
            if (existing == value) {
                // Backward-shift deletion: move later cluster entries back into the gap
                int j = (idx + 1) & mask;
                while (true) {
                    long candidate = table[j];
                    if (candidate == EMPTY) break;
                    int k = mixHash(candidate) & mask;
                    // The candidate moves into the gap when its distance from its home k is at
                    // least its distance from the gap, meaning its home is not in the cyclic range
                    // (idx, j]. Example with mask 15 and idx 3, j 5: home 4 gives 1 >= 2, which is
                    // false, so it stays; home 2 gives 3 >= 2, so it moves into slot 3 and slot 5
                    // becomes the new gap.
                    if (((j - k) & mask) >= ((j - idx) & mask)) {
                        table[idx] = candidate;
                        idx = j;
                    }
                    j = (j + 1) & mask;
                }
                // Whatever gap remains after the cluster has been walked is the slot that becomes
                // free.
                table[idx] = EMPTY;
                size--;
                return true;
            }
            idx = (idx + 1) & mask;
        }
    }

    public void forEach(LongConsumer action) {
        // Values are visited in table-slot order, not insertion order, and the order changes after
        // a resize.
        for (long val : table) {
            if (val != EMPTY) action.accept(val);
        }
    }

    /**
     * out must have room for at least size() values. The return value is the number written, which
     * equals size().
     */
    public int copyKeysTo(long[] out) {
        int i = 0;
        for (long val : table) {
            if (val != EMPTY) out[i++] = val;
        }
        return i;
    }

    public int size() { return size; }

    public void clear() {
        if (frozen) throw new UnsupportedOperationException("LongOpenHashSet is frozen (immutable projection)");
        Arrays.fill(table, EMPTY);
        size = 0;
    }

    public LongOpenHashSet frozenCopy() {
        // The 16-slot table built by the constructor is replaced by a clone, so later changes to
        // this set never reach the frozen copy.
        LongOpenHashSet copy = new LongOpenHashSet(16);
        copy.table = table.clone();
        copy.size = size;
        copy.threshold = threshold;
        copy.frozen = true;
        return copy;
    }

    private void resize() {
        long[] oldTable = table;
        int newCap = oldTable.length * 2;
        this.table = new long[newCap];
        Arrays.fill(table, EMPTY);
        this.threshold = (int)(newCap * LOAD_FACTOR);

        int mask = newCap - 1;
        // Each value is reinserted from its new home slot. Values are unique, so only a free slot
        // is searched for.
        for (long val : oldTable) {
            if (val == EMPTY) continue;
            int idx = mixHash(val) & mask;
            while (table[idx] != EMPTY) idx = (idx + 1) & mask;
            table[idx] = val;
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

    /**
     * Rounds up to a power of two with a floor of 16, so masking replaces a modulo. For example,
     * 100 returns 128, and 0 or 1 return 16.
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

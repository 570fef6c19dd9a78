package com.qualetia.algorithm.cache;

import java.util.Arrays;
import java.util.function.LongConsumer;

/**
 * Primitive long-keyed open-addressing hash set.
 *
 * Avoids the autoboxing of {@code java.util.HashSet<Long>} on every
 * add/contains call.
 *
 * Follows the same power-of-2 sizing and linear probing strategy as
 * {@link LongIntOpenHashMap}, using {@link Long#MIN_VALUE} as an
 * empty-slot sentinel and {@code mixHash} to spread key bits.
 */
public final class LongOpenHashSet {

    private static final long EMPTY = Long.MIN_VALUE;
    private static final float LOAD_FACTOR = 0.75f;

    /**
     * A slot is free exactly when it holds EMPTY, so Long.MIN_VALUE must not be added. Probing
     * stops at the first EMPTY slot.
     */
    private long[] table;
    private int size;
    private int threshold;
    /** When true, add/remove/clear/ensureCapacity throw UnsupportedOperationException. */
    private boolean frozen;

    /**
     * Creates a new primitive hash set sized for {@code initialCapacity} entries.
     */
    public LongOpenHashSet(int initialCapacity) {
        int cap = tableSizeFor(initialCapacity);
        this.table = new long[cap];
        Arrays.fill(this.table, EMPTY);
        this.threshold = (int) (cap * LOAD_FACTOR);
    }

    // ---- core set operations ----

    /**
     * Adds a value to the set if not already present.
     *
     * @return true if the value was not present and was added, false if already present
     */
    public boolean add(long value) {
        if (frozen) {
            throw new UnsupportedOperationException("LongOpenHashSet is frozen (immutable projection)");
        }
        // Growing at 75% load keeps free slots, so the probe loop below always reaches an EMPTY
        // slot or the value.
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
            if (existing == value) return false;
            idx = (idx + 1) & mask;
        }
    }

    /**
     * Returns true if the set contains {@code value}.
     */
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

    /**
     * Removes the value from the set if present using backward-shift deletion.
     *
     * @return true if the value was present and removed
     */
    public boolean remove(long value) {
        if (frozen) {
            throw new UnsupportedOperationException("LongOpenHashSet is frozen (immutable projection)");
        }
        int mask = table.length - 1;
        int idx = mixHash(value) & mask;
        int gap;
        while (true) {
            long existing = table[idx];
            if (existing == EMPTY) return false;
            if (existing == value) { gap = idx; break; }
            idx = (idx + 1) & mask;
        }

        // Backward-shift deletion: fill the gap by pulling entries back
        int j = (gap + 1) & mask;
        while (true) {
            long candidate = table[j];
            if (candidate == EMPTY) break;
            int ideal = mixHash(candidate) & mask;
            // Check if the candidate can be moved to the gap
            int distFromIdeal = (j - ideal) & mask;
            int distFromGap   = (j - gap) & mask;
            // distFromIdeal is how far the candidate sits past its home and distFromGap how far
            // past the gap, both modulo the table length. If the first is at least the second, the
            // gap lies within the candidate's probe run and it may move back. With 16 slots, gap 5
            // and j 7: home 4 gives 3 ≥ 2 and moves, while home 6 gives 1 < 2 and stays.
            if (distFromIdeal >= distFromGap) {
                table[gap] = candidate;
                gap = j;
            }
            j = (j + 1) & mask;
        }
        // The final gap is the last slot vacated in the run, so emptying it leaves no broken chain
        // behind it.
        table[gap] = EMPTY;
        size--;
        return true;
    }

    // ---- primitive access helpers ----

    /**
     * Iterates all elements, calling {@code consumer} for each non-empty slot,
     * without boxing.
     */
    public void forEach(LongConsumer consumer) {
        for (long val : table) {
            if (val != EMPTY) {
                consumer.accept(val);
            }
        }
    }

    /**
     * Copies all active elements into the provided {@code out} array.
     * The array must have length ≥ {@link #size()}. Returns the number of
     * elements written.
     */
    public int copyKeysTo(long[] out) {
        int i = 0;
        for (long val : table) {
            // If out is shorter than the element count, this throws ArrayIndexOutOfBoundsException
            // after writing part of the elements.
            if (val != EMPTY) out[i++] = val;
        }
        return i;
    }

    /**
     * Returns the number of set elements.
     */
    public int size() {
        return size;
    }

    /**
     * Ensures the backing table can hold at least {@code expectedSize} elements.
     */
    public void ensureCapacity(int expectedSize) {
        if (frozen) {
            throw new UnsupportedOperationException("LongOpenHashSet is frozen (immutable projection)");
        }
        // Each resize doubles the length and sets threshold to 75% of it. For example,
        // expectedSize 100 from 16 slots takes four doublings to 256 slots (threshold 192),
        // because 128 slots only reach 96.
        while (threshold < expectedSize) {
            resize();
        }
    }

    /**
     * Removes all elements from the set and resets size to zero.
     * The backing table is reused to avoid memory reallocation.
     */
    public void clear() {
        if (frozen) {
            throw new UnsupportedOperationException("LongOpenHashSet is frozen (immutable projection)");
        }
        Arrays.fill(table, EMPTY);
        size = 0;
    }

    /**
     * Returns an immutable, point-in-time copy of this set.
     * The returned set is frozen and throws {@link UnsupportedOperationException}
     * on any mutating operation (add/remove/clear/ensureCapacity).
     */
    public LongOpenHashSet frozenCopy() {
        // The constructor's table is replaced by a clone, so the copy shares no array with this
        // set and later changes here do not reach it.
        LongOpenHashSet copy = new LongOpenHashSet(16);
        copy.table = table.clone();
        copy.size = this.size;
        copy.threshold = this.threshold;
        // Only the mutators check frozen; contains, forEach, copyKeysTo and size keep working on
        // the copy.
        copy.frozen = true;
        return copy;
    }

    // ---- internal ----

    private void resize() {
        long[] oldTable = table;
        int newCap = oldTable.length * 2;
        table = new long[newCap];
        Arrays.fill(table, EMPTY);
        threshold = (int) (newCap * LOAD_FACTOR);

        int mask = newCap - 1;
        // Stored values are distinct, so each is rehashed into the first free slot without an
        // equality check.
        for (long val : oldTable) {
            if (val != EMPTY) {
                int idx = mixHash(val) & mask;
                while (table[idx] != EMPTY) idx = (idx + 1) & mask;
                table[idx] = val;
            }
        }
    }

    /** Bit mixer for 64-bit → 32-bit hash. */
    private static int mixHash(long key) {
        key ^= key >>> 30;
        key *= 0xbf58476d1ce4e5b9L;
        key ^= key >>> 27;
        key *= 0x94d049bb133111ebL;
        key ^= key >>> 31;
        return (int) (key ^ (key >>> 32));
    }

    /** Next power-of-two ≥ cap, minimum 16. */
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

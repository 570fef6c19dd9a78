/*
 * Stores boundary contacts as three parallel arrays (source quart, exterior quart, exterior biome)
 * that share one size counter, so adding a contact creates no record object, and get builds a
 * BoundaryContact only when asked. frozenCopy returns a read-only snapshot. On that snapshot,
 * addContact, add, clear and ensureCapacity throw IllegalStateException, while the buffer it came
 * from stays writable.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.types.BiomeType;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * Array-backed boundary-contact storage exposed as an AbstractList.
 */
final class BoundaryContactBuffer extends AbstractList<BoundaryContact> {
    /**
     * Slot i of sources, exteriors and biomes together forms contact i. All three arrays always
     * have the same length, because they are allocated and grown together.
     */
    private long[] sources;
    private long[] exteriors;
    private BiomeType[] biomes;
    private int size;
    /**
     * Only frozenCopy sets this, and only on the copy it returns.
     */
    private boolean frozen;

    BoundaryContactBuffer() {
        this(16);
    }

    BoundaryContactBuffer(int expectedCapacity) {
        // A floor of 16 means small, zero or negative requests still get usable arrays: 4 gives
        // 16, and 100 gives 100.
        int capacity = Math.max(16, expectedCapacity);
        sources = new long[capacity];
        exteriors = new long[capacity];
        biomes = new BiomeType[capacity];
    }

    void addContact(long sourcePackedQuart, long exteriorPackedQuart, BiomeType exteriorBiome) {
        if (frozen) {
            throw new IllegalStateException("BoundaryContactBuffer is frozen");
        }
        ensureCapacity(size + 1);
        sources[size] = sourcePackedQuart;
        exteriors[size] = exteriorPackedQuart;
        biomes[size] = exteriorBiome;
        size++;
    }

    @Override
    public boolean add(BoundaryContact contact) {
        // Adding through the List API takes the same checked path as addContact. A null contact
        // fails with a NullPointerException on its first accessor call.
        addContact(contact.sourcePackedQuart(), contact.exteriorPackedQuart(), contact.exteriorBiome());
        return true;
    }

    @Override
    public BoundaryContact get(int index) {
        checkIndex(index);
        // A new record is built on each call, so two calls for the same index return equal but
        // distinct objects.
        return new BoundaryContact(sources[index], exteriors[index], biomes[index]);
    }

    /**
     * These accessors read one field without allocating a record.
     */
    long sourcePackedQuartAt(int index) {
        checkIndex(index);
        return sources[index];
    }

    long exteriorPackedQuartAt(int index) {
        checkIndex(index);
        return exteriors[index];
    }

    BiomeType exteriorBiomeAt(int index) {
        checkIndex(index);
        return biomes[index];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        if (frozen) {
            throw new IllegalStateException("BoundaryContactBuffer is frozen");
        }
        // Nulling the used biome slots drops their references, and zeroing the longs keeps unused
        // slots at zero. The capacity is kept for reuse.
        Arrays.fill(biomes, 0, size, null);
        Arrays.fill(sources, 0, size, 0L);
        Arrays.fill(exteriors, 0, size, 0L);
        size = 0;
    }

    void ensureCapacity(int required) {
        if (frozen) {
            throw new IllegalStateException("BoundaryContactBuffer is frozen");
        }
        if (required <= sources.length) {
            return;
        }
        // Capacity at least doubles: a length of 16 with 17 required becomes 32, and 16 with 40
        // required becomes 40.
        int newCapacity = Math.max(required, sources.length * 2);
        sources = Arrays.copyOf(sources, newCapacity);
        exteriors = Arrays.copyOf(exteriors, newCapacity);
        biomes = Arrays.copyOf(biomes, newCapacity);
    }

    BoundaryContactBuffer frozenCopy() {
        // The copy is sized to the live contents rather than the source capacity, with the same
        // floor of 16.
        BoundaryContactBuffer copy = new BoundaryContactBuffer(Math.max(16, size));
        if (size > 0) {
            System.arraycopy(sources, 0, copy.sources, 0, size);
            System.arraycopy(exteriors, 0, copy.exteriors, 0, size);
            System.arraycopy(biomes, 0, copy.biomes, 0, size);
        }
        copy.size = size;
        // The freeze comes last because the copy is filled by direct array copies, not through
        // addContact.
        copy.frozen = true;
        return copy;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
    }
}

/*
 * Stores boundary contacts as three parallel arrays that share one index, so adding and reading
 * single fields allocates no object per contact. The List view creates a new BoundaryContact on
 * each get, while add unpacks one into the arrays through addContact; every indexed read goes
 * through checkIndex.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.types.BiomeType;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * Packed primitive boundary-contact buffer with a boxing-only compatibility {@code List} view.
 */
final class BoundaryContactBuffer extends AbstractList<BoundaryContact> {
    private long[] sources;
    private long[] exteriors;
    private BiomeType[] biomes;
    /**
     * Counts filled slots; only indices below it are valid, and all three arrays always keep the
     * same length.
     */
    private int size;

    BoundaryContactBuffer() {
        this(16);
    }

    BoundaryContactBuffer(int expectedCapacity) {
        // Capacity never drops below 16, so a request for 4 still allocates 16 slots.
        int capacity = Math.max(16, expectedCapacity);
        sources = new long[capacity];
        exteriors = new long[capacity];
        biomes = new BiomeType[capacity];
    }

    void addContact(long sourcePackedQuart, long exteriorPackedQuart, BiomeType exteriorBiome) {
        ensureCapacity(size + 1);
        sources[size] = sourcePackedQuart;
        exteriors[size] = exteriorPackedQuart;
        biomes[size] = exteriorBiome;
        size++;
    }

    @Override
    public boolean add(BoundaryContact contact) {
        addContact(contact.sourcePackedQuart(), contact.exteriorPackedQuart(), contact.exteriorBiome());
        return true;
    }

    @Override
    public BoundaryContact get(int index) {
        checkIndex(index);
        return new BoundaryContact(sources[index], exteriors[index], biomes[index]);
    }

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
        // Nulls the biome references so cleared entries release their objects; long slots are
        // simply overwritten by later adds.
        Arrays.fill(biomes, 0, size, null);
        size = 0;
    }

    void ensureCapacity(int required) {
        if (required <= sources.length) return;
        // Capacity at least doubles: with 16 slots, requiring 17 grows to 32, which keeps appends
        // amortized constant-time.
        int newCapacity = Math.max(required, sources.length * 2);
        sources = Arrays.copyOf(sources, newCapacity);
        exteriors = Arrays.copyOf(exteriors, newCapacity);
        biomes = Arrays.copyOf(biomes, newCapacity);
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
    }
}

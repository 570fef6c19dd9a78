/*
 * Holds boundary contacts as three parallel arrays (source position, exterior position, exterior
 * biome) that share one index and one size count, and exposes them as a List. Both add paths
 * append through ensureCapacity, which grows all three arrays together; get builds a new
 * BoundaryContact from one slot on each call.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.types.BiomeType;

import java.util.AbstractList;
import java.util.Arrays;

final class BoundaryContactBuffer extends AbstractList<BoundaryContact> {
    private long[] sources;
    private long[] exteriors;
    private BiomeType[] biomes;
    private int size;

    BoundaryContactBuffer() {
        this(16);
    }

    BoundaryContactBuffer(int expectedCapacity) {
        // Capacity never drops below 16, so zero or negative hints still give usable arrays.
        int capacity = Math.max(16, expectedCapacity);
        this.sources = new long[capacity];
        this.exteriors = new long[capacity];
        this.biomes = new BiomeType[capacity];
    }

    void addContact(long sourcePackedQuart, long exteriorPackedQuart, BiomeType exteriorBiome) {
        this.ensureCapacity(this.size + 1);
        this.sources[this.size] = sourcePackedQuart;
        this.exteriors[this.size] = exteriorPackedQuart;
        this.biomes[this.size] = exteriorBiome;
        ++this.size;
    }

    @Override
    public boolean add(BoundaryContact contact) {
        this.addContact(contact.sourcePackedQuart(), contact.exteriorPackedQuart(), contact.exteriorBiome());
        return true;
    }

    @Override
    public BoundaryContact get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException(index);
        }
        // Only indexes below size are read, since slots past it may hold primitive values left
        // over from before clear.
        return new BoundaryContact(this.sources[index], this.exteriors[index], this.biomes[index]);
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public void clear() {
        // Only the object array holds references worth releasing; the primitive arrays are simply overwritten later.
        Arrays.fill(this.biomes, 0, this.size, null);
        this.size = 0;
    }

    private void ensureCapacity(int required) {
        // The length of sources stands for all three arrays, which are always resized together.
        if (required <= this.sources.length) {
            return;
        }
        // Doubling keeps appends cheap on average, so a full 16-slot buffer grows to 32 on its
        // next add.
        int newCapacity = Math.max(required, this.sources.length * 2);
        this.sources = Arrays.copyOf(this.sources, newCapacity);
        this.exteriors = Arrays.copyOf(this.exteriors, newCapacity);
        this.biomes = Arrays.copyOf(this.biomes, newCapacity);
    }
}

/*
 * Keeps boundary contacts as three parallel arrays that share one index and one length, and
 * presents them as a growable List. addContact appends the raw values without building a contact
 * object, add unpacks a contact into the same path, and get builds a new BoundaryContact on each
 * call. clear resets the size but keeps the arrays, so the buffer can be refilled without
 * reallocating.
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

    /**
     * Every array starts with 16 slots, which is the length ensureCapacity compares against.
     */
    BoundaryContactBuffer() {
        this.sources = new long[16];
        this.exteriors = new long[16];
        this.biomes = new BiomeType[16];
    }

    void addContact(long sourcePackedQuart, long exteriorPackedQuart, BiomeType exteriorBiome) {
        // Growth must happen before the writes, or index size would fall outside the arrays.
        this.ensureCapacity(this.size + 1);
        this.sources[this.size] = sourcePackedQuart;
        this.exteriors[this.size] = exteriorPackedQuart;
        this.biomes[this.size] = exteriorBiome;
        this.size++;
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
        return new BoundaryContact(this.sources[index], this.exteriors[index], this.biomes[index]);
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public void clear() {
        // Only the biome slots hold references, so only they are nulled; the long slots are
        // overwritten on reuse.
        Arrays.fill(this.biomes, 0, this.size, null);
        this.size = 0;
    }

    private void ensureCapacity(int required) {
        if (required <= this.sources.length) {
            return;
        }
        // The capacity doubles, so the 17th contact grows each array from 16 to 32.
        int newCapacity = Math.max(required, this.sources.length * 2);
        this.sources = Arrays.copyOf(this.sources, newCapacity);
        this.exteriors = Arrays.copyOf(this.exteriors, newCapacity);
        this.biomes = Arrays.copyOf(this.biomes, newCapacity);
    }
}

/*
 * Stores a square grid of biome entries in a flat array, with x selecting the row and z the
 * column; cells never set read as null.
 */
package com.qualetia.algorithm.types;

import java.util.Optional;

public class BiomeData {
    private final BiomeType[] data;
    private final int size;

    public BiomeData() {
        this(4); // 4 quarts (16 blocks / 4)
    }

    public BiomeData(int size) {
        this.data = new BiomeType[size * size];
        this.size = size;
    }

    public Optional<BiomeType> getBiome(int x, int z) {
        // Cell (2, 3) of a size-4 grid lands at index 2 * 4 + 3 = 11, so both coordinates are
        // expected in 0..size-1.
        return Optional.ofNullable(this.data[x * this.size + z]);
    }

    /** Returns null if not set. */
    public BiomeType getBiomeOrNull(int x, int z) {
        return this.data[x * this.size + z];
    }

    public void setBiome(int x, int z, BiomeType biome) {
        this.data[x * this.size + z] = biome;
    }

    public int getSize() {
        return this.size;
    }
}

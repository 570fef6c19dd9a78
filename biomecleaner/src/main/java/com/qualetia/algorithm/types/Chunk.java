package com.qualetia.algorithm.types;

public class Chunk {
    private final int x;
    private final int z;
    private final BiomeData biomeData;

    /** Memoized allLocalQuarts; 4x4 quarts per chunk, static pattern. */
    private static final long[] ALL_LOCAL_QUARTS;
    static {
        // Entries are x-major: index i holds (i / 4, i % 4).
        long[] pattern = new long[16];
        int i = 0;
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                // The mask keeps z's sign bits out of the high half. For example, (2, 3) packs to
                // 0x0000000200000003.
                pattern[i++] = ((long) lx << 32) | (lz & 0xFFFFFFFFL);
            }
        }
        ALL_LOCAL_QUARTS = pattern;
    }

    public Chunk(int x, int z, BiomeData biomeData) {
        this.x = x;
        this.z = z;
        this.biomeData = biomeData;
    }

    public int getX() {
        return this.x;
    }

    public int getZ() {
        return this.z;
    }

    public BiomeData getBiomeData() {
        return this.biomeData;
    }

    /**
     * Memoized local quart coordinates (x in the high 32 bits, z in the low 32 bits).
     * The returned array is shared.
     */
    public long[] allLocalQuarts() {
        // Every chunk returns this same array, so callers must not write to it.
        return ALL_LOCAL_QUARTS;
    }
}

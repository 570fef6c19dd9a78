package com.qualetia.algorithm.api;

import com.qualetia.algorithm.types.BiomeType;

/**
 * Hook for external mods to observe per-chunk biome data as it flows through the cleaner pipeline.
 */
public interface ChunkProcessingListener {
    /** {@link #onChunkComplete} {@code path} value: slow path. */
    int PATH_SLOW = 0;
    /** {@link #onChunkComplete} {@code path} value: fast path. */
    int PATH_FAST = 1;

    /** {@link #onChunkComplete} {@code warmingState} value: miss. */
    int WARMING_MISS = 0;
    /** {@link #onChunkComplete} {@code warmingState} value: late. */
    int WARMING_LATE = 1;
    /** {@link #onChunkComplete} {@code warmingState} value: evicted. */
    int WARMING_EVICTED = 2;
    /** {@link #onChunkComplete} {@code warmingState} value: completed. */
    int WARMING_COMPLETED = 3;

    /** Fires before this mod's cleanup algorithm has run. */
    void onPreClean(int chunkX, int chunkZ, BiomeType[][] biomes);

    /** Receives the pre-clean biomes in flattened form; does nothing by default. */
    default void onPreCleanFlattened(int chunkX, int chunkZ, BiomeType[][] preFlattenedBiomes) {}

    /** Fires after this mod's cleanup algorithm has run. */
    void onPostClean(int chunkX, int chunkZ, BiomeType[][] biomes);

    /**
     * Fires when processing of a chunk is complete.
     *
     * @param path        one of {@link #PATH_SLOW}/{@link #PATH_FAST}
     * @param warmingState one of the {@code WARMING_*} constants
     * @param changedQuarts number of biome cells changed
     * @param durationNs  processing time in nanoseconds
     */
    void onChunkComplete(int chunkX, int chunkZ, int path, int warmingState, int changedQuarts, long durationNs);
}

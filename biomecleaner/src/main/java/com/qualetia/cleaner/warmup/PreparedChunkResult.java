package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.types.BiomeType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Map;

/**
 * Result of preparing a chunk in a background thread.
 * 
 * <p>A simple container for processed chunk data.
 * 
 * <p>Using {@link Int2ObjectMap} avoids boxing overhead when storing
 * many replacement entries per chunk.
 */
public record PreparedChunkResult(
    int chunkX,
    int chunkZ,
    Int2ObjectMap<BiomeType> replacements,
    BiomeType[][] originalBiomes,
    long startedAtNs,
    long completedAtNs,
    boolean fullyWarmed
) {
    /**
     * Whether any replacement entries were produced.
     */
    public boolean hasReplacements() {
        return !replacements.isEmpty();
    }
    
    /**
     * Get the number of replacement entries.
     */
    public int replacementCount() {
        return replacements.size();
    }
    
    /**
     * Get the warming duration in nanoseconds.
     */
    public long warmingDurationNs() {
        // Meaningful only when both stamps come from the same nanosecond clock.
        return completedAtNs - startedAtNs;
    }
    
    /**
     * Create a copy with different replacements.
     * Note: originalBiomes is copied by reference (caller should not modify).
     */
    public PreparedChunkResult withReplacements(Int2ObjectMap<BiomeType> newReplacements) {
        // The new map is stored as given, and originalBiomes is shared with this instance.
        return new PreparedChunkResult(chunkX, chunkZ, newReplacements, 
                originalBiomes, startedAtNs, completedAtNs, fullyWarmed);
    }
    
    /**
     * Create a result from a Map<Integer, BiomeType>.
     * Converts to Int2ObjectMap for efficient storage.
     */
    public static PreparedChunkResult fromMap(int chunkX, int chunkZ,
            Map<Integer, BiomeType> replacements, long startedAtNs, long completedAtNs) {
        // Presized to the input size, so copying does not rehash.
        Int2ObjectMap<BiomeType> packed = new Int2ObjectOpenHashMap<>(replacements.size());
        packed.putAll(replacements);
        // Results built here never carry originalBiomes (always null) and are always marked fully
        // warmed.
        return new PreparedChunkResult(chunkX, chunkZ, packed, null, startedAtNs, completedAtNs, true);
    }
}

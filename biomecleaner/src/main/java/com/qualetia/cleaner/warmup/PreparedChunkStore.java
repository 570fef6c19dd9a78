package com.qualetia.cleaner.warmup;

import java.util.Optional;

/**
 * Interface for storage of prepared chunk results.
 * 
 * <p>This decouples the staging logic from storage implementation.
 */
public interface PreparedChunkStore {
    
    /**
     * Store a prepared chunk result.
     */
    void put(PreparedChunkResult result);
    
    /**
     * Consume and remove a prepared chunk result.
     * Returns empty if no result exists for this chunk.
     */
    Optional<PreparedChunkResult> consume(int chunkX, int chunkZ);
    
    /**
     * Check if a prepared result exists without consuming it.
     */
    boolean contains(int chunkX, int chunkZ);
    
    /**
     * Get the number of stored results.
     */
    int size();
    
    /**
     * Clear all stored results.
     */
    void clear();
}

package com.qualetia.cleaner.warmup;

/**
 * Represents a task to warm or process a chunk.
 * 
 * @param chunkX Chunk X coordinate
 * @param chunkZ Chunk Z coordinate
 * @param priority Lower value = higher priority (matches priority queue behavior)
 * @param submittedAt Time in milliseconds when the task was submitted
 * @param level How thoroughly to warm (LIGHT or FULL)
 * @param chunkDistance Distance from player in chunks
 */
public record ChunkTask(
    int chunkX,
    int chunkZ,
    int priority,
    long submittedAt,
    WarmingLevel level,
    int chunkDistance
) implements Comparable<ChunkTask> {
    
    /**
     * Warming level for a chunk task.
     */
    public enum WarmingLevel {
        /** Quick, partial warming */
        LIGHT,
        /** Full pre-processing */
        FULL
    }
    
    @Override
    public int compareTo(ChunkTask other) {
        // Lower priority comes first; ties go to the earlier submittedAt, so equal priorities run
        // in submission order.
        int priorityCompare = Integer.compare(this.priority, other.priority);
        if (priorityCompare != 0) return priorityCompare;
        return Long.compare(this.submittedAt, other.submittedAt);
    }
    
    /**
     * Check if this task matches a specific chunk.
     */
    public boolean isForChunk(int x, int z) {
        return this.chunkX == x && this.chunkZ == z;
    }
    
    /**
     * Check if this task is stale (older than the given timeout).
     */
    public boolean isStale(long currentTimeMs, long timeoutMs) {
        // Uses strictly greater, so a task exactly timeoutMs old is not stale.
        return (currentTimeMs - submittedAt) > timeoutMs;
    }
    
    /**
     * Create a key for deduplication (chunk + level combination).
     */
    public TaskKey toKey() {
        // The level is part of the key, so LIGHT and FULL tasks for one chunk are distinct; use
        // PositionKey to merge them.
        return new TaskKey(chunkX, chunkZ, level);
    }
    
    /**
     * Create a position-only key.
     */
    public PositionKey toPositionKey() {
        return new PositionKey(chunkX, chunkZ);
    }
    
    /**
     * Create a new task with upgraded level.
     */
    public ChunkTask withUpgrade(WarmingLevel newLevel, int newPriority) {
        // Keeps the original submittedAt, so the upgraded task keeps its age for staleness and tie
        // ordering.
        return new ChunkTask(chunkX, chunkZ, newPriority, submittedAt, newLevel, chunkDistance);
    }
    
    /**
     * Key for task deduplication (includes level).
     */
    public record TaskKey(int chunkX, int chunkZ, WarmingLevel level) {}
    
    /**
     * Position-only key.
     */
    public record PositionKey(int chunkX, int chunkZ) {}
}

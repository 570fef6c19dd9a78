package com.qualetia.cleaner.warmup;

/**
 * Calculates optimal cache maxSize values based on memory budget.
 * 
 * Uses a 2% default runtime budget split as: 25% noise, 20% width, 53% stability.
 */
public final class CacheSizeCalculator {
    
    private CacheSizeCalculator() {}
    
    // Estimated bytes per noise cache entry
    private static final int NOISE_ENTRY_SIZE = 70;
    
    // Estimated bytes per width cache entry
    private static final int WIDTH_ENTRY_SIZE = 72;
    
    // Estimated bytes per stability cache entry
    private static final int STABILITY_ENTRY_SIZE = 90;
    
    private static final double NOISE_RATIO = 0.25;
    private static final double WIDTH_RATIO = 0.20;
    /**
     * The three ratios add up to 0.98, so about 2% of the budget is never assigned to any cache.
     */
    private static final double STABILITY_RATIO = 0.53;
    private static final double DEFAULT_HEAP_PERCENT = 0.02;
    private static final long LARGE_HEAP_THRESHOLD_BYTES = 6L * 1024L * 1024L * 1024L;
    /**
     * A heap of 6 GiB or more would get only about 123 MiB at 2%, so it is raised to 128 MiB; the
     * floor stops mattering above 6400 MiB of heap.
     */
    private static final long LARGE_HEAP_MIN_BUDGET_BYTES = 128L * 1024L * 1024L;
    private static final int MIN_CACHE_SIZE = 1_000;
    
    public record CacheSizes(int noiseMaxSize, int widthMaxSize, int stabilityMaxSize) {}

    public record CacheSizing(CacheSizes sizes, int budgetMb, boolean heapDerived, long maxHeapMb) {}
    
    /**
     * Calculate cache sizes from a total memory budget in MB.
     */
    public static CacheSizes calculate(int cacheMemoryMB) {
        // Widen to long before multiplying so budgets above about 2047 MB do not overflow int.
        long totalBudget = (long) cacheMemoryMB * 1024 * 1024;
        return calculateFromBudget(totalBudget);
    }

    /**
     * Calculate cache sizes from either an explicit MB budget or the JVM max heap.
     *
     * @param cacheMemoryMB positive explicit override, or 0/negative for auto-scale
     */
    public static CacheSizing calculateRuntime(int cacheMemoryMB) {
        if (cacheMemoryMB > 0) {
            return new CacheSizing(calculate(cacheMemoryMB), cacheMemoryMB, false, runtimeMaxHeapMb());
        }
        return calculateRuntimeForHeap(Runtime.getRuntime().maxMemory());
    }

    static CacheSizing calculateRuntimeForHeap(long maxHeap) {
        long totalBudget = (long) (maxHeap * DEFAULT_HEAP_PERCENT);
        if (maxHeap >= LARGE_HEAP_THRESHOLD_BYTES && totalBudget < LARGE_HEAP_MIN_BUDGET_BYTES) {
            totalBudget = LARGE_HEAP_MIN_BUDGET_BYTES;
        }
        // The reported MB is never below 1, even when the byte budget is under one MiB (a 40 MiB
        // heap gives 0.8 MiB, reported as 1).
        int budgetMb = (int) Math.max(1L, totalBudget / (1024L * 1024L));
        return new CacheSizing(calculateFromBudget(totalBudget), budgetMb, true, maxHeap / (1024L * 1024L));
    }
    
    /**
     * Calculate cache sizes from a PreprocessConfig.
     */
    public static CacheSizes calculate(PreprocessConfig config) {
        return calculate(config.cacheMemoryMB());
    }

    private static long runtimeMaxHeapMb() {
        return Runtime.getRuntime().maxMemory() / (1024L * 1024L);
    }

    private static CacheSizes calculateFromBudget(long totalBudget) {
        // A zero or negative budget from an explicit MB value still yields 1,000 entries per
        // cache.
        if (totalBudget <= 0) {
            return new CacheSizes(MIN_CACHE_SIZE, MIN_CACHE_SIZE, MIN_CACHE_SIZE);
        }
        
        long noiseBudget = (long) (totalBudget * NOISE_RATIO);
        long widthBudget = (long) (totalBudget * WIDTH_RATIO);
        long stabilityBudget = (long) (totalBudget * STABILITY_RATIO);
        
        // Example: 64 MB gives 16,777,216 noise bytes / 70 = 239,674 entries; width gives 186,413
        // and stability 395,196. Each is floored at 1,000.
        int noiseMaxSize = Math.max(MIN_CACHE_SIZE, (int)(noiseBudget / NOISE_ENTRY_SIZE));
        int widthMaxSize = Math.max(MIN_CACHE_SIZE, (int)(widthBudget / WIDTH_ENTRY_SIZE));
        int stabilityMaxSize = Math.max(MIN_CACHE_SIZE, (int)(stabilityBudget / STABILITY_ENTRY_SIZE));
        
        return new CacheSizes(noiseMaxSize, widthMaxSize, stabilityMaxSize);
    }
}

package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.config.ConfigDefaults;
import com.qualetia.cleaner.config.WarmupRuntimeConfig;

/**
 * Configuration for the preprocessing system.
 * 
 * Controls threading, capacity, and cache sizing.
 */
public record PreprocessConfig(
    boolean enabled,
    int threadCount,            // 0 = auto-detect based on CPU count
    int cacheMemoryMB,          // cache memory budget in MB
    int sizeThreshold           // threshold for shape coverage calculation
) {
    
    // ══════════════════════════════════════════════════════════════════════════
    // FIXED CONFIGURATION (not user-configurable)
    // ══════════════════════════════════════════════════════════════════════════
    
    /** Internal prediction interval (ticks) */
    public static final int PREDICTION_INTERVAL = 5;
    
    /** Stale task timeout (ms) */
    public static final long STALE_TASK_TIMEOUT = 30000;
    
    /**
     * Maximum queue size before backpressure kicks in.
     * 
     * This is NOT a fixed capacity limit - it's a back-pressure trigger.
     */
    public static final int MAX_QUEUE_SIZE = 500;
    
    /** Worker thread sleep when idle (ms) */
    public static final int WORKER_SLEEP_MS = 25;

    /** Shape coverage factor used when deriving the warming radius. */
    public static final int SHAPE_COVERAGE_FACTOR = 3;

    /** Chunk-center budget for one FULL-tier task. */
    public static final int FULL_SCAN_BUDGET = 0;

    /** Chunk-center budget for one LIGHT-tier task. */
    public static final int NOISE_SCAN_BUDGET = 0;

    /** Wall-clock limit for one full scan (ms). */
    public static final int FULL_SCAN_TIME_LIMIT_MS = 4;

    // ── Fixed-value accessors ──

    public int predictionInterval() {
        // 5 ticks at 50 ms each gives the 250 ms update interval handed to the predictor.
        return PREDICTION_INTERVAL;
    }

    public long staleTaskTimeout() {
        // In milliseconds, compared against task timestamps. Tasks older than 30 s are dropped at
        // queue cleanup and again when a worker polls them.
        return STALE_TASK_TIMEOUT;
    }

    public int maxQueueSize() {
        // Shedding starts only once the queue exceeds twice this value (1000), and the
        // backpressure call receives 500.
        return MAX_QUEUE_SIZE;
    }

    public int workerSleepMs() {
        return WORKER_SLEEP_MS;
    }

    public int shapeCoverageFactor() {
        return SHAPE_COVERAGE_FACTOR;
    }

    public int fullScanBudget() {
        // Scans count against a budget only when it is positive, so 0 leaves the ring loops
        // bounded only by radius.
        return FULL_SCAN_BUDGET;
    }

    public int noiseScanBudget() {
        return NOISE_SCAN_BUDGET;
    }

    public int fullScanTimeLimitMs() {
        // 0 or below removes the deadline. The deadline is only tested right after a vanilla
        // status probe runs.
        return FULL_SCAN_TIME_LIMIT_MS;
    }
    
    // ── Config factory ──
    
    /**
     * Create a PreprocessConfig from user-facing {@link WarmupRuntimeConfig}.
     *
     * <p>User-facing options are defined in {@code WarmupRuntimeConfig} and
     * produced by {@link com.qualetia.cleaner.config.ConfigResolver}.
     */
    public static PreprocessConfig fromWarmupConfig(WarmupRuntimeConfig config, int sizeThreshold) {
        return new PreprocessConfig(
            config.enabled(),
            config.maxWorkerThreads(),
            config.cacheMemoryMb(),
            sizeThreshold
        );
    }
    
    // ── Computed values ──

    /**
     * Get adaptive thread count (balanced for low CPU impact).
     */
    public int getActualThreadCount() {
        // 0 or negative selects auto-detect: a quarter of the CPUs, at least one. 8 CPUs give 2
        // and 3 CPUs give 1.
        if (threadCount > 0) {
            return threadCount;
        }
        // Auto-detect based on CPU count
        // Use only 25% of available CPUs to minimize impact on server tick thread
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
    }
    
    /**
     * Default configuration.
     */
    public static PreprocessConfig defaults() {
        return new PreprocessConfig(
            true,   // enabled
            0,      // auto thread count
            0,      // auto cache size
            ConfigDefaults.SIZE_THRESHOLD     // default size threshold
        );
    }
}

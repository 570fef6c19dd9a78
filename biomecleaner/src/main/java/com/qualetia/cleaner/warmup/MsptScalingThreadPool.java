package com.qualetia.cleaner.warmup;

import com.qualetia.cleaner.CleanerMod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

/**
 * MSPT-based auto-scaling thread pool for warming.
 *
 * Monitors server tick time and adjusts thread count dynamically:
 * - MSPT < 25ms -> scale up (count++, max = max(minThreads, availableProcessors / 2))
 * - MSPT > 45ms -> scale down (count--, min = max(1, availableProcessors / 4))
 * - MSPT > 50ms on two consecutive evaluations (emergency) -> clamp to min threads
 * - 25-45ms dead band: no change
 *
 * Hysteresis: 5-second minimum between thread count changes, 3-second evaluation intervals.
 *
 * Each worker thread repeatedly runs the task executor and exits when the
 * active thread count exceeds the target.
 */
public class MsptScalingThreadPool {

    private static final double MSPT_HIGH = 45.0;
    private static final double MSPT_LOW = 25.0;
    private static final long HYSTERESIS_MS = 5000;
    private static final long EVAL_INTERVAL_MS = 3000;

    private final int minThreads;
    private final int maxThreads;
    private final AtomicInteger targetThreadCount;
    private final AtomicInteger activeThreadCount;
    private final AtomicBoolean shuttingDown;

    private final WarmingQueue warmingQueue;
    private final Runnable taskExecutor;
    private final int workerSleepMs;
    private final List<Thread> workers;
    private final Object workerLock = new Object();

    private volatile long lastEvalTimeMs = 0;
    private volatile long lastScaleChangeMs = 0;

    private static final double EMERGENCY_MSPT = 50.0;
    /**
     * Counts evaluations in a row above 50 ms; any evaluation at or below 50 ms resets it.
     */
    private int consecutiveHighMspt = 0;

    /**
     * Creates an auto-scaling thread pool.
     *
     * @param warmingQueue the warming queue
     * @param taskExecutor the task executor each worker runs
     * @param workerSleepMs configured worker sleep interval
     * @param configuredThreadCount initial thread count, capped at the maximum (minimum is used if <= 0)
     */
    public MsptScalingThreadPool(WarmingQueue warmingQueue, Runnable taskExecutor,
                                  int workerSleepMs, int configuredThreadCount) {
        this.warmingQueue = warmingQueue;
        this.taskExecutor = taskExecutor;
        this.workerSleepMs = workerSleepMs;
        this.activeThreadCount = new AtomicInteger(0);
        this.shuttingDown = new AtomicBoolean(false);
        this.workers = new ArrayList<>();

        int processors = Runtime.getRuntime().availableProcessors();
        // Example: 8 processors give 2-4 threads; 1 to 3 processors give exactly 1.
        this.minThreads = Math.max(1, processors / 4);
        this.maxThreads = Math.max(minThreads, processors / 2);

        int initialCount;
        if (configuredThreadCount > 0) {
            // A positive configured count is capped only at the maximum, so it can start below
            // minThreads.
            initialCount = Math.min(configuredThreadCount, maxThreads);
        } else {
            initialCount = minThreads;
        }

        this.targetThreadCount = new AtomicInteger(initialCount);
        // Setting both stamps to now makes the first evaluation wait 3 s and the first change wait
        // 5 s.
        this.lastEvalTimeMs = System.currentTimeMillis();
        this.lastScaleChangeMs = System.currentTimeMillis();
    }

    /** Start worker threads. */
    public void start() {
        synchronized (workerLock) {
            int count = targetThreadCount.get();
            for (int i = 0; i < count; i++) {
                spawnWorker();
            }
        }
        CleanerMod.LOGGER.info("Warming thread pool started with {} threads (range: {}-{})",
                targetThreadCount.get(), minThreads, maxThreads);
    }

    /**
     * Evaluate MSPT and adjust thread target.
     * Evaluates at most once every EVAL_INTERVAL_MS.
     */
    public void evaluateMspt(MinecraftServer server) {
        if (shuttingDown.get()) return;

        long now = System.currentTimeMillis();
        if (now - lastEvalTimeMs < EVAL_INTERVAL_MS) return;
        lastEvalTimeMs = now;

        // Converted from nanoseconds to milliseconds.
        double mspt = server.method_54834() / 1_000_000.0;

        // Emergency brake: MSPT > 50ms twice in a row -> instant floor
        if (mspt > EMERGENCY_MSPT) {
            consecutiveHighMspt++;
            // The first reading above 50 ms takes the normal one-step path; the second in a row
            // clamps to minimum and skips hysteresis. The counter is not reset here, so each
            // further high reading clamps again.
            if (consecutiveHighMspt >= 2) {
                int current = targetThreadCount.get();
                if (current > minThreads) {
                    targetThreadCount.set(minThreads);
                    lastScaleChangeMs = now;
                    CleanerMod.LOGGER.debug("Emergency MSPT brake: {} -> {} (MSPT: {})",
                            current, minThreads, String.format("%.1f", mspt));
                }
                return;
            }
        } else {
            consecutiveHighMspt = 0;
        }

        int current = targetThreadCount.get();
        int desired = current;

        if (mspt > MSPT_HIGH && current > minThreads) {
            desired = current - 1;
        } else if (mspt < MSPT_LOW && current < maxThreads) {
            desired = current + 1;
        }

        if (desired != current) {
            // A change blocked by hysteresis is dropped, not deferred; it is retried at the next 3
            // s evaluation.
            if (now - lastScaleChangeMs < HYSTERESIS_MS) return;
            lastScaleChangeMs = now;
            targetThreadCount.set(desired);
            // This only adds threads; scaling down happens when workers see the excess in
            // workerLoop and exit.
            adjustWorkerCount(desired);
            CleanerMod.LOGGER.debug("Warming threads adjusted: {} -> {} (MSPT: {})",
                    current, desired, String.format("%.1f", mspt));
        }
    }

    private void adjustWorkerCount(int target) {
        synchronized (workerLock) {
            int current = activeThreadCount.get();
            if (target > current) {
                for (int i = current; i < target; i++) {
                    spawnWorker();
                }
            }
        }
    }

    private void spawnWorker() {
        // The id comes from the live count, so thread names can repeat after workers exit.
        int id = activeThreadCount.incrementAndGet();
        Thread t = new Thread(this::workerLoop);
        t.setName("BiomeCleaner-Warmer-" + id);
        // Daemon threads do not keep the JVM alive at server stop.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        synchronized (workerLock) {
            workers.add(t);
        }
    }

    private void workerLoop() {
        boolean scaleDownExit = false;
        try {
            while (!shuttingDown.get()) {
                if (activeThreadCount.get() > targetThreadCount.get()) {
                    // Each worker claims its exit by decrementing first. If another worker already
                    // left, the count falls below target, so the claim is undone and this worker
                    // keeps running.
                    if (activeThreadCount.decrementAndGet() >= targetThreadCount.get()) {
                        scaleDownExit = true;
                        break;
                    }
                    activeThreadCount.incrementAndGet();
                }

                taskExecutor.run();
            }
        } finally {
            // A scale-down exit has already decremented, so decrementing again would undercount.
            if (!scaleDownExit) {
                activeThreadCount.decrementAndGet();
            }
            synchronized (workerLock) {
                workers.remove(Thread.currentThread());
            }
        }
    }

    /** Shutdown all worker threads gracefully (5-second timeout). */
    public void shutdown() {
        shuttingDown.set(true);
        List<Thread> snapshot;
        synchronized (workerLock) {
            for (Thread t : workers) {
                // Interrupt wakes workers blocked inside the task executor; the loop then exits on
                // shuttingDown.
                t.interrupt();
            }
            // Copy under the lock, because exiting workers remove themselves from the list.
            snapshot = new ArrayList<>(workers);
        }
        // One 5 s deadline is shared across all joins, not 5 s per thread.
        long deadline = System.currentTimeMillis() + 5000;
        for (Thread t : snapshot) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) break;
            try {
                t.join(remaining);
            } catch (InterruptedException e) {
                // Restore the interrupt flag and stop waiting for the remaining workers.
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (workerLock) {
            workers.clear();
        }
    }

    public int getTargetThreadCount() { return targetThreadCount.get(); }
    public int getActiveThreadCount() { return activeThreadCount.get(); }
    public int getMinThreads() { return minThreads; }
    public int getMaxThreads() { return maxThreads; }
    public boolean isShuttingDown() { return shuttingDown.get(); }
}

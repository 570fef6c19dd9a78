package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.cache.StripedLongObjectMap;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Two-level priority queue for warming tasks.
 *
 * <p><b>FULL:</b> one pending envelope per chunk. Work of the same tier can
 * replace work already in the queue if its priority is better.
 *
 * <p><b>LIGHT:</b> also one pending envelope per chunk. A FULL task for the
 * same chunk upgrades and replaces a pending LIGHT task.
 *
 * <p>Replaced same-tier tasks stay in their deque as obsolete aliases; the
 * per-position registry identifies them so {@link #poll()} discards them.
 *
 * <p><b>Cleanup policies:</b>
 * <ul>
 *   <li>{@link #removeOutsideAllPlayers} — removes tasks outside EVERY player's effective radius</li>
 *   <li>{@link #applyBackpressure} — sheds LIGHT first, then FULL</li>
 *   <li>{@link #removeStale} — removes tasks that have been queued too long</li>
 * </ul>
 *
 * <p><b>Thread safety:</b> Concurrent access from server thread (submit, cleanup)
 * and background workers (poll). Submission uses the per-position stripe lock.
 */
public class WarmingQueue {

    // ══════════════════════════════════════════════════════════════════════════
    // STATE
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * FULL tasks — heavy cleanup processing.
     */
    private final ConcurrentLinkedDeque<ChunkTask> fullDeque = new ConcurrentLinkedDeque<>();

    /**
     * LIGHT tasks — noise initialization.
     */
    private final ConcurrentLinkedDeque<ChunkTask> noiseDeque = new ConcurrentLinkedDeque<>();

    /**
     * Semaphore for blocking poll. A permit is released for each accepted submission.
     * Workers call {@link #pollBlocking} which acquires a permit (blocking until
     * one is available), ensuring they sleep when the queue is empty.
     */
    private final Semaphore availableTasks = new Semaphore(0);

    /** Striped per-position state: tasks are packed{@code (chunkX << 32 | chunkZ)} -> task. */
    private final StripedLongObjectMap<ChunkTask> queuedByPosition = new StripedLongObjectMap<>();

    /** Approximate size (updated on enqueue/dequeue — may lag slightly). */
    private final AtomicInteger approximateSize = new AtomicInteger(0);

    /** Total tasks shed by backpressure since start (metric). */
    private final AtomicInteger shedCount = new AtomicInteger(0);

    /** Total tasks skipped due to completed status (metric). */
    private final AtomicInteger statusSkipCount = new AtomicInteger(0);

    // ══════════════════════════════════════════════════════════════════════════
    // SUBMIT
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Submit a task. Rejects tasks for chunks already fully warmed.
     *
     * <p>The position map and deque are mutated together inside the
     * per-chunk stripe lock, preventing index divergence.
     *
     * @return true if the task was enqueued
     */
    public boolean submit(ChunkTask task) {
        // This early reject runs before taking the lock. poll() checks the status again because it
        // can change while the task waits.
        if (WarmupState.getInstance().hasBiomeStageReached(
            task.chunkX(), task.chunkZ())) {
            return false;
        }

        long posKey = packPosition(task.chunkX(), task.chunkZ());
        // The map entry and the deque insert change under the same stripe lock, so a position
        // never maps to a task missing from its deque.
        boolean accepted = queuedByPosition.withStripeLock(posKey, m -> {
            ChunkTask existing = m.get(posKey);
            if (existing == null) {
                // New tasks go to the head and are polled first. shedFromTail therefore drops the
                // oldest submissions.
                dequeFor(task.level()).addFirst(task);
                approximateSize.incrementAndGet();
                m.put(posKey, task);
                return true;
            }
            // FULL replaces LIGHT, but LIGHT never replaces FULL. Within a tier only a strictly
            // lower priority value wins, so equal priority is rejected.
            boolean tierUpgrade = task.level() == ChunkTask.WarmingLevel.FULL
                && existing.level() == ChunkTask.WarmingLevel.LIGHT;
            boolean sameTierBetterPriority = task.level() == existing.level()
                && task.priority() < existing.priority();
            if (!tierUpgrade && !sameTierBetterPriority) {
                return false;
            }
            // An upgrade takes the LIGHT task out of its deque, so the size stays the same. A
            // same-tier replacement leaves an alias, so the size grows by one, which poll() later
            // balances.
            if (tierUpgrade) {
                noiseDeque.remove(existing);
            } else {
                // The replaced task stays in its deque as an alias discarded by poll()
                approximateSize.incrementAndGet();
            }
            dequeFor(task.level()).addFirst(task);
            m.put(posKey, task);
            return true;
        });
        if (accepted) {
            // One permit is released per accepted submission, including replacements. Permits can
            // therefore outnumber live tasks, and pollBlocking tolerates that.
            availableTasks.release();
        }
        return accepted;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // POLL (called by worker threads)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Poll the highest-priority task: FULL first, LIGHT second.
     *
     * <p>Tasks for chunks that have already reached the biome warming status
     * are skipped (removed from queue without returning to the caller).
     *
     * @return the highest-priority task, or null if the queue is empty
     */
    public ChunkTask poll() {
        while (true) {
            // The FULL deque is drained completely before any LIGHT task is returned.
            ChunkTask task = fullDeque.pollFirst();
            if (task == null) {
                task = noiseDeque.pollFirst();
            }
            if (task == null) return null;

            long posKey = packPosition(task.chunkX(), task.chunkZ());
            ChunkTask mapped = queuedByPosition.get(posKey);
            // This is an identity check, not equals, so only the exact instance registered for the
            // position counts as live.
            if (mapped != task) {
                // An obsolete instance left in its tier deque after that
                // envelope was replaced or removed by position.
                approximateSize.decrementAndGet();
                continue;
            }
            // removeSame keeps a mapping that another thread replaced in the meantime.
            queuedByPosition.removeSame(posKey, task);
            approximateSize.decrementAndGet();

            // Skip tasks for chunks that stopped being future warming targets.
            if (WarmupState.getInstance().hasBiomeStageReached(
                task.chunkX(), task.chunkZ())) {
                statusSkipCount.incrementAndGet();
                continue;
            }

            return task;
        }
    }

    /**
     * Blocking poll: waits for a task to become available, up to the timeout.
     *
     * <p>Worker threads call this instead of busy-polling {@link #poll()}.
     * The semaphore ensures workers sleep when the entire queue is empty,
     * and wake immediately when a new task is submitted via {@link #submit}.
     *
     * @param timeoutMs maximum time to wait for a task
     * @return the highest-priority task, or null on timeout
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public ChunkTask pollBlocking(long timeoutMs) throws InterruptedException {
        // Block until a permit is available (a task has been submitted)
        if (!availableTasks.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
            return null; // timeout — no tasks submitted in the allotted time
        }
        // Got a permit — a task should be in the queue. Try polling it out.
        ChunkTask task = poll();
        if (task != null) return task;

        // We got a permit but no task — another worker grabbed it or it was removed.
        // Consume any further orphaned permits while retrying, to avoid spin loops.
        while (availableTasks.tryAcquire()) {
            task = poll();
            if (task != null) return task;
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // CLEANUP POLICIES
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Remove tasks outside the given radius from the player's position.
     */
    public void removeOutsideRadius(int originChunkX, int originChunkZ, int maxRadius) {
        // Single-origin form of the multi-player filter.
        removeOutsideAllPlayers(List.of(new int[]{originChunkX, originChunkZ}), maxRadius);
    }

    /**
     * Remove tasks that are outside EVERY player's effective radius.
     *
     * <p>Checks each task's position against all player positions and keeps
     * it if it falls within the radius of AT LEAST one player.
     *
     * @param playerPositions list of {@code [chunkX, chunkZ]} for each online player
     * @param maxRadius maximum keep distance in chunks
     */
    public void removeOutsideAllPlayers(List<int[]> playerPositions, int maxRadius) {
        Predicate<ChunkTask> outsideAll = task -> {
            for (int[] pos : playerPositions) {
                // Chebyshev distance, so the keep area is a square. A task at (5,2) with a player
                // at (0,0) has distance 5. An empty player list removes every task.
                int dist = Math.max(
                    Math.abs(task.chunkX() - pos[0]),
                    Math.abs(task.chunkZ() - pos[1]));
                if (dist <= maxRadius) return false; // within at least one player's radius
            }
            return true; // outside all players' radii
        };

        // Removing tasks here does not take semaphore permits, so later blocking polls may wake,
        // find nothing and return null.
        removeFromDequeIf(fullDeque, outsideAll);
        removeFromDequeIf(noiseDeque, outsideAll);
    }

    /**
     * Remove tasks while total exceeds an embedder-provided safety watermark.
     * Always sheds LIGHT tasks first, then FULL, each from the tail.
     * Note: this method is NOT capacity management - it's a back-pressure safety valve.
     *
     * @param targetSize new size to trim down to
     * @return number of tasks shed
     */
    public int applyBackpressure(int targetSize) {
        // Exact deque sizes are used, aliases included, so aliases also count toward the tasks
        // shed. For example, 10 LIGHT plus 5 FULL with target 8 sheds 7, all of them LIGHT.
        int currentSize = fullDeque.size() + noiseDeque.size();
        if (currentSize <= targetSize) return 0;

        int toShed = currentSize - targetSize;
        int shed = 0;

        // Shed LIGHT tasks first.
        shed += shedFromTail(noiseDeque, toShed);

        // If still over target, shed FULL from tail.
        if (shed < toShed) {
            shed += shedFromTail(fullDeque, toShed - shed);
        }

        shedCount.addAndGet(shed);
        return shed;
    }

    /**
     * Remove tasks that have waited longer than the timeout.
     * This prevents stale tasks from accumulating indefinitely if the queue
     * is very long and the player moves far from old positions.
     *
     * @param currentTimeMs current system time millis
     * @param timeoutMs     maximum age in milliseconds
     * @return number of tasks removed
     */
    public int removeStale(long currentTimeMs, long timeoutMs) {
        int removed = 0;
        removed += removeFromDequeIf(fullDeque, task -> task.isStale(currentTimeMs, timeoutMs));
        removed += removeFromDequeIf(noiseDeque, task -> task.isStale(currentTimeMs, timeoutMs));
        return removed;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // QUERY
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Check if a chunk is currently queued.
     */
    public boolean isQueued(int chunkX, int chunkZ) {
        return queuedByPosition.containsKey(packPosition(chunkX, chunkZ));
    }

    /**
     * Number of entries currently in both tier deques.
     */
    public int size() {
        return fullDeque.size() + noiseDeque.size();
    }

    /**
     * Approximate queue size for backpressure checks (may lag slightly).
     */
    public int approximateSize() {
        // Clamped so a lagging counter never reports a negative size.
        return Math.max(0, approximateSize.get());
    }

    /**
     * Clear all queued tasks.
     */
    public void clear() {
        fullDeque.clear();
        noiseDeque.clear();
        queuedByPosition.clear();
        // Drop the permits of the discarded tasks.
        availableTasks.drainPermits();
        approximateSize.set(0);
    }

    // ── Metrics accessors ──

    public int getFullDequeSize() {
        return fullDeque.size();
    }

    public int getNoiseDequeSize() {
        return noiseDeque.size();
    }

    public int getShedCount() {
        return shedCount.get();
    }

    public int getStatusSkipCount() {
        return statusSkipCount.get();
    }

    // ══════════════════════════════════════════════════════════════════════════
    // HELPERS
    // ══════════════════════════════════════════════════════════════════════════

    private ConcurrentLinkedDeque<ChunkTask> dequeFor(ChunkTask.WarmingLevel level) {
        return level == ChunkTask.WarmingLevel.FULL ? fullDeque : noiseDeque;
    }

    private int removeFromDequeIf(
        ConcurrentLinkedDeque<ChunkTask> deque,
        Predicate<ChunkTask> predicate
    ) {
        int removed = 0;
        Iterator<ChunkTask> it = deque.iterator();
        while (it.hasNext()) {
            ChunkTask task = it.next();
            if (!predicate.test(task)) continue;
            it.remove();
            // For an alias the position maps to the newer task, so the mapping is kept. The alias
            // still counts as removed and lowers the size.
            queuedByPosition.removeSame(packPosition(task.chunkX(), task.chunkZ()), task);
            approximateSize.decrementAndGet();
            removed++;
        }
        return removed;
    }

    private int shedFromTail(ConcurrentLinkedDeque<ChunkTask> deque, int count) {
        int shed = 0;
        for (int i = 0; i < count; i++) {
            // pollLast takes the oldest entries, because submit adds at the head.
            ChunkTask task = deque.pollLast();
            if (task == null) break;
            queuedByPosition.removeSame(packPosition(task.chunkX(), task.chunkZ()), task);
            approximateSize.decrementAndGet();
            shed++;
        }
        return shed;
    }

    /** Pack chunk position into a single long key. */
    private static long packPosition(int chunkX, int chunkZ) {
        // The mask stops chunkZ's sign extension from overwriting chunkX in the high half. For
        // example, (1, -1) packs to 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

}

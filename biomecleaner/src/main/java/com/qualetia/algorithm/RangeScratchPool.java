package com.qualetia.algorithm;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-global, bounded free-lists of per-call working memory ({@link ChunkPlanBuffer},
 * {@link RangeLocalScratch}, {@link RangeSolveContext}).
 *
 * <p>Instances are reset on release and handed out again on acquire. Each pool keeps at most
 * {@code MAX_POOLED_PER_TYPE} instances; anything released beyond that is dropped. The counters
 * track pool sizes without walking the deques, so the bound is approximate under contention.
 */
final class RangeScratchPool {
    /** Upper bound on pooled instances per type. */
    static final int MAX_POOLED_PER_TYPE = 64;

    private static final ConcurrentLinkedDeque<ChunkPlanBuffer> PLAN_BUFFERS = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<RangeLocalScratch> LOCAL_SCRATCHES = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<RangeSolveContext> SOLVE_CONTEXTS = new ConcurrentLinkedDeque<>();
    private static final AtomicInteger PLAN_BUFFER_COUNT = new AtomicInteger();
    private static final AtomicInteger LOCAL_SCRATCH_COUNT = new AtomicInteger();
    private static final AtomicInteger SOLVE_CONTEXT_COUNT = new AtomicInteger();

    private RangeScratchPool() {}

    /** Borrow a reset {@link ChunkPlanBuffer} (allocates a fresh one if none are free). */
    static ChunkPlanBuffer acquirePlanBuffer() {
        // LIFO reuse: the most recently released instance is handed out first.
        ChunkPlanBuffer buf = PLAN_BUFFERS.pollFirst();
        if (buf != null) {
            // The counter changes after the deque does. A poll that lands between another thread's
            // offerFirst and its increment can briefly leave the count one low, even at -1.
            PLAN_BUFFER_COUNT.decrementAndGet();
            return buf;
        }
        // Fresh instances are never counted. The counters track only what sits in the pool, not
        // what is on loan.
        return new ChunkPlanBuffer();
    }

    /** Reset and return a {@link ChunkPlanBuffer} to the pool (dropped if the pool is already full). */
    static void releasePlanBuffer(ChunkPlanBuffer buf) {
        if (buf == null) return;
        // Reset happens before offerFirst because once offered, another thread may poll the
        // instance at once. Instances dropped by the size check are still reset.
        buf.reset();
        // Check and offer are not atomic. Two releasers that both read 63 each add one, leaving 65
        // pooled.
        if (PLAN_BUFFER_COUNT.get() >= MAX_POOLED_PER_TYPE) return;
        PLAN_BUFFERS.offerFirst(buf);
        PLAN_BUFFER_COUNT.incrementAndGet();
    }

    /** Borrow a reset {@link RangeLocalScratch} (allocates a fresh one if none are free). */
    static RangeLocalScratch acquireLocalScratch() {
        RangeLocalScratch s = LOCAL_SCRATCHES.pollFirst();
        if (s != null) {
            LOCAL_SCRATCH_COUNT.decrementAndGet();
            return s;
        }
        return new RangeLocalScratch();
    }

    /** Reset and return a {@link RangeLocalScratch} to the pool (dropped if the pool is already full). */
    static void releaseLocalScratch(RangeLocalScratch s) {
        if (s == null) return;
        s.reset();
        if (LOCAL_SCRATCH_COUNT.get() >= MAX_POOLED_PER_TYPE) return;
        LOCAL_SCRATCHES.offerFirst(s);
        LOCAL_SCRATCH_COUNT.incrementAndGet();
    }

    /** Borrow a reset {@link RangeSolveContext} (allocates a fresh one if none are free). */
    static RangeSolveContext acquireSolveContext() {
        RangeSolveContext c = SOLVE_CONTEXTS.pollFirst();
        if (c != null) {
            SOLVE_CONTEXT_COUNT.decrementAndGet();
            return c;
        }
        return new RangeSolveContext();
    }

    /** Reset and return a {@link RangeSolveContext} to the pool (dropped if the pool is already full). */
    static void releaseSolveContext(RangeSolveContext c) {
        if (c == null) return;
        c.reset();
        if (SOLVE_CONTEXT_COUNT.get() >= MAX_POOLED_PER_TYPE) return;
        SOLVE_CONTEXTS.offerFirst(c);
        SOLVE_CONTEXT_COUNT.incrementAndGet();
    }

    /** Drop every pooled instance. */
    static void clearAll() {
        // Each deque is cleared before its counter is zeroed. A release running alongside this can
        // leave a counter out of step with its deque until the next acquire or release.
        PLAN_BUFFERS.clear();
        PLAN_BUFFER_COUNT.set(0);
        LOCAL_SCRATCHES.clear();
        LOCAL_SCRATCH_COUNT.set(0);
        SOLVE_CONTEXTS.clear();
        SOLVE_CONTEXT_COUNT.set(0);
    }

    /**
     * These values are exact only when no acquire or release is in flight.
     */
    static int pooledPlanBuffers() {
        return PLAN_BUFFER_COUNT.get();
    }

    static int pooledLocalScratches() {
        return LOCAL_SCRATCH_COUNT.get();
    }

    static int pooledSolveContexts() {
        return SOLVE_CONTEXT_COUNT.get();
    }
}

package com.qualetia.algorithm.cache;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Primitive binary min-heap priority queue of long values.
 *
 * Stores unboxed longs and orders them with a caller-supplied
 * {@link LongComparator}, so entries can be packed into a single long
 * instead of being held as boxed objects or arrays.
 */
public final class LongHeapPriorityQueue {

    /**
     * Comparator for long-encoded priority queue entries.
     */
    @FunctionalInterface
    public interface LongComparator {
        int compare(long a, long b);
    }

    /**
     * heap[0..size) is a binary heap: no slot compares greater than its children at 2k+1 and 2k+2.
     * Slots at or past size are stale and never read.
     */
    private long[] heap;
    private int size;

    private final LongComparator comparator;

    /**
     * @param comparator long comparator defining the heap order
     */
    public LongHeapPriorityQueue(LongComparator comparator) {
        this(16, comparator);
    }

    /**
     * @param initialCapacity initial heap capacity (minimum 4)
     * @param comparator      long comparator
     */
    public LongHeapPriorityQueue(int initialCapacity, LongComparator comparator) {
        // The floor of 4 matters because a zero-length array would keep doubling to zero in
        // enqueue and never grow.
        this.heap = new long[Math.max(initialCapacity, 4)];
        this.size = 0;
        this.comparator = comparator;
    }

    /**
     * Enqueues a long-encoded entry.
     */
    public void enqueue(long value) {
        if (size == heap.length) {
            heap = Arrays.copyOf(heap, heap.length * 2);
        }
        // siftUp treats slot size as the open hole, so size is raised only after the entry has
        // been placed.
        siftUp(size, value);
        size++;
    }

    /**
     * Dequeues the smallest entry according to the comparator.
     *
     * @throws NoSuchElementException if the queue is empty
     */
    public long dequeueLong() {
        if (size == 0) throw new NoSuchElementException();
        final long result = heap[0];
        // Shrink first so the last entry, re-placed from the root, lies outside the range siftDown
        // compares against.
        size--;
        if (size > 0) {
            siftDown(0, heap[size]);
        }
        return result;
    }

    /**
     * @return true if the queue contains no elements
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * @return the number of elements currently in the queue
     */
    public int size() {
        return size;
    }

    /**
     * Clears the heap without freeing the backing array.
     */
    public void clear() {
        // Old values stay in the array but fall outside size, so they are never returned.
        size = 0;
    }

    /**
     * Grows the backing array to at least {@code capacity}, preserving contents.
     * No-op if the heap is already large enough.
     */
    public void ensureCapacity(int capacity) {
        if (capacity > heap.length) {
            heap = Arrays.copyOf(heap, capacity);
        }
    }

    // ---- sift up ----

    private void siftUp(int k, long entry) {
        while (k > 0) {
            final int parent = (k - 1) >>> 1;
            // Equal entries stop the climb, so ties keep no insertion order.
            if (comparator.compare(entry, heap[parent]) >= 0) break;
            heap[k] = heap[parent];
            k = parent;
        }
        heap[k] = entry;
    }

    // ---- sift down ----

    private void siftDown(int k, long entry) {
        // Only indices below size/2 have a left child. For example, size 5 gives half 2: slot 0
        // has children 1 and 2, and slot 1 has children 3 and 4.
        final int half = size >>> 1;
        while (k < half) {
            int child = (k << 1) + 1;
            long childEntry = heap[child];
            final int right = child + 1;
            if (right < size && comparator.compare(heap[right], childEntry) < 0) {
                child = right;
                childEntry = heap[right];
            }
            if (comparator.compare(entry, childEntry) <= 0) break;
            heap[k] = childEntry;
            k = child;
        }
        heap[k] = entry;
    }
}

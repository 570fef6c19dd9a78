/*
 * A binary min-heap of primitive longs, ordered by a comparator the caller supplies, so values are
 * never boxed. enqueue sifts a hole up from the end, and dequeueLong takes the root and sifts the
 * former last element down from the top. Both keep each parent no greater than its children under
 * the comparator. The backing array doubles when full and never shrinks.
 */
package com.qualetia.algorithm.cache;

import java.util.Arrays;
import java.util.NoSuchElementException;

public final class LongHeapPriorityQueue {
    @FunctionalInterface
    public interface LongComparator { int compare(long a, long b); }

    private long[] heap;
    private int size;
    private final LongComparator comparator;

    public LongHeapPriorityQueue(LongComparator comparator) {
        this(16, comparator);
    }

    public LongHeapPriorityQueue(int initialCapacity, LongComparator comparator) {
        // A requested capacity below 4 is raised to 4, so doubling a full array always yields a
        // larger one.
        this.heap = new long[Math.max(initialCapacity, 4)];
        this.size = 0;
        this.comparator = comparator;
    }

    public void enqueue(long value) {
        if (size == heap.length) {
            heap = Arrays.copyOf(heap, heap.length * 2);
        }
        // Example with natural order and heap [5]: enqueueing 3 compares 3 with its parent 5 at
        // index 0, moves 5 to index 1, and writes 3 at the root.
        siftUp(size, value);
        size++;
    }

    public long dequeueLong() {
        if (size == 0) throw new NoSuchElementException();
        long result = heap[0];
        // Size drops first, so heap[size] is the old last element and siftDown only looks at the
        // slots before it.
        size--;
        if (size > 0) {
            siftDown(0, heap[size]);
        }
        return result;
    }

    public boolean isEmpty() { return size == 0; }
    public int size() { return size; }
    /**
     * Only the count is reset; old values stay in the array until later enqueues overwrite them.
     */
    public void clear() { size = 0; }

    private void siftUp(int k, long value) {
        while (k > 0) {
            int parent = (k - 1) >>> 1;
            if (comparator.compare(value, heap[parent]) >= 0) break;
            heap[k] = heap[parent];
            k = parent;
        }
        heap[k] = value;
    }

    private void siftDown(int k, long value) {
        // Only indices below size/2 have a child, so the loop stops once it reaches a leaf.
        int half = size >>> 1;
        while (k < half) {
            int child = (k << 1) + 1;
            long childVal = heap[child];
            int right = child + 1;
            if (right < size && comparator.compare(heap[right], childVal) < 0) {
                child = right;
                childVal = heap[right];
            }
            if (comparator.compare(value, childVal) <= 0) break;
            heap[k] = childVal;
            k = child;
        }
        heap[k] = value;
    }
}

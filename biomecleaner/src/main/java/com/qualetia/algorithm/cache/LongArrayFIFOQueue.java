package com.qualetia.algorithm.cache;

/**
 * FIFO queue of primitive {@code long} values backed by a power-of-two circular array,
 * reusable through {@link #clear} and {@link #ensureCapacity}. Grows by doubling when full.
 * {@link #dequeueLong} does not check for emptiness; callers check {@link #isEmpty} first.
 */
public final class LongArrayFIFOQueue {
    private long[] elements;
    private int head;
    private int tail;
    private int size;

    public LongArrayFIFOQueue(int initialCapacity) {
        // Capacity is always a power of two of at least 16, so indices can wrap with a mask. For
        // example, 20 rounds up to 32.
        elements = new long[Math.max(16, tableSizeFor(initialCapacity))];
    }

    public void enqueue(long value) {
        if (size == elements.length) {
            resize(elements.length * 2);
        }
        elements[tail] = value;
        // Masking wraps correctly only because the length is a power of two. Doubling in enqueue
        // keeps it one.
        tail = (tail + 1) & (elements.length - 1);
        size++;
    }

    public long dequeueLong() {
        long value = elements[head];
        head = (head + 1) & (elements.length - 1);
        size--;
        return value;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        head = 0;
        tail = 0;
        size = 0;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > elements.length) {
            resize(tableSizeFor(capacity));
        }
    }

    private void resize(int capacity) {
        long[] next = new long[capacity];
        for (int i = 0; i < size; i++) {
            // Copies the elements in FIFO order to the front of the new array, which is why head
            // resets to 0 and tail to size.
            next[i] = elements[(head + i) & (elements.length - 1)];
        }
        elements = next;
        head = 0;
        tail = size;
    }

    /**
     * Returns the smallest power of two at or above cap, for cap of 1 or more. For example, 100
     * gives 128 and 128 stays 128.
     */
    private static int tableSizeFor(int cap) {
        int n = cap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return n + 1;
    }
}

package com.qualetia.algorithm.cache;

/**
 * Minimal FIFO queue of primitive {@code long} values backed by a power-of-two circular array,
 * avoiding the boxing of {@code ArrayDeque<Long>}. Grows by doubling when full. {@link #pollLong}
 * does not check for emptiness; callers check {@link #isEmpty} first.
 */
public final class LongArrayQueue {
    private long[] elements;
    private int head;
    private int tail;
    private int size;

    public LongArrayQueue(int initialCapacity) {
        // The length must be a power of two because indices wrap with & (length - 1). Requests of
        // 0 or 1 give 16, and 20 gives 32.
        elements = new long[Math.max(16, tableSizeFor(initialCapacity))];
    }

    public void add(long value) {
        if (size == elements.length) {
            grow();
        }
        elements[tail] = value;
        // With length 16, a tail of 15 wraps to 0.
        tail = (tail + 1) & (elements.length - 1);
        size++;
    }

    public long pollLong() {
        long value = elements[head];
        head = (head + 1) & (elements.length - 1);
        size--;
        return value;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    private void grow() {
        long[] next = new long[elements.length * 2];
        for (int i = 0; i < size; i++) {
            // The copy starts at head, so FIFO order survives the wrap. The old array was full, so
            // tail becomes size.
            next[i] = elements[(head + i) & (elements.length - 1)];
        }
        elements = next;
        head = 0;
        tail = size;
    }

    private static int tableSizeFor(int cap) {
        // Subtracting 1 first keeps exact powers of two unchanged: 16 stays 16, while 17 rounds up
        // to 32.
        int n = cap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return n + 1;
    }
}

package com.qualetia.algorithm.api;

/**
 * Process-global registry for a single {@link ChunkProcessingListener}.
 */
public final class ChunkProcessingListenerRegistry {
    /**
     * Volatile so that a listener set on one thread is seen by pipeline threads calling get().
     */
    private static volatile ChunkProcessingListener LISTENER;

    private ChunkProcessingListenerRegistry() {} // prevent instantiation

    /**
     * Installs a listener. Refuses (returns false, logs) if a different one is already installed
     * rather than silently replacing it.
     */
    public static boolean set(ChunkProcessingListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null (use clear() instead)");
        }
        ChunkProcessingListener current = LISTENER;
        // Setting the same instance again is accepted and returns true.
        if (current != null && current != listener) {
            System.err.println("[ChunkProcessingListenerRegistry] WARNING: a listener is already installed (" +
                    current.getClass().getName() + "); refusing to overwrite with " +
                    listener.getClass().getName() + ". Only one listener-providing mod may be loaded at a time.");
            return false;
        }
        LISTENER = listener;
        return true;
    }

    /** Removes the installed listener. Safe to call when none is installed. */
    public static void clear() {
        // This removes whatever listener is installed, whoever installed it.
        LISTENER = null;
    }

    /** The installed listener, or null if none. */
    public static ChunkProcessingListener get() {
        return LISTENER;
    }
}

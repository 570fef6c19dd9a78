package com.qualetia.cleaner.config;

/**
 * Cache warm-up runtime settings.
 * maxWorkerThreads is the already-resolved count (non-positive → max(1, availableProcessors/4)).
 */
public record WarmupRuntimeConfig(
        boolean enabled,
        int maxWorkerThreads,
        int cacheMemoryMb) { }

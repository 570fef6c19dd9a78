package com.qualetia.cleaner.config;

import java.util.List;

/**
 * Config values read from the platform config.
 */
public record RawPlatformConfig(
        boolean enabled,
        int sizeThreshold,
        List<String> neverReplace,
        List<String> neverUseAsReplacement,
        List<String> allowIntraGroupReplacement,
        boolean preprocessingEnabled,
        int threadCount,
        int cacheMemoryMB) {
}

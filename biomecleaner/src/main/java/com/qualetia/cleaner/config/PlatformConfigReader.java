/*
 * Reads the live platform Config into a RawPlatformConfig snapshot, copying each list into a new
 * ArrayList so later changes to Config's lists don't reach the snapshot.
 */
package com.qualetia.cleaner.config;

import com.qualetia.cleaner.Config;

import java.util.ArrayList;

/**
 * Minimal live-property reader.
 */
public final class PlatformConfigReader {

    private PlatformConfigReader() {
        // Utility class
    }

    public static boolean isEnabled() {
        return Config.isEnabled();
    }

    public static RawPlatformConfig read() {
        // Arguments follow the record's component order; threadCount stays raw here, and a value
        // of zero or less is resolved later in ConfigResolver.resolveWarmup.
        return new RawPlatformConfig(
                Config.isEnabled(),
                Config.getSizeThreshold(),
                new ArrayList<>(Config.getNeverReplace()),
                new ArrayList<>(Config.getNeverUseAsReplacement()),
                new ArrayList<>(Config.getAllowIntraGroupReplacement()),
                Config.isPreprocessingEnabled(),
                Config.getPreprocessingThreadCount(),
                Config.getCacheMemoryMB());
    }
}

package com.qualetia.cleaner.config;

import com.qualetia.cleaner.Config;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Config file locations under the Fabric game directory.
 */
public final class PlatformPaths {

    private PlatformPaths() {
        // Utility class
    }

    /**
     * Resolved against the game directory on each call; nothing is cached.
     */
    public static Path advancedConfigPath() {
        return FabricLoader.getInstance().getGameDir().resolve(Config.ADVANCED_CONFIG_PATH);
    }
}

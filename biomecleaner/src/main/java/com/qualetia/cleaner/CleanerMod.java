/*
 * Fabric entry point that loads configuration, makes sure the advanced config file exists, and
 * wires the mod into server lifecycle, tick and command events. Server start captures the
 * overworld and, when preprocessing is enabled, creates the WarmupManager held in a static field.
 * Each end of tick drives that manager, and server stop shuts it down, nulls the field and clears
 * CleanerProcessor caches. DebugTrace targets and an optional rectangle are read from JVM system
 * properties once, during initialization.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.DebugTrace;
import com.qualetia.cleaner.command.InspectCommand;
import com.qualetia.cleaner.config.PlatformPaths;
import com.qualetia.cleaner.warmup.WarmupManager;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for Biome Cleaner.
 */
public class CleanerMod implements ModInitializer {
    public static final String MODID = "biomecleaner";
    public static final String VERSION = "1.1.8";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Non-null only between a server start with preprocessing enabled and the following stop; the
     * tick handler and getWarmupManager callers must expect null.
     */
    private static WarmupManager warmupManager;

    /**
     * Reads biomecleaner.trace.targets as semicolon-separated qx,qz pairs, so "-3,7; 10,2"
     * registers two targets, and biomecleaner.trace.rect as four comma-separated quart
     * coordinates; malformed entries are logged and skipped without stopping the rest.
     */
    private static void registerDebugTraceTargetsFromSystemProperty() {
        String prop = System.getProperty("biomecleaner.trace.targets");
        String rectProp = System.getProperty("biomecleaner.trace.rect");
        int registered = 0;
        if (prop != null && !prop.isBlank()) {
            for (String pair : prop.split(";")) {
                String trimmed = pair.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                // An entry must split into exactly two parts, so "4" or "1,2,3" is rejected before
                // any parsing.
                String[] parts = trimmed.split(",");
                if (parts.length != 2) {
                    LOGGER.warn("Invalid biomecleaner.trace.targets entry: '{}' (expected 'qx,qz')", trimmed);
                    continue;
                }
                try {
                    int qx = Integer.parseInt(parts[0].trim());
                    int qz = Integer.parseInt(parts[1].trim());
                    DebugTrace.addTarget(qx, qz);
                    registered++;
                } catch (NumberFormatException e) {
                    LOGGER.warn("Invalid biomecleaner.trace.targets entry: '{}' ({})", trimmed, e.getMessage());
                }
            }
        }
        // Rectangular region: -Dbiomecleaner.trace.rect=qx1,qz1,qx2,qz2
        if (rectProp != null && !rectProp.isBlank()) {
            String[] parts = rectProp.split(",");
            // A rectangle with any count other than four parts, or with a non-integer part, is
            // only warned about and DebugTrace.setRect is not called.
            if (parts.length == 4) {
                try {
                    int qx1 = Integer.parseInt(parts[0].trim());
                    int qz1 = Integer.parseInt(parts[1].trim());
                    int qx2 = Integer.parseInt(parts[2].trim());
                    int qz2 = Integer.parseInt(parts[3].trim());
                    DebugTrace.setRect(qx1, qz1, qx2, qz2);
                    LOGGER.info("DebugTrace rectangular region: quarts [{},{}] to [{},{}]",
                            qx1, qz1, qx2, qz2);
                } catch (NumberFormatException e) {
                    LOGGER.warn("Invalid biomecleaner.trace.rect: '{}' ({})",
                            rectProp, e.getMessage());
                }
            } else {
                LOGGER.warn("Invalid biomecleaner.trace.rect: '{}' (expected 'qx1,qz1,qx2,qz2')", rectProp);
            }
        }
        // Thread ids are turned on when at least one target registered or the rect property is
        // non-blank, even if it failed to parse; Boolean.getBoolean is true only when
        // biomecleaner.trace.threads equals "true", ignoring case.
        if (registered > 0 || (rectProp != null && !rectProp.isBlank())) {
            if (Boolean.getBoolean("biomecleaner.trace.threads")) {
                DebugTrace.enableThreadIds();
            }
            if (registered > 0) {
                LOGGER.info("DebugTrace enabled for {} target quart(s) from biomecleaner.trace.targets", registered);
            }
        }
    }

    public static WarmupManager getWarmupManager() {
        return warmupManager;
    }

    @Override
    public void onInitialize() {
        // Config is loaded here, before any server event can fire, so the handlers below read
        // loaded values.
        Config.load();
        initializeAdvancedConfig();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("Biome Cleaner ready for world generation (enabled={})", Config.isEnabled());

            DimensionFilter.captureOverworld(server);

            // Start preprocessing system if enabled
            if (Config.isPreprocessingEnabled()) {
                // A new manager is made on each start, so a world reopened in the same process
                // gets a fresh one after the stop handler discarded the old.
                warmupManager = new WarmupManager();
                LOGGER.info("Preprocessing system started");
            }
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            if (warmupManager != null) {
                warmupManager.shutdown();
                warmupManager = null;
            }

            // Caches are cleared on every stop, whether or not preprocessing ran.
            CleanerProcessor.clearAllCaches();
            LOGGER.info("Biome Cleaner caches cleared");
        });

        // Runs every server tick; the null check makes it do nothing when preprocessing is off or
        // the server has stopped.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (warmupManager != null) {
                warmupManager.tick(server);
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                InspectCommand.register(dispatcher));

        // Runtime DebugTrace targeting via system properties.
        registerDebugTraceTargetsFromSystemProperty();

        LOGGER.info("Biome Cleaner mod initialized (Fabric)");
    }

    /**
     * Failure to create the advanced config file is logged as a warning and does not stop
     * initialization.
     */
    private void initializeAdvancedConfig() {
        try {
            Path configPath = PlatformPaths.advancedConfigPath();
            JsonConfigLoader.ensureConfigExists(configPath);
        } catch (IOException e) {
            LOGGER.warn("Failed to initialize advanced config: {}", e.getMessage());
        }
    }
}

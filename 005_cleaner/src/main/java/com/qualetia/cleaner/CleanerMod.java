/*
 * Mod entry point, constructed by NeoForge with the mod event bus and container. It registers the
 * common config, makes sure the advanced JSON config file exists, hooks server start, stop and
 * post-tick events on the game bus, and reads debug-trace settings from system properties. A
 * WarmupManager exists only between a server start with preprocessing enabled and the next server
 * stop. During that time it is ticked after every server tick and exposed statically through the
 * stored instance.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.DebugTrace;
import com.qualetia.cleaner.config.PlatformPaths;
import com.qualetia.cleaner.warmup.WarmupManager;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Biome Cleaner — NeoForge mod entry point.
 */
@Mod(CleanerMod.MODID)
public class CleanerMod {
    public static final String MODID = "biomecleaner";
    public static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Set by the constructor. getWarmupManager returns null before construction and whenever no
     * warm-up is running.
     */
    private static CleanerMod instance;
    private WarmupManager warmupManager;

    /**
     * Parses system properties to register debug trace targets from the launch line.
     *
     * <p>Supported properties:</p>
     * <ul>
     *   <li>{@code -Dbiomecleaner.trace.targets=qx1,qz1;qx2,qz2} – semicolon-separated
     *       list of quart coordinates to trace.</li>
     *   <li>{@code -Dbiomecleaner.trace.rect=qx1,qz1,qx2,qz2} – rectangular region
     *       to trace.</li>
     *   <li>{@code -Dbiomecleaner.trace.threads=true} – enable thread-name tagging.</li>
     * </ul>
     */
    private static void registerDebugTraceTargetsFromSystemProperty() {
        String prop = System.getProperty("biomecleaner.trace.targets");
        String rectProp = System.getProperty("biomecleaner.trace.rect");
        int registered = 0;

        // Individual targets (semicolon-separated)
        if (prop != null && !prop.isBlank()) {
            // For example, "10,-3; 5,7" registers two targets. Entries without exactly two parts,
            // or with non-integers, are warned about and skipped, and only successful ones are
            // counted.
            for (String pair : prop.split(";")) {
                String trimmed = pair.trim();
                if (trimmed.isEmpty()) continue;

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

        // Rectangular region (compact form)
        if (rectProp != null && !rectProp.isBlank()) {
            String[] parts = rectProp.split(",");
            // Accepts exactly four comma-separated integers. Anything else, or any unparsable
            // number, is logged and leaves the rectangle unset.
            if (parts.length == 4) {
                try {
                    int qx1 = Integer.parseInt(parts[0].trim());
                    int qz1 = Integer.parseInt(parts[1].trim());
                    int qx2 = Integer.parseInt(parts[2].trim());
                    int qz2 = Integer.parseInt(parts[3].trim());
                    DebugTrace.setRect(qx1, qz1, qx2, qz2);
                    LOGGER.info("DebugTrace rectangular region: quarts [{},{}] to [{},{}]", qx1, qz1, qx2, qz2);
                } catch (NumberFormatException e) {
                    LOGGER.warn("Invalid biomecleaner.trace.rect: '{}' ({})", rectProp, e.getMessage());
                }
            } else {
                LOGGER.warn("Invalid biomecleaner.trace.rect: '{}' (expected 'qx1,qz1,qx2,qz2')", rectProp);
            }
        }

        // Thread tagging is considered when at least one target parsed or any non-blank rect
        // property was supplied.
        if (registered > 0 || (rectProp != null && !rectProp.isBlank())) {
            // Thread-name tagging is opt-in via biomecleaner.trace.threads
            if (Boolean.getBoolean("biomecleaner.trace.threads")) {
                DebugTrace.enableThreadIds();
            }
            if (registered > 0) {
                LOGGER.info("DebugTrace enabled for {} target quart(s) from biomecleaner.trace.targets",
                        registered);
            }
        }
    }
    
    public static WarmupManager getWarmupManager() {
        return instance != null ? instance.warmupManager : null;
    }
    
    public CleanerMod(IEventBus modEventBus, ModContainer modContainer) {
        // Stored first so the static accessor can reach this object as soon as construction
        // begins.
        instance = this;
        
        // Register config
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC, "biomecleaner/common.toml");
        
        // Initialize advanced config (creates if missing)
        initializeAdvancedConfig();
        
        // Register event listeners
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);

        // Register debug trace targets from system property
        registerDebugTraceTargetsFromSystemProperty();
        
        LOGGER.info("Biome Cleaner mod initialized");
    }
    
    private void initializeAdvancedConfig() {
        try {
            Path configPath = PlatformPaths.advancedConfigPath();
            // An IOException is only logged, so mod loading continues without the advanced config
            // file.
            JsonConfigLoader.ensureConfigExists(configPath);
        } catch (IOException e) {
            LOGGER.warn("Failed to initialize advanced config: {}", e.getMessage());
        }
    }
    
    private void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("Biome Cleaner ready for world generation (enabled={})", Config.ENABLED.get());
        // The overworld is captured before any warm-up work is created.
        DimensionFilter.captureOverworld(event.getServer());
        
        // Start warm-up if preprocessing is enabled
        if (Config.PREPROCESSING_ENABLED.get()) {
            // A fresh manager is created on each server start, so a restarted server does not
            // reuse one that was shut down.
            warmupManager = new WarmupManager();
            LOGGER.info("Preprocessing system started");
        }
    }
    
    private void onServerStopped(ServerStoppedEvent event) {
        // Clean up warm-up resources
        if (warmupManager != null) {
            warmupManager.shutdown();
            // Clearing the field stops further ticks and makes the static accessor return null.
            warmupManager = null;
        }
        
        // Clear processor caches
        CleanerProcessor.clearAllCaches();
        
        LOGGER.info("Biome Cleaner caches cleared");
    }
    
    private void onServerTick(ServerTickEvent.Post event) {
        // Ticks are ignored while preprocessing is disabled or the server has stopped.
        if (warmupManager != null) {
            warmupManager.tick(event.getServer());
        }
    }
}

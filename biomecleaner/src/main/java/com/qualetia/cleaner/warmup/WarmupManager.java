package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.cache.StabilityCache;
import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.GeneratorContext;
import com.qualetia.cleaner.GeneratorContextFactory;
import com.qualetia.cleaner.JsonConfigLoader;
import com.qualetia.cleaner.config.ConfigResolver;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.config.PlatformPaths;
import com.qualetia.cleaner.config.RawPlatformConfig;
import com.qualetia.cleaner.config.WarmupRuntimeConfig;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/**
 * Warmup manager: the server-thread façade for speculative cleanup preparation.
 *
 * <p><b>Responsibilities:</b>
 * <ul>
 *   <li><b>Config loading</b> — reads platform and JSON config, constructs
 *       {@link PreprocessManager}.</li>
 *   <li><b>Per-tick lifecycle</b> — {@link #tick(MinecraftServer)} forwards
 *       to {@link PreprocessManager#tick}.</li>
 *   <li><b>Shutdown</b> — {@link #shutdown()} stops the manager and clears
 *       the warmup stats registered with {@link CleanerProcessor}.</li>
 *   <li><b>Metrics</b> — {@link #currentSnapshot()} returns an immutable
 *       observability snapshot for platform debug commands.</li>
 * </ul>
 */
public final class WarmupManager {

    // ── Sub-components ──
    private final PreprocessManager delegate;
    private final WarmupStats stats;
    private final GeneratorContextFactory contextFactory;

    /**
     * Create a warmup manager with platform configuration.
     *
     * <p>Loads platform config, resolves warmup config through
     * {@link ConfigResolver}, and constructs all sub-components.
     */
    public WarmupManager() {
        // ── 1. Load config ──
        RawPlatformConfig rawPlatform = PlatformConfigReader.read();
        // A config read failure throws here, before the context factory is changed or any stats
        // are registered.
        JsonConfigLoader.JsonConfigData jsonConfig = loadJsonConfig();

        // ── 2. Resolve runtime configs ──
        WarmupRuntimeConfig warmupConfig = ConfigResolver.resolveWarmup(rawPlatform);
        PreprocessConfig preprocessConfig = PreprocessConfig.fromWarmupConfig(
            warmupConfig, rawPlatform.sizeThreshold()
        );

        // ── 3. Shared generator context factory ──
        contextFactory = CleanerProcessor.getContextFactory();
        // The factory is shared through CleanerProcessor, so its config sources are replaced for
        // every user of it.
        contextFactory.setConfigSources(rawPlatform, jsonConfig);

        // ── 4. Metrics ──
        stats = new WarmupStats();
        // Stats are registered before the PreprocessManager exists, so the processor can see them
        // before warmup starts.
        CleanerProcessor.setWarmupStats(stats);

        // ── 5. Preprocess manager ──
        delegate = new PreprocessManager(preprocessConfig, stats);
    }

    /**
     * Forward the server tick to {@link PreprocessManager#tick}.
     */
    public void tick(MinecraftServer server) {
        delegate.tick(server);
    }

    /**
     * Shut down preprocessing and unregister the warmup stats.
     */
    public void shutdown() {
        // Preprocessing stops first, so nothing records into the stats after they are
        // unregistered.
        delegate.shutdown();
        CleanerProcessor.setWarmupStats(null);
    }

    /**
     * Build an immutable observability snapshot for platform debug commands.
     *
     * <p>Combines the delegate's queue and worker state, tuning values and
     * cache sizes with {@link WarmupStats#snapshot}.</p>
     *
     * @return immutable snapshot of current warmup state
     */
    public WarmupMetricsSnapshot currentSnapshot() {
        AdaptiveTuningController tuningController = delegate.getTuningController();

        // Use the delegate's live GeneratorContext so the same cache instances
        // as the tick loop/worker threads are reported.
        GeneratorContext ctx = delegate.getGeneratorContext();
        long noiseCacheEntries = 0L;
        long stabilityCacheEntries = 0L;
        // Without a live context the cache counts are reported as zero.
        if (ctx != null) {
            NoiseCache noiseCache = ctx.algorithmCaches().getNoise();
            StabilityCache stabilityCache = ctx.algorithmCaches().getStability();
            noiseCacheEntries = noiseCache.size();
            stabilityCacheEntries = stabilityCache.size();
        }

        // A missing tuning controller reports 0 for both tuning values. The cone angle is
        // truncated, so 37.9 becomes 37.
        return stats.snapshot(
            delegate.getQueueDepth(),
            delegate.getActiveWorkers(),
            delegate.getTargetWorkers(),
            tuningController != null ? tuningController.getPredictionHorizon() : 0,
            tuningController != null ? (int) tuningController.getConeAngle() : 0,
            noiseCacheEntries,
            stabilityCacheEntries
        );
    }

    // ── Accessors ──

    /** @return the internal preprocess manager */
    public PreprocessManager getDelegate() {
        return delegate;
    }

    /** @return the warmup statistics tracker */
    public WarmupStats getStats() {
        return stats;
    }

    private static JsonConfigLoader.JsonConfigData loadJsonConfig() {
        Path configPath = PlatformPaths.advancedConfigPath();
        try {
            JsonConfigLoader.ensureConfigExists(configPath);
            return JsonConfigLoader.load(configPath);
        } catch (IOException e) {
            // The IOException is wrapped as unchecked, so construction fails, and the message
            // keeps the config path.
            throw new RuntimeException(
                "Failed to load advanced cleaner config at " + configPath + ": " + e.getMessage(),
                e
            );
        }
    }
}

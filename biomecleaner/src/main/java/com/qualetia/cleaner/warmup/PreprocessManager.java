/*
 * Schedules chunk pre-warming around players in the overworld and runs it on background threads.
 * tick(), called on the server thread, advances interval counters. Every predictionInterval ticks
 * it forecasts each player's chunk, queues FULL tasks for unreached inner-ring chunks, and hands a
 * NoiseScanRequest to a coordinator thread. That thread pre-reads region file headers, queues
 * LIGHT tasks for the outer rings and then prunes the queue. Pool workers drain the shared
 * WarmingQueue through executeOneTask, warming each chunk against the current GeneratorContext,
 * updating WarmupState and WarmupStats, emitting JFR events and trimming caches far from players.
 * shutdown() stops the coordinator, then the workers, then clears shared state.
 */
package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.cache.StabilityCache;
import com.qualetia.cleaner.CleanerMod;
import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.GeneratorContext;
import com.qualetia.cleaner.jfr.WarmingStatsSnapshot;
import com.qualetia.cleaner.jfr.WarmingTaskCompleted;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import jdk.jfr.EventType;

import net.minecraft.class_2794;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7138;
import net.minecraft.server.MinecraftServer;

/**
 * One instance owns a worker pool and a coordinator thread, both started in the constructor, so
 * shutdown() is what stops them.
 */
public class PreprocessManager {

    private final PreprocessConfig config;
    private final WarmupStats stats;
    private final MsptScalingThreadPool workerPool;

    /**
     * Shared by three sides: the tick path and the coordinator submit tasks, and the pool's
     * workers poll them.
     */
    private final WarmingQueue warmingQueue;
    private final ChunkPredictor predictor;

    /**
     * Volatile because worker and coordinator threads read it. Each prediction pass replaces it,
     * and it stays null until the first successful pass, so every reader must handle null.
     */
    private volatile GeneratorContext generatorContext;
    /**
     * Last prediction per player UUID. It is written on prediction passes and read on worker
     * threads through getPlayerPositionsForEviction, and by callers of getPlayerSnapshot. Entries
     * whose player is no longer in the overworld list are removed at the end of each pass.
     */
    private final Map<UUID, ChunkPredictor.PredictionSnapshot> latestSnapshots = new ConcurrentHashMap<>();

    /**
     * Plain ints touched only inside tick. tickCounter counts toward the next prediction pass, and
     * throttledPassCounter alternates so that throttling drops every other pass.
     */
    private int tickCounter = 0;
    private int throttledPassCounter = 0;
    private final AdaptiveTuningController tuningController;
    private int evictionCheckCounter = 0;
    private int reachedEvictionCounter = 0;
    /**
     * Tick intervals between cache-threshold checks plus a stats snapshot, and between pruning of
     * reached chunks. At the 50 ms per tick used in processOverworld, these are 5 s and 50 s.
     */
    private static final int EVICTION_CHECK_INTERVAL = 100;
    private static final int REACHED_EVICTION_INTERVAL = 1000;

    // Event type resolved once; each task only checks isEnabled().
    private static final EventType WARMING_TASK_COMPLETED_EVENT =
            EventType.getEventType(WarmingTaskCompleted.class);

    /**
     * Distance in chunks passed to evictDistantReachedChunks, together with the current player
     * chunk positions.
     */
    private static final int REACHED_EVICTION_DISTANCE = 128;

    /**
     * Refreshed on each prediction pass; the value 10 only applies before the first pass.
     */
    private volatile int serverViewDistance = 10;
    // Circuit breaker for the synchronous vanilla-status probe on the server
    // thread: after a slow probe, probing is suspended until this deadline.
    private long vanillaCheckSuppressedUntilNs = 0;
    // A single probe slower than this trips the circuit breaker.
    private static final long VANILLA_CHECK_EXPENSIVE_THRESHOLD_NS = 2_000_000L;
    // How long probing stays suspended once the threshold trips.
    private static final long VANILLA_CHECK_SUPPRESSION_NS = 30_000_000_000L;
    /**
     * Uses the com.sun.management extension, which reports allocated bytes per thread.
     * executeOneTask reads it before and after a task, but only when the JFR event is enabled.
     */
    private static final com.sun.management.ThreadMXBean THREAD_MX_BEAN =
            (com.sun.management.ThreadMXBean) java.lang.management.ManagementFactory.getThreadMXBean();

    // Background thread that runs the noise-tier scan off the server thread.
    // tick() scans the inner ring and hands the rest over as a NoiseScanRequest.
    private final WarmingCoordinator coordinator;

    /**
     * Set on each prediction pass so the coordinator thread can locate the region directory.
     * shutdown() clears it, after which processRequest skips the region pre-scan.
     */
    private volatile MinecraftServer serverRef;

    /**
     * Both background threads start here, before any tick. The pool calls executeOneTask
     * repeatedly, and that method returns early while generatorContext is still null.
     */
    public PreprocessManager(PreprocessConfig config, WarmupStats warmupStats) {
        this.config = config;
        this.stats = warmupStats;
        this.warmingQueue = new WarmingQueue();
        this.predictor = new ChunkPredictor();

        this.tuningController = new AdaptiveTuningController(stats, warmingQueue);
        this.workerPool = new MsptScalingThreadPool(warmingQueue, this::executeOneTask,
                config.workerSleepMs(), config.threadCount());
        this.workerPool.start();
        // Started after the pool. It only has work once processOverworld publishes a request.
        this.coordinator = new WarmingCoordinator();
        this.coordinator.start();
    }

    public void tick(MinecraftServer server) {
        // Returning before the counters advance pauses all interval timers while disabled or
        // shutting down; they resume where they left off.
        if (workerPool.isShuttingDown() || !config.enabled()) {
            return;
        }

        // Runs on every tick, ahead of all interval gates and the prediction pass.
        workerPool.evaluateMspt(server);

        tickCounter++;
        evictionCheckCounter++;
        reachedEvictionCounter++;

        tuningController.tick();

        // Every EVICTION_CHECK_INTERVAL ticks the cache thresholds are checked and a
        // WarmingStatsSnapshot event is emitted; the ticks in between skip both.
        if (evictionCheckCounter >= EVICTION_CHECK_INTERVAL) {
            evictionCheckCounter = 0;
            checkCacheEvictionThresholds();
            emitWarmingStatsSnapshot();
        }

        // Uses the positions published by the most recent prediction pass. An empty list skips the
        // call.
        if (reachedEvictionCounter >= REACHED_EVICTION_INTERVAL) {
            reachedEvictionCounter = 0;
            List<int[]> positions = CleanerProcessor.getAllPlayerChunkPositions();
            if (!positions.isEmpty()) {
                WarmupState.getInstance().evictDistantReachedChunks(positions, REACHED_EVICTION_DISTANCE);
            }
        }

        // The counter resets only once it reaches predictionInterval, so a pass happens every
        // predictionInterval ticks; with interval 10 that is ticks 10, 20, 30.
        if (tickCounter < config.predictionInterval()) {
            return;
        }
        tickCounter = 0;

        // While throttled, skip every other prediction pass.
        if (tuningController.isThrottled() && (throttledPassCounter++ & 1) == 0) {
            // The post-increment tests the old value: 0 skips, 1 runs, 2 skips. It only advances
            // while throttled, because && short-circuits. A skipped pass has already reset
            // tickCounter, so with interval 10, passes run at ticks 20, 40, 60 while throttled.
            return;
        }

        processOverworld(server);
    }

    private void checkCacheEvictionThresholds() {
        // A local copy of the volatile field, so the null check and the call see the same context.
        GeneratorContext ctx = this.generatorContext;
        if (ctx == null) {
            return;
        }
        ctx.caches().checkThresholds();
    }

    /**
     * One prediction pass. It refreshes serverRef, the view distance and the generator context,
     * then forecasts each player, queues inner-ring tasks and publishes noise-tier requests.
     * Finally it wakes the coordinator and prunes snapshots, stale tasks and, under backpressure,
     * excess tasks.
     */
    private void processOverworld(MinecraftServer server) {
        class_3218 overworld = server.method_30002();

        class_3215 chunkManager = overworld.method_14178();
        class_2794 vanillaChunkGenerator = chunkManager.method_12129();
        class_7138 noiseConfig = chunkManager.method_41248();

        this.serverRef = server;
        this.serverViewDistance = server.method_3760().method_14568();

        try {
            // If creating the context throws, the pass ends here and generatorContext keeps its
            // value from the last successful pass (null if there was none), so workers carry on
            // against it.
            this.generatorContext = CleanerProcessor.getOrCreateContext(vanillaChunkGenerator, noiseConfig, overworld);
        } catch (Exception e) {
            CleanerMod.LOGGER.debug("Could not get context for Overworld: {}", e.getMessage());
            return;
        }

        // fullRadius depends on the view distance alone, and noiseRadius on the view distance and
        // dynamicR. When noiseRadius is not larger than fullRadius, no noise tier runs.
        int viewDistance = serverViewDistance;
        int fullRadius = WarmingTiers.fullWarmingRadius(viewDistance);
        int effectiveThreshold = RangeWarmupPolicy.effectiveThreshold(
                config.sizeThreshold(), generatorContext.algorithmConfig());
        int dynamicR = WarmingTiers.calculateR(effectiveThreshold, config.shapeCoverageFactor());
        int noiseRadius = WarmingTiers.noiseWarmingRadius(viewDistance, dynamicR);
        // With predictionInterval 10 this is 500 ms, the time between passes handed to the
        // predictor.
        long updateIntervalMs = config.predictionInterval() * 50L; // ticks → ms

        List<int[]> playerPositions = new ArrayList<>();
        for (class_3222 player : overworld.method_18456()) {
            // A null snapshot leaves the player's previous snapshot in the map and leaves them out
            // of playerPositions and this pass's tasks.
            ChunkPredictor.PredictionSnapshot snapshot = predictor.update(player, updateIntervalMs);
            if (snapshot != null) {
                latestSnapshots.put(player.method_5667(), snapshot);

                playerPositions.add(new int[]{snapshot.playerChunkX(), snapshot.playerChunkZ()});

                // Inner-ring tasks are queued inside this call. A non-null result carries the
                // outer-ring work to the coordinator, which signal() below wakes.
                NoiseScanRequest request = generateAndSubmitTasks(snapshot, fullRadius, noiseRadius, chunkManager);
                if (request != null) {
                    coordinator.publish(request);
                }
            }
        }

        // List.copyOf publishes an unmodifiable snapshot. tick's reached-chunk eviction reads it,
        // and so does the coordinator when pruning the queue.
        CleanerProcessor.setAllPlayerChunkPositions(List.copyOf(playerPositions));

        tuningController.setPlayerCount(playerPositions.size());

        // Only a BoundedPreparedChunkStore receives the player count; other store types are left
        // alone.
        if (generatorContext != null
                && generatorContext.preparedChunks() instanceof BoundedPreparedChunkStore bounded) {
            bounded.setPlayerCount(playerPositions.size());
        }

        // A single unpark per pass, after all requests are published, so the coordinator usually
        // drains them as one batch.
        coordinator.signal();

        // Retention follows the players in the overworld now, not those with a snapshot this pass,
        // so a player whose update returned null keeps their last snapshot.
        java.util.Set<UUID> onlineUuids = new java.util.HashSet<>();
        for (class_3222 p : overworld.method_18456()) {
            onlineUuids.add(p.method_5667());
        }
        latestSnapshots.keySet().removeIf(uuid -> !onlineUuids.contains(uuid));

        // Tasks older than staleTaskTimeout are dropped here. Workers also check staleness when
        // they poll, which catches tasks that age in between.
        warmingQueue.removeStale(System.currentTimeMillis(), config.staleTaskTimeout());

        // Shedding starts only above twice maxQueueSize. With maxQueueSize 500, nothing happens
        // until 1001 tasks are queued, and then applyBackpressure is called with 500.
        int backpressureThreshold = config.maxQueueSize() * 2;
        if (warmingQueue.size() > backpressureThreshold) {
            int shed = warmingQueue.applyBackpressure(config.maxQueueSize());
            if (shed > 0) {
                CleanerMod.LOGGER.debug("Backpressure: shed {} low-priority warming tasks", shed);
            }
        }
    }

    /**
     * Reached/scanned counts of the inner ring; the noise tier is skipped when
     * more than 70% of the scanned inner chunks are already reached.
     */
    record InnerRingStats(int reached, int scanned) {}

    /**
     * Scan parameters computed on the server thread and handed to the
     * coordinator as plain data.
     */
    record NoiseScanRequest(int pcx, int pcz, int playerChunkX, int playerChunkZ,
                                   int fullRadius, int noiseRadius,
                                   double[] dir, InnerRingStats innerStats,
                                   double cosTrailingThreshold, long now, int horizonChunks) {}

    /**
     * Forecasts the player's chunk h passes ahead, where h is the horizon in ticks divided by
     * predictionInterval; 40 ticks at interval 10 gives 4.0. It then scans the inner ring around
     * the forecast and returns the noise-tier request, or null when there is no noise tier.
     */
    private NoiseScanRequest generateAndSubmitTasks(ChunkPredictor.PredictionSnapshot snapshot,
                                                     int fullRadius, int noiseRadius,
                                                     class_3215 chunkManager) {
        long now = System.currentTimeMillis();

        // In this branch the inner-ring stats are discarded, since no noise tier will use them.
        if (noiseRadius <= fullRadius) {
            // No noise tier: only the inner ring is scanned, on the server thread.
            WarmupState statusCache = WarmupState.getInstance();
            double[] dir = snapshot.effectiveDirection();
            int horizonTicks = tuningController.getPredictionHorizon();
            // Math.max turns an interval of 0 or less into 1, which avoids a division by zero.
            double h = (double) horizonTicks / Math.max(1, config.predictionInterval());
            final int[] forecast = snapshot.forecastChunk(h);
            // Scans around the forecast chunk, the same centre the noise branch uses.
            scanFullTier(forecast[0], forecast[1], fullRadius, dir, statusCache, chunkManager, now);
            return null;
        }

        int currentCx = snapshot.playerChunkX();
        int currentCz = snapshot.playerChunkZ();

        int horizonTicks = tuningController.getPredictionHorizon();
        double h = (double) horizonTicks / Math.max(1, config.predictionInterval());
        int[] forecast = snapshot.forecastChunk(h);
        int pcx = forecast[0];
        int pcz = forecast[1];

        double[] dir = snapshot.effectiveDirection();

        // The inner ring is scanned here on the server thread, since it probes
        // vanilla chunk status through the chunk manager.
        WarmupState statusCache = WarmupState.getInstance();

        double coneAngle = tuningController.getConeAngle();
        // The cosine of the cone angle, negated; 60 degrees gives -0.5. It is only passed through
        // to includeInNoiseTier on the coordinator thread.
        double cosTrailingThreshold = -Math.cos(Math.toRadians(coneAngle));

        // Must run before the request is built, because innerStats decides on the coordinator
        // whether the noise tier is skipped.
        InnerRingStats innerStats = scanFullTier(pcx, pcz, fullRadius, dir, statusCache, chunkManager, now);

        // Distance between the current and the forecast chunk; the coordinator
        // adds it to the radius within which queued tasks are kept.
        int horizonChunks = Math.max(Math.abs(pcx - currentCx), Math.abs(pcz - currentCz));
        // With current chunk (0, 0) and forecast (3, -5), horizonChunks is 5, the larger of the
        // two axis distances.
        return new NoiseScanRequest(pcx, pcz, currentCx, currentCz, fullRadius, noiseRadius,
                dir, innerStats, cosTrailingThreshold, now, horizonChunks);
    }

    /**
     * Walks square rings 1..fullRadius around (pcx, pcz). Ring r holds 8r chunks (8, then 16, and
     * so on), and ring 0, the centre chunk itself, is never visited. Each unreached chunk not
     * already in preparedChunks becomes a FULL task. Returns how many chunks were visited and how
     * many were already reached.
     */
    private InnerRingStats scanFullTier(int pcx, int pcz, int fullRadius, double[] dir,
                                         WarmupState statusCache,
                                         class_3215 chunkManager,
                                         long now) {
        // A budget of 0 or less means no chunk limit, and a time limit of 0 or less means no
        // deadline (Long.MAX_VALUE).
        int fullScanBudget = config.fullScanBudget();
        int fullScanTimeLimitMs = config.fullScanTimeLimitMs();
        long deadlineNs = fullScanTimeLimitMs > 0
                ? System.nanoTime() + fullScanTimeLimitMs * 1_000_000L
                : Long.MAX_VALUE;
        int scanned = 0;
        int innerReached = 0;
        int innerScanned = 0;
        // Always FULL here; the level feeds both the priority and the task.
        ChunkTask.WarmingLevel innerLevel = ChunkTask.WarmingLevel.FULL;
        outer:
        for (int ring = 1; ring <= fullRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only the cells on the border of the current ring, since the inner
                    // cells were visited in earlier rings.
                    if (Math.abs(dx) == ring || Math.abs(dz) == ring) {
                        if (fullScanBudget > 0) {
                            scanned++;
                            // The count is taken before the check. A budget of 20 therefore covers
                            // ring 1 (8 chunks) and 12 chunks of ring 2, then stops at the 21st.
                            if (scanned > fullScanBudget) {
                                stats.recordFullScanBudgetExhausted();
                                break outer;
                            }
                        }
                        int cx = pcx + dx;
                        int cz = pcz + dz;

                        // The local cache is consulted first. The slower vanilla status probe runs
                        // only for chunks the cache doesn't already know as reached.
                        boolean reached = statusCache.hasBiomeStageReached(cx, cz);

                        if (!reached) {
                            long vanillaCheckStartNs = System.nanoTime();
                            // While the breaker is tripped, chunks the cache doesn't know stay
                            // unreached without a probe, so they can still be queued.
                            if (vanillaCheckStartNs >= vanillaCheckSuppressedUntilNs) {
                                reached = statusCache.checkAndMarkVanillaStatus(cx, cz, chunkManager);
                                long callElapsedNs = System.nanoTime() - vanillaCheckStartNs;
                                if (callElapsedNs > VANILLA_CHECK_EXPENSIVE_THRESHOLD_NS) {
                                    // A probe started at time T that takes 3 ms (over the 2 ms
                                    // threshold) suspends probing until T + 3 ms + 30 s.
                                    vanillaCheckSuppressedUntilNs = vanillaCheckStartNs + callElapsedNs + VANILLA_CHECK_SUPPRESSION_NS;
                                    stats.recordVanillaCheckCircuitTripped();
                                }
                                if (reached) {
                                    stats.recordSkippedByVanillaStatus();
                                }
                                // The deadline is checked only after a probe. On expiry, the
                                // current chunk still counts in the inner stats but gets no task.
                                if (System.nanoTime() > deadlineNs) {
                                    stats.recordFullScanTimeLimitExhausted();
                                    innerScanned++;
                                    if (reached) {
                                        innerReached++;
                                    }
                                    break outer;
                                }
                            }
                        }

                        // Every visited chunk counts here, reached or not, toward the 70% test in
                        // scanNoiseTier.
                        innerScanned++;

                        if (reached) {
                            innerReached++;
                        } else if (generatorContext == null || !generatorContext.preparedChunks().contains(cx, cz)) {
                            // A task is built only for a chunk that is neither reached nor
                            // prepared. Its priority combines the level, a direction score against
                            // dir, the ring and a Hilbert index around the forecast centre.
                            int dirScore = DirectionalBias.computeDirectionalScore(dir[0], dir[1], cx, cz, pcx, pcz);
                            int hilbert = DirectionalBias.hilbertIndex(cx, cz, pcx, pcz);
                            int priority = DirectionalBias.computeCompositePriority(
                                    innerLevel, dirScore, ring, hilbert);
                            ChunkTask task = new ChunkTask(cx, cz, priority, now, innerLevel, ring);
                            // Stats count only tasks the queue accepts, that is, when submit
                            // returns true.
                            if (warmingQueue.submit(task)) {
                                if (innerLevel == ChunkTask.WarmingLevel.FULL) {
                                    stats.recordPlayerFullSubmitted();
                                } else {
                                    stats.recordPlayerLightSubmitted();
                                }
                            }
                        }
                    }
                }
            }
        }
        return new InnerRingStats(innerReached, innerScanned);
    }

    /**
     * Runs on the coordinator thread over rings fullRadius+1..noiseRadius and queues LIGHT tasks
     * for unreached chunks that pass the directional test. It consults only the local reached
     * cache, not preparedChunks or the vanilla probe.
     */
    private void scanNoiseTier(int pcx, int pcz, int fullRadius, int noiseRadius, double[] dir,
                                WarmupState statusCache, InnerRingStats innerStats,
                                double cosTrailingThreshold, long now) {
        // Uses integer division: scanned 24 gives a limit of 16, so 17 reached skips the tier and
        // 16 does not. With scanned 0 the tier always runs.
        if (innerStats.scanned() > 0 && (innerStats.reached() > innerStats.scanned() * 7 / 10)) {
            return;
        }

        // Same budget rule as the inner ring: 0 or less is unlimited. Otherwise the scan returns
        // after that many border chunks, including reached and filtered ones.
        int noiseScanBudget = config.noiseScanBudget();
        int scanned = 0;
        for (int ring = fullRadius + 1; ring <= noiseRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.abs(dx) == ring || Math.abs(dz) == ring) {
                        if (noiseScanBudget > 0) {
                            scanned++;
                            if (scanned > noiseScanBudget) {
                                return;
                            }
                        }
                        int cx = pcx + dx;
                        int cz = pcz + dz;

                        if (statusCache.hasBiomeStageReached(cx, cz)) {
                            continue;
                        }

                        // cosTrailingThreshold and dir were fixed on the server thread, so chunks
                        // are judged against the direction at the time of the request.
                        if (!DirectionalBias.includeInNoiseTier(dir[0], dir[1], cx, cz, pcx, pcz, cosTrailingThreshold)) {
                            continue;
                        }

                        int dirScore = DirectionalBias.computeDirectionalScore(dir[0], dir[1], cx, cz, pcx, pcz);
                        int hilbert = DirectionalBias.hilbertIndex(cx, cz, pcx, pcz);
                        int priority = DirectionalBias.computeCompositePriority(
                                ChunkTask.WarmingLevel.LIGHT, dirScore, ring, hilbert);
                        ChunkTask task = new ChunkTask(cx, cz, priority, now, ChunkTask.WarmingLevel.LIGHT, ring);
                        if (warmingQueue.submit(task)) {
                            stats.recordPlayerLightSubmitted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Covers the square of regions holding chunks within noiseRadius of the player's current
     * chunk, not the forecast. A region is the chunk coordinate >> 5, an arithmetic shift that
     * floors: chunk 31 is region 0 and chunk -1 is region -1. A player at x 40 with radius 10
     * spans chunks 30..50, which is regions 0..1.
     */
    private void ensureRegionsCovered(int playerChunkX, int playerChunkZ, int noiseRadius,
                                       MinecraftServer server) {
        int minRegX = (playerChunkX - noiseRadius) >> 5;
        int maxRegX = (playerChunkX + noiseRadius) >> 5;
        int minRegZ = (playerChunkZ - noiseRadius) >> 5;
        int maxRegZ = (playerChunkZ + noiseRadius) >> 5;

        long startNs = 0;
        int scannedCount = 0;
        // Timing is taken only when debug logging is on, so the nanoTime calls are skipped
        // otherwise.
        boolean debug = CleanerMod.LOGGER.isDebugEnabled();
        if (debug) {
            startNs = System.nanoTime();
        }

        for (int rx = minRegX; rx <= maxRegX; rx++) {
            for (int rz = minRegZ; rz <= maxRegZ; rz++) {
                // The region is marked before its header is read, so it is not read again while
                // the mark lasts, even when the file is missing or short.
                if (!WarmupState.getInstance().hasRegionBeenScanned(rx, rz)) {
                    WarmupState.getInstance().markRegionScanned(rx, rz);
                    scanRegionFileHeader(server, rx, rz);
                    scannedCount++;
                }
            }
        }

        if (debug && scannedCount > 0) {
            double ms = (System.nanoTime() - startNs) / 1_000_000.0;
            CleanerMod.LOGGER.debug("Region pre-scan: {} new files in {}ms for player at chunk ({}, {})",
                    scannedCount, String.format("%.1f", ms), playerChunkX, playerChunkZ);
        }
    }

    private void scanRegionFileHeader(MinecraftServer server,
                                       int regionX, int regionZ) {
        java.nio.file.Path regionDir = server.method_27050(class_5218.field_24188)
                .resolve("region");
        java.nio.file.Path mcaFile = regionDir.resolve("r." + regionX + "." + regionZ + ".mca");
        // A region with no file on disk marks nothing.
        if (!java.nio.file.Files.exists(mcaFile)) {
            return;
        }

        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(
                mcaFile, java.nio.file.StandardOpenOption.READ)) {
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(4096);
            int bytesRead = channel.read(header);
            // A file shorter than the 4096-byte header is left alone, and nothing is marked for
            // that region.
            if (bytesRead < 4096) {
                return;
            }
            header.flip();

            // A non-zero location entry in the header means the chunk is stored in the file.
            WarmupState warmupState = WarmupState.getInstance();
            int baseChunkX = regionX << 5;
            int baseChunkZ = regionZ << 5;
            for (int i = 0; i < 1024; i++) {
                // The absolute getInt reads entry i at byte 4i, big-endian by ByteBuffer default,
                // regardless of the buffer position.
                int offset = header.getInt(i * 4);
                if (offset != 0) {
                    // Entries run x-first: index 33 is local (1, 1). For region (-1, 2) the base
                    // is chunk (-32, 64), so that entry marks chunk (-31, 65).
                    int localX = i % 32;
                    int localZ = i / 32;
                    int chunkX = baseChunkX + localX;
                    int chunkZ = baseChunkZ + localZ;
                    warmupState.markBiomeStageReached(chunkX, chunkZ);
                }
            }
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Returns null for a player with no snapshot yet, or one missing from the overworld list at
     * the last pass.
     */
    public ChunkPredictor.PredictionSnapshot getPlayerSnapshot(UUID playerId) {
        return latestSnapshots.get(playerId);
    }

    /**
     * The body of each worker iteration. It waits up to workerSleepMs for one task, drops it if
     * stale, runs FULL or LIGHT warming against a local copy of generatorContext, and records
     * stats and an optional JFR event. Early skip returns don't run cache eviction; warmed, raced,
     * deferred or failed tasks do.
     */
    private void executeOneTask() {
        // Sampled before polling, so the depth includes the task about to be taken.
        int queueDepthAtStart = warmingQueue.approximateSize();
        ChunkTask task;
        try {
            task = warmingQueue.pollBlocking(config.workerSleepMs());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return;
        }

        // A null poll result ends this iteration without an event.
        if (task == null) {
            return;
        }

        // Created before the stale check, so every path, skips included, commits an event whose
        // duration starts here. It is null when the event type is disabled.
        WarmingTaskCompleted taskEvent = newWarmingTaskCompleted(task, queueDepthAtStart);

        if (task.isStale(System.currentTimeMillis(), config.staleTaskTimeout())) {
            stats.recordSkippedStale();
            if (taskEvent != null) {
                taskEvent.skipped = true;
                taskEvent.skipReason = "STALE";
                taskEvent.tier = task.level().name();
            }
            commit(taskEvent);
            return;
        }

        // ctx is read once and used for the whole task, eviction included, even if a pass replaces
        // the field meanwhile. With no context yet, the task is dropped after committing the event
        // and is counted in no stat.
        GeneratorContext ctx = this.generatorContext;
        if (ctx == null) {
            commit(taskEvent);
            return;
        }

        // Allocation is measured only when there is an event to carry it.
        long allocBefore = taskEvent != null
                ? THREAD_MX_BEAN.getThreadAllocatedBytes(Thread.currentThread().threadId())
                : 0L;

        try {
            int cx = task.chunkX();
            int cz = task.chunkZ();

            if (task.level() == ChunkTask.WarmingLevel.FULL) {
                // A chunk already in preparedChunks needs no work and is counted as cached.
                if (ctx.preparedChunks().contains(cx, cz)) {
                    stats.recordSkippedCached();
                    if (taskEvent != null) {
                        taskEvent.skipped = true;
                        taskEvent.skipReason = "CACHED";
                        taskEvent.tier = "FULL";
                    }
                    commit(taskEvent);
                    return;
                }
                // Marked as started before warming. A deferred plan removes the mark again with
                // checkAndRemoveWarming, and the other two outcomes mark the chunk completed.
                WarmupState.getInstance().markWarmupStarted(cx, cz);
                long startNs = System.nanoTime();
                // The result carries the pre-warmed noise quart count, the
                // adaptive-prefetch stats and whether an oversized plan deferred the task.
                WarmingTiers.FullTierResult fullResult =
                        WarmingTiers.warmFullTier(cx, cz, ctx);
                int preWarmed = fullResult.preWarmedQuarts();
                long durationNs = System.nanoTime() - startNs;
                if (taskEvent != null) {
                    taskEvent.tier = "FULL";
                    // A negative preWarmed signals a raced chunk, so the event stores 0 instead.
                    taskEvent.noisePreWarmedQuarts = Math.max(preWarmed, 0);
                }
                // Copy this task's adaptive-prefetch stats into the event.
                NoiseCache.AdaptivePrefetchStats adaptive = fullResult.adaptivePrefetchStats();
                if (taskEvent != null) {
                    taskEvent.adaptivePrefetchTriggered = adaptive.triggered();
                    taskEvent.adaptivePrefetchTriggerQx = adaptive.triggerQx();
                    taskEvent.adaptivePrefetchTriggerQz = adaptive.triggerQz();
                    taskEvent.adaptivePrefetchTriggerMisses = adaptive.triggerMisses();
                    taskEvent.adaptivePrefetchTriggerPhase = adaptive.triggerPhase();
                    taskEvent.adaptivePrefetchQuarts = adaptive.prefetchedQuarts();
                    taskEvent.adaptivePrefetchMissesAfter = adaptive.missesAfterPrefetch();
                    taskEvent.adaptivePrefetchEscalations = adaptive.escalationCount();
                    taskEvent.adaptivePrefetchEscalationQuarts = adaptive.escalationQuarts();
                    taskEvent.adaptivePrefetchEscalationCapReached = adaptive.escalationCapReached();
                    taskEvent.oversizedScanPrefetches = adaptive.oversizedScanPrefetches();
                    taskEvent.oversizedScanPrefetchRequestedQuarts = adaptive.oversizedScanPrefetchRequestedQuarts();
                    taskEvent.oversizedScanPrefetchHitsBefore = adaptive.oversizedScanPrefetchHitsBefore();
                    taskEvent.oversizedScanPrefetchCapLimited = adaptive.oversizedScanPrefetchCapLimited();
                    taskEvent.oversizedScanPrefetchMissesAfterPhase1 = adaptive.oversizedScanPrefetchMissesAfterPhase1();
                    taskEvent.oversizedScanPrefetchMissesAfterPhase2 = adaptive.oversizedScanPrefetchMissesAfterPhase2();
                }
                // An oversized plan for this chunk is still in flight: drop the
                // warming marker without marking the chunk completed.
                if (fullResult.deferredOversizedPlan()) {
                    WarmupState.getInstance().checkAndRemoveWarming(cx, cz);
                    if (taskEvent != null) {
                        taskEvent.skipped = true;
                        taskEvent.skipReason = "OVERSIZED_PLAN_IN_FLIGHT";
                        taskEvent.oversizedPlanDeferred = true;
                    }
                } else if (preWarmed >= 0) {
                    // Warmed: mark completed and record timing.
                    WarmupState.getInstance().markWarmupCompleted(cx, cz);
                    stats.recordFullProcessed(durationNs);
                    stats.recordWarmingCost(durationNs);
                    // Pre-warmed quarts are recorded against 16 per chunk. A preWarmed of 12
                    // records 12 of 16 and goes into the without-noise-warm timing.
                    stats.recordFullWarmingNoiseCacheProbe(preWarmed, 16);
                    // Split full-warming time by whether all 16 noise quarts were pre-warmed.
                    if (preWarmed == 16) {
                        stats.recordFullWarmingWithNoiseWarm(durationNs);
                    } else {
                        stats.recordFullWarmingWithoutNoiseWarm(durationNs);
                    }
                } else {
                    // preWarmed < 0: the chunk was prepared by someone else first;
                    // mark it completed and count it as cached.
                    WarmupState.getInstance().markWarmupCompleted(cx, cz);
                    stats.recordSkippedCached();
                    if (taskEvent != null) {
                        taskEvent.skipped = true;
                        taskEvent.skipReason = "RACED";
                    }
                }
            } else {
                // Noise tier: nothing to do once the biome stage is reached.
                if (WarmupState.getInstance().hasBiomeStageReached(cx, cz)) {
                    stats.recordSkippedCached();
                    if (taskEvent != null) {
                        taskEvent.skipped = true;
                        taskEvent.skipReason = "STATUS_REACHED";
                        taskEvent.tier = "LIGHT";
                    }
                    commit(taskEvent);
                    return;
                }
                // The LIGHT path neither starts nor completes anything in WarmupState; it only
                // times warmNoiseTier.
                long startNs = System.nanoTime();
                WarmingTiers.warmNoiseTier(cx, cz, ctx);
                stats.recordLightProcessed(System.nanoTime() - startNs);
                if (taskEvent != null) {
                    taskEvent.tier = "LIGHT";
                }
            }
        } catch (Exception e) {
            // Any exception from warming is logged at debug level, and the task still commits its
            // event and runs eviction below.
            CleanerMod.LOGGER.debug("Error warming chunk ({}, {}): {}",
                    task.chunkX(), task.chunkZ(), e.getMessage());
        }

        if (taskEvent != null) {
            long allocAfter = THREAD_MX_BEAN.getThreadAllocatedBytes(Thread.currentThread().threadId());
            // Clamped at 0, so a negative difference between counter readings never shows as
            // negative allocation.
            taskEvent.allocatedBytes = Math.max(0L, allocAfter - allocBefore);
        }
        commit(taskEvent);

        // Reached after every task that got this far, so cache trimming runs on worker threads, at
        // most once per task.
        tryPerformEviction(ctx);
    }

    /**
     * Returns null when the JFR event type is disabled, which lets callers skip all field writes
     * with a null check. begin() starts the event's clock.
     */
    private static WarmingTaskCompleted newWarmingTaskCompleted(ChunkTask task, int queueDepthAtStart) {
        if (!WARMING_TASK_COMPLETED_EVENT.isEnabled()) {
            return null;
        }
        WarmingTaskCompleted event = new WarmingTaskCompleted();
        event.begin();
        event.chunkX = task.chunkX();
        event.chunkZ = task.chunkZ();
        event.queueDepthAtStart = queueDepthAtStart;
        event.chunkDistance = task.chunkDistance();
        return event;
    }

    /**
     * shouldCommit applies JFR's configured settings, such as a duration threshold, so an event
     * can be dropped here.
     */
    private static void commit(WarmingTaskCompleted event) {
        if (event != null && event.shouldCommit()) {
            event.commit();
        }
    }

    /**
     * Copies the counters from stats, the noise and stability cache hit counts, and the tuning
     * state into one JFR event. Cache counts are 0 while there is no generator context.
     */
    private void emitWarmingStatsSnapshot() {
        WarmingStatsSnapshot snap = new WarmingStatsSnapshot();
        snap.warmingHitRate = stats.getWarmingHitRate();
        snap.wasteRate = stats.getWasteRate();
        snap.latenessRate = stats.getLatenessRate();
        snap.averageLeadTimeMs = stats.getAverageLeadTimeMs();
        snap.leadTimeSampleCount = stats.getLeadTimeCount();
        snap.averageWarmingCostMs = stats.getAverageWarmingCostMs();
        snap.warmingCostSampleCount = stats.getWarmingCostCount();
        snap.averageMissCostMs = stats.getAverageMissCostMs();
        snap.missCostSampleCount = stats.getMissCostCount();

        snap.warmingHits = stats.getWarmingHits();
        snap.warmingMisses = stats.getWarmingMisses();
        snap.lateChunks = stats.getLateChunks();
        snap.onTimeChunks = stats.getOnTimeChunks();
        snap.wastedEntries = stats.getWastedEntries();
        snap.usedEntries = stats.getUsedEntries();

        snap.noiseTierHits = stats.getNoiseTierHits();
        snap.noiseTierMisses = stats.getNoiseTierMisses();
        snap.noiseCachePreWarmQuarts = stats.getNoiseCachePreWarmQuarts();
        snap.noiseCacheProbeQuarts = stats.getNoiseCacheProbeQuarts();

        snap.fullTierHits = stats.getFullTierHits();
        snap.fullTierMisses = stats.getFullTierMisses();

        NoiseCache nc = generatorContext != null ? generatorContext.algorithmCaches().getNoise() : null;
        snap.noiseCacheHits = nc != null ? nc.getHits() : 0;
        snap.noiseCacheMisses = nc != null ? nc.getMisses() : 0;

        StabilityCache sc = generatorContext != null ? generatorContext.algorithmCaches().getStability() : null;
        snap.stabilityCacheHits = sc != null ? sc.getHits() : 0;
        snap.stabilityCacheMisses = sc != null ? sc.getMisses() : 0;

        // Full-warming time split by whether all noise quarts were pre-warmed.
        snap.fullWarmingNoiseCachePreWarmQuarts = stats.getFullWarmingNoiseCachePreWarmQuarts();
        snap.fullWarmingNoiseCacheProbeQuarts = stats.getFullWarmingNoiseCacheProbeQuarts();
        snap.averageFullWarmingTimeWithNoiseWarmMs = stats.getAverageFullWarmingTimeWithNoiseWarmMs();
        snap.fullWarmingCountWithNoiseWarm = stats.getFullWarmingCountWithNoiseWarm();
        snap.averageFullWarmingTimeWithoutNoiseWarmMs = stats.getAverageFullWarmingTimeWithoutNoiseWarmMs();
        snap.fullWarmingCountWithoutNoiseWarm = stats.getFullWarmingCountWithoutNoiseWarm();

        snap.lightSubmitted = stats.getLightSubmitted();
        snap.lightProcessed = stats.getLightProcessed();
        snap.fullSubmitted = stats.getFullSubmitted();
        snap.fullProcessed = stats.getFullProcessed();

        snap.averageLightWarmingTimeMs = stats.getAverageLightWarmingTimeMs();
        snap.averageFullWarmingTimeMs = stats.getAverageFullWarmingTimeMs();

        snap.skippedStale = stats.getSkippedStale();
        snap.skippedCached = stats.getSkippedCached();
        snap.skippedDuplicate = stats.getSkippedDuplicate();
        snap.skippedInPipeline = stats.getSkippedInPipeline();
        snap.skippedByVanillaStatus = stats.getSkippedByVanillaStatus();

        snap.evictionCycles = stats.getEvictionCycles();
        snap.averageEvictionTimeMs = stats.getAverageEvictionTimeMs();

        snap.currentConeAngle = tuningController.getConeAngle();
        snap.currentPredictionHorizon = tuningController.getPredictionHorizon();
        snap.isThrottled = tuningController.isThrottled();

        snap.vanillaCheckCircuitTripped = stats.getVanillaCheckCircuitTripped();

        if (snap.shouldCommit()) {
            snap.commit();
        }
    }

    /**
     * Times trimFarFrom and records a cycle only if the eviction count rose. The positions come
     * from latestSnapshots, that is, each player's current chunk, not the forecast.
     */
    private void tryPerformEviction(GeneratorContext ctx) {
        long startNs = System.nanoTime();
        long beforeCount = ctx.caches().getEvictionCount();
        ctx.caches().trimFarFrom(this::getPlayerPositionsForEviction);
        if (ctx.caches().getEvictionCount() > beforeCount) {
            long durationNs = System.nanoTime() - startNs;
            stats.recordEvictionCycle(durationNs);
        }
    }

    /**
     * Built fresh from the concurrent map on each call, so it reflects the snapshots present at
     * that moment.
     */
    private List<AlgorithmCacheSet.PlayerChunkPosition> getPlayerPositionsForEviction() {
        List<AlgorithmCacheSet.PlayerChunkPosition> result = new ArrayList<>();
        for (ChunkPredictor.PredictionSnapshot snapshot : latestSnapshots.values()) {
            result.add(new AlgorithmCacheSet.PlayerChunkPosition(
                    snapshot.playerChunkX(), snapshot.playerChunkZ()));
        }
        return result;
    }

    public WarmupStats getStats() {
        return stats;
    }

    public AdaptiveTuningController getTuningController() {
        return tuningController;
    }

    public WarmingQueue getWarmingQueue() {
        return warmingQueue;
    }

    public MsptScalingThreadPool getWorkerPool() {
        return workerPool;
    }

    public GeneratorContext getGeneratorContext() {
        return generatorContext;
    }

    public int getQueueDepth() {
        return warmingQueue.size();
    }

    public int getActiveWorkers() {
        return workerPool.getActiveThreadCount();
    }

    public int getTargetWorkers() {
        return workerPool.getTargetThreadCount();
    }

    /**
     * The producers stop before the shared state is cleared, and the coordinator join waits at
     * most 2 s. WarmupState.getInstance() is process-wide, so its marks are cleared for every user
     * of it.
     */
    public void shutdown() {
        coordinator.shutdown();
        workerPool.shutdown();
        warmingQueue.clear();
        predictor.clearAll();
        latestSnapshots.clear();
        WarmupState.getInstance().clear();
        this.serverRef = null;
        CleanerMod.LOGGER.info("Preprocessing system shut down. {}", stats.getDetailedSummary());
    }

    /**
     * Background worker that takes scan parameters produced by tick() and runs
     * the region pre-scan and {@code scanNoiseTier} off the server thread.
     * Requests are processed one after another on this single thread.
     */
    private class WarmingCoordinator {
        /**
         * Unbounded and lock-free; the server thread offers requests, and only the coordinator
         * thread polls them.
         */
        private final ConcurrentLinkedQueue<NoiseScanRequest> requestQueue = new ConcurrentLinkedQueue<>();
        private final Thread thread;
        /**
         * Volatile so that shutdown's write on another thread is seen by the loop.
         */
        private volatile boolean running = true;

        WarmingCoordinator() {
            // A daemon thread, so it doesn't keep the JVM from exiting. Uncaught exceptions are
            // logged before the thread ends.
            this.thread = new Thread(this::loop, "BiomeCleaner-Coordinator");
            this.thread.setDaemon(true);
            this.thread.setPriority(Thread.MIN_PRIORITY);
            this.thread.setUncaughtExceptionHandler((t, e) ->
                    CleanerMod.LOGGER.error("Coordinator thread died unexpectedly", e));
        }

        void start() {
            thread.start();
        }

        /**
         * Doesn't wake the thread; the caller follows its publishes with signal().
         */
        void publish(NoiseScanRequest request) {
            requestQueue.offer(request);
        }

        /**
         * An unpark before park is kept as a permit, so a signal sent while the loop is busy makes
         * its next park return at once.
         */
        void signal() {
            LockSupport.unpark(thread);
        }

        /**
         * Parks when idle, then takes every queued request as one batch, runs each one and prunes
         * the warming queue once per batch.
         */
        private void loop() {
            while (running) {
                NoiseScanRequest request = requestQueue.poll();
                if (request == null) {
                    // park may return spuriously or because of unpark; either way the loop polls
                    // again. Thread.interrupted clears the flag, and the loop exits here only when
                    // running is also false.
                    LockSupport.park(this);
                    if (Thread.interrupted() && !running) {
                        return;
                    }
                    continue;
                }

                // Drain the queue: gather all requests from this batch so
                // removeOutsideAllPlayers runs against the maxRadius
                // across every player, not just the last poll().
                List<NoiseScanRequest> batch = new ArrayList<>();
                batch.add(request);
                NoiseScanRequest next;
                while ((next = requestQueue.poll()) != null) {
                    batch.add(next);
                }

                // maxRadius is the largest noiseRadius + horizonChunks in the batch. Requests with
                // 12 + 2 and 10 + 5 give 15, and that one radius is applied around every position.
                int maxRadius = 0;
                List<int[]> playerPositions = new ArrayList<>(batch.size());
                for (NoiseScanRequest req : batch) {
                    try {
                        // Each request is isolated: an exception is logged, the batch continues,
                        // and the request's position is still added.
                        processRequest(req);
                    } catch (Exception e) {
                        CleanerMod.LOGGER.debug("Coordinator error processing request: {}", e.getMessage());
                    }

                    playerPositions.add(new int[]{req.playerChunkX(), req.playerChunkZ()});
                    maxRadius = Math.max(maxRadius, req.noiseRadius() + req.horizonChunks());
                }

                // Drop queued tasks outside every player's noise radius plus forecast horizon,
                // also keeping those near the last known positions of players not in this batch.
                playerPositions.addAll(CleanerProcessor.getAllPlayerChunkPositions());
                warmingQueue.removeOutsideAllPlayers(playerPositions, maxRadius);
            }
        }

        /**
         * Reads serverRef once; once shutdown clears it, the pre-scan is skipped but the noise
         * tier still runs. The pre-scan goes first so that chunks marked from region headers count
         * as reached before LIGHT tasks are queued.
         */
        private void processRequest(NoiseScanRequest req) {
            MinecraftServer server = serverRef;
            if (server != null) {
                ensureRegionsCovered(req.playerChunkX(), req.playerChunkZ(), req.noiseRadius(), server);
            }
            scanNoiseTier(req.pcx(), req.pcz(), req.fullRadius(), req.noiseRadius(),
                    req.dir(), WarmupState.getInstance(), req.innerStats(),
                    req.cosTrailingThreshold(), req.now());
        }

        /**
         * Sets running to false before interrupting and unparking, so the woken loop sees it and
         * exits. The join waits at most 2000 ms, and an interrupt during the join is restored for
         * the caller.
         */
        void shutdown() {
            running = false;
            thread.interrupt();
            LockSupport.unpark(thread);
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

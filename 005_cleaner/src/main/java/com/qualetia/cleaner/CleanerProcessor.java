/*
 * Rewrites a generated chunk's biome palette by one of two routes. The fast path consumes a
 * prepared result from the context's prepared-chunk store, reconciles quarts whose freshly sampled
 * biome disagrees with the producer's stored originals, and applies the stored replacements. The
 * slow path samples the chunk, runs ChunkCleanupEngine over it and writes back the engine's
 * output. Both paths feed an optional stats sink, an optional registered listener and a JFR hit or
 * miss event. Static volatile fields hold the stats sink and the player chunk positions, which are
 * set from outside. A shared context factory serves every call, and clearAllCaches empties it.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.ChunkCleanupEngine;
import com.qualetia.algorithm.DebugTrace;
import com.qualetia.algorithm.api.ChunkProcessingListener;
import com.qualetia.algorithm.api.ChunkProcessingListenerRegistry;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.cleaner.jfr.BiomeChunkCacheHit;
import com.qualetia.cleaner.jfr.BiomeChunkCacheMiss;
import com.qualetia.cleaner.warmup.PreparedChunkResult;
import com.qualetia.cleaner.warmup.RangeWarmupPolicy;
import com.qualetia.cleaner.warmup.WarmupState;
import com.qualetia.cleaner.warmup.WarmupStats;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Chunk cleanup: sample biomes from palette, process, apply replacements. */
public final class CleanerProcessor {

    /**
     * Shared by process and getOrCreateContext; clearAllCaches empties it together with the
     * dimension gate.
     */
    private static final GeneratorContextFactory CONTEXT_FACTORY = new GeneratorContextFactory();

    private CleanerProcessor() {

    }

    /**
     * Optional sink: process reads it once into a local, so one chunk's records all go to the same
     * sink, and every record call is skipped while it is null.
     */
    private static volatile WarmupStats warmupStats;

    public static void setWarmupStats(WarmupStats stats) {
        warmupStats = stats;
    }

    public static WarmupStats getWarmupStats() {
        return warmupStats;
    }

    /**
     * Each element is read as [chunkX, chunkZ]. It starts empty, so chunkDistanceFromPlayer
     * reports -1 until a list is set. The setter stores the given list reference as is.
     */
    private static volatile List<int[]> allPlayerChunkPositions = List.of();

    public static void setAllPlayerChunkPositions(List<int[]> positions) {
        allPlayerChunkPositions = positions;
    }

    public static List<int[]> getAllPlayerChunkPositions() {
        return allPlayerChunkPositions;
    }

    /** Chebyshev distance in chunks to the nearest player, or -1 when no positions are known. */
    private static int chunkDistanceFromPlayer(int chunkX, int chunkZ) {
        // Read the volatile once, so the emptiness check and the loop see the same list even if
        // the setter runs concurrently.
        List<int[]> positions = allPlayerChunkPositions;
        if (positions.isEmpty()) {
            return -1;
        }

        int minDist = Integer.MAX_VALUE;
        for (int[] pos : positions) {
            // Example: chunk (10, 3) against a player at (7, 8) gives max(3, 5) = 5; the smallest
            // such value over all players is returned.
            int dist = Math.max(Math.abs(chunkX - pos[0]), Math.abs(chunkZ - pos[1]));
            minDist = Math.min(minDist, dist);
        }
        return minDist;
    }

    /**
     * Read the biomes currently in the chunk's palette for its 4x4 quarts.
     */
    private static BiomeType[][] readBiomesFromPalette(ChunkAccess chunk,
                                                       GeneratorContext context) {
        // Indexed [lx][lz] over the chunk's 4x4 quart columns, each cell taken from the chunk's
        // current palette, so calling it again after replacements shows the rewritten biomes.
        BiomeType[][] out = new BiomeType[4][4];
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                out[lx][lz] = ChunkBiomeSampler.getOriginalBiomeAt(chunk, lx, lz, context);
            }
        }
        return out;
    }

    /**
     * Read the biomes the noise cache holds for a chunk's 4x4 quarts.
     */
    private static BiomeType[][] readFlattenedBiomes(int chunkX, int chunkZ,
                                                     GeneratorContext context) {
        BiomeType[][] out = new BiomeType[4][4];
        // A chunk spans four quarts per axis, e.g. chunk (-2, 5) covers quarts x -8..-5 and z
        // 20..23.
        int baseQx = chunkX * 4;
        int baseQz = chunkZ * 4;
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                out[lx][lz] = context.algorithmCaches().getNoise()
                        .getBiome(baseQx + lx, baseQz + lz);
            }
        }
        return out;
    }

    /** Processes a chunk through the cleanup pipeline. */
    public static void process(ChunkGenerator generator, ChunkAccess chunk, RandomState randomState) {
        try {
            GeneratorContext context = CONTEXT_FACTORY.getOrCreate(generator, chunk, randomState);
            int chunkX = chunk.getPos().x;
            int chunkZ = chunk.getPos().z;
            WarmupStats stats = warmupStats;
            ChunkProcessingListener listener =
                    ChunkProcessingListenerRegistry.get();

            // Check warmup tier (before fast path, because fast path may consume)
            WarmupState.WarmingResult warmingResult =
                    WarmupState.getInstance().checkAndRemoveWarming(chunkX, chunkZ);

            // Fast path. When prepared results aren't allowed in general, the
            // chunk's palette decides whether a prepared result may be consumed.
            Optional<PreparedChunkResult> prepared;
            // When prepared results are allowed in general, the palette is not read at all.
            // Otherwise it is read once and passed to preparedResultsAllowedForChunk, and on a
            // refusal the stored entry is left in the store without being consumed.
            if (RangeWarmupPolicy.preparedResultsAllowed(context.algorithmConfig())) {
                prepared = context.preparedChunks().consume(chunkX, chunkZ);
            } else {
                BiomeType[][] palette = readBiomesFromPalette(chunk, context);
                prepared = RangeWarmupPolicy.preparedResultsAllowedForChunk(
                        context.algorithmConfig(), palette)
                        ? context.preparedChunks().consume(chunkX, chunkZ)
                        : Optional.empty();
            }
            // A hit runs everything up to the return at the end of this block and never reaches
            // the slow path.
            if (prepared.isPresent()) {
                PreparedChunkResult result = prepared.get();
                if (stats != null) {
                    stats.recordReplacementCacheHit();
                }
                if (listener != null) {
                    // Flattened view: the producer's original biomes if stored,
                    // otherwise whatever the noise cache holds for this chunk.
                    // The raw palette is emitted via `onPreClean`.
                    BiomeType[][] flattened = result.originalBiomes() != null
                            ? result.originalBiomes()
                            : readFlattenedBiomes(chunkX, chunkZ, context);
                    listener.onPreCleanFlattened(chunkX, chunkZ, flattened);
                    listener.onPreClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));
                }

                // Lead time = warmup completion to chunk request.
                long leadTimeNs = 0;
                // Lead time is chosen in order: the prepared result's own completion timestamp
                // when fully warmed, then the warming entry's timeNs when it completed. Otherwise
                // it stays 0, and a zero-time warming hit is still recorded when a warming entry
                // existed. With no warming entry and no full warmup, no warming hit or full-tier
                // hit is recorded.
                if (result.fullyWarmed()) {
                    leadTimeNs = System.nanoTime() - result.completedAtNs();
                    if (stats != null) {
                        stats.recordWarmingHit(leadTimeNs);
                        stats.recordFullTierHit();
                    }
                } else if (warmingResult != null && warmingResult.completed()) {
                    if (stats != null) {
                        stats.recordWarmingHit(warmingResult.timeNs());
                        stats.recordFullTierHit();
                    }
                    leadTimeNs = warmingResult.timeNs();
                } else if (warmingResult != null && stats != null) {
                    stats.recordWarmingHit(0L);
                    stats.recordFullTierHit();
                }

                if (stats != null) {
                    // Counted once per consumed entry, whatever the warming outcome above.
                    stats.recordEntryUsed();
                }

                // Reconcile quarts whose sampled biome disagrees with the
                // producer's view before applying the prepared replacements.
                SamplerMismatchPatchResult patchResult =
                        maybePatchSamplerMismatches(chunk, chunkX, chunkZ, result, context);
                // The same object as result when no quart mismatched; otherwise a copy with the
                // patched replacement map.
                PreparedChunkResult applied = patchResult.result();

                // JFR event for the cache hit.
                BiomeChunkCacheHit hitEvent = new BiomeChunkCacheHit();
                hitEvent.chunkX = chunkX;
                hitEvent.chunkZ = chunkZ;
                hitEvent.hadReplacements = applied.hasReplacements();
                hitEvent.leadTimeNs = leadTimeNs;
                // -1 when no player positions have been set.
                hitEvent.chunkDistance = chunkDistanceFromPlayer(chunkX, chunkZ);
                hitEvent.samplerMismatchPatches = patchResult.mismatchCount();
                hitEvent.samplerMismatchReplacementPatches = patchResult.replacementCount();
                hitEvent.samplerMismatchPatchDurationNs = patchResult.durationNs();
                // The fields are filled unconditionally, but the event is written only when JFR
                // has it enabled.
                if (hitEvent.shouldCommit()) {
                    hitEvent.commit();
                }

                // An entry with no replacements leaves the palette untouched.
                if (applied.hasReplacements()) {
                    ChunkReplacementApplier.applyPreparedResult(chunk, applied, context);
                }

                if (DebugTrace.enabled()) {
                    traceFastPath(chunk, chunkX, chunkZ, context, applied);
                }

                if (listener != null) {
                    // Post-clean reads from PALETTE — the raw bytes after replacements were applied.
                    listener.onPostClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));

                    // Measured again from the current time, so it includes patching and applying.
                    // It is clamped at zero and converted to microseconds, e.g. completion
                    // 2,500,000 ns ago gives 2500.
                    long leadUs = result.fullyWarmed()
                            ? Math.max(0, (System.nanoTime() - result.completedAtNs()) / 1_000L)
                            : 0L;
                    // The fast path always reports path 1, warming state 3 and zero corrections,
                    // whatever the warming classification above.
                    listener.onChunkComplete(chunkX, chunkZ,
                            /* path = */ 1, // fast
                            /* warmingState = */ 3,
                            /* correctionCount = */ 0,
                            leadUs);
                }
                return;
            }

            // Fast path miss. Rich telemetry: warming state, cache pre-warm count.
            if (stats != null) {
                // From here on, no prepared result was consumed, either because the store had none
                // or because the policy refused it.
                stats.recordReplacementCacheMiss();
            }
            // A completed warming entry whose result was not consumed counts as a plain miss. An
            // unfinished entry counts as late, with its elapsed time. No entry at all also counts
            // as a miss. Every case records a full-tier miss.
            if (warmingResult != null) {
                if (warmingResult.completed()) {
                    if (stats != null) {
                        stats.recordWarmingMiss();
                        stats.recordFullTierMiss();
                    }
                } else {
                    // Late: warming was active but not completed before chunk request.
                    if (stats != null) {
                        stats.recordWarmingLate(warmingResult.timeNs());
                        stats.recordFullTierMiss();
                    }
                }
            } else {
                if (stats != null) {
                    stats.recordWarmingMiss();
                    stats.recordFullTierMiss();
                }
            }

            NoiseCache noiseCache = context.algorithmCaches().getNoise();
            int baseQx = chunkX * 4;
            int baseQz = chunkZ * 4;
            int preWarmed = 0;
            for (int lx = 0; lx < 4; lx++) {
                for (int lz = 0; lz < 4; lz++) {
                    // Counts how many of this chunk's 16 quarts the noise cache already holds;
                    // only all 16 counts as a noise-tier hit.
                    if (noiseCache.containsKey(baseQx + lx, baseQz + lz)) {
                        preWarmed++;
                    }
                }
            }
            if (stats != null) {
                if (preWarmed == 16) {
                    stats.recordNoiseTierHit();
                } else {
                    stats.recordNoiseTierMiss();
                }
                stats.recordNoiseCacheProbe(preWarmed, 16);
            }

            BiomeChunkCacheMiss missEvent = new BiomeChunkCacheMiss();
            // begin is called before the fields are set, so the event's duration spans the whole
            // slow path up to its commit.
            missEvent.begin();
            missEvent.chunkX = chunkX;
            missEvent.chunkZ = chunkZ;
            // The labels mirror the warming classification above: a completed warming entry that
            // produced no consumable result is EVICTED, an unfinished one is LATE.
            if (warmingResult != null && warmingResult.completed()) {
                missEvent.warmingState = "EVICTED"; // warming completed before chunk request, entry lost
            } else if (warmingResult != null) {
                missEvent.warmingState = "LATE"; // warming was active but didn't finish before chunk request
            } else {
                missEvent.warmingState = "MISS"; // no warming recorded for this chunk
            }
            missEvent.noisePreWarmedQuarts = preWarmed;

            // Start of the interval passed to recordMissCost; it covers sampling, the engine,
            // applying, tracing and listener calls.
            long slowPathStartNs = System.nanoTime();

            Chunk algoChunk = ChunkBiomeSampler.sample(chunk, context.registry(), context.sampleQuartY());

            // Snapshot original biomes for replacement extraction
            BiomeType[][] originalBiomes = new BiomeType[4][4];
            // The snapshot must be taken before the engine runs, because applyAlgorithmResult
            // receives both this snapshot and algoChunk after processing.
            for (int x = 0; x < 4; x++) {
                for (int z = 0; z < 4; z++) {
                    originalBiomes[x][z] = algoChunk.getBiomeData().getBiomeOrNull(x, z);
                }
            }

            if (listener != null) {
                // `onPreCleanFlattened` emits what the noise cache currently
                // holds for this chunk's quarts; `onPreClean` emits the
                // sampled biomes before cleanup.
                listener.onPreCleanFlattened(chunkX, chunkZ,
                        readFlattenedBiomes(chunkX, chunkZ, context));
                // The listener receives the snapshot array itself, the same one later handed to
                // applyAlgorithmResult.
                listener.onPreClean(chunkX, chunkZ, originalBiomes);
            }

            ChunkCleanupEngine.ProcessResult processResult =
                ChunkCleanupEngine.process(algoChunk, context.algorithmCaches(), context.algorithmConfig());

            // The palette is written here, before the post-clean read below.
            ChunkReplacementApplier.applyAlgorithmResult(chunk, originalBiomes, algoChunk, context);

            if (DebugTrace.enabled()) {
                traceSlowPath(chunk, chunkX, chunkZ, context, originalBiomes, algoChunk);
            }

            if (listener != null) {
                // Post-clean reads from PALETTE — the raw bytes after we rewrote
                // whatever replacements we produced this pass.
                listener.onPostClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));
                // 0 means no warming entry, 1 means warming was still running, and 2 means it had
                // completed.
                int warmingStateForCapture = warmingResult == null ? 0
                        : (!warmingResult.completed() ? 1 : 2);
                // The slow path reports path 0, the engine's correction count and no lead time.
                listener.onChunkComplete(chunkX, chunkZ,
                        /* path = */ 0, // slow
                        /* warmingState = */ warmingStateForCapture,
                        /* correctionCount = */ processResult.correctionCount(),
                        /* leadTimeUs = */ 0L);
            }

            // Slow-path cost: sampling, cleanup and palette writes.
            if (stats != null) {
                stats.recordMissCost(System.nanoTime() - slowPathStartNs);
            }

            if (missEvent.shouldCommit()) {
                missEvent.commit();
            }

        } catch (Exception e) {
            // Only the message is logged, with no stack trace. The exception does not propagate,
            // so generation continues with the chunk however far processing had got.
            CleanerMod.LOGGER.warn("Failed to clean chunk at ({}, {}): {}",
                    chunk.getPos().x, chunk.getPos().z, e.getMessage());
        }
    }

    /** Clears all caches. */
    public static void clearAllCaches() {
        // Also resets the dimension gate, which then admits every generator until the Overworld is
        // captured again.
        CONTEXT_FACTORY.clear();
        DimensionFilter.clear();
    }

    public static GeneratorContextFactory getContextFactory() {
        return CONTEXT_FACTORY;
    }

    /** Get or create the shared context for a generator. */
    public static GeneratorContext getOrCreateContext(ChunkGenerator generator, RandomState randomState,
                                                      ServerLevel level) {
        // The factory takes the level in the middle position, unlike this method's parameter
        // order.
        return CONTEXT_FACTORY.getOrCreate(generator, level, randomState);
    }

    /**
     * Outcome of {@link #maybePatchSamplerMismatches}: the (possibly patched)
     * result, the number of mismatched quarts, how many of them received a
     * replacement, and the time spent.
     */
    private record SamplerMismatchPatchResult(
            PreparedChunkResult result,
            int mismatchCount,
            int replacementCount,
            long durationNs) {}

    /**
     * Per-quart live reconciliation for fast-path replacements. Runs the
     * pre-step on a freshly sampled chunk and re-decides every quart it flags
     * as a sampler mismatch.
     *
     * <p>Returns a patched {@link PreparedChunkResult} when live decisions
     * override the producer's stored replacement, or a new result with that
     * entry removed when live produces no replacement.
     */
    private static SamplerMismatchPatchResult maybePatchSamplerMismatches(
            ChunkAccess chunk, int chunkX, int chunkZ, PreparedChunkResult result,
            GeneratorContext context) {
        // The start is taken first so that the reported duration also covers the early returns.
        long startNs = System.nanoTime();
        // Without stored originals, the result is returned unchanged and the chunk is never
        // sampled.
        if (result.originalBiomes() == null) {
            // No producer-side originals — nothing to reconcile.
            return new SamplerMismatchPatchResult(result, 0, 0, System.nanoTime() - startNs);
        }

        Chunk algoChunk = ChunkBiomeSampler.sample(
                chunk, context.registry(), context.sampleQuartY());

        // applyPreStep runs on a fresh sample of the live palette, and its mismatch set drives the
        // loop below. Local noise-cache overrides are cleared in the finally block once the try is
        // entered.
        ChunkCleanupEngine.PreStepResult preStep = ChunkCleanupEngine.applyPreStep(algoChunk,
                context.algorithmCaches(), context.algorithmConfig());
        Int2ObjectOpenHashMap<BiomeType> patched = null;
        int mismatchCount = 0;
        int replacementCount = 0;
        try {
            LongOpenHashSet mismatches = preStep.samplerMismatchQuarts();
            // With no mismatches, the original result is returned with zero counts; the finally
            // block still clears overrides.
            if (mismatches == null || mismatches.size() == 0) {
                return new SamplerMismatchPatchResult(result, 0, 0, System.nanoTime() - startNs);
            }

            long[] scratch = new long[mismatches.size()];
            // Only the first n entries of scratch are valid, and the loop uses n rather than the
            // array length.
            int n = mismatches.copyKeysTo(scratch);
            int baseQx = chunkX * 4;
            int baseQz = chunkZ * 4;
            for (int i = 0; i < n; i++) {
                // Quart coordinates packed as (qx << 32) | qz
                long packed = scratch[i];
                // The arithmetic shift recovers qx from the high 32 bits, and the int cast keeps
                // the low 32 bits as qz, e.g. 12·2^32 + 5 decodes to qx 12 and qz 5.
                int qx = (int) (packed >> 32);
                int qz = (int) packed;
                mismatchCount++;

                // Each mismatched quart is re-decided independently of the producer's stored
                // replacement for it.
                BiomeType replacement = ChunkCleanupEngine.processMismatchedQuart(
                        qx, qz, context.algorithmCaches(), context.algorithmConfig());

                if (patched == null) {
                    // Copied lazily on the first mismatch, so the producer's map itself is never
                    // modified.
                    patched = new Int2ObjectOpenHashMap<>(result.replacements());
                }
                int lx = qx - baseQx;
                int lz = qz - baseQz;
                // Row-major local index, matching the (lx << 2) | lz key in traceFastPath, e.g. lx
                // 2, lz 3 gives 11.
                int localKey = lx * 4 + lz;
                // A live replacement overrides the stored one. Without one, the stored entry is
                // removed so that quart keeps its palette biome.
                if (replacement != null) {
                    patched.put(localKey, replacement);
                    replacementCount++;
                } else {
                    patched.remove(localKey);
                }

                if (DebugTrace.enabled() && DebugTrace.isTarget(qx, qz)) {
                    BiomeType paletteBiome = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);
                    DebugTrace.log("[FAST_PATH_PATCH] chunk(" + chunkX + "," + chunkZ
                            + ") quart(" + qx + "," + qz + ") palette="
                            + (paletteBiome != null ? paletteBiome.getMinecraftId() : "null")
                            + " replacement="
                            + (replacement != null ? replacement.getMinecraftId() : "none"));
                }
            }
        } finally {
            // Drop the local overrides installed during this scan.
            NoiseCache.clearLocalOverrides();
        }

        // patched is non-null only if at least one mismatched quart was processed.
        PreparedChunkResult patchedResult = (patched != null)
                ? result.withReplacements(patched)
                : result;
        return new SamplerMismatchPatchResult(patchedResult, mismatchCount, replacementCount,
                System.nanoTime() - startNs);
    }

    private static String idOr(BiomeType b, String fallback) {
        // Callers pass "unknown" for palette reads and "null" for values from the sampled or
        // processed chunk.
        return b != null ? b.getMinecraftId() : fallback;
    }

    /**
     * Runs after the replacements are applied, so the palette read shows the post-apply biome.
     * quartReplaced tests the same local key as localKey above.
     */
    private static void traceFastPath(ChunkAccess chunk, int chunkX, int chunkZ,
                                      GeneratorContext context, PreparedChunkResult result) {
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                int wx = chunkX * 4 + lx, wz = chunkZ * 4 + lz;
                if (DebugTrace.isTarget(wx, wz)) {
                    BiomeType paletteAtSample = ChunkBiomeSampler.getOriginalBiomeAt(
                            chunk, lx, lz, context);
                    // Checks the replacements of the applied result, which may differ from the
                    // producer's original entry after patching.
                    boolean quartReplaced = result.replacements().containsKey((lx << 2) | lz);
                    DebugTrace.log("[FAST_PATH] chunk(" + chunkX + "," + chunkZ
                            + ") quart(" + wx + "," + wz + ")"
                            + " paletteAtSample=" + idOr(paletteAtSample, "unknown")
                            + " quartReplaced=" + quartReplaced
                            + " hadReplacements=" + result.hasReplacements()
                            + " replacementCount=" + result.replacements().size());
                }
            }
        }
    }

    /**
     * Logs only the target quarts. It is called after applyAlgorithmResult, so paletteAfter shows
     * the written palette next to the pre-clean snapshot and the engine's value.
     */
    private static void traceSlowPath(ChunkAccess chunk, int chunkX, int chunkZ,
                                      GeneratorContext context, BiomeType[][] originalBiomes,
                                      Chunk algoChunk) {
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                int wx = chunkX * 4 + lx, wz = chunkZ * 4 + lz;
                if (DebugTrace.isTarget(wx, wz)) {
                    BiomeType algoResult = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);
                    BiomeType paletteAfter = ChunkBiomeSampler.getOriginalBiomeAt(
                            chunk, lx, lz, context);
                    DebugTrace.log("[SLOW_PATH] chunk(" + chunkX + "," + chunkZ
                            + ") quart(" + wx + "," + wz + ")"
                            + " sampled=" + idOr(originalBiomes[lx][lz], "null")
                            + " algoResult=" + idOr(algoResult, "null")
                            + " paletteAfter=" + idOr(paletteAfter, "unknown"));
                }
            }
        }
    }
}

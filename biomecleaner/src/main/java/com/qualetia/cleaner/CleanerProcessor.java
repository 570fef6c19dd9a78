/*
 * Cleans the biomes of one generated chunk in one of two ways. The fast path applies a replacement
 * result prepared ahead of time. The slow path samples the chunk and runs ChunkCleanupEngine on it
 * directly. process first gets a GeneratorContext from the shared factory, takes any prepared
 * result for the chunk, and drops it as stale when range overrides are configured and its snapshot
 * no longer matches the noise cache. On the fast path, sampler mismatches are recomputed and
 * patched into the staged replacements before they are applied. Both paths report to an optional
 * WarmupStats and listener, to debug tracing, and to a hit or miss event.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.ChunkCleanupEngine;
import com.qualetia.algorithm.DebugTrace;
import com.qualetia.algorithm.api.ChunkProcessingListener;
import com.qualetia.algorithm.api.ChunkProcessingListenerRegistry;
import com.qualetia.algorithm.cache.LongOpenHashMap;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.cleaner.jfr.BiomeChunkCacheHit;
import com.qualetia.cleaner.jfr.BiomeChunkCacheMiss;
import com.qualetia.cleaner.warmup.BoundedPreparedChunkStore;
import com.qualetia.cleaner.warmup.PreparedChunkResult;
import com.qualetia.cleaner.warmup.RangeWarmupPolicy;
import com.qualetia.cleaner.warmup.WarmupState;
import com.qualetia.cleaner.warmup.WarmupStats;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_3218;
import net.minecraft.class_7138;

public final class CleanerProcessor {

    /**
     * Shared by every process call and by getOrCreateContext; clearAllCaches empties it.
     */
    private static final GeneratorContextFactory CONTEXT_FACTORY = new GeneratorContextFactory();

    /**
     * Null means statistics are off. process reads this once into a local and checks it for null
     * before each use, so a concurrent setWarmupStats(null) cannot fail a chunk halfway.
     */
    private static volatile WarmupStats warmupStats = null;

    // Chunk positions of all players as [chunkX, chunkZ] int arrays; used for distance reporting.
    private static volatile List<int[]> allPlayerChunkPositions = List.of();

    private CleanerProcessor() {}

    public static void setWarmupStats(WarmupStats stats) {
        warmupStats = stats;
    }

    public static WarmupStats getWarmupStats() {
        return warmupStats;
    }

    /**
     * The list must not be null, since chunkDistanceFromPlayer calls isEmpty on it. Each array
     * needs at least two elements, read as x then z.
     */
    public static void setAllPlayerChunkPositions(List<int[]> positions) {
        allPlayerChunkPositions = positions;
    }

    public static List<int[]> getAllPlayerChunkPositions() {
        return allPlayerChunkPositions;
    }

    /**
     * Returns the Chebyshev distance in chunks to the nearest player, or -1 when no positions are
     * known. Example: chunk (5, 2) with players at (1, 4) and (9, 9) gives max(4, 2) = 4 and
     * max(4, 7) = 7, so the result is 4.
     */
    private static int chunkDistanceFromPlayer(int chunkX, int chunkZ) {
        // The volatile is read once so the loop works on a single list even if the setter replaces
        // it meanwhile.
        List<int[]> positions = allPlayerChunkPositions;
        if (positions.isEmpty()) return -1;
        int minDist = Integer.MAX_VALUE;
        for (int[] pos : positions) {
            int dist = Math.max(Math.abs(chunkX - pos[0]), Math.abs(chunkZ - pos[1]));
            minDist = Math.min(minDist, dist);
        }
        return minDist;
    }


    /**
     * Reads the chunk's current biome at each of its 4x4 quarts through ChunkBiomeSampler, indexed
     * [lx][lz]. It feeds the listener's pre- and post-clean views, so after replacements it shows
     * the applied result.
     */
    private static BiomeType[][] readBiomesFromPalette(class_2791 chunk, GeneratorContext context) {
        BiomeType[][] out = new BiomeType[4][4];
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                out[lx][lz] = ChunkBiomeSampler.getOriginalBiomeAt(chunk, lx, lz, context);
            }
        }
        return out;
    }

    /**
     * Reads the 4x4 quarts from the noise cache rather than from the chunk, at world quart
     * coordinates chunk * 4 + local offset. Example: chunk (-1, 3) covers quarts x -4..-1 and z
     * 12..15.
     */
    private static BiomeType[][] readFlattenedBiomes(int chunkX, int chunkZ, GeneratorContext context) {
        BiomeType[][] out = new BiomeType[4][4];
        int baseQx = chunkX * 4;
        int baseQz = chunkZ * 4;
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                out[lx][lz] = context.algorithmCaches().getNoise().getBiome(baseQx + lx, baseQz + lz);
            }
        }
        return out;
    }

    public static void process(class_2794 generator, class_2791 chunk, class_7138 randomState) {
        try {
            GeneratorContext context = CONTEXT_FACTORY.getOrCreate(generator, chunk, randomState);
            int chunkX = chunk.method_12004().field_9181;
            int chunkZ = chunk.method_12004().field_9180;
            WarmupStats stats = warmupStats;
            // May be null; every listener call below is guarded.
            ChunkProcessingListener listener = ChunkProcessingListenerRegistry.get();

            // Check warming index ONCE per chunk and cache the result
            WarmupState.WarmingResult warmingResult = WarmupState.getInstance().checkAndRemoveWarming(chunkX, chunkZ);

            Optional<PreparedChunkResult> prepared = context.preparedChunks().consume(chunkX, chunkZ);
            // Stays empty unless the prepared result is rejected; the miss event records it as is.
            String preparedRejectReason = "";
            // The staleness check runs only when a prepared result exists and the config has range
            // overrides, and short-circuiting means the flattened biomes are read only in that
            // case. A rejected result falls through to the slow path with reason STALE_SNAPSHOT.
            if (prepared.isPresent()
                    && context.algorithmConfig().hasAnyRangeOverrides()
                    && !RangeWarmupPolicy.exactPreparedSnapshotAccepted(
                    context.algorithmConfig(),
                    prepared.get().originalBiomes(),
                    readFlattenedBiomes(chunkX, chunkZ, context))) {
                prepared = Optional.empty();
                preparedRejectReason = "STALE_SNAPSHOT";
            }

            if (prepared.isPresent()) {
                PreparedChunkResult result = prepared.get();

                // cache hit
                if (stats != null) stats.recordReplacementCacheHit();
                if (listener != null) {
                    // Uses the snapshot stored in the prepared result and reads the noise cache
                    // only when the result carries none.
                    BiomeType[][] flattened = result.originalBiomes() != null
                            ? result.originalBiomes()
                            : readFlattenedBiomes(chunkX, chunkZ, context);
                    listener.onPreCleanFlattened(chunkX, chunkZ, flattened);
                    listener.onPreClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));
                }

                // Check if warming job completed (could be from warming index or prepared result)
                long leadTimeNs = 0;
                // The lead time comes from the first of these that applies. The prepared result's
                // own completion time wins, then a completed warming-index entry, then an
                // unfinished index entry, which counts as a hit with zero lead. A chunk in neither
                // gets no warming hit. Example: completedAtNs 5 ms before now gives leadTimeNs of
                // about 5,000,000.
                if (result.fullyWarmed()) {
                    leadTimeNs = System.nanoTime() - result.completedAtNs();
                    if (stats != null) {
                        stats.recordWarmingHit(leadTimeNs);
                        stats.recordFullTierHit();
                    }
                } else if (warmingResult != null && warmingResult.completed()) {
                    // Warming job completed according to the warming index
                    if (stats != null) {
                        stats.recordWarmingHit(warmingResult.timeNs());
                        stats.recordFullTierHit();
                    }
                    leadTimeNs = warmingResult.timeNs();
                } else if (warmingResult != null && stats != null) {
                    // Chunk was in the warming index but warming had not completed
                    stats.recordWarmingHit(0);
                    stats.recordFullTierHit();
                }

                if (stats != null) stats.recordEntryUsed();

                // Patching runs before the hit event is filled and before anything is applied.
                // Both the event counts and the written biomes therefore come from the patched
                // replacements, not from the prepared ones.
                SamplerMismatchPatchResult patchResult =
                        maybePatchSamplerMismatches(chunk, chunkX, chunkZ, result, context);
                PreparedChunkResult applied = patchResult.result();

                BiomeChunkCacheHit hitEvent = new BiomeChunkCacheHit();
                hitEvent.chunkX = chunkX;
                hitEvent.chunkZ = chunkZ;
                hitEvent.hadReplacements = applied.hasReplacements();
                hitEvent.leadTimeNs = leadTimeNs;
                hitEvent.chunkDistance = chunkDistanceFromPlayer(chunkX, chunkZ);
                hitEvent.samplerMismatchPatches = patchResult.mismatchCount();
                hitEvent.samplerMismatchReplacementPatches = patchResult.replacementCount();
                hitEvent.samplerMismatchPatchDurationNs = patchResult.durationNs();
                if (hitEvent.shouldCommit()) hitEvent.commit();

                // Only results with staged replacements touch the chunk.
                if (applied.hasReplacements()) {
                    ChunkReplacementApplier.applyPreparedResult(chunk, applied, context);
                }
                if (DebugTrace.enabled()) traceFastPath(chunk, chunkX, chunkZ, context, applied);
                if (listener != null) {
                    listener.onPostClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));
                    // Recomputed at listener time in microseconds and clamped at zero. Example:
                    // 2,500,000 ns gives 2,500 us.
                    long leadUs = result.fullyWarmed()
                            ? Math.max(0L, (System.nanoTime() - result.completedAtNs()) / 1_000L) : 0L;
                    listener.onChunkComplete(chunkX, chunkZ, 1, 3, 0, leadUs);
                }
                return;
            }

            // cache miss (warming did not finish in time, was evicted, or was rejected as stale)
            if (stats != null) stats.recordReplacementCacheMiss();

            // Classifies the miss. A completed index entry means warming finished but no usable
            // prepared result was found. An unfinished entry records warmingResult.timeNs() as a
            // late warming. No entry at all counts as a plain miss.
            if (warmingResult != null) {
                if (warmingResult.completed()) {
                    // Warming completed but chunk was already evicted
                    if (stats != null) {
                        stats.recordWarmingMiss();
                        stats.recordFullTierMiss();
                    }
                } else {
                    // Warming was in progress but didn't finish
                    if (stats != null) {
                        stats.recordWarmingLate(warmingResult.timeNs());
                        stats.recordFullTierMiss();
                    }
                }
            } else {
                // Chunk was never in warming index
                if (stats != null) {
                    stats.recordWarmingMiss();
                    stats.recordFullTierMiss();
                }
            }
            // Counts how many of the chunk's 16 quarts already have cached noise. The noise tier
            // is a hit only when all 16 are present: 15 cached quarts is a miss, but the probe
            // stat still gets 15 of 16.
            NoiseCache noiseCache = context.algorithmCaches().getNoise();
            int baseQx = chunkX * 4;
            int baseQz = chunkZ * 4;
            int preWarmed = 0;
            for (int lx = 0; lx < 4; lx++) {
                for (int lz = 0; lz < 4; lz++) {
                    if (noiseCache.containsKey(baseQx + lx, baseQz + lz)) preWarmed++;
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

            // miss event with warming and prepared-store diagnostics
            BiomeChunkCacheMiss missEvent = new BiomeChunkCacheMiss();
            missEvent.begin(); // start event timing
            missEvent.chunkX = chunkX;
            missEvent.chunkZ = chunkZ;
            missEvent.preparedRejectReason = preparedRejectReason;
            // Same three cases as the stats branch above, stored on the event as a string.
            if (warmingResult != null && warmingResult.completed()) {
                missEvent.warmingState = "EVICTED"; // completed but evicted before process() ran
            } else if (warmingResult != null) {
                missEvent.warmingState = "LATE"; // in warming but hadn't finished in time
            } else {
                missEvent.warmingState = "MISS"; // never entered warming at all
            }
            missEvent.noisePreWarmedQuarts = preWarmed;
            // Store diagnostics exist only when the prepared store is the bounded implementation;
            // with any other store these event fields keep their defaults.
            if (context.preparedChunks() instanceof BoundedPreparedChunkStore bounded) {
                missEvent.preparedStoreSize = bounded.size();
                missEvent.preparedStoreHighWaterMark = bounded.highWaterMark();
                missEvent.preparedStoreCapacity = bounded.capacity();
                missEvent.preparedStoreOverflowEvictions = bounded.overflowEvictionCount();
                // If this chunk's prepared entry was evicted, records how old it was at eviction
                // and how long ago that happened, the latter clamped at zero.
                bounded.evictionInfo(chunkX, chunkZ).ifPresent(info -> {
                    long nowNs = System.nanoTime();
                    missEvent.preparedStoreEvictionAgeNs = info.ageAtEvictionNs();
                    missEvent.preparedStoreTimeSinceEvictionNs = Math.max(0L, nowNs - info.evictedAtNs());
                });
            }

            // The miss cost is measured from here. It covers sampling, cleanup, applying, tracing
            // and listener calls, but not the bookkeeping above.
            long slowPathStartNs = System.nanoTime();
            Chunk algoChunk = ChunkBiomeSampler.sample(chunk, context);
            // Snapshot of the sampled biomes, taken before the engine runs. Afterwards algoChunk
            // is read as the algorithm result (see traceSlowPath), so this copy is what
            // applyAlgorithmResult and the trace receive alongside it.
            BiomeType[][] originalBiomes = new BiomeType[4][4];
            for (int x = 0; x < 4; x++) {
                for (int z = 0; z < 4; z++) {
                    originalBiomes[x][z] = algoChunk.getBiomeData().getBiomeOrNull(x, z);
                }
            }
            if (listener != null) {
                listener.onPreCleanFlattened(chunkX, chunkZ, readFlattenedBiomes(chunkX, chunkZ, context));
                listener.onPreClean(chunkX, chunkZ, originalBiomes);
            }

            ChunkCleanupEngine.ProcessResult processResult =
                    ChunkCleanupEngine.process(algoChunk, context.algorithmCaches(), context.algorithmConfig());

            ChunkReplacementApplier.applyAlgorithmResult(chunk, originalBiomes, algoChunk, context);
            if (DebugTrace.enabled()) {
                traceSlowPath(chunk, chunkX, chunkZ, context, originalBiomes, algoChunk);
            }
            if (listener != null) {
                listener.onPostClean(chunkX, chunkZ, readBiomesFromPalette(chunk, context));
                // Encodes the warming state for the listener: 0 means never in the index, 1 in
                // progress, 2 completed.
                int warmingStateForCapture = warmingResult == null ? 0
                        : (!warmingResult.completed() ? 1 : 2);
                listener.onChunkComplete(chunkX, chunkZ, 0, warmingStateForCapture,
                        processResult.correctionCount(), 0L);
            }

            if (stats != null) stats.recordMissCost(System.nanoTime() - slowPathStartNs);
            if (missEvent.shouldCommit()) {
                missEvent.commit();
            }

        } catch (Exception e) {
            // Any exception on either path is logged with the chunk coordinates and swallowed, so
            // the caller continues. Changes applied to the chunk before the failure are not
            // undone.
            CleanerMod.LOGGER.warn("Failed to clean chunk at ({}, {}): {}",
                    chunk.method_12004().field_9181, chunk.method_12004().field_9180, e.getMessage());
        }
    }

    /**
     * Drops every cached GeneratorContext and the dimension gate's captured biome source.
     */
    public static void clearAllCaches() {
        CONTEXT_FACTORY.clear();
        DimensionFilter.clear();
    }

    public static GeneratorContextFactory getContextFactory() {
        return CONTEXT_FACTORY;
    }

    /**
     * Passes the level where process passes the chunk, so this context comes from the same shared
     * factory.
     */
    public static GeneratorContext getOrCreateContext(class_2794 generator, class_7138 randomState, class_3218 level) {
        return CONTEXT_FACTORY.getOrCreate(generator, level, randomState);
    }

    /**
     * Outcome of sampler-mismatch patching: the result after patching (a new one only if a
     * mismatch was found), the number of mismatched quarts visited, how many of them ended with a
     * staged biome, and the elapsed time.
     */
    private record SamplerMismatchPatchResult(PreparedChunkResult result,
                                              int mismatchCount,
                                              int replacementCount,
                                              long durationNs) {
    }

    /**
     * Re-samples the chunk and runs the engine's pre-step to find mismatched quarts. It then
     * recomputes each one and overlays the outcome on a copy of the prepared replacements. Without
     * an original snapshot nothing is checked, and the result comes back unchanged with zero
     * counts.
     */
    private static SamplerMismatchPatchResult maybePatchSamplerMismatches(class_2791 chunk,
                                                                         int chunkX,
                                                                         int chunkZ,
                                                                         PreparedChunkResult result,
                                                                         GeneratorContext context) {
        long startNs = System.nanoTime();

        if (result.originalBiomes() == null) {
            return new SamplerMismatchPatchResult(result, 0, 0, System.nanoTime() - startNs);
        }

        Chunk algoChunk = ChunkBiomeSampler.sample(chunk, context);
        var preStep = ChunkCleanupEngine.applyPreStep(algoChunk, context.algorithmCaches(), context.algorithmConfig());

        // Created on the first mismatch as a copy of the prepared replacements, so the prepared
        // result's own map is not modified. A chunk without mismatches returns the same result
        // object.
        Int2ObjectOpenHashMap<BiomeType> patched = null;
        int mismatchCount = 0;
        int replacementCount = 0;
        try {
            LongOpenHashSet mismatches = preStep.samplerMismatchQuarts();
            LongOpenHashMap<BiomeType> naturalBiomes = preStep.samplerMismatchNaturalBiomes();
            if (mismatches != null && mismatches.size() > 0) {
                int size = mismatches.size();
                long[] scratch = new long[size];
                // The loop bound is the count returned by copyKeysTo, not the array length.
                int n = mismatches.copyKeysTo(scratch);

                int baseQx = chunkX * 4;
                int baseQz = chunkZ * 4;

                for (int i = 0; i < n; i++) {
                    long packed = scratch[i];
                    // Keys pack quart x in the high 32 bits and z in the low 32 bits; the int
                    // casts recover both, sign included.
                    int qx = (int) (packed >> 32);
                    int qz = (int) packed;
                    mismatchCount++;

                    BiomeType replacement = ChunkCleanupEngine.processMismatchedQuart(
                            qx, qz, context.algorithmCaches(), context.algorithmConfig());

                    if (patched == null) {
                        patched = new Int2ObjectOpenHashMap<>(result.replacements());
                    }

                    // Converts world quarts to the local key lx * 4 + lz used by the replacements
                    // map. Example: chunk (2, 0) has base (8, 0), and quart (9, 3) gives lx 1, lz
                    // 3 and key 7.
                    int lx = qx - baseQx;
                    int lz = qz - baseQz;
                    int localKey = lx * 4 + lz;

                    // A computed replacement comes first, then the natural biome recorded by the
                    // pre-step; otherwise any staged replacement for that quart is removed. Only
                    // the first two cases count toward replacementCount, while mismatchCount
                    // counts every visited quart.
                    if (replacement != null) {
                        patched.put(localKey, replacement);
                        replacementCount++;
                    } else {
                        BiomeType naturalBiome = naturalBiomes != null ? naturalBiomes.get(packed) : null;
                        if (naturalBiome != null) {
                            patched.put(localKey, naturalBiome);
                            replacementCount++;
                        } else {
                            patched.remove(localKey);
                        }
                    }

                    if (DebugTrace.enabled() && DebugTrace.isTarget(qx, qz)) {
                        BiomeType paletteBiome = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);
                        BiomeType finalStaged = patched.get(localKey);
                        DebugTrace.log("[FAST_PATH_PATCH] chunk(" + chunkX + "," + chunkZ + ") quart("
                                + qx + "," + qz + ")"
                                + " palette=" + (paletteBiome != null ? paletteBiome.getMinecraftId() : "null")
                                + " replacement=" + (replacement != null ? replacement.getMinecraftId() : "none")
                                + " staged=" + (finalStaged != null ? finalStaged.getMinecraftId() : "none"));
                    }
                }
            }
        } finally {
            // Runs even if processing throws, so NoiseCache local overrides and the noise cache's
            // L0 are cleared after every patch attempt, including failed ones.
            NoiseCache.clearLocalOverrides();
            context.algorithmCaches().getNoise().clearLocalL0();
        }

        // withReplacements is called only when a patched map exists; otherwise the input result is
        // returned as is.
        PreparedChunkResult patchedResult = patched != null
                ? result.withReplacements(patched)
                : result;
        return new SamplerMismatchPatchResult(patchedResult, mismatchCount, replacementCount, System.nanoTime() - startNs);
    }

    /**
     * Null-safe Minecraft id for trace output.
     */
    private static String idOr(BiomeType biome, String fallback) {
        return biome != null ? biome.getMinecraftId() : fallback;
    }

    /**
     * For each quart selected by DebugTrace.isTarget, logs the biome the chunk reports and whether
     * the applied result staged a replacement under that quart's local key.
     */
    private static void traceFastPath(class_2791 chunk, int chunkX, int chunkZ,
                                      GeneratorContext context, PreparedChunkResult result) {
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                int wx = chunkX * 4 + lx;
                int wz = chunkZ * 4 + lz;
                if (!DebugTrace.isTarget(wx, wz)) continue;
                BiomeType paletteAtSample = ChunkBiomeSampler.getOriginalBiomeAt(chunk, lx, lz, context);
                boolean quartReplaced = result.replacements().containsKey(lx * 4 + lz);
                DebugTrace.log("[FAST_PATH] chunk(" + chunkX + "," + chunkZ + ") quart(" + wx + "," + wz + ")"
                        + " paletteAtSample=" + idOr(paletteAtSample, "unknown")
                        + " quartReplaced=" + quartReplaced
                        + " hadReplacements=" + result.hasReplacements()
                        + " replacementCount=" + result.replacements().size());
            }
        }
    }

    /**
     * For each targeted quart, logs the sampled biome, the engine's result from algoChunk and the
     * chunk's biome after application, so the three stages can be compared.
     */
    private static void traceSlowPath(class_2791 chunk, int chunkX, int chunkZ,
                                      GeneratorContext context,
                                      BiomeType[][] originalBiomes, Chunk algoChunk) {
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                int wx = chunkX * 4 + lx;
                int wz = chunkZ * 4 + lz;
                if (!DebugTrace.isTarget(wx, wz)) continue;
                BiomeType algoResult = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);
                BiomeType paletteAfter = ChunkBiomeSampler.getOriginalBiomeAt(chunk, lx, lz, context);
                DebugTrace.log("[SLOW_PATH] chunk(" + chunkX + "," + chunkZ + ") quart(" + wx + "," + wz + ")"
                        + " sampled=" + idOr(originalBiomes[lx][lz], "null")
                        + " algoResult=" + idOr(algoResult, "null")
                        + " paletteAfter=" + idOr(paletteAfter, "unknown"));
            }
        }
    }
}

package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.ChunkCleanupEngine;
import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.cleaner.GeneratorContext;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Tiered warming functions for the preprocessing pipeline.
 *
 * <p><b>Tiers:</b>
 * <ul>
 *   <li><b>Noise (LIGHT):</b> Batch-populate the noise cache for the chunk.
 *       No cleanup processing.</li>
 *   <li><b>Full (FULL):</b> Complete cleanup processing via
 *       {@link ChunkCleanupEngine#process}; positions whose biome changes are
 *       stored as a replacement map in the prepared chunk store.</li>
 * </ul>
 *
 * <p><b>Dependencies:</b>
 * <ul>
 *   <li>{@link ChunkCleanupEngine} in algorithm module (processing) — consumed by {@link #warmFullTier}</li>
 *   <li>{@link PreparedChunkResult} — written by {@link #warmFullTier}</li>
 *   <li>{@link NoiseCache} — fetched via {@code context.algorithmCaches().getNoise()}</li>
 *   <li>{@link RangeWarmupPolicy} — effective threshold</li>
 * </ul>
 */
public final class WarmingTiers {

    /**
     * Not read by any code in this class; the halo below is sized through haloQuarts instead.
     */
    private static final int FULL_TIER_NOISE_HALO_CHUNKS = 1;

    private WarmingTiers() {}

    /**
     * When true, warming defers to an oversized plan already in flight instead
     * of waiting for it.
     */
    private static final boolean DEFER_OVERSIZED_IN_FLIGHT =
        Boolean.parseBoolean(System.getProperty("qualetia.warming.deferOversizedInFlight", "true"));

    /**
     * Result of a full-tier warming operation.
     *
     * @param preWarmedQuarts number of quarts pre-populated by noise cache batch, or -1
     * @param adaptivePrefetchStats adaptive ring prefetch stats
     * @param deferredOversizedPlan an in-flight oversized process plan was observed;
     *                              full execution was deferred
     */
    public record FullTierResult(
        int preWarmedQuarts,
        NoiseCache.AdaptivePrefetchStats adaptivePrefetchStats,
        boolean deferredOversizedPlan
    ) {
        /**
         * The -1 quart count marks a call that returned before any batch population ran.
         */
        static FullTierResult skipped() {
            return new FullTierResult(-1, NoiseCache.AdaptivePrefetchStats.none(), false);
        }

        static FullTierResult deferredOversizedPlan(
            int preWarmedQuarts,
            NoiseCache.AdaptivePrefetchStats adaptivePrefetchStats
        ) {
            return new FullTierResult(preWarmedQuarts, adaptivePrefetchStats, true);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // RADIUS CALCULATION
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Calculate the warming radius R (in chunks).
     *
     * <p>{@code R = ceil(sqrt(shapeFactor × areaThreshold / π) / 4)}
     *
     * <p>Uses the ceiling function to ensure warming covers the full oversized
     * shape extent. E.g., threshold=2048, factor=3 → sqrt(3×2048/π)/4 ≈ 11.06 → R=12.
     *
     * @param areaThreshold area threshold in quarts
     * @param shapeFactor   shape coverage factor
     * @return warming radius in chunks
     */
    public static int calculateR(int areaThreshold, int shapeFactor) {
        // sqrt(factor × threshold / π) — radius in quarts
        double rQuarts = Math.sqrt(shapeFactor * (double) areaThreshold / Math.PI);
        // Ceiling in chunk units: 14.0 stays 14, 14.01 becomes 15
        return (int) Math.ceil(rQuarts / 4.0);
    }

    /** Radius of FULL-tier warming around a player: view distance plus 3 chunks. */
    public static int fullWarmingRadius(int viewDistance) {
        // Must stay in step with noiseWarmingRadius, which adds R on top of the same view distance
        // plus 3.
        return viewDistance + 3;
    }

    /** Radius of noise warming: the FULL-tier radius extended by R. */
    public static int noiseWarmingRadius(int viewDistance, int r) {
        // Noise warming always reaches R chunks beyond the FULL-tier ring. For example, view
        // distance 10 with R=12 gives 25.
        return viewDistance + 3 + r;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // TIER A: NOISE CACHE WARMING
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Zero-processing warming: batch-populate only.
     *
     * <p>Unlike {@link #warmFullTier}, there is no adaptive scope and no
     * cleanup processing.
     *
     * @param chunkX    chunk X coordinate
     * @param chunkZ    chunk Z coordinate
     * @param context   generator context (provides NoiseCache)
     */
    public static void warmNoiseTier(int chunkX, int chunkZ, GeneratorContext context) {
        context.algorithmCaches().getNoise().batchPopulate(chunkX, chunkZ);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // WARM FULL TIER
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Warm a chunk fully through the complete cleanup algorithm.
     *
     * <p>Delegates to {@link ChunkCleanupEngine#process}; positions whose
     * processed biome equals the original are omitted from the replacement map.
     * The original biomes are stored alongside for swap-time validation.
     *
     * @param chunkX    chunk X coordinate
     * @param chunkZ    chunk Z coordinate
     * @param context   generator context (provides caches, prepared chunk store
     *                  and algorithm config)
     * @return warming result containing pre-warm and adaptive ring-prefetch stats
     */
    public static FullTierResult warmFullTier(
        int chunkX,
        int chunkZ,
        GeneratorContext context
    ) {
        // Never redo the cleanup for a chunk that is already prepared.
        if (context.preparedChunks().contains(chunkX, chunkZ)) {
            // No entry is rewritten, so an existing prepared result and its timestamps stay as
            // they are.
            return FullTierResult.skipped();
        }

        long startNs = System.nanoTime();

        NoiseCache noiseCache = context.algorithmCaches().getNoise();
        // Each chunk spans 4 quarts per axis. For example, chunk -2 covers quarts -8 through -5.
        int baseQuartX = chunkX * 4;
        int baseQuartZ = chunkZ * 4;

        // ── Step 1: Batch-populate this chunk + 4-quart halo ──
        int preWarmed = noiseCache.batchPopulate(chunkX, chunkZ);
        // The 4-quart halo is one chunk on each side. For chunk 2 the populated bounds are quarts
        // 4..15, because base+3 is the last quart of the chunk itself.
        int haloQuarts = 4;
        noiseCache.batchPopulateQuartBounds(
            baseQuartX - haloQuarts, baseQuartZ - haloQuarts,
            baseQuartX + 3 + haloQuarts, baseQuartZ + 3 + haloQuarts
        );

        // ── Step 2: Build original biome snapshot ──
        BiomeData biomeData = new BiomeData();
        // Keeps the pre-processing values. Step 4 compares against them, and the prepared result
        // carries them for swap-time validation.
        BiomeType[][] originalBiomes = new BiomeType[4][4];
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                BiomeType biome = noiseCache.getBiome(baseQuartX + lx, baseQuartZ + lz);
                biomeData.setBiome(lx, lz, biome);
                originalBiomes[lx][lz] = biome;
            }
        }

        // ── Step 3: Create position-specific Chunk + process ──
        Chunk algoChunk = new Chunk(chunkX, chunkZ, biomeData);

        int effectiveThreshold = RangeWarmupPolicy.effectiveThreshold(
            context.algorithmConfig().getSizeThreshold(),
            context.algorithmConfig()
        );
        // The floor of 1 keeps the adaptive ring at least one chunk wide even when the threshold
        // yields R=0. For example, R=12 becomes a 48-quart ring radius.
        int adaptiveRadiusChunks = Math.max(1, calculateR(effectiveThreshold, PreprocessConfig.SHAPE_COVERAGE_FACTOR));
        int adaptiveRadiusQuarts = adaptiveRadiusChunks * 4;

        // Scope noise prefetch and adaptive metrics to this warm-up target:
        // the halo bounds and the adaptive-ring bounds.
        NoiseCache.beginAdaptivePrefetchScope(
            baseQuartX - haloQuarts,
            baseQuartZ - haloQuarts,
            baseQuartX + 3 + haloQuarts,
            baseQuartZ + 3 + haloQuarts,
            baseQuartX - adaptiveRadiusQuarts,
            baseQuartZ - adaptiveRadiusQuarts,
            baseQuartX + 3 + adaptiveRadiusQuarts,
            baseQuartZ + 3 + adaptiveRadiusQuarts
        );

        boolean deferredOversizedPlan = false;
        NoiseCache.AdaptivePrefetchStats adaptiveStats;
        try {
            // The system property is read once at class load, so changing it at runtime has no
            // effect.
            ChunkCleanupEngine.OversizedPlanWaitPolicy policy = DEFER_OVERSIZED_IN_FLIGHT
                ? ChunkCleanupEngine.OversizedPlanWaitPolicy.DEFER_ON_IN_FLIGHT
                : ChunkCleanupEngine.OversizedPlanWaitPolicy.WAIT;
            // The returned value is not used. Step 4 reads the processed biomes back from
            // algoChunk.
            ChunkCleanupEngine.process(algoChunk, context.algorithmCaches(), context.algorithmConfig(), policy).chunk();
        } catch (Caches.OversizedPlanInFlightException e) {
            // Nothing is stored for a deferred chunk, so the contains check lets a later call warm
            // it again.
            deferredOversizedPlan = true;
        } finally {
            // Ends the scope even if process throws something other than the deferral exception,
            // and captures its stats.
            adaptiveStats = NoiseCache.endAdaptivePrefetchScope();
        }
        if (deferredOversizedPlan) {
            return FullTierResult.deferredOversizedPlan(preWarmed, adaptiveStats);
        }

        // ── Step 4: Build replacement map ──
        Int2ObjectOpenHashMap<BiomeType> replacements = new Int2ObjectOpenHashMap<>();
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                BiomeType original = originalBiomes[lx][lz];
                BiomeType processed = algoChunk.getBiomeData().getBiomeOrNull(lx, lz);

                // Only add to replacement map if processed value differs from original.
                if (original != null && processed != null && !original.equals(processed)) {
                    // Keys run 0..15, row-major by lx. For example, lx=2, lz=3 gives 11; whatever
                    // reads the map must decode it the same way.
                    int localKey = (lx * 4) + lz;
                    replacements.put(localKey, processed);
                }
            }
        }

        // Taken before the store write, so the recorded span covers only the preparation work.
        long completedNs = System.nanoTime();

        // ── Step 5: Put into prepared chunk store ──
        // Store processed replacements and original biomes for swap-time validation.
        context.preparedChunks().put(new PreparedChunkResult(
            chunkX, chunkZ,
            replacements,
            originalBiomes,
            startNs, completedNs,
            true  // full tier
        ));

        // ── Step 6: Return only the warming result ──
        return new FullTierResult(preWarmed, adaptiveStats, false);
    }
}

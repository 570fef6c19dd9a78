package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.OversizedRegionPlanner;
import com.qualetia.algorithm.RegionSnapshot;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central holder for all caches used in the biome cleanup algorithm.
 * 
 * This class consolidates the three core caches (noise, width, stability)
 * into a single object that can be passed around the processing pipeline,
 * together with the X-Region memo, small-region outcome memo and in-flight
 * oversized region plans.
 */
public class Caches {

    private final NoiseCache noise;
    private final WidthCache width;
    private final StabilityCache stability;

    private final XRegionMemo xRegionMemo = new XRegionMemo();
    // Cross-call cache of small-region outcomes, keyed by region key, source biome and parameters.
    private final ConcurrentHashMap<SmallRegionMemoKey, SmallRegionMemoValue> smallRegionOutcomes =
            new ConcurrentHashMap<>();
    /**
     * Maps each quart of an indexed outcome to that outcome's memo key. Entries are added with
     * putIfAbsent, so when two indexed regions share a quart, the region recorded first keeps it.
     */
    private final ConcurrentHashMap<Long, SmallRegionMemoKey> smallRegionKeyByQuart =
            new ConcurrentHashMap<>();
    /**
     * Holds one future per region key only while a plan is being computed. The computing call
     * removes its entry when it finishes, so finished results are not cached here.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<OversizedRegionPlanner.Result>>
            oversizedPlansInFlight = new ConcurrentHashMap<>();

    /**
     * Construct a new Caches instance with the specified configuration.
     * 
     * @param noiseFunction The noise function for noise cache
     * @param config Configuration with cache size settings
     */
    public Caches(NoiseSampler noiseFunction, Config config) {
        this.noise = new NoiseCache(noiseFunction::sample, config.getNoiseCacheSize());
        this.width = new WidthCache(config.getWidthCacheSize());
        this.stability = new StabilityCache(config.getStabilityCacheSize());
    }

    /**
     * Construct a new Caches instance with explicit sizes.
     * 
     * @param noiseFunction The noise function
     * @param noiseMaxSize Max noise cache size
     * @param widthMaxSize Max width cache size
     * @param stabilityMaxSize Max stability cache size
     */
    public Caches(NoiseSampler noiseFunction, int noiseMaxSize, int widthMaxSize, int stabilityMaxSize) {
        this.noise = new NoiseCache(noiseFunction::sample, noiseMaxSize);
        this.width = new WidthCache(widthMaxSize);
        this.stability = new StabilityCache(stabilityMaxSize);
    }

    /**
     * Get the noise cache.
     * @return The noise cache instance
     */
    public NoiseCache getNoise() {
        return noise;
    }

    /**
     * Get the width cache.
     * @return The width cache instance
     */
    public WidthCache getWidth() {
        return width;
    }

    /**
     * Get the stability cache.
     * @return The stability cache instance
     */
    public StabilityCache getStability() {
        return stability;
    }

    /**
     * Get the X-Region memo cache.
     *
     * @return The X-region memo instance.
     */
    public XRegionMemo getXRegionMemo() {
        return xRegionMemo;
    }

    /**
     * Waits for a plan that another call is already computing, rather than deferring.
     */
    public OversizedRegionPlanner.Result computeOversizedPlanSingleFlight(RegionSnapshot snapshot,
                                                                          BiomeType sourceBiome,
                                                                          int maxInclusive,
                                                                          Config config) {
        return computeOversizedPlanSingleFlight(snapshot, sourceBiome, maxInclusive, config, true);
    }

    /**
     * Single-flight per region key. The first caller computes the plan on its own thread and
     * returns it. Later callers either block on join until that future completes, or get
     * OversizedPlanInFlightException when waitForExisting is false.
     */
    public OversizedRegionPlanner.Result computeOversizedPlanSingleFlight(RegionSnapshot snapshot,
                                                                          BiomeType sourceBiome,
                                                                          int maxInclusive,
                                                                          Config config,
                                                                          boolean waitForExisting) {
        long key = snapshot.regionKey();
        // The future is created before putIfAbsent so that claiming the key and publishing the
        // future happen in one atomic step. Callers that lose the race drop their own future.
        CompletableFuture<OversizedRegionPlanner.Result> future = new CompletableFuture<>();
        CompletableFuture<OversizedRegionPlanner.Result> existing =
                oversizedPlansInFlight.putIfAbsent(key, future);
        if (existing == null) {
            try {
                OversizedRegionPlanner.Result result = OversizedRegionPlanner.plan(
                        snapshot, sourceBiome, maxInclusive, this, config);
                future.complete(result);
                return result;
            } catch (RuntimeException | Error throwable) {
                // The future must fail before the rethrow, so that waiters receive the same
                // failure instead of blocking on a future that never completes.
                future.completeExceptionally(throwable);
                throw throwable;
            } finally {
                // The two-argument remove deletes only this call's own future. An entry put in
                // after clearAll by another call is left alone.
                oversizedPlansInFlight.remove(key, future);
            }
        }

        int[] counters = ProcessingCounters.get();
        if (!waitForExisting) {
            // Caller must not wait for a plan already being computed elsewhere.
            counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_DEFERS]++;
            throw new OversizedPlanInFlightException(key);
        }

        counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_WAITS]++;
        try {
            OversizedRegionPlanner.Result result = existing.join();
            counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_HITS]++;
            return result;
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw e;
        }
    }

    /**
     * Thrown to a caller that chose not to wait while another call holds the plan for regionKey.
     */
    public static final class OversizedPlanInFlightException extends RuntimeException {
        private final long regionKey;

        public OversizedPlanInFlightException(long regionKey) {
            super("Oversized region plan is already in flight: " + regionKey);
            this.regionKey = regionKey;
        }

        public long regionKey() {
            return regionKey;
        }
    }

    /**
     * Look up a memoized small-region outcome. Returns null when no outcome has been recorded for
     * the key. A {@link SmallRegionMemoValue#replacement} of null is a real "no-op" outcome, distinct
     * from the null "not recorded" return.
     */
    public SmallRegionMemoValue getSmallRegionOutcome(long regionKey, BiomeType sourceBiome,
                                                      boolean forcedReplacement, int minInclusive,
                                                      int maxInclusive) {
        // The key holds the biome id, not the BiomeType instance, so reads and writes must build
        // it the same way.
        return smallRegionOutcomes.get(new SmallRegionMemoKey(
                regionKey, sourceBiome.getId(), forcedReplacement, minInclusive, maxInclusive));
    }

    /** Look up the outcome whose frozen region quarts contain the given quart, if any. */
    public SmallRegionMemoValue getSmallRegionOutcomeByQuart(long packedQuart) {
        // This is two separate map reads. It returns null when the quart is not indexed, or when
        // the outcome was cleared between the two reads.
        SmallRegionMemoKey key = smallRegionKeyByQuart.get(packedQuart);
        return key == null ? null : smallRegionOutcomes.get(key);
    }

    /**
     * Record a small-region outcome under the same key used for reads. The first recorded outcome
     * for a key is kept.
     */
    public void rememberSmallRegionOutcome(long regionKey, BiomeType sourceBiome, boolean forcedReplacement,
                                           int minInclusive, int maxInclusive, BiomeType replacement,
                                           LongOpenHashSet regionQuarts) {
        SmallRegionMemoKey key = new SmallRegionMemoKey(
                regionKey, sourceBiome.getId(), forcedReplacement, minInclusive, maxInclusive);
        // Only non-forced regions of at least LARGE_SMALL_REGION_MEMO_MIN_QUARTS quarts get a frozen
        // copy and a per-quart index.
        LongOpenHashSet frozenQuarts = null;
        // Forced outcomes and regions under 128 quarts get no frozen copy and no per-quart index.
        // Their value carries null quarts.
        if (!forcedReplacement && regionQuarts != null && regionQuarts.size() >= LARGE_SMALL_REGION_MEMO_MIN_QUARTS) {
            frozenQuarts = regionQuarts.frozenCopy();
        }

        SmallRegionMemoValue value = new SmallRegionMemoValue(
                replacement, sourceBiome, forcedReplacement, minInclusive, maxInclusive, frozenQuarts);
        // The first outcome for a key wins. A later value, and its frozen quarts, is thrown away.
        SmallRegionMemoValue prior = smallRegionOutcomes.putIfAbsent(key, value);
        // Quarts are indexed only when this call's value was the one stored, so every index entry
        // points at a stored outcome.
        if (frozenQuarts != null && prior == null) {
            frozenQuarts.forEach(quart -> smallRegionKeyByQuart.putIfAbsent(quart, key));
        }
    }

    public void clearAll() {
        noise.clear();
        width.clear();
        stability.clear();
        xRegionMemo.clearAll();
        smallRegionOutcomes.clear();
        smallRegionKeyByQuart.clear();
        // Clearing this map does not stop plans that are already running. Their later two-argument
        // remove finds nothing and does nothing.
        oversizedPlansInFlight.clear();
    }

    /**
     * Minimum region size, in quarts, for a non-forced outcome to be frozen and indexed per quart.
     */
    private static final int LARGE_SMALL_REGION_MEMO_MIN_QUARTS = 128;

    private record SmallRegionMemoKey(long regionKey, int sourceBiomeId, boolean forcedReplacement,
                                      int minInclusive, int maxInclusive) {
    }

    /**
     * regionQuarts is null unless the outcome was frozen and indexed when it was recorded.
     */
    public record SmallRegionMemoValue(BiomeType replacement, BiomeType source,
                                       boolean forcedReplacement, int minInclusive,
                                       int maxInclusive,
                                       LongOpenHashSet regionQuarts) {
        /**
         * A null replacement is a recorded no-op outcome. It is not the same as a missing entry.
         */
        public boolean isReplacement() {
            return replacement != null;
        }
    }
}

package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.OversizedRegionPlanner;
import com.qualetia.algorithm.RegionSnapshot;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.jfr.ProcessingCounters;
import com.qualetia.algorithm.types.BiomeType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Facade for all caches.
 */
public class Caches {
    private final NoiseCache noise;
    private final WidthCache width;
    private final StabilityCache stability;
    private final XRegionMemo xRegionMemo = new XRegionMemo();
    private final ConcurrentHashMap<SmallRegionMemoKey, SmallRegionMemoValue> smallRegionOutcomes =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, SmallRegionMemoKey> smallRegionKeyByQuart =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, CompletableFuture<OversizedRegionPlanner.Result>> oversizedPlansInFlight =
            new ConcurrentHashMap<>();
    private static final int LARGE_SMALL_REGION_MEMO_MIN_QUARTS = 128;

    public Caches(BiFunction<Integer, Integer, BiomeType> noiseFunction, Config config) {
        this.noise = new NoiseCache(noiseFunction, config.getNoiseCacheSize());
        this.width = new WidthCache(config.getWidthCacheSize());
        this.stability = new StabilityCache(config.getStabilityCacheSize());
    }

    /** Constructor form with independent per-cache capacities. */
    public Caches(BiFunction<Integer, Integer, BiomeType> noiseFunction,
                  int noiseMaxSize, int widthMaxSize, int stabilityMaxSize) {
        this.noise = new NoiseCache(noiseFunction, noiseMaxSize);
        this.width = new WidthCache(widthMaxSize);
        this.stability = new StabilityCache(stabilityMaxSize);
    }

    public NoiseCache getNoise() { return noise; }
    public WidthCache getWidth() { return width; }
    public StabilityCache getStability() { return stability; }
    public XRegionMemo getXRegionMemo() { return xRegionMemo; }

    /**
     * Returns the oversized-region plan, ensuring only one worker computes the plan
     * for the same region key at a time. Other callers join the in-flight task
     * instead of computing it again.
     */
    public OversizedRegionPlanner.Result computeOversizedPlanSingleFlight(
            RegionSnapshot snapshot,
            BiomeType biome,
            int maxInclusive,
            Config config) {
        return computeOversizedPlanSingleFlight(snapshot, biome, maxInclusive, config, true);
    }

    /**
     * Same as above; when waitForExisting is false and another worker is already
     * computing the plan, throws OversizedPlanInFlightException instead of joining.
     */
    public OversizedRegionPlanner.Result computeOversizedPlanSingleFlight(
            RegionSnapshot snapshot,
            BiomeType biome,
            int maxInclusive,
            Config config,
            boolean waitForExisting) {
        long regionKey = snapshot.regionKey();
        CompletableFuture<OversizedRegionPlanner.Result> fresh = new CompletableFuture<>();
        // putIfAbsent picks exactly one leader per region key; every other caller gets the
        // leader's future back as "existing" and never plans.
        CompletableFuture<OversizedRegionPlanner.Result> existing =
                oversizedPlansInFlight.putIfAbsent(regionKey, fresh);
        if (existing == null) {
            try {
                OversizedRegionPlanner.Result result =
                        OversizedRegionPlanner.plan(
                                snapshot, biome, maxInclusive, this, config);
                fresh.complete(result);
                return result;
            } catch (RuntimeException | Error t) {
                // Completing the future with the failure before rethrowing makes waiters joined on
                // it fail too instead of blocking forever.
                fresh.completeExceptionally(t);
                throw t;
            } finally {
                // The two-argument remove drops only this caller's own future, so an entry that a
                // later leader added after clearAll() stays in place. Removing in every case means
                // finished or failed plans are not kept; the next call for the key plans again.
                oversizedPlansInFlight.remove(regionKey, fresh);
            }
        }
        // A caller that must not block records a deferral and leaves the retry to its own code.
        if (!waitForExisting) {
            int[] counters = ProcessingCounters.get();
            counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_DEFERS]++;
            throw new OversizedPlanInFlightException(regionKey);
        }
        int[] counters = ProcessingCounters.get();
        counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_WAITS]++;
        try {
            OversizedRegionPlanner.Result result = existing.join();
            // A hit is counted only when the joined plan succeeded; failed waits count only as
            // waits.
            counters[ProcessingCounters.RANGE_OVERSIZED_SINGLEFLIGHT_HITS]++;
            return result;
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw e;
        }
    }

    /**
     * Thrown only when waitForExisting is false and another caller already holds the in-flight
     * entry for regionKey.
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
     * Returns the outcome already remembered for this region and biome context,
     * or null when none has been remembered.
     */
    public SmallRegionMemoValue getSmallRegionOutcome(
            long regionKey,
            BiomeType source,
            boolean forcedReplacement,
            int minInclusive,
            int maxInclusive) {
        // source must be non-null because its id is part of the key.
        return smallRegionOutcomes.get(new SmallRegionMemoKey(
                regionKey, source.getId(), forcedReplacement, minInclusive, maxInclusive));
    }

    /**
     * Looks up a remembered outcome through a quart indexed by
     * rememberSmallRegionOutcome(), or returns null when the quart is not indexed.
     */
    public SmallRegionMemoValue getSmallRegionOutcomeByQuart(long packedQuart) {
        SmallRegionMemoKey key = smallRegionKeyByQuart.get(packedQuart);
        if (key == null) {
            return null;
        }
        // This returns null if the outcome map was cleared between the two lookups.
        return smallRegionOutcomes.get(key);
    }

    /**
     * Remembers the outcome for this region and biome context; the first remembered value
     * wins. For unforced outcomes of regions with at least LARGE_SMALL_REGION_MEMO_MIN_QUARTS
     * quarts, a frozen copy of the quart set is kept and every quart is indexed so that
     * getSmallRegionOutcomeByQuart() can find the outcome.
     */
    public void rememberSmallRegionOutcome(
            long regionKey,
            BiomeType source,
            boolean forcedReplacement,
            int minInclusive,
            int maxInclusive,
            BiomeType replacement,
            LongOpenHashSet regionQuarts) {
        SmallRegionMemoKey key = new SmallRegionMemoKey(
                regionKey, source.getId(), forcedReplacement, minInclusive, maxInclusive);
        LongOpenHashSet frozenQuarts = null;
        // Forced outcomes, a null quart set, and regions under 128 quarts are remembered without a
        // quart set and are never indexed by quart.
        if (!forcedReplacement
                && regionQuarts != null
                && regionQuarts.size() >= LARGE_SMALL_REGION_MEMO_MIN_QUARTS) {
            frozenQuarts = regionQuarts.frozenCopy();
        }
        SmallRegionMemoValue value = new SmallRegionMemoValue(
                replacement, source, forcedReplacement, minInclusive, maxInclusive, frozenQuarts);
        SmallRegionMemoValue prior =
                smallRegionOutcomes.putIfAbsent(key, value);
        // The quarts are indexed only when this call stored the value, so index entries point at
        // the winning outcome. putIfAbsent per quart keeps the first key for a quart that is
        // shared by several regions.
        if (frozenQuarts != null && prior == null) {
            frozenQuarts.forEach(
                    q -> smallRegionKeyByQuart.putIfAbsent(q, key));
        }
    }

    public void clearAll() {
        noise.clear();
        width.clear();
        stability.clear();
        xRegionMemo.clearAll();
        smallRegionOutcomes.clear();
        smallRegionKeyByQuart.clear();
        // This does not stop plans that are already running. Callers already joined on a future
        // still receive its result.
        oversizedPlansInFlight.clear();
    }

    private record SmallRegionMemoKey(
            long regionKey,
            int sourceBiomeId,
            boolean forcedReplacement,
            int minInclusive,
            int maxInclusive) {}

    public record SmallRegionMemoValue(
            BiomeType replacement,
            BiomeType source,
            boolean forcedReplacement,
            int minInclusive,
            int maxInclusive,
            LongOpenHashSet regionQuarts) {
        /**
         * True when a replacement biome was remembered; a null replacement means keep.
         */
        public boolean isReplacement() {
            return replacement != null;
        }
    }
}

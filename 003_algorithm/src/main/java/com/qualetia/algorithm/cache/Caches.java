/*
 * Bundles the noise, width and stability caches, sized either from a Config or from explicit
 * limits, together with a region memo and a map of small-region outcomes. Callers reach each part
 * through its getter. Small-region outcomes are keyed by region key, source biome id, forcing flag
 * and size bounds, and the first recorded outcome for a key is kept. clearAll empties every part
 * at once.
 */
package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Container for cached regions and stability results.
 */
public class Caches {
    private final NoiseCache noise;
    private final WidthCache width;
    private final StabilityCache stability;
    private final XRegionMemo xRegionMemo = new XRegionMemo();
    /**
     * The whole tuple is the key, so one region queried under different bounds or forcing gets
     * separate entries; the concurrent map lets several threads read and record outcomes at once.
     */
    private final ConcurrentHashMap<SmallRegionMemoKey, SmallRegionMemoValue> smallRegionOutcomes =
        new ConcurrentHashMap<>();
    
    public Caches(BiFunction<Integer, Integer, BiomeType> noiseFunction, Config config) {
        this.noise = new NoiseCache(noiseFunction, config.getNoiseCacheSize());
        this.width = new WidthCache(config.getWidthCacheSize());
        this.stability = new StabilityCache(config.getStabilityCacheSize());
    }
    
    public Caches(BiFunction<Integer, Integer, BiomeType> noiseFunction, 
                  int noiseMaxSize, int widthMaxSize, int stabilityMaxSize) {
        this.noise = new NoiseCache(noiseFunction, noiseMaxSize);
        this.width = new WidthCache(widthMaxSize);
        this.stability = new StabilityCache(stabilityMaxSize);
    }
    
    public NoiseCache getNoise() {
        return noise;
    }
    
    public WidthCache getWidth() {
        return width;
    }
    
    public StabilityCache getStability() {
        return stability;
    }

    public XRegionMemo getXRegionMemo() {
        return xRegionMemo;
    }

    /**
     * Returns null when no outcome was recorded for this exact tuple, which differs from a
     * recorded value whose replacement is null.
     */
    public SmallRegionMemoValue getSmallRegionOutcome(long regionKey, BiomeType source,
                                                      boolean forcedReplacement, int minInclusive, int maxInclusive) {
        return smallRegionOutcomes.get(
            new SmallRegionMemoKey(regionKey, source.getId(), forcedReplacement, minInclusive, maxInclusive)
        );
    }

    /**
     * First write wins because putIfAbsent ignores later calls with an equal key; a null
     * replacement is still stored, wrapped in the value record.
     */
    public void rememberSmallRegionOutcome(long regionKey, BiomeType source,
                                           boolean forcedReplacement, int minInclusive, int maxInclusive,
                                           BiomeType replacement) {
        smallRegionOutcomes.putIfAbsent(
            new SmallRegionMemoKey(regionKey, source.getId(), forcedReplacement, minInclusive, maxInclusive),
            new SmallRegionMemoValue(replacement)
        );
    }
    
    /**
     * Clears all caches.
     */
    public void clearAll() {
        noise.clear();
        width.clear();
        stability.clear();
        xRegionMemo.clearAll();
        smallRegionOutcomes.clear();
    }

    /**
     * The source biome is held as its id, so key equality depends on the id rather than on the
     * BiomeType instance.
     */
    private record SmallRegionMemoKey(long regionKey, int sourceBiomeId, boolean forcedReplacement,
                                      int minInclusive, int maxInclusive) {}

    public record SmallRegionMemoValue(BiomeType replacement) {
        /**
         * False for an outcome recorded with a null replacement, meaning the region was looked at
         * but no replacement biome was stored.
         */
        public boolean isReplacement() {
            return replacement != null;
        }
    }
}

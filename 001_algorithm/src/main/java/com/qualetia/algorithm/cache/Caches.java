/*
 * Builds one instance each of the noise, width and stability caches plus a region memo, so every
 * caller that goes through the getters shares the same instances and can reset them together with
 * clearAll. The two constructors differ only in where the three size limits come from, and the
 * region memo takes no size in either.
 */
package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;

import java.util.function.BiFunction;

// Thin facade over the three memoized tiers plus the region-level X-memo.
// Each tier's size comes from Config or is given directly.

public class Caches {
    private final NoiseCache noise;
    private final WidthCache width;
    private final StabilityCache stability;
    private final XRegionMemo xRegionMemo;

    /**
     * The noise function is handed only to the noise cache; the width and stability caches receive
     * nothing but their size limit.
     */
    public Caches(BiFunction<Integer, Integer, BiomeType> noiseFunction, Config config) {
        this.noise = new NoiseCache(noiseFunction, config.getNoiseCacheSize());
        this.width = new WidthCache(config.getWidthCacheSize());
        this.stability = new StabilityCache(config.getStabilityCacheSize());
        this.xRegionMemo = new XRegionMemo();
    }

    // Sizes given directly, bypassing Config
    public Caches(BiFunction<Integer, Integer, BiomeType> noiseFunction,
                  int noiseMaxSize, int widthMaxSize, int stabilityMaxSize) {
        this.noise = new NoiseCache(noiseFunction, noiseMaxSize);
        this.width = new WidthCache(widthMaxSize);
        this.stability = new StabilityCache(stabilityMaxSize);
        this.xRegionMemo = new XRegionMemo();
    }

    public NoiseCache getNoise() { return noise; }
    public WidthCache getWidth() { return width; }
    public StabilityCache getStability() { return stability; }
    public XRegionMemo getXRegionMemo() { return xRegionMemo; }

    /**
     * Resets every tier in one call, so no tier is left holding entries after the others have been
     * emptied.
     */
    public void clearAll() {
        noise.clear();
        width.clear();
        stability.clear();
        xRegionMemo.clearAll();
    }
}

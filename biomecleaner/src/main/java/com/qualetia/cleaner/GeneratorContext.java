/*
 * Bundles the per-biome-source state that GeneratorContextFactory builds once: cache set, biome
 * registry, resolved runtime config, the id-to-holder and holder-to-BiomeType lookups, the fixed
 * sample quart Y, a prepared-chunk store and the noise sampler. All fields are final and set only
 * in the constructor. Accessors return the stored references, so the maps and the store are shared
 * with every caller rather than copied.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.NoiseSampler;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.cleaner.config.CleanerRuntimeConfig;
import com.qualetia.cleaner.warmup.PreparedChunkStore;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1959;
import net.minecraft.class_6880;

public final class GeneratorContext {
    private final AlgorithmCacheSet caches;
    private final BiomeRegistry registry;
    private final CleanerRuntimeConfig runtimeConfig;
    /**
     * Keyed by biome id string; when the biome source yields the same id twice, the factory keeps
     * the first holder.
     */
    private final Map<String, class_6880<class_1959>> biomeHolderMap;
    /**
     * Identity-keyed, so a lookup succeeds only for the exact holder instances collected at
     * creation; any other holder falls back to an id lookup inside the noise sampler.
     */
    private final IdentityHashMap<class_6880<class_1959>, BiomeType> holderToBiomeType;
    /**
     * Every noise sample uses this single quart Y, so sampling varies only over quart X and Z.
     */
    private final int sampleQuartY;
    private final PreparedChunkStore preparedChunks;
    private final NoiseSampler noiseFunction;

    public GeneratorContext(
        AlgorithmCacheSet caches,
        BiomeRegistry registry,
        CleanerRuntimeConfig runtimeConfig,
        Map<String, class_6880<class_1959>> biomeHolderMap,
        IdentityHashMap<class_6880<class_1959>, BiomeType> holderToBiomeType,
        int sampleQuartY,
        PreparedChunkStore preparedChunks,
        NoiseSampler noiseFunction
    ) {
        this.caches = caches;
        this.registry = registry;
        this.runtimeConfig = runtimeConfig;
        this.biomeHolderMap = biomeHolderMap;
        this.holderToBiomeType = holderToBiomeType;
        this.sampleQuartY = sampleQuartY;
        this.preparedChunks = preparedChunks;
        this.noiseFunction = noiseFunction;
    }

    public AlgorithmCacheSet caches() {
        return caches;
    }

    /**
     * Reaches through the cache set's legacy() view rather than keeping a separate Caches field.
     */
    public Caches algorithmCaches() {
        return caches.legacy();
    }

    public BiomeRegistry registry() {
        return registry;
    }

    public CleanerRuntimeConfig runtimeConfig() {
        return runtimeConfig;
    }

    /**
     * Reads through the runtime config on each call, so no separate copy of the algorithm config
     * is held here.
     */
    public com.qualetia.algorithm.config.Config algorithmConfig() {
        return runtimeConfig.algorithm().algorithmConfig();
    }

    public Map<String, class_6880<class_1959>> biomeHolderMap() {
        return biomeHolderMap;
    }

    public IdentityHashMap<class_6880<class_1959>, BiomeType> holderToBiomeType() {
        return holderToBiomeType;
    }

    public int sampleQuartY() {
        return sampleQuartY;
    }

    public PreparedChunkStore preparedChunks() {
        return preparedChunks;
    }

    public NoiseSampler noiseFunction() {
        return noiseFunction;
    }
}

/*
 * Builds and caches one GeneratorContext per biome source, keyed by identity, so every chunk or
 * level served by the same source shares its registry, caches and config. Both getOrCreate
 * overloads check the map under its lock and build a context on a miss; they differ only in where
 * the sample height comes from. createContext collects the source's biome holders into an id map,
 * builds the registry and holder lookup, and resolves config from the set sources or from disk. It
 * then wraps a noise sampler that queries the biome source at a fixed quart Y and sizes the caches
 * from the configured memory budget. setConfigSources must run before a context is created to
 * affect it, and clear drops all contexts so later calls rebuild them.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.NoiseSampler;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.cleaner.config.CleanerRuntimeConfig;
import com.qualetia.cleaner.config.ConfigResolver;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.config.PlatformPaths;
import com.qualetia.cleaner.config.RawPlatformConfig;
import com.qualetia.cleaner.warmup.BoundedPreparedChunkStore;
import com.qualetia.cleaner.warmup.CacheSizeCalculator;
import com.qualetia.cleaner.warmup.PreparedChunkStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_5742;
import net.minecraft.class_6544;
import net.minecraft.class_6880;
import net.minecraft.class_7138;

public final class GeneratorContextFactory {
    /**
     * Identity map, so two equal but distinct biome sources get separate contexts; every access
     * synchronizes on this map.
     */
    private final IdentityHashMap<class_1966, GeneratorContext> contexts = new IdentityHashMap<>();
    /** Config sources; when unset, they are read on demand. */
    private volatile RawPlatformConfig rawConfig;
    /**
     * Both fields are read once per context creation; a null field means that source is loaded
     * from disk at that point.
     */
    private volatile JsonConfigLoader.JsonConfigData jsonConfig;

    /**
     * Provides the config data that will be used when a context is lazily initialized.
     */
    public void setConfigSources(RawPlatformConfig raw, JsonConfigLoader.JsonConfigData json) {
        // Contexts already built keep the config they were created with; only contexts created
        // after this call, or after clear, see the new sources.
        this.rawConfig = raw;
        this.jsonConfig = json;
    }

    public GeneratorContext getOrCreate(class_2794 generator, class_2791 chunk, class_7138 randomState) {
        class_1966 biomeSource = generator.method_12098();
        // Lookup and insert share one lock, so concurrent callers for the same source get a single
        // context. Creation, including any config file reads, runs while the lock is held and
        // blocks lookups for every source.
        synchronized (contexts) {
            GeneratorContext existing = contexts.get(biomeSource);
            if (existing != null) {
                return existing;
            }
            // The height comes from the first chunk seen for this source: its method_31600() value
            // minus one, converted by class_5742.method_33100. Later chunks reuse the cached
            // context and this value, whatever their own.
            int sampleQuartY = class_5742.method_33100(chunk.method_31600() - 1);
            GeneratorContext context = createContext(biomeSource, sampleQuartY, randomState);
            contexts.put(biomeSource, context);
            return context;
        }
    }

    public GeneratorContext getOrCreate(class_2794 generator, class_3218 level, class_7138 randomState) {
        class_1966 biomeSource = generator.method_12098();
        synchronized (contexts) {
            GeneratorContext existing = contexts.get(biomeSource);
            if (existing != null) {
                return existing;
            }
            // Same derivation as the chunk overload, taken from the level instead.
            int sampleQuartY = class_5742.method_33100(level.method_31600() - 1);
            GeneratorContext context = createContext(biomeSource, sampleQuartY, randomState);
            contexts.put(biomeSource, context);
            return context;
        }
    }

    public void clear() {
        synchronized (contexts) {
            contexts.clear();
        }
    }

    /**
     * Never creates a context; returns null when none exists for this source.
     */
    public GeneratorContext get(class_1966 biomeSource) {
        synchronized (contexts) {
            return contexts.get(biomeSource);
        }
    }

    private GeneratorContext createContext(class_1966 biomeSource, int sampleQuartY, class_7138 randomState) {
        // Holders with no key are dropped. On duplicate ids the merge function keeps the first
        // holder met, so the later holder is absent from both maps.
        Map<String, class_6880<class_1959>> biomeHolderMap =
            biomeSource.method_28443().stream()
                .filter(h -> h.method_40230().isPresent())
                .collect(Collectors.toMap(
                    h -> h.method_40230().get().method_29177().toString(),
                    h -> h,
                    (a, b) -> a
                ));

        List<String> biomeIds = new ArrayList<>(biomeHolderMap.keySet());
        BiomeRegistry registry = new BiomeRegistry(biomeIds);

        IdentityHashMap<class_6880<class_1959>, BiomeType> holderToBiomeType = new IdentityHashMap<>();
        for (Map.Entry<String, class_6880<class_1959>> entry : biomeHolderMap.entrySet()) {
            // A holder is left out of the identity map when the registry returns null for its id,
            // even though the registry was built from these same ids.
            BiomeType bt = registry.getOrNull(entry.getKey());
            if (bt != null) {
                holderToBiomeType.put(entry.getValue(), bt);
            }
        }

        // Each volatile field is read once into a local. Whichever is unset is loaded from disk,
        // and that result is not stored back, so every new context reads it again.
        RawPlatformConfig raw = rawConfig;
        JsonConfigLoader.JsonConfigData json = jsonConfig;
        if (raw == null) {
            raw = PlatformConfigReader.read();
        }
        if (json == null) {
            json = loadJsonConfig();
        }

        CleanerRuntimeConfig runtimeConfig = ConfigResolver.resolve(registry, raw, json);

        class_6544.class_6552 sampler = randomState.method_42371();
        // Each call asks the biome source at the fixed sampleQuartY. The identity lookup is tried
        // first, then a lookup by id, which can still yield null for a biome the registry lacks.
        NoiseSampler noiseFunction = (quartX, quartZ) -> {
            class_6880<class_1959> biomeHolder = biomeSource.method_38109(quartX, sampleQuartY, quartZ, sampler);
            BiomeType result = holderToBiomeType.get(biomeHolder);
            if (result != null) {
                return result;
            }
            return registry.getOrNull(holderBiomeId(biomeHolder));
        };

        // The configured cache memory in MB decides the noise, width and stability cache
        // capacities; whether the budget was derived from heap size is used only in the log line
        // below.
        var cacheSizing = CacheSizeCalculator.calculateRuntime(runtimeConfig.warmup().cacheMemoryMb());
        var cacheSizes = cacheSizing.sizes();
        Caches caches = new Caches(
            noiseFunction,
            cacheSizes.noiseMaxSize(),
            cacheSizes.widthMaxSize(),
            cacheSizes.stabilityMaxSize()
        );
        AlgorithmCacheSet cacheSet = new AlgorithmCacheSet(caches);
        // Each context gets its own prepared-chunk store.
        PreparedChunkStore preparedChunks = new BoundedPreparedChunkStore();

        String cacheBudget = cacheSizing.heapDerived()
                ? "auto " + cacheSizing.budgetMb() + " MB from " + cacheSizing.maxHeapMb() + " MB heap"
                : "explicit " + cacheSizing.budgetMb() + " MB";
        CleanerMod.LOGGER.info("Initialized biome cleaner context (biome source: {}, {} biomes, sampleQuartY: {}, cacheBudget: {}, noise: {}, width: {}, stability: {})",
            System.identityHashCode(biomeSource),
            registry.getAllBiomes().size(),
            sampleQuartY,
            cacheBudget,
            cacheSizes.noiseMaxSize(),
            cacheSizes.widthMaxSize(),
            cacheSizes.stabilityMaxSize());

        return new GeneratorContext(cacheSet, registry, runtimeConfig, biomeHolderMap, holderToBiomeType, sampleQuartY, preparedChunks, noiseFunction);
    }

    private static JsonConfigLoader.JsonConfigData loadJsonConfig() {
        Path configPath = PlatformPaths.advancedConfigPath();
        try {
            JsonConfigLoader.ensureConfigExists(configPath);
            return JsonConfigLoader.load(configPath);
        } catch (IOException e) {
            // An IOException from creating or reading the file becomes an unchecked exception
            // carrying the path. It escapes getOrCreate before anything is stored, so the next
            // call tries again.
            throw new RuntimeException("Failed to load advanced cleaner config at " + configPath + ": " + e.getMessage(), e);
        }
    }

    private static String holderBiomeId(class_6880<class_1959> biomeHolder) {
        Optional<class_5321<class_1959>> key = biomeHolder.method_40230();
        // A keyless holder maps to the plains id, so the sampler returns plains' BiomeType if the
        // registry has it, otherwise null.
        if (key.isEmpty()) {
            return "minecraft:plains";
        }
        return key.get().method_29177().toString();
    }
}

package com.qualetia.cleaner;

import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;

import java.util.Optional;

import net.minecraft.class_1959;
import net.minecraft.class_2791;
import net.minecraft.class_2826;
import net.minecraft.class_5321;
import net.minecraft.class_5742;
import net.minecraft.class_6880;
import net.minecraft.class_7522;

/**
 * Converts a chunk's section biome storage at one quart Y level into the 4×4 BiomeType grid
 * used by the algorithm. Also provides helpers for snapshotting and retrieving
 * original biomes for replacement tracking.
 */
public final class ChunkBiomeSampler {

    /**
     * Static helpers only; never instantiated.
     */
    private ChunkBiomeSampler() {}

    /**
     * Samples biome data from a chunk's section biome storage.
     *
     * @param chunk The chunk (ProtoChunk during generation)
     * @param registry BiomeRegistry for type lookups
     * @param sampleQuartY Y coordinate to sample biomes from
     */
    public static Chunk sample(class_2791 chunk, BiomeRegistry registry, int sampleQuartY) {
        // Without a context, every holder is resolved through its biome id in the registry.
        return sample(chunk, registry, sampleQuartY, null);
    }

    /**
     * Samples biome data from a chunk's section biome storage.
     * Context provides the registry, sample Y and known holder mappings.
     *
     * @param context Generator context
     */
    public static Chunk sample(class_2791 chunk, GeneratorContext context) {
        return sample(chunk, context.registry(), context.sampleQuartY(), context);
    }

    /**
     * Internal sample method with optional context for holder lookups.
     */
    private static Chunk sample(class_2791 chunk, BiomeRegistry registry, int sampleQuartY, GeneratorContext context) {
        BiomeData biomeData = new BiomeData();

        int chunkX = chunk.method_12004().field_9181;
        int chunkZ = chunk.method_12004().field_9180;

        // The quart Y is turned into a block Y so the section that holds it can be found.
        int sampleBlockY = class_5742.method_33101(sampleQuartY);
        int sectionIndex = chunk.method_31602(sampleBlockY);

        // Fall back to the topmost section if Y is outside the chunk's sections
        if (sectionIndex < 0 || sectionIndex >= chunk.method_32890()) {
            sectionIndex = chunk.method_32890() - 1;
        }
        class_2826 section = chunk.method_38259(sectionIndex);
        class_7522<class_6880<class_1959>> biomes = section.method_38294();

        // The low two bits give the quart's row inside its section (0..3). For example, quart Y 17
        // gives 1, and -1 gives 3, which matches floor division for negative Y.
        int localQuartY = sampleQuartY & 3;

        for (int localX = 0; localX < 4; localX++) {
            for (int localZ = 0; localZ < 4; localZ++) {
                class_6880<class_1959> biomeHolder = biomes.method_12321(localX, localQuartY, localZ);
                BiomeType biome = resolveHolder(biomeHolder, registry, context);

                // Unresolved holders fall back to the registry's first biome, so the sampled grid
                // never holds null.
                if (biome == null) {
                    biome = registry.getAllBiomes().getFirst();
                }

                biomeData.setBiome(localX, localZ, biome);
            }
        }

        return new Chunk(chunkX, chunkZ, biomeData);
    }

    /**
     * Snapshots the original biome holders for later comparison during replacement.
     * Returns a 4×4 array of BiomeType for the sample Y level.
     */
    public static BiomeType[][] snapshotOriginalBiomes(class_2791 chunk, GeneratorContext context) {
        BiomeType[][] originalBiomes = new BiomeType[4][4];
        int sampleBlockY = class_5742.method_33101(context.sampleQuartY());
        int sectionIndex = chunk.method_31602(sampleBlockY);
        // This is the same topmost-section fallback as sample, so the snapshot reads the same
        // cells the algorithm saw.
        if (sectionIndex < 0 || sectionIndex >= chunk.method_32890()) {
            sectionIndex = chunk.method_32890() - 1;
        }
        class_2826 section = chunk.method_38259(sectionIndex);
        class_7522<class_6880<class_1959>> biomes = section.method_38294();
        int localQuartY = context.sampleQuartY() & 3;
        for (int localX = 0; localX < 4; localX++) {
            for (int localZ = 0; localZ < 4; localZ++) {
                class_6880<class_1959> biomeHolder = biomes.method_12321(localX, localQuartY, localZ);
                // Unlike sample, null is kept here. A null entry marks an unknown original, and
                // applyAlgorithmResult skips that cell.
                originalBiomes[localX][localZ] = resolveHolder(biomeHolder, context.registry(), context);
            }
        }
        return originalBiomes;
    }

    /**
     * Returns the original biome type at a specific 4×4 grid position, or null if unknown.
     */
    public static BiomeType getOriginalBiomeAt(class_2791 chunk, int localX, int localZ, GeneratorContext context) {
        int sampleBlockY = class_5742.method_33101(context.sampleQuartY());
        int sectionIndex = chunk.method_31602(sampleBlockY);
        if (sectionIndex < 0 || sectionIndex >= chunk.method_32890()) {
            sectionIndex = chunk.method_32890() - 1;
        }
        class_2826 section = chunk.method_38259(sectionIndex);
        class_7522<class_6880<class_1959>> biomes = section.method_38294();
        int localQuartY = context.sampleQuartY() & 3;
        class_6880<class_1959> biomeHolder = biomes.method_12321(localX, localQuartY, localZ);
        return resolveHolder(biomeHolder, context.registry(), context);
    }

    /**
     * Resolves a biome holder to a BiomeType.
     * Uses the context's holder mapping when available, otherwise looks the
     * holder's biome id up in the registry.
     */
    private static BiomeType resolveHolder(
            class_6880<class_1959> biomeHolder,
            BiomeRegistry registry,
            GeneratorContext context) {

        // The holder mapping is checked first. A miss falls through to an id lookup, which may
        // still return null.
        if (context != null) {
            BiomeType known = context.holderToBiomeType().get(biomeHolder);
            if (known != null) {
                return known;
            }
        }

        return registry.getOrNull(holderBiomeId(biomeHolder));
    }

    private static String holderBiomeId(class_6880<class_1959> biomeHolder) {
        Optional<class_5321<class_1959>> key = biomeHolder.method_40230();
        // A holder with no registry key is treated as plains, so it resolves to whatever the
        // registry maps to that id.
        if (key.isEmpty()) {
            return "minecraft:plains";
        }

        return key.get().method_29177().toString();
    }
}

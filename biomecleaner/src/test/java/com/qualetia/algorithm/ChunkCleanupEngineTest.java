/*
 * Tests ChunkCleanupEngine against small noise samplers written as lambdas. sample copies a
 * sampler's 4×4 quart grid for one chunk into BiomeData; clean wraps that grid in a Chunk and runs
 * process; the pre-step test calls applyPreStep directly. The island world lets the replacement
 * chosen for one forest island show which config rule decided. The last test shares one Caches
 * across nine chunks and counts the forest kept across all of them.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.NoiseSampler;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChunkCleanupEngineTest {
    private static final BiomeRegistry REGISTRY = new BiomeRegistry(List.of("minecraft:plains", "minecraft:forest", "minecraft:desert"));
    private static final BiomeType PLAINS = REGISTRY.get("minecraft:plains");
    private static final BiomeType FOREST = REGISTRY.get("minecraft:forest");
    private static final BiomeType DESERT = REGISTRY.get("minecraft:desert");
    /** Plains, desert west of quart x 5, and a three-quart forest island inside chunk (1, 1) touching both. */
    private static final Set<Long> ISLAND = Set.of(Helpers.packQuart(5, 5), Helpers.packQuart(5, 6), Helpers.packQuart(6, 5));
    /**
     * Desert covers every quart with x < 5. Chunk (1, 1) spans quarts x 4..7 and z 4..7, so its
     * local column x 0 is desert. The island quarts (5, 5), (5, 6) and (6, 5) are forest, and the
     * rest is plains. Quart (5, 5) touches desert at (4, 5) and plains at (5, 4).
     */
    private static final NoiseSampler WORLD = (qx, qz) ->
            ISLAND.contains(Helpers.packQuart(qx, qz)) ? FOREST : qx < 5 ? DESERT : PLAINS;

    /**
     * Local (lx, lz) reads world quart (chunkX * 4 + lx, chunkZ * 4 + lz). For chunk (1, 1), local
     * (0, 3) is quart (4, 7).
     */
    private static BiomeData sample(NoiseSampler world, int chunkX, int chunkZ) {
        BiomeData data = new BiomeData();
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                data.setBiome(lx, lz, world.sample(chunkX * 4 + lx, chunkZ * 4 + lz));
            }
        }
        return data;
    }

    /** Cleans a chunk as sampled from the world. */
    private static Chunk clean(NoiseSampler world, int chunkX, int chunkZ, Caches caches, Config config) {
        return ChunkCleanupEngine.process(new Chunk(chunkX, chunkZ, sample(world, chunkX, chunkZ)), caches, config).chunk();
    }

    /** Cleans chunk (1, 1); returns its biome at the island's quart (5, 5). */
    private static BiomeType cleanIsland(Config config) {
        // A new Caches is built for each call, so runs with different configs never share a Caches
        // instance.
        Chunk cleaned = clean(WORLD, 1, 1, new Caches(WORLD, 4096, 4096, 4096), config);
        // Local (1, 1) and (2, 1) are island quarts (5, 5) and (6, 5), so equality means the
        // island is kept or replaced as one unit. Local (0, 0) is quart (4, 4), which stays
        // desert.
        assertEquals(cleaned.getBiomeData().getBiomeOrNull(1, 1), cleaned.getBiomeData().getBiomeOrNull(2, 1));
        assertEquals(DESERT, cleaned.getBiomeData().getBiomeOrNull(0, 0));
        return cleaned.getBiomeData().getBiomeOrNull(1, 1);
    }

    @Test
    void replacesIslandBelowThresholdAndKeepsOneAtIt() {
        // The island has three quarts. With threshold 4 it is below the threshold and turns into
        // plains. With threshold 3 its size meets the threshold, so it stays forest.
        assertEquals(PLAINS, cleanIsland(Config.DEFAULT.withSizeThreshold(4)));
        assertEquals(FOREST, cleanIsland(Config.DEFAULT.withSizeThreshold(3)));
    }

    @Test
    void neverReplaceKeepsIslandAndNeverUseAsReplacementPicksAnotherNeighbour() {
        Config config = Config.DEFAULT.withSizeThreshold(4);
        // Putting forest in neverReplace keeps the island. Barring plains as a replacement leaves
        // desert as the only other neighbour.
        assertEquals(FOREST, cleanIsland(config.withNeverReplace(Set.of(FOREST))));
        assertEquals(DESERT, cleanIsland(config.withNeverUseAsReplacement(Set.of(PLAINS))));
        Config preferForestWithPlains = config.withNeverReplace(Set.of(FOREST))
                .withPreferIntraGroupGroups(Set.of(Set.of(FOREST, PLAINS)));
        // With forest in neverReplace, a preferred group pairing forest with plains still turns
        // the island into plains. Emptying the groups on the next line brings the never-replace
        // result back.
        assertEquals(PLAINS, cleanIsland(preferForestWithPlains));
        assertEquals(FOREST, cleanIsland(preferForestWithPlains.withPreferIntraGroupGroups(Set.of())));
    }

    @Test
    void preStepRecordsPaletteQuartsThatDifferFromTheSamplerWithTheSamplersBiome() {
        BiomeData data = sample(WORLD, 1, 1);
        // The sampler gives desert at local (0, 3), which is quart (4, 7) since 4 < 5. Writing
        // forest there makes that one quart differ from the sampler, so the pre-step should count
        // exactly one correction and record desert as its natural biome.
        data.setBiome(0, 3, FOREST);
        ChunkCleanupEngine.PreStepResult preStep = ChunkCleanupEngine.applyPreStep(
                new Chunk(1, 1, data), new Caches(WORLD, 4096, 4096, 4096), Config.DEFAULT);
        assertEquals(1, preStep.correctionCount());
        assertTrue(preStep.samplerMismatchQuarts().contains(Helpers.packQuart(4, 7)));
        assertEquals(DESERT, preStep.samplerMismatchNaturalBiomes().get(Helpers.packQuart(4, 7)));
    }

    @Test
    void regionAboveItsMaxIsTrimmedToTheMaxAcrossChunks() {
        // The forest square covers qx and qz 2..9, which is 8 × 8 = 64 quarts over chunks 0..2 on
        // each axis. With a forest maximum of 20, exactly 20 of them should remain.
        NoiseSampler world = (qx, qz) -> qx >= 2 && qx <= 9 && qz >= 2 && qz <= 9 ? FOREST : PLAINS;
        Config config = Config.DEFAULT.withSizeThreshold(4)
                .withSizeThresholdOverrides(Map.of(FOREST, 4)).withMaxSizeThresholdOverrides(Map.of(FOREST, 20));
        Caches caches = new Caches(world, 4096, 4096, 4096);
        int forest = 0;
        // Chunks 0..2 cover quarts 0..11 on each axis, which contains the whole 2..9 square, so
        // the sum sees every forest quart that remains.
        for (int chunkX = 0; chunkX < 3; chunkX++) {
            for (int chunkZ = 0; chunkZ < 3; chunkZ++) {
                BiomeData cleaned = clean(world, chunkX, chunkZ, caches, config).getBiomeData();
                for (int lx = 0; lx < 4; lx++) {
                    for (int lz = 0; lz < 4; lz++) {
                        forest += cleaned.getBiomeOrNull(lx, lz) == FOREST ? 1 : 0;
                    }
                }
            }
        }
        assertEquals(20, forest);
    }
}

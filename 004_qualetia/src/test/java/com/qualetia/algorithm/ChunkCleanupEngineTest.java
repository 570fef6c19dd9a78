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
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChunkCleanupEngineTest {
    private static final BiomeRegistry REGISTRY = new BiomeRegistry(List.of("minecraft:plains", "minecraft:forest"));
    private static final BiomeType PLAINS = REGISTRY.get("minecraft:plains");
    private static final BiomeType FOREST = REGISTRY.get("minecraft:forest");
    /** Plains everywhere but a three-quart forest island inside chunk (1, 1). */
    private static final Set<Long> ISLAND = Set.of(Helpers.packQuart(5, 5), Helpers.packQuart(5, 6), Helpers.packQuart(6, 5));
    private static final NoiseSampler WORLD = (qx, qz) -> ISLAND.contains(Helpers.packQuart(qx, qz)) ? FOREST : PLAINS;

    private static Chunk clean(int sizeThreshold) {
        Config config = Config.DEFAULT.withSizeThreshold(sizeThreshold);
        BiomeData data = new BiomeData();
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                data.setBiome(lx, lz, WORLD.sample(4 + lx, 4 + lz));
            }
        }
        return ChunkCleanupEngine.process(new Chunk(1, 1, data), new Caches(WORLD, 4096, 4096, 4096), config).chunk();
    }

    @Test
    void replacesIslandBelowThresholdAndKeepsOneAtIt() {
        Chunk cleaned = clean(4);
        assertEquals(PLAINS, cleaned.getBiomeData().getBiomeOrNull(1, 1));
        assertEquals(PLAINS, cleaned.getBiomeData().getBiomeOrNull(1, 2));
        assertEquals(PLAINS, cleaned.getBiomeData().getBiomeOrNull(2, 1));

        Chunk kept = clean(3);
        assertEquals(FOREST, kept.getBiomeData().getBiomeOrNull(1, 1));
        assertEquals(FOREST, kept.getBiomeData().getBiomeOrNull(1, 2));
        assertEquals(FOREST, kept.getBiomeData().getBiomeOrNull(2, 1));
        assertEquals(PLAINS, kept.getBiomeData().getBiomeOrNull(0, 0));
    }
}

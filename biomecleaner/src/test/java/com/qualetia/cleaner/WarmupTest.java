/*
 * Exercises the warm-up path and its caches: a test game warmed up next to the patch must generate
 * from a prepared chunk and report one hit, the caches must keep only entries nearest the player
 * chunks, and the bounded store must drop its oldest result when it overflows.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.Helpers;
import com.qualetia.algorithm.cache.AlgorithmCacheSet;
import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.cleaner.warmup.BoundedPreparedChunkStore;
import com.qualetia.cleaner.warmup.PreparedChunkResult;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WarmupTest {
    @TempDir
    Path gameDir;

    @Test
    void ticksPrepareChunksNearThePlayerAndGenerationUsesThem() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, null, null);
        TestGame.warmUpNextToPatch(server);

        assertEquals("minecraft:desert", TestGame.storedBiome(server.method_30002(), PATCH_QX - 1, PATCH_QZ));
        assertEquals(1, CleanerProcessor.getWarmupStats().feedback.preparedChunkHits.sum());
        // The hit and miss summary is read from the log captured while the server stops.
        String log = TestGame.log(server::stop);
        assertTrue(log.contains("Warming cache: 1 hit, 0 miss"), log);
    }

    @Test
    void cacheTrimEvictsTheEntriesFarthestFromPlayers() {
        BiomeType desert = new BiomeRegistry(List.of("minecraft:desert")).get("minecraft:desert");
        AlgorithmCacheSet caches = new AlgorithmCacheSet(new Caches((qx, qz) -> desert, 2, 16, 16));
        caches.noise().getBiome(0, 0);
        caches.noise().getBiome(4, 0); // one chunk farther from the player in chunk (0, 0)
        caches.checkThresholds();
        caches.trimFarFrom(() -> List.of(new AlgorithmCacheSet.PlayerChunkPosition(0, 0)));
        // Quart x 4 lies in chunk 1 (4 >> 2), which is farther from player chunk (0, 0) than quart
        // 0, so only packQuart(0, 0) survives the trim.
        assertEquals(Set.of(Helpers.packQuart(0, 0)), caches.noise().getKeys());
    }

    @Test
    void preparedStoreOverflowEvictsTheOldestStoredResult() {
        BoundedPreparedChunkStore store = new BoundedPreparedChunkStore();
        store.put(PreparedChunkResult.fromMap(0, 0, Map.of(), 0, 0));
        // Consuming (0, 0) takes it out, so the loop leaves the store exactly full and the later
        // put of (0, 0) is stored as the newest entry.
        store.consume(0, 0);
        for (int x = 1; x <= store.capacity(); x++) {
            store.put(PreparedChunkResult.fromMap(x, 0, Map.of(), 0, 0));
        }
        store.put(PreparedChunkResult.fromMap(0, 0, Map.of(), 0, 0)); // prepared again: now the newest
        assertTrue(store.contains(0, 0));
        // With capacity N, the puts for x = 1..N fill the store, and the (N+1)th put evicts (1,
        // 0), the first one stored, so the size stays N.
        assertFalse(store.contains(1, 0));
        assertEquals(store.capacity(), store.size());
    }
}

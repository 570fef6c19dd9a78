/*
 * Records JFR events while a player near the patch triggers warm-up and both patch chunks are
 * generated. The dump is then read back, expecting a cache hit for chunk (-6, -4), a miss for (-5,
 * -4) and a processed event for (-5, -4) from sunflower_plains to desert.
 */
package com.qualetia.cleaner;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JfrEventsTest {
    @TempDir
    Path gameDir;

    @Test
    void processingChunksCommitsTheEvents() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, null, null);
        Path file = gameDir.resolve("events.jfr");
        try (Recording recording = new Recording()) {
            recording.start();
            // The wait ends only when chunk (-6, -4) is prepared, so its generation below finds it
            // in the cache. The cache-miss event is expected for (-5, -4).
            TestGame.warmUpNextToPatch(server);
            TestGame.storedBiome(server.method_30002(), PATCH_QX - 1, PATCH_QZ);
            TestGame.storedBiome(server.method_30002(), PATCH_QX, PATCH_QZ);
            recording.stop();
            recording.dump(file);
        }
        server.stop();

        List<RecordedEvent> events = RecordingFile.readAllEvents(file);
        assertTrue(events.stream().anyMatch(e -> is(e, "com.qualetia.cleaner.BiomeChunkCacheHit", -6)));
        assertTrue(events.stream().anyMatch(e -> is(e, "com.qualetia.cleaner.BiomeChunkCacheMiss", -5)));
        // The patch spans quarts x -21..-19 and z -16..-15. Chunk (-5, -4) holds x -20 and -19, so
        // 2 × 2 = 4 of its quarts are replaced.
        assertTrue(events.stream().anyMatch(e -> is(e, "com.qualetia.algorithm.BiomeChunkProcessed", -5)
                && e.getInt("replacementsApplied") == 4
                && e.getString("sourceBiome").equals("minecraft:sunflower_plains")
                && e.getString("dominantReplacementTarget").equals("minecraft:desert")));
    }

    private static boolean is(RecordedEvent event, String name, int chunkX) {
        // chunkZ is always -4 here because both patch chunks share that z.
        return event.getEventType().getName().equals(name) && event.getInt("chunkX") == chunkX && event.getInt("chunkZ") == -4;
    }
}

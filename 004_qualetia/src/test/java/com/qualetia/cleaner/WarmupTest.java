package com.qualetia.cleaner;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
        String log = TestGame.log(server::stop);
        assertTrue(log.contains("Warming cache: 1 hit, 0 miss"), log);
    }
}

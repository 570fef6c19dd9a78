/*
 * Gives a common.json with no closing brace. Start must log the load failure and fall back to
 * defaults, and under defaults the patch quart becomes desert.
 */
package com.qualetia.cleaner;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MalformedCommonConfigTest {
    @TempDir
    Path gameDir;

    @Test
    void malformedCommonConfigFallsBackToDefaults() throws Exception {
        MinecraftServer[] server = new MinecraftServer[1];
        // Start runs inside TestGame.log so its error output is captured. The server goes into a
        // one-element array because the lambda cannot assign a local variable.
        String log = TestGame.log(() -> server[0] = TestGame.start(gameDir, "{\"sizeThreshold\": 4,", null));
        assertTrue(log.contains("Failed to load config, using defaults"), log);
        assertEquals("minecraft:desert", TestGame.storedBiome(server[0].method_30002(), PATCH_QX, PATCH_QZ));
        server[0].stop();
    }
}

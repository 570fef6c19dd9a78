/*
 * Starts a game whose advanced.json gives groups as an array instead of an object. Inspect at the
 * patch should end with the config load error. Cleaning a patch chunk should fail in the log while
 * that chunk keeps its sampled sunflower_plains.
 */
package com.qualetia.cleaner;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BadAdvancedConfigTest {
    @TempDir
    Path gameDir;

    @Test
    void badAdvancedConfigIsReportedAndLeavesChunksAlone() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, "{\"preprocessingEnabled\": false}", "{\"groups\": []}");
        List<String> lines = TestGame.inspect(server, PATCH_QX, PATCH_QZ);
        assertTrue(lines.getLast().startsWith("ERROR: failed to obtain GeneratorContext: Failed to load advanced cleaner config at "), lines.getLast());
        assertTrue(lines.getLast().endsWith("groups must be an object"), lines.getLast());

        String log = TestGame.log(() ->
                assertEquals("minecraft:sunflower_plains", TestGame.storedBiome(server.method_30002(), PATCH_QX + 1, PATCH_QZ)));
        assertTrue(log.contains("Failed to clean chunk at (-5, -4)"), log);
        server.stop();
    }
}

/*
 * Starts with no config files, so start writes neither, then expects both common.json and
 * advanced.json under config/biomecleaner to exist. It also expects inspect to be registered and
 * to answer with a header line first.
 */
package com.qualetia.cleaner;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CleanerModTest {
    @TempDir
    Path gameDir;

    @Test
    void loaderInitializesModWritingConfigsAndRegisteringInspect() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, null, null);
        assertTrue(Files.isRegularFile(gameDir.resolve("config/biomecleaner/common.json")));
        assertTrue(Files.isRegularFile(gameDir.resolve("config/biomecleaner/advanced.json")));
        // Quart (0, 0) is used here only to obtain the header line; the rest of the report is not
        // checked.
        assertEquals("Biome Cleaner inspect — biomecleaner 1.1.8", TestGame.inspect(server, 0, 0).getFirst());
        server.stop();
    }
}

/*
 * Starts a game and runs inspect so a GeneratorContext exists for the overworld biome source. It
 * then stops the server, expecting preprocessing to shut down, caches to clear and the warm-up
 * manager, warm-up stats and context to be dropped. Restarting the same server and running inspect
 * again must build a different context.
 */
package com.qualetia.cleaner;

import net.minecraft.class_1966;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerStopTest {
    @TempDir
    Path gameDir;

    @Test
    void stopShutsWarmupDownAndClearsContextsForTheNextStart() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, null, null);
        // The biome source is taken before stop so the same key can be looked up after stop and
        // after restart.
        class_1966 biomeSource = server.method_30002().method_14178().method_12129().method_12098();
        TestGame.inspect(server, 0, 0);
        GeneratorContext first = CleanerProcessor.getContextFactory().get(biomeSource);
        assertNotNull(first);
        assertNotNull(CleanerMod.getWarmupManager());

        String log = TestGame.log(server::stop);
        assertTrue(log.contains("Preprocessing system shut down"), log);
        assertTrue(log.contains("Biome Cleaner caches cleared"), log);
        assertNull(CleanerMod.getWarmupManager());
        assertNull(CleanerProcessor.getWarmupStats());
        assertNull(CleanerProcessor.getContextFactory().get(biomeSource));

        server.start();
        TestGame.inspect(server, 0, 0);
        // A new context, not the one created before the stop, shows that the stop really cleared
        // the factory's entry.
        assertNotSame(first, CleanerProcessor.getContextFactory().get(biomeSource));
        server.stop();
    }
}

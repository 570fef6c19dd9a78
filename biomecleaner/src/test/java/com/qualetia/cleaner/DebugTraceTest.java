/*
 * Sets the three trace system properties before the game starts, and expects the malformed target
 * "5" to be logged during start. Generating both patch chunks should then write SLOW_PATH debug
 * lines for the traced quarts only.
 */
package com.qualetia.cleaner;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.regex.Pattern;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DebugTraceTest {
    @TempDir
    Path gameDir;

    @Test
    void traceSystemPropertiesLogTheTargetedQuarts() throws Exception {
        // Entries are separated by ";" and each one must be "qx,qz". The lone "5" fails that form,
        // while "-21,-16" is kept.
        System.setProperty("biomecleaner.trace.targets", "-21,-16; 5");
        System.setProperty("biomecleaner.trace.rect", "-20,-15,-19,-15");
        System.setProperty("biomecleaner.trace.threads", "true");
        MinecraftServer[] server = new MinecraftServer[1];
        String startLog = TestGame.log(() -> server[0] = TestGame.start(gameDir, "{\"preprocessingEnabled\": false}", null));
        assertTrue(startLog.contains("Invalid biomecleaner.trace.targets entry: '5' (expected 'qx,qz')"), startLog);

        String log = TestGame.log(() -> {
            // Quart -21 is in chunk -6 and quart -20 is in chunk -5 (x >> 2), so the two calls
            // generate both patch chunks.
            TestGame.storedBiome(server[0].method_30002(), PATCH_QX - 1, PATCH_QZ);
            TestGame.storedBiome(server[0].method_30002(), PATCH_QX, PATCH_QZ);
        });
        // \[T\d+] accepts any thread number; each quart line must show the sampled, algorithm and
        // palette biomes.
        String slowPath = "\\[DEBUG]\\[T\\d+] \\[SLOW_PATH] chunk\\(%d,-4\\) quart\\(%d,%d\\) sampled=minecraft:sunflower_plains"
                + " algoResult=minecraft:desert paletteAfter=minecraft:desert";
        assertTrue(Pattern.compile(slowPath.formatted(-6, -21, -16)).matcher(log).find(), log);
        // Quart (-19, -15) is not among the targets, so its line is expected through the rect.
        // Quart (-20, -16) is in neither and must not appear.
        assertTrue(Pattern.compile(slowPath.formatted(-5, -19, -15)).matcher(log).find(), log);
        assertFalse(log.contains("quart(-20,-16) sampled="), log);
        server[0].stop();
    }
}

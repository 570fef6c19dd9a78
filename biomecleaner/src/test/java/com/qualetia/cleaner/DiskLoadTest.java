/*
 * Calls class_2852.method_12395 on the level from server.method_30002() with class_1923(10, 10)
 * and nulls for the other arguments. Inspect at a quart in chunk (10, 10) must then report the
 * chunk as seen with the biome stage reached.
 */
package com.qualetia.cleaner;

import net.minecraft.class_1923;
import net.minecraft.class_2852;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DiskLoadTest {
    @TempDir
    Path gameDir;

    @Test
    void chunkReadFromDiskIsMarkedAsPastTheBiomeStage() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, null, null);
        class_2852.method_12395(server.method_30002(), null, null, new class_1923(10, 10), null);
        // TestGame.inspect stands at block 41 * 4 + 2 = 166, and 166 >> 4 is 10, the 10 passed
        // above.
        assertTrue(TestGame.inspect(server, 41, 41).contains("Chunk seen by cleaner: yes (biome-stage reached)"));
        server.stop();
    }
}

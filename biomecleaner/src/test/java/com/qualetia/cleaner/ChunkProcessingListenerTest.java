/*
 * Registers a recording listener before the server starts, generates one patch chunk, and then
 * checks the exact order of callbacks. ChunkProcessingListenerRegistry.set returns true for the
 * first listener and false for a second one. Later, only the first Recorder receives calls, so a
 * refused listener does not displace the one already registered.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.api.ChunkProcessingListener;
import com.qualetia.algorithm.api.ChunkProcessingListenerRegistry;
import com.qualetia.algorithm.types.BiomeType;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChunkProcessingListenerTest {
    @TempDir
    Path gameDir;

    /** Records each call with the biome at local quart (0, 0). */
    private static final class Recorder implements ChunkProcessingListener {
        /**
         * CopyOnWriteArrayList lets callbacks append from any thread while the test reads the list
         * after the server stops.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onPreClean(int chunkX, int chunkZ, BiomeType[][] biomes) {
            calls.add("pre " + chunkX + "," + chunkZ + " " + biomes[0][0]);
        }

        @Override
        public void onPostClean(int chunkX, int chunkZ, BiomeType[][] biomes) {
            calls.add("post " + chunkX + "," + chunkZ + " " + biomes[0][0]);
        }

        @Override
        public void onChunkComplete(int chunkX, int chunkZ, int path, int warmingState, int changedQuarts, long durationNs) {
            // Only path and warmingState are recorded; changedQuarts and durationNs are left out
            // so the expected strings do not depend on them.
            calls.add("complete " + chunkX + "," + chunkZ + " path=" + path + " warming=" + warmingState);
        }
    }

    @Test
    void listenerSeesEachProcessedChunkAndASecondOneIsRefused() throws Exception {
        Recorder listener = new Recorder();
        assertTrue(ChunkProcessingListenerRegistry.set(listener));
        assertFalse(ChunkProcessingListenerRegistry.set(new Recorder()));

        MinecraftServer server = TestGame.start(gameDir, "{\"preprocessingEnabled\": false}", null);
        // Quart (-20, -16) lies in chunk (-5, -4) because -20 >> 2 is -5 and -16 >> 2 is -4. Its
        // local (0, 0) is that quart.
        TestGame.storedBiome(server.method_30002(), PATCH_QX, PATCH_QZ);
        server.stop();
        // Local (0, 0) is sunflower_plains before cleaning and desert after. The list holds
        // entries for chunk (-5, -4) only.
        assertEquals(List.of("pre -5,-4 minecraft:sunflower_plains", "post -5,-4 minecraft:desert",
                "complete -5,-4 path=0 warming=0"), listener.calls);
    }
}

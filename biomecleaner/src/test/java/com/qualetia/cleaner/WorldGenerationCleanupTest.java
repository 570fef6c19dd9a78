/*
 * Checks that cleaning changes overworld biomes only: at the patch the biome source gives
 * sunflower plains but the overworld stores desert, while a separately built nether level stores
 * the source's biome unchanged.
 */
package com.qualetia.cleaner;

import net.minecraft.class_1937;
import net.minecraft.class_1966;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7138;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertEquals;

class WorldGenerationCleanupTest {
    @TempDir
    Path gameDir;

    @Test
    void overworldPatchIsReplacedAndOtherDimensionKeepsIt() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, null, null);
        class_3218 overworld = server.method_30002();
        assertEquals("minecraft:sunflower_plains", TestGame.naturalBiome(overworld, PATCH_QX, PATCH_QZ));
        assertEquals("minecraft:desert", TestGame.storedBiome(overworld, PATCH_QX, PATCH_QZ));
        // The quart diagonally west and south of the patch is stored as desert too, so the
        // replacement reaches past the patch's own quart.
        assertEquals("minecraft:desert", TestGame.storedBiome(overworld, PATCH_QX - 1, PATCH_QZ + 1));

        // This level uses TestGame.SEED and the_nether key, so a result different from the
        // overworld's comes from the dimension and not the biome source.
        class_3218 nether = new class_3218(server, new class_5321<class_1937>(new class_2960("minecraft", "the_nether")),
                new class_2794(new class_1966(TestGame.SEED)), new class_7138());
        assertEquals("minecraft:sunflower_plains", TestGame.storedBiome(nether, PATCH_QX, PATCH_QZ));
        server.stop();
    }
}

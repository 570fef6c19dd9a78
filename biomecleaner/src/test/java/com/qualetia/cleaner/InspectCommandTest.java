/*
 * Runs inspect as an operator at a quart in a large desert and at the cleaned patch, checking
 * exact chat lines. It then runs the command at permission level 0, which must throw and leave the
 * source with no messages.
 */
package com.qualetia.cleaner;

import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InspectCommandTest {
    @TempDir
    Path gameDir;

    @Test
    void reportsLargeRegionAndCleanedSpot() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, null, null);
        // PATCH_QZ - 4 is -20, so the quart is (-20, -20). The source stands at block -20 * 4 + 2
        // = -78 on both axes, in chunk (-5, -5), as the first expected line says.
        List<String> large = TestGame.inspect(server, PATCH_QX, PATCH_QZ - 4);
        assertTrue(large.containsAll(List.of(
                "Position: block(-78,80,-78) chunk(-5,-5) worldQuart(-20,-20)",
                "Dimension: minecraft:overworld (overworld — cleanup runs here)",
                "Biome (palette / what you see): minecraft:desert",
                "Biome (algorithm noise view): minecraft:desert",
                "Size threshold: min=512 (no range)",
                "Region scan result: classification=STABLE size=2721 (fully explored) forcedReplacement=false",
                "Verdict: STABLE — region kept as minecraft:desert (size ≥ threshold, no rule)")), String.join("\n", large));

        // At the patch quart the palette already holds desert while the noise gives
        // sunflower_plains, which the report flags as a sampler mismatch.
        List<String> cleaned = TestGame.inspect(server, PATCH_QX, PATCH_QZ);
        assertTrue(cleaned.containsAll(List.of(
                "Biome (palette / what you see): minecraft:desert",
                "Biome (algorithm noise view): minecraft:sunflower_plains  ⚠ sampler mismatch")), String.join("\n", cleaned));

        // Permission level 0, against the 4 used by TestGame.inspect.
        class_2168 ordinaryPlayer = new class_2168(server.method_30002(), new class_243(2, 80, 2), 0);
        assertThrows(IllegalArgumentException.class, () -> server.commands().execute("biomecleaner inspect", ordinaryPlayer));
        assertTrue(ordinaryPlayer.messages().isEmpty(), "no seed or scan for a player without operator rights");
        server.stop();
    }
}

package com.qualetia.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1966;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2806;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

/**
 * The start: does the host's part. The stand-in Fabric loader loads Biome Cleaner into a fresh game
 * directory, a seeded server with one player starts and ticks (the warm-up prepares chunks around the
 * player), a square of chunks generates through the biome step (the mod's mixins fire, using the
 * prepared results where they are ready), the player runs /biomecleaner inspect,
 * and the biome source's map prints beside the chunks' stored biomes: the difference is the cleaner's work.
 */
public final class ExampleServer {
    private static final int RADIUS = 6;

    public static void main(String[] args) throws Exception {
        Path gameDir = Files.createTempDirectory("biomecleaner-example");
        FabricLoader.launch(gameDir);

        // Same seed as TestGame.
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), "Example World", 20261210L, 10);
        class_3218 level = server.method_30002();
        class_3222 player = new class_3222(UUID.randomUUID(), new class_243(8.5, 80, 8.5), 0f);
        // The player is added before the start, so it is present from the first tick of the
        // warm-up.
        level.addPlayer(player);
        server.start();

        // 40 ticks 50 ms apart give the warm-up about two seconds to prepare chunks near the
        // player.
        for (int tick = 0; tick < 40; tick++) {
            server.tick();
            Thread.sleep(50);
        }
        // Chunks -6..5 on each axis, 12 × 12 = 144, cover exactly the quarts -24..23 that
        // printMaps reads.
        for (int cx = -RADIUS; cx < RADIUS; cx++) {
            for (int cz = -RADIUS; cz < RADIUS; cz++) {
                level.method_14178().method_12121(cx, cz, class_2806.field_12794, true);
            }
        }

        class_2168 source = new class_2168(level, player.method_19538(), 4); // the player is an operator
        server.commands().execute("biomecleaner inspect", source);
        System.out.println("/biomecleaner inspect:");
        source.messages().forEach(line -> System.out.println("  " + line));

        printMaps(level);
        server.stop();
    }

    /** Biome source (left) and stored biomes (right), one letter per quart, north up. */
    private static void printMaps(class_3218 level) {
        class_1966 biomeSource = level.method_14178().method_12129().method_12098();
        var sampler = level.method_14178().method_41248().method_42371();
        // Both maps sample this one quart layer; topQy & 3 picks it within the top section read
        // below.
        int topQy = (level.method_31600() - 1) >> 2;
        Map<String, Character> letters = new LinkedHashMap<>();
        StringBuilder out = new StringBuilder("\nBiome source" + " ".repeat(RADIUS * 8 - 11) + "Stored after cleaning\n");
        int changed = 0;
        for (int qz = -RADIUS * 4; qz < RADIUS * 4; qz++) {
            StringBuilder left = new StringBuilder();
            StringBuilder right = new StringBuilder();
            for (int qx = -RADIUS * 4; qx < RADIUS * 4; qx++) {
                char natural = letter(letters, biomeSource.method_38109(qx, topQy, qz, sampler));
                // Every chunk read here was generated by the loop in main, since the quart range
                // matches that square.
                var chunk = level.method_8497(qx >> 2, qz >> 2);
                var section = chunk.method_38259(chunk.method_32890() - 1);
                char stored = letter(letters, section.method_38294().method_12321(qx & 3, topQy & 3, qz & 3));
                left.append(natural);
                right.append(stored);
                // Both maps share one letter table, so equal letters mean equal biome ids.
                if (natural != stored) {
                    changed++;
                }
            }
            out.append(left).append("  ").append(right).append('\n');
        }
        out.append("Legend: ");
        letters.forEach((id, c) -> out.append(c).append('=').append(id).append(' '));
        out.append("\nQuarts changed by the cleaner: ").append(changed);
        System.out.println(out);
    }

    private static char letter(Map<String, Character> letters, class_6880<?> holder) {
        String id = holder.method_40230().map(key -> key.method_29177().toString()).orElse("?");
        // Letters are handed out in order of first sight, starting at 'A'. Every holder without a
        // key shares "?".
        return letters.computeIfAbsent(id, k -> (char) ('A' + letters.size()));
    }
}

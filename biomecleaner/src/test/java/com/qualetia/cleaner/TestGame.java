package com.qualetia.cleaner;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1966;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The host's part for the tests: one game a test class (the mod keeps game-wide state in statics,
 * and each test class runs in its own JVM). The seeded world has, among others, a six-quart
 * sunflower_plains patch inside desert at quarts x -21..-19, z -16..-15 (chunks (-6,-4) and (-5,-4)).
 */
final class TestGame {
    /**
     * The patch coordinates below hold only for this seed.
     */
    static final long SEED = 20261210L;
    /**
     * A quart inside the patch, in chunk (-20 >> 2, -16 >> 2) = (-5, -4).
     */
    static final int PATCH_QX = -20;
    static final int PATCH_QZ = -16;

    private TestGame() {
    }

    /** Writes the given config files (null: none) into the game dir, loads the mod and starts a server. */
    static MinecraftServer start(Path gameDir, String commonJson, String advancedJson) throws Exception {
        // Config files are written before the launch, so they are on disk when the mod loads.
        write(gameDir.resolve("config/biomecleaner/common.json"), commonJson);
        write(gameDir.resolve("config/biomecleaner/advanced.json"), advancedJson);
        FabricLoader.launch(gameDir);
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), "Test World", SEED, 4);
        server.start();
        return server;
    }

    private static void write(Path file, String content) throws Exception {
        if (content != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        }
    }

    /** The biome stored at a quart of the top section, generating its chunk in the level if needed. */
    static String storedBiome(class_3218 level, int qx, int qz) {
        // x >> 2 floors for negatives (-21 >> 2 = -6), and & 3 gives the quart within the chunk
        // (-21 & 3 = 3). y 3 is the top quart layer of the top section.
        class_2791 chunk = level.method_14178().method_12121(qx >> 2, qz >> 2, class_2806.field_12794, true);
        return id(chunk.method_38259(chunk.method_32890() - 1).method_38294().method_12321(qx & 3, 3, qz & 3));
    }

    /** The biome source's biome at a quart. */
    static String naturalBiome(class_3218 level, int qx, int qz) {
        return id(level.method_14178().method_12129().method_12098()
                .method_38109(qx, 79, qz, level.method_14178().method_41248().method_42371()));
    }

    private static String id(class_6880<?> holder) {
        return holder.method_40230().orElseThrow().method_29177().toString();
    }

    /** Runs /biomecleaner inspect as an operator standing in the middle of a quart; returns the chat lines. */
    static List<String> inspect(MinecraftServer server, int qx, int qz) {
        // Quart × 4 + 2 is the middle block of the quart (-20 gives -78). Level 4 makes the source
        // an operator.
        class_2168 source = new class_2168(server.method_30002(), new class_243(qx * 4 + 2, 80, qz * 4 + 2), 4);
        server.commands().execute("biomecleaner inspect", source);
        return source.messages();
    }

    /** Adds a player in chunk (-5, -4), next to the patch, and ticks until the warm-up has prepared chunk (-6, -4). */
    static void warmUpNextToPatch(MinecraftServer server) throws InterruptedException {
        class_3218 overworld = server.method_30002();
        // Block (-78, -62) is quart (-20, -16), in chunk (-5, -4).
        overworld.addPlayer(new class_3222(UUID.randomUUID(), new class_243(-78, 80, -62), 90f));
        class_1966 biomeSource = overworld.method_14178().method_12129().method_12098();
        // A 20 s deadline turns a warm-up that never prepares the chunk into a failed assert
        // rather than a hang.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!prepared(biomeSource, -6, -4) && System.nanoTime() < deadline) {
            server.tick();
            Thread.sleep(50);
        }
        assertTrue(prepared(biomeSource, -6, -4), "chunk (-6, -4) prepared by the warm-up");
    }

    private static boolean prepared(class_1966 biomeSource, int chunkX, int chunkZ) {
        GeneratorContext context = CleanerProcessor.getContextFactory().get(biomeSource);
        // The context is null while none exists for the biome source, as after a stop.
        return context != null && context.preparedChunks().contains(chunkX, chunkZ);
    }

    /** What the mod logs (slf4j-simple writes to standard error) while the action runs. */
    static String log(ThrowingRunnable action) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            // Standard error is restored even when the action throws, so later output still
            // reaches it.
            System.setErr(original);
        }
        return captured.toString();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}

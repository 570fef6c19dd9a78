package com.qualetia.cleaner;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_243;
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
        FabricLoader.launch(gameDir);
        assertTrue(Files.isRegularFile(gameDir.resolve("config/biomecleaner/common.json")));
        assertTrue(Files.isRegularFile(gameDir.resolve("config/biomecleaner/advanced.json")));

        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), "Test", 1L, 4);
        server.start();
        class_2168 source = new class_2168(server.method_30002(), new class_243(0, 80, 0));
        assertEquals(1, server.commands().execute("biomecleaner inspect", source));
        assertEquals("Biome Cleaner inspect — biomecleaner 1.1.8", source.messages().getFirst());
        server.stop();
    }
}

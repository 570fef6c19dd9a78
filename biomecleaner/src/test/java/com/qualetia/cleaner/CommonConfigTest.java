/*
 * Checks common.json end to end: with sizeThreshold 4, the patch survives generation. Then
 * ConfigResolver combines the platform-read common config with advanced.json from the loader's
 * game dir, and the test checks that the default group names resolve against a three-biome
 * registry.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.cleaner.config.ConfigResolver;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.config.PlatformPaths;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static com.qualetia.cleaner.TestGame.PATCH_QX;
import static com.qualetia.cleaner.TestGame.PATCH_QZ;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CommonConfigTest {
    @TempDir
    Path gameDir;

    @Test
    void sizeThresholdKeepsPatchAndDefaultGroupsResolve() throws Exception {
        MinecraftServer server = TestGame.start(gameDir, "{\"sizeThreshold\": 4}", null);
        // The patch has six quarts, which is at least 4, so it keeps sunflower_plains. Under the
        // defaults in MalformedCommonConfigTest the same quart becomes desert.
        assertEquals("minecraft:sunflower_plains", TestGame.storedBiome(server.method_30002(), PATCH_QX, PATCH_QZ));
        server.stop();

        // common.json's default group names resolve through the bundled default advanced.json.
        BiomeRegistry registry = new BiomeRegistry(List.of("minecraft:plains", "minecraft:river", "minecraft:mushroom_fields"));
        // This runs after server.stop, reading common.json again through PlatformConfigReader and
        // advanced.json through PlatformPaths.
        Config config = ConfigResolver.resolve(registry, PlatformConfigReader.read(),
                JsonConfigLoader.load(PlatformPaths.advancedConfigPath())).algorithm().algorithmConfig();
        assertEquals(4, config.getSizeThreshold());
        assertEquals(Set.of(registry.get("minecraft:mushroom_fields")), config.getNeverReplace());
        assertEquals(Set.of(registry.get("minecraft:river")), config.getNeverUseAsReplacement());
        // River's 48 differs from the common threshold of 4, so it comes from an override in the
        // default advanced.json.
        assertEquals(48, config.getSizeThresholdForBiome(registry.get("minecraft:river")));
    }
}

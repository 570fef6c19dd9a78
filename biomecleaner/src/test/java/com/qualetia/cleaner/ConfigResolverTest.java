/*
 * Resolves one fixed RawPlatformConfig against different advanced JSON strings over a four-biome
 * registry. The first test checks group expansion, the precedence of override entries and boundary
 * groups. The second checks that a biome covered by two group entries of the same kind is
 * rejected, with a message naming the biome.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.cleaner.config.ConfigResolver;
import com.qualetia.cleaner.config.RawPlatformConfig;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigResolverTest {
    private static final BiomeRegistry REGISTRY = new BiomeRegistry(List.of(
            "minecraft:desert", "minecraft:beach", "minecraft:plains", "minecraft:river"));
    /**
     * The assertions show that group "sandy" in the first list becomes neverReplace and river in
     * the second becomes neverUseAsReplacement. 512 is the threshold for any biome without an
     * override.
     */
    private static final RawPlatformConfig RAW = new RawPlatformConfig(true, 512, List.of("sandy"), List.of("minecraft:river"),
            List.of(), false, 1, 0);
    /**
     * Desert belongs to both "sandy" and "warm", so any setting given to both groups covers desert
     * twice.
     */
    private static final String GROUPS = "\"groups\": {\"sandy\": [\"minecraft:desert\", \"minecraft:beach\"],"
            + " \"warm\": [\"minecraft:desert\", \"minecraft:plains\"], \"rivers\": [\"minecraft:river\"]}";

    private static Config resolve(String json) throws IOException {
        return ConfigResolver.resolveAlgorithm(REGISTRY, RAW, JsonConfigLoader.parse(json)).algorithmConfig();
    }

    @Test
    void resolvesGroupsOverridesAndBoundaryRules() throws IOException {
        // Desert is in sandy (16) and warm (24) but resolves to its own [40, 80], so a biome entry
        // wins over group entries. Beach gets 16 and plains gets 24 from their single groups, and
        // river falls back to 512.
        Config config = resolve("{" + GROUPS + ", \"sizeThresholdOverrides\": {\"sandy\": 16, \"warm\": 24,"
                + " \"minecraft:desert\": [40, 80]}, \"requiredBoundaryGroups\": {\"sandy\": [\"rivers\"]}}");
        assertEquals(Set.of(REGISTRY.get("minecraft:desert"), REGISTRY.get("minecraft:beach")), config.getNeverReplace());
        assertEquals(Set.of(REGISTRY.get("minecraft:river")), config.getNeverUseAsReplacement());
        assertEquals(40, config.getSizeThresholdForBiome(REGISTRY.get("minecraft:desert")));
        assertEquals(80, config.getMaxSizeThresholdForBiome(REGISTRY.get("minecraft:desert")));
        assertEquals(16, config.getSizeThresholdForBiome(REGISTRY.get("minecraft:beach")));
        assertEquals(24, config.getSizeThresholdForBiome(REGISTRY.get("minecraft:plains")));
        assertEquals(512, config.getSizeThresholdForBiome(REGISTRY.get("minecraft:river")));
        // Sandy's boundary rule names the group "rivers", which resolves to the set holding river
        // for beach, a sandy member.
        assertEquals(Set.of(REGISTRY.get("minecraft:river")), config.getRequiredBoundaryGroups(REGISTRY.get("minecraft:beach")));
    }

    @Test
    void rejectsAmbiguousGroupOverridesAndOverlappingPreferredGroups() {
        // Without desert's own entry, desert is covered by both sandy and warm, so resolution
        // throws and lists both group names.
        IllegalArgumentException overrides = assertThrows(IllegalArgumentException.class, () ->
                resolve("{" + GROUPS + ", \"sizeThresholdOverrides\": {\"sandy\": 16, \"warm\": 24}}"));
        assertTrue(overrides.getMessage().contains("biome 'minecraft:desert' is covered by multiple group entries: [sandy, warm]"),
                overrides.getMessage());
        // Two PREFERRED groups that share desert are rejected in the same way.
        IllegalArgumentException preferred = assertThrows(IllegalArgumentException.class, () ->
                resolve("{" + GROUPS + ", \"intraGroupPreference\": {\"sandy\": {\"mode\": \"PREFERRED\"},"
                        + " \"warm\": {\"mode\": \"PREFERRED\"}}}"));
        assertTrue(preferred.getMessage().contains("biome 'minecraft:desert' is covered by multiple PREFERRED entries"),
                preferred.getMessage());
    }
}

/*
 * Holds built-in defaults: named biome groups, size and width thresholds and per-group policy
 * tables, with helpers that resolve a mix of group names and biome IDs into biome IDs. expandRef
 * matches GROUPS keys case-insensitively and passes anything else through. expandRefs unions those
 * results.
 */
package com.qualetia.algorithm.config;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default configuration values for groups, thresholds, and filter settings.
 */
public final class ConfigDefaults {
    public static final int SIZE_THRESHOLD = 512;
    public static final double WIDTH_THRESHOLD = 2.0;

    private ConfigDefaults() {} // prevent instantiation

    /**
     * Map.of is immutable and rejects duplicate keys at class load; keys stay lowercase because
     * lookups lowercase the ref first.
     */
    public static final Map<String, List<String>> GROUPS = Map.of(
        "rare", List.of("minecraft:mushroom_fields", "minecraft:stony_peaks"),
        "oceans", List.of(
            "minecraft:ocean", "minecraft:warm_ocean", "minecraft:lukewarm_ocean", "minecraft:cold_ocean", "minecraft:frozen_ocean",
            "minecraft:deep_ocean", "minecraft:deep_lukewarm_ocean", "minecraft:deep_cold_ocean", "minecraft:deep_frozen_ocean"),
        "rivers", List.of("minecraft:river", "minecraft:frozen_river"),
        "beaches", List.of("minecraft:beach", "minecraft:snowy_beach", "minecraft:stony_shore")
    );

    public static final List<String> NEVER_REPLACE = List.of("rare");
    public static final List<String> NEVER_USE_AS_REPLACEMENT = List.of("oceans","rivers");
    public static final List<String> ALLOW_INTRA_GROUP_REPLACEMENT = List.of();
    public static final Map<String, Integer> SIZE_THRESHOLD_OVERRIDES = Map.of(
        "beaches", 32,
        "rivers",  48
    );

    /**
     * Keyed by one biome ID rather than a group; stony_shore also belongs to beaches, whose group
     * override in SIZE_THRESHOLD_OVERRIDES is 32.
     */
    public static final Map<String, int[]> SIZE_THRESHOLD_RANGE_OVERRIDES = Map.of(
        "minecraft:stony_shore", new int[]{32, 64}
    );

    public static final Map<String, IntraGroupPreferenceSpec> INTRA_GROUP_PREFERENCE = Map.of(
        "oceans", IntraGroupPreferenceSpec.preferred(8)
    );

    public static final Map<String, List<String>> REQUIRED_BOUNDARY_GROUPS = Map.of(
        "beaches", List.of("oceans", "rivers")
    );

    /**
     * Example: "Oceans" lowercases to a GROUPS key and yields the nine ocean biomes, while
     * "minecraft:plains" matches nothing and comes back alone with its case kept.
     */
    public static List<String> expandRef(String ref) {
        List<String> group = GROUPS.get(ref.toLowerCase());
        return group != null ? group : List.of(ref);
    }

    /**
     * The HashSet drops duplicates, so ["rivers", "minecraft:river"] gives two IDs, and an empty
     * list gives an empty set.
     */
    public static Set<String> expandRefs(List<String> refs) {
        var result = new HashSet<String>();
        for (String ref : refs) result.addAll(expandRef(ref));
        return result;
    }

    public static boolean isGroup(String name) {
        return GROUPS.containsKey(name.toLowerCase());
    }
}

package com.qualetia.algorithm.config;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built-in default configuration values for the biome cleanup algorithm.
 */
public final class ConfigDefaults {

    private ConfigDefaults() {
    }

    // ─── Default values ────────────────────────────────────────────────────────────

    /**
     * Size threshold for noise cell eligibility (pixels).
     */
    public static final int SIZE_THRESHOLD = 512;

    /**
     * Width threshold for noise cell eligibility.
     */
    public static final double WIDTH_THRESHOLD = 2.0;

    // ─── Default biome groups ──────────────────────────────────────────────────

    /**
     * Named biome group definitions.
     *
     * <p>Keys are group names; values are lists of Minecraft biome refs (e.g. "minecraft:ocean").
     */
    public static final Map<String, List<String>> GROUPS = Map.of(
            "rare", List.of("minecraft:mushroom_fields", "minecraft:stony_peaks"),
            "oceans", List.of("minecraft:ocean", "minecraft:warm_ocean",
                    "minecraft:lukewarm_ocean", "minecraft:cold_ocean",
                    "minecraft:frozen_ocean",
                    "minecraft:deep_ocean", "minecraft:deep_lukewarm_ocean",
                    "minecraft:deep_cold_ocean", "minecraft:deep_frozen_ocean"),
            "rivers", List.of("minecraft:river", "minecraft:frozen_river"),
            "beaches", List.of("minecraft:beach", "minecraft:snowy_beach",
                    "minecraft:stony_shore")
    );

    /**
     * Protected biome groups (never sacrificed).
     */
    public static final List<String> NEVER_REPLACE = List.of("rare");

    /**
     * Biome groups that cannot be used as replacement targets, unless both source
     * and target are in the same intra-group replacement group.
     */
    public static final List<String> NEVER_USE_AS_REPLACEMENT = List.of("oceans", "rivers");

    /**
     * Biome groups where intra-group replacement is allowed.
     */
    public static final List<String> ALLOW_INTRA_GROUP_REPLACEMENT = List.of("oceans");

    /**
     * Per-group size threshold overrides.
     */
    public static final Map<String, Integer> SIZE_THRESHOLD_OVERRIDES = Map.of(
            "beaches", 32,
            "rivers", 48
    );

    /**
     * Per-biome size threshold ranges as {@code [min, max]}.
     */
    public static final Map<String, int[]> SIZE_THRESHOLD_RANGE_OVERRIDES = Map.of(
            "minecraft:stony_shore", new int[]{32, 64}
    );

    /**
     * Groups where intra-group replacement is preferred for small noise islands.
     */
    public static final Map<String, IntraGroupPreferenceSpec> INTRA_GROUP_PREFERENCE =
            Map.of("oceans", IntraGroupPreferenceSpec.preferred(8));

    /**
     * Required boundary groups per source group.
     */
    public static final Map<String, List<String>> REQUIRED_BOUNDARY_GROUPS = Map.of(
            "beaches", List.of("oceans", "rivers")
    );

    // ─── Reference / group expansion helpers ───────────────────────────────────

    /**
     * Expands a group name to its biome ID list.
     *
     * <p>Group lookup is case-insensitive. Unknown refs are returned unchanged.
     *
     * @param ref a group name or biome ID
     * @return the biome ID list for that group, or the single ref in a list if not a group
     */
    public static List<String> expandRef(String ref) {
        String name = ref.toLowerCase();
        List<String> group = GROUPS.get(name);
        return group != null ? group : List.of(ref);
    }

    /**
     * Expands a list of references to a flat set of biome IDs.
     *
     * @param refs list of biome IDs or group names
     * @return flat set of all biome IDs for the provided refs
     */
    public static Set<String> expandRefs(List<String> refs) {
        Set<String> result = new HashSet<>();
        for (String ref : refs) {
            result.addAll(expandRef(ref));
        }
        return result;
    }

    /**
     * Returns true if the given string is a named group in {@link #GROUPS}.
     *
     * @param name group name (case-insensitive)
     * @return true for known group names, false otherwise
     */
    public static boolean isGroup(String name) {
        return GROUPS.containsKey(name.toLowerCase());
    }
}

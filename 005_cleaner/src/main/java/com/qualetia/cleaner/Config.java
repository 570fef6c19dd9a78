package com.qualetia.cleaner;

import com.qualetia.algorithm.config.ConfigDefaults;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Cleaner-specific configuration.
 * Controls when the mod runs and its performance characteristics.
 *
 * For algorithm tuning parameters (group assignments, thresholds),
 * see advanced.json in the config directory.
 */
public class Config {

    /**
     * Declared before every other static field because Java runs static initializers in textual
     * order, and each value definition below reads this builder.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ==================== CLEANER CATEGORY ====================

    static {
        // Opens the "cleaner" section, so the keys defined until the matching pop live under it,
        // for example cleaner.enabled. The preprocessing section also defines "enabled", and the
        // two stay distinct only because each sits inside its own push.
        BUILDER.push("cleaner");
    }

    /**
     * Master enable switch.
     * When false, the mod does nothing and chunks generate normally.
     */
    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Enable biome cleaning during world generation")
            .comment("When disabled, the mod does nothing and chunks generate normally")
            .define("enabled", true);

    /**
     * Minimum region size to be considered "stable".
     * Biomes with regions smaller than this will be replaced by neighbors.
     */
    public static final ModConfigSpec.IntValue SIZE_THRESHOLD = BUILDER
            .comment("Minimum region size in quarts (4x4 block areas) for a biome to be stable")
            .comment("Regions smaller than this will be replaced by neighboring biomes")
            .comment("Higher values = more aggressive cleaning, lower values = preserve more small biomes")
            .defineInRange("sizeThreshold", ConfigDefaults.SIZE_THRESHOLD, 1, 1024);

    /**
     * Blacklist of biomes that should never be replaced.
     * Accepts biome IDs or group names from advanced.json.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NEVER_REPLACE = BUILDER
            .comment("Biomes that should never be replaced, even if they form small regions")
            .comment("Accepts biome IDs (e.g., \"minecraft:river\") or group names from advanced.json")
            .defineListAllowEmpty("neverReplace",
                ConfigDefaults.NEVER_REPLACE,
                Config::validateEntry);

    /**
     * Biomes that should never be used as replacement sources.
     * Accepts biome IDs or group names from advanced.json.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NEVER_USE_AS_REPLACEMENT = BUILDER
            .comment("Biomes that should never be used as replacements")
            .comment("Accepts biome IDs (e.g., \"minecraft:ocean\") or group names from advanced.json")
            .defineListAllowEmpty("neverUseAsReplacement",
                ConfigDefaults.NEVER_USE_AS_REPLACEMENT,
                Config::validateEntry);

    /**
     * Groups whose biomes are allowed to replace each other.
     *
     * Accepts group names ONLY (must be defined in advanced.json).
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOW_INTRA_GROUP_REPLACEMENT = BUILDER
            .comment("Groups whose biomes are allowed to replace each other (legality only).")
            .comment("For richer behaviour \u2014 preserve mid-sized regions of the group, with an")
            .comment("optional small-region fallback \u2014 use intraGroupPreference in advanced.json.")
            .comment("Accepts group names ONLY (must be defined in advanced.json).")
            .defineListAllowEmpty("allowIntraGroupReplacement",
                ConfigDefaults.ALLOW_INTRA_GROUP_REPLACEMENT,
                Config::validateEntry);

    static {
        // Closes the "cleaner" section. Without this pop, the "preprocessing" push below would
        // nest under it, producing paths like cleaner.preprocessing.enabled.
        BUILDER.pop();
    }

    // ==================== PREPROCESSING CATEGORY ====================

    static {
        // Opens the "preprocessing" section, so its "enabled" key becomes preprocessing.enabled.
        BUILDER.push("preprocessing");
    }

    /**
     * Enable async preprocessing.
     */
    public static final ModConfigSpec.BooleanValue PREPROCESSING_ENABLED = BUILDER
            .comment("Enable async chunk preprocessing to warm caches ahead of chunk generation")
            .comment("This reduces the mod's performance impact by pre-computing results")
            .define("enabled", true);

    /**
     * Number of warmup worker threads.
     *
     * Set to 0 for auto-detection based on CPU count.
     */
    public static final ModConfigSpec.IntValue PREPROCESSING_THREAD_COUNT = BUILDER
            .comment("Number of worker threads for preprocessing")
            .comment("Set to 0 for auto-detection (availableProcessors / 4)")
            .defineInRange("threadCount", 0, 0, 16);

    /**
     * Total memory budget in MB for algorithm caches (NoiseCache, WidthCache, StabilityCache).
     */
    public static final ModConfigSpec.IntValue CACHE_MEMORY_MB = BUILDER
            .comment("Total memory budget in MB for algorithm caches")
            .comment("The system distributes this across NoiseCache, WidthCache, and StabilityCache")
            .comment("Higher values allow more cache entries, reducing computation but using more RAM")
            .defineInRange("cacheMemoryMB", 128, 32, 512);

    static {
        // Every push must be popped before SPEC is built below, and SPEC must stay after all
        // definitions, since values defined after build() would not be part of the spec.
        BUILDER.pop();
    }

    // ==================== PATHS ====================

    /**
     * Path to advanced config file (contains biome group assignments).
     */
    public static final String ADVANCED_CONFIG_PATH = "config/biomecleaner/advanced.json";

    // ==================== BUILD SPEC ====================

    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Validates a config entry is a non-blank string.
     */
    private static boolean validateEntry(Object obj) {
        // Rejects non-string elements, empty strings and whitespace-only strings. Whether an entry
        // names a real biome or a group from advanced.json is not checked here.
        return obj instanceof String s && !s.isBlank();
    }
}

/*
 * Loads and saves the cleaner's common settings as pretty-printed JSON under the game directory
 * and serves them through static getters. load creates the config directory if needed. If the file
 * is missing, load writes the current values as defaults. Otherwise it overrides only the settings
 * present in the file. Read errors and JSON syntax errors are logged and leave every value as it
 * was.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.config.ConfigDefaults;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class Config {

    public static final String ADVANCED_CONFIG_PATH = "config/biomecleaner/advanced.json";

    /**
     * Resolved against the game directory in both load and save.
     */
    private static final String CONFIG_PATH = "config/biomecleaner/common.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static boolean enabled = true;
    private static int sizeThreshold = ConfigDefaults.SIZE_THRESHOLD;
    /**
     * Starts as the ConfigDefaults list itself. Getters return whichever list is current without
     * copying, so callers share it.
     */
    private static List<String> neverReplace = ConfigDefaults.NEVER_REPLACE;
    private static List<String> neverUseAsReplacement = ConfigDefaults.NEVER_USE_AS_REPLACEMENT;
    private static List<String> allowIntraGroupReplacement = ConfigDefaults.ALLOW_INTRA_GROUP_REPLACEMENT;
    private static boolean preprocessingEnabled = true;
    private static int preprocessingThreadCount = 0;
    private static int cacheMemoryMB = 0;

    private Config() {}

    public static void load() {
        Path configPath = FabricLoader.getInstance().getGameDir().resolve(CONFIG_PATH);

        try {
            // Create config directory if needed
            Path parent = configPath.getParent();
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }

            // On first run the in-memory values, which are the defaults unless changed, are
            // written out.
            if (!Files.exists(configPath)) {
                save(); // Write default config
                CleanerMod.LOGGER.info("Created default config at: {}", configPath);
            } else {
                String content = Files.readString(configPath);
                ConfigData data = GSON.fromJson(content, ConfigData.class);
                // fromJson yields null for input with no JSON value, such as an empty file; every
                // setting then keeps its current value.
                if (data != null) {
                    // Each field is applied only when present, so a file with a subset of keys
                    // keeps the defaults for the rest. Malformed JSON or wrong value types make
                    // fromJson throw before any field is assigned.
                    if (data.enabled != null) enabled = data.enabled;
                    if (data.sizeThreshold != null) sizeThreshold = data.sizeThreshold;
                    if (data.neverReplace != null) neverReplace = data.neverReplace;
                    if (data.neverUseAsReplacement != null) neverUseAsReplacement = data.neverUseAsReplacement;
                    if (data.allowIntraGroupReplacement != null) allowIntraGroupReplacement = data.allowIntraGroupReplacement;
                    if (data.preprocessingEnabled != null) preprocessingEnabled = data.preprocessingEnabled;
                    if (data.preprocessingThreadCount != null) preprocessingThreadCount = data.preprocessingThreadCount;
                    if (data.cacheMemoryMB != null) cacheMemoryMB = data.cacheMemoryMB;
                }
                CleanerMod.LOGGER.info("Loaded config from: {}", configPath);
            }
        } catch (IOException | JsonSyntaxException e) {
            CleanerMod.LOGGER.warn("Failed to load config, using defaults: {}", e.getMessage());
        }
    }

    /**
     * Writes the current values. It does not create the directory, so a write before load has
     * created it fails and is only logged.
     */
    public static void save() {
        Path configPath = FabricLoader.getInstance().getGameDir().resolve(CONFIG_PATH);

        try {
            ConfigData data = new ConfigData();
            data.enabled = enabled;
            data.sizeThreshold = sizeThreshold;
            data.neverReplace = new ArrayList<>(neverReplace);
            data.neverUseAsReplacement = new ArrayList<>(neverUseAsReplacement);
            data.allowIntraGroupReplacement = new ArrayList<>(allowIntraGroupReplacement);
            data.preprocessingEnabled = preprocessingEnabled;
            data.preprocessingThreadCount = preprocessingThreadCount;
            data.cacheMemoryMB = cacheMemoryMB;

            String content = GSON.toJson(data);
            Files.writeString(configPath, content);
        } catch (IOException e) {
            CleanerMod.LOGGER.warn("Failed to save config: {}", e.getMessage());
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getSizeThreshold() {
        return sizeThreshold;
    }

    public static List<String> getNeverReplace() {
        return neverReplace;
    }

    public static List<String> getNeverUseAsReplacement() {
        return neverUseAsReplacement;
    }

    public static List<String> getAllowIntraGroupReplacement() {
        return allowIntraGroupReplacement;
    }

    public static boolean isPreprocessingEnabled() {
        return preprocessingEnabled;
    }

    public static int getPreprocessingThreadCount() {
        return preprocessingThreadCount;
    }

    public static int getCacheMemoryMB() {
        return cacheMemoryMB;
    }

    /**
     * Boxed types so a key missing from the JSON stays null and can be told apart from false or 0.
     */
    private static class ConfigData {
        Boolean enabled;
        Integer sizeThreshold;
        List<String> neverReplace;
        List<String> neverUseAsReplacement;
        List<String> allowIntraGroupReplacement;
        Boolean preprocessingEnabled;
        Integer preprocessingThreadCount;
        Integer cacheMemoryMB;
    }
}

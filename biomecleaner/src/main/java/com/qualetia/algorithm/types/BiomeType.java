package com.qualetia.algorithm.types;

/**
 * Runtime biome handle. Implemented by {@link DynamicBiomeType};
 * callers should obtain instances via {@link BiomeRegistry#get(String)} rather
 * than constructing them.
 */
public interface BiomeType {
    int getId();

    String getMinecraftId();

    /**
     * Orders by registry id, which is sorted Minecraft-id order within one registry.
     */
    static int sortKey(BiomeType biome) {
        return biome.getId();
    }
}

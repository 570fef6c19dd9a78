package com.qualetia.algorithm.types;

import java.util.Objects;

/**
 * Single {@link BiomeType} implementation. Identity is the Minecraft biome id;
 * the integer id is just a registry-local dense index for fast lookups.
 */
public final class DynamicBiomeType implements BiomeType {
    private final int id;
    private final String minecraftId;

    public DynamicBiomeType(int id, String minecraftId) {
        this.id = id;
        this.minecraftId = Objects.requireNonNull(minecraftId, "minecraftId must not be null");
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getMinecraftId() {
        return minecraftId;
    }

    /** {@link #getMinecraftId()} without the "minecraft:" prefix, for display. */
    public String getSimpleName() {
        // "minecraft:plains" becomes "plains". IDs in other namespaces are returned unchanged.
        return minecraftId.startsWith("minecraft:")
                ? minecraftId.substring("minecraft:".length())
                : minecraftId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BiomeType)) return false;
        return minecraftId.equals(((BiomeType) o).getMinecraftId());
    }

    @Override
    public int hashCode() {
        return minecraftId.hashCode();
    }

    @Override
    public String toString() {
        return minecraftId;
    }
}

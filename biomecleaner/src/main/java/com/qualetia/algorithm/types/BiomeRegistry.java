/*
 * Builds a fixed lookup from biome id strings to BiomeType handles, numbering them densely from
 * zero in sorted string order so the same id set always yields the same numbers. get rejects ids
 * it does not know, while getOrNull and contains check without throwing.
 */
package com.qualetia.algorithm.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiomeRegistry {
    private final Map<String, BiomeType> byMinecraftId;
    private final List<BiomeType> allBiomes;

    /**
     * Construct a registry from biome IDs. They're collected, sorted
     * lexicographically (so IDs are deterministic given the same input set),
     * and assigned 0..N-1 in that order.
     */
    public BiomeRegistry(Collection<String> minecraftIds) {
        List<String> sorted = new ArrayList<>(minecraftIds);
        // Sorting before numbering makes ids independent of the input's iteration order, so {"b",
        // "a"} gives a=0 and b=1.
        Collections.sort(sorted);

        Map<String, BiomeType> byIdMap = new HashMap<>();
        List<BiomeType> biomeList = new ArrayList<>();

        for (int id = 0; id < sorted.size(); id++) {
            String mcId = sorted.get(id);
            BiomeType biome = new DynamicBiomeType(id, mcId);
            byIdMap.put(mcId, biome);
            biomeList.add(biome);
        }

        // Both views are wrapped unmodifiable, so getAllBiomes can hand out its list without
        // callers adding or removing entries.
        this.byMinecraftId = Collections.unmodifiableMap(byIdMap);
        this.allBiomes = Collections.unmodifiableList(biomeList);
    }

    public BiomeType get(String minecraftId) {
        BiomeType biome = byMinecraftId.get(minecraftId);
        // Unlike getOrNull, an unknown or null id fails at once here.
        if (biome == null) {
            throw new IllegalArgumentException("Unknown biome: " + minecraftId);
        }
        return biome;
    }

    public BiomeType getOrNull(String minecraftId) {
        return byMinecraftId.get(minecraftId);
    }

    public boolean contains(String minecraftId) {
        return byMinecraftId.containsKey(minecraftId);
    }

    public List<BiomeType> getAllBiomes() {
        return allBiomes;
    }

    public int size() {
        return allBiomes.size();
    }
}

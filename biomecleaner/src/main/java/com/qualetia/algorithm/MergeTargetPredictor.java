/*
 * Picks the biome a region would merge into from per-biome counts of boundary contacts. Labels the
 * config rules out are skipped, and so are labels with a max size threshold. A never-replace label
 * is also skipped unless it shares an intra-group with the region's biome. The highest count wins.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;

import java.util.Map;
import java.util.Set;

public final class MergeTargetPredictor {
    private MergeTargetPredictor() {}

    public static BiomeType predict(Map<BiomeType, Integer> boundaryCounts, BiomeType regionBiome, Config config) {
        Set<BiomeType> neverReplace = config.getNeverReplace();
        BiomeType target = null;
        int bestCount = -1;
        int bestKey = Integer.MAX_VALUE;

        for (Map.Entry<BiomeType, Integer> e : boundaryCounts.entrySet()) {
            BiomeType label = e.getKey();
            if (!config.isLegalReplacementLabel(regionBiome, label)) {
                continue;
            }
            if (config.hasMaxSizeThresholdForBiome(label)) {
                continue;
            }
            if (neverReplace.contains(label) && !config.areInSameIntraGroup(regionBiome, label)) {
                continue;
            }
            int c = e.getValue();
            int k = Helpers.biomeSortKey(label);
            // Ties go to the smaller sort key, so the choice does not depend on map order; for
            // example, counts 5 and 5 with keys 7 and 3 pick key 3. The result stays null when the
            // map is empty or every label is filtered.
            if (c > bestCount || (c == bestCount && k < bestKey)) {
                target = label;
                bestCount = c;
                bestKey = k;
            }
        }
        return target;
    }
}

/*
 * Holds a planned outcome for an oversized region: its quarts, the quarts kept as they are, a
 * replacement target per shell quart, shell component sizes, and a verification flag.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.types.BiomeType;

import java.util.Collections;
import java.util.Map;

public record OversizedRegionPlan(
        LongOpenHashSet regionQuarts,
        LongOpenHashSet keepQuarts,
        Map<Long, BiomeType> shellTargets,
        Map<Long, Integer> shellComponentSizes,
        boolean fullyVerified
) {
    /**
     * Takes frozen copies of both sets and wraps both maps in unmodifiable views.
     */
    public OversizedRegionPlan freezeForSeal() {
        return new OversizedRegionPlan(
                regionQuarts.frozenCopy(),
                keepQuarts.frozenCopy(),
                Collections.unmodifiableMap(shellTargets),
                Collections.unmodifiableMap(shellComponentSizes),
                fullyVerified
        );
    }
}

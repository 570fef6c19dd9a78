package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.types.BiomeType;

import java.util.List;
import java.util.Map;

/**
 * Snapshot of one region's processing-relevant facts: its quarts, boundary contacts and neighbour
 * counts, whether the scan completed, and the parameters the scan was made with.
 */
public record RegionSnapshot(
        LongOpenHashSet regionQuarts,
        List<BoundaryContact> boundaryContacts,
        Map<BiomeType, Integer> boundaryNeighborCounts,
        boolean complete,
        int exploredSize,
        // Identity key of this region.
        long regionKey,
        int minInclusive,
        int maxInclusiveOrMinusOne,
        // Topology mode used for this snapshot's scan.
        CanonicalRegionScanner.TopologyMode topologyMode,
        // Whether a replacement was forced for this region.
        boolean forcedReplacement) {
}

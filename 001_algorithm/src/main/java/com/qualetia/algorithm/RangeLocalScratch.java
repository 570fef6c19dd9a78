/*
 * Holds reusable working collections for one range pass, emptied by reset between uses, plus a
 * long array that grows on demand.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.types.BiomeType;

import java.util.HashMap;
import java.util.Map;

public final class RangeLocalScratch {

    final LongOpenHashSet regionQuarts        = new LongOpenHashSet(64);
    final BoundaryContactBuffer boundaryContacts = new BoundaryContactBuffer();
    final Map<BiomeType, Integer> boundaryNeighborCounts = new HashMap<>();
    long[] stablePublishKeys = new long[64];
    final LongOpenHashSet scanEnqueued = new LongOpenHashSet(64);

    /**
     * Leaves the stablePublishKeys array as it is, so callers must overwrite any slots they read.
     */
    void reset() {
        regionQuarts.clear();
        boundaryContacts.clear();
        boundaryNeighborCounts.clear();
        scanEnqueued.clear();
    }

    long[] stablePublishKeys(int required) {
        if (stablePublishKeys.length < required) {
            // Grows to at least double the length, e.g. 64 with 100 required gives 128; the old
            // contents are not copied.
            stablePublishKeys = new long[Math.max(required, stablePublishKeys.length * 2)];
        }
        return stablePublishKeys;
    }
}

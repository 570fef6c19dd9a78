/*
 * Reusable working storage for region scans and batch publishing, so each exploration does not
 * allocate fresh collections. reset clears the collections between uses. The fixed-size direction
 * arrays and the growable publish buffer are left as they are.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.LongArrayFIFOQueue;
import com.qualetia.algorithm.cache.LongHeapPriorityQueue;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.types.BiomeType;

import java.util.HashMap;
import java.util.Map;

public final class RangeLocalScratch {
    final LongOpenHashSet regionQuarts = new LongOpenHashSet(64);
    final BoundaryContactBuffer boundaryContacts = new BoundaryContactBuffer();
    final Map<BiomeType, Integer> boundaryNeighborCounts = new HashMap<>();
    long[] stablePublishKeys = new long[64];

    final LongOpenHashSet scanEnqueued = new LongOpenHashSet(64);
    final LongArrayFIFOQueue phase1Queue = new LongArrayFIFOQueue(64);
    final LongHeapPriorityQueue scanFrontier = new LongHeapPriorityQueue(Helpers::comparePackedQuarts);
    final long[] phase1Ortho = new long[4];
    final long[] scanOrtho = new long[4];
    final long[] scanDiag = new long[4];

    void reset() {
        regionQuarts.clear();
        boundaryContacts.clear();
        boundaryNeighborCounts.clear();
        scanEnqueued.clear();
        phase1Queue.clear();
        scanFrontier.clear();
    }

    /**
     * Grows the buffer to at least the required length, at least doubling it. For example, from 64
     * a request of 100 gives 128 and a request of 300 gives 300. The returned array may be longer
     * than requested and still hold stale keys past that point.
     */
    long[] stablePublishKeys(int required) {
        if (stablePublishKeys.length < required) {
            stablePublishKeys = new long[Math.max(required, stablePublishKeys.length * 2)];
        }
        return stablePublishKeys;
    }
}

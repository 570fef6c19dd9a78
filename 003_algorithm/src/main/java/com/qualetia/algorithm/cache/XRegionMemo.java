/*
 * Memoizes sealed per-region outcomes under region keys and maps each packed quart back to the key
 * of the region that claimed it. seal writes the quart index first and then the outcome, both with
 * putIfAbsent, so the first sealing of a key or quart is kept. computeOrGetAbsorberSet needs the
 * target region already sealed with a size maximum. It walks the target's neighbours to find small
 * regions of other biomes, ranks them by size and greedily admits them within an overflow
 * allowance. The resulting absorber set is cached per target region and biome, and later cache
 * hits re-warm the same regions in the noise cache.
 */
package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.CanonicalRegionScanner;
import com.qualetia.algorithm.Helpers;
import com.qualetia.algorithm.OversizedRegionPlan;
import com.qualetia.algorithm.RangeLocalScratch;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memo of sealed region outcomes, indexed by region key and by the
 * packed quarts belonging to each region.
 */
public final class XRegionMemo {
    private final ConcurrentHashMap<Long, XRegionEntry> primary = new ConcurrentHashMap<>();
    /**
     * Maps packed quart to region key; a quart stays with the first region sealed over it.
     */
    private final ConcurrentHashMap<Long, Long> secondary = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, XRegionEntry.Sealed>>
        absorberSetsByTargetAndBiome = new ConcurrentHashMap<>();
    /**
     * Results of regionQuartsFromSecondary, computed once per key, so quarts indexed for that key
     * afterwards do not show up here.
     */
    private final ConcurrentHashMap<Long, LongOpenHashSet> reconstructedRegionQuartsMemo =
        new ConcurrentHashMap<>();

    public XRegionEntry get(long regionKey) {
        return primary.get(regionKey);
    }

    public Long lookupRegionKey(long packedQuart) {
        return secondary.get(packedQuart);
    }

    /**
     * Because seal fills the quart index before the outcome, a concurrent reader can find a region
     * key here and still get null from primary.
     */
    public XRegionEntry getByQuart(long packedQuart) {
        Long regionKey = secondary.get(packedQuart);
        if (regionKey == null) return null;
        return primary.get(regionKey);
    }

    /**
     * Records the outcome under the region key and registers the
     * region's quart set as a secondary index. Existing entries are
     * kept.
     */
    public void seal(long regionKey, XRegionOutcome outcome,
                     LongOpenHashSet regionQuarts) {
        // With null quarts only the outcome is stored, and lookups by quart will not find this
        // region.
        if (regionQuarts != null) {
            Long boxed = regionKey;
            regionQuarts.forEach(q -> secondary.putIfAbsent(q, boxed));
        }
        primary.putIfAbsent(regionKey, new XRegionEntry.Sealed(outcome));
    }

    public LongOpenHashSet regionQuartsFromSecondary(long regionKey) {
        // Scans every secondary entry, so the cost grows with all sealed quarts, but it is paid
        // once per key; a key with no quarts yields an empty set that is memoized too.
        return reconstructedRegionQuartsMemo.computeIfAbsent(regionKey, kb -> {
            long k = kb;
            LongOpenHashSet out = new LongOpenHashSet(16);
            for (Map.Entry<Long, Long> e : secondary.entrySet()) {
                if (e.getValue().longValue() == k) out.add(e.getKey().longValue());
            }
            return out;
        });
    }

    public void clearAll() {
        primary.clear();
        secondary.clear();
        absorberSetsByTargetAndBiome.clear();
        reconstructedRegionQuartsMemo.clear();
    }

    public XRegionEntry.Sealed getAbsorberSet(long targetRegionKey, int biomeId) {
        ConcurrentHashMap<Integer, XRegionEntry.Sealed> inner =
            absorberSetsByTargetAndBiome.get(targetRegionKey);
        // Null when either the target region or the biome slot is absent.
        if (inner == null) return null;
        return inner.get(biomeId);
    }

    /**
     * Stores the supplied {@link XRegionOutcome.AbsorberSet} under
     * {@code (targetRegionKey, biomeId)} and returns the canonical set
     * (the caller's if the slot was empty, the existing entry's if it
     * had been populated concurrently).
     */
    public XRegionOutcome.AbsorberSet sealAbsorberSet(long targetRegionKey, int biomeId,
                                              XRegionOutcome.AbsorberSet absorberSet) {
        // computeIfAbsent creates the inner map atomically and the inner putIfAbsent lets exactly
        // one absorber set win a race.
        ConcurrentHashMap<Integer, XRegionEntry.Sealed> inner =
            absorberSetsByTargetAndBiome.computeIfAbsent(targetRegionKey, k -> new ConcurrentHashMap<>());
        XRegionEntry.Sealed prior = inner.putIfAbsent(biomeId,
            new XRegionEntry.Sealed(absorberSet));
        if (prior == null) return absorberSet;
        // The cast holds because this method is the only writer of absorber slots and always
        // stores an AbsorberSet.
        return (XRegionOutcome.AbsorberSet) prior.outcome();
    }

    public XRegionOutcome.AbsorberSet computeOrGetAbsorberSet(
            long targetRegionKey, BiomeType targetBiome,
            LongOpenHashSet targetRegionQuarts,
            Caches caches, Config config) {
        int biomeId = targetBiome.getId();

        XRegionEntry.Sealed existing = getAbsorberSet(targetRegionKey, biomeId);
        if (existing != null) {
            var hit = (XRegionOutcome.AbsorberSet) existing.outcome();
            // A hit replays the noise warming so the cache ends up warmed the same way as when the
            // set was first built.
            replayAbsorberSetWarm(hit, caches);
            return hit;
        }

        XRegionEntry targetEntry = primary.get(targetRegionKey);
        // Gives null if the target was never sealed or was sealed as NoMaxStable or AbsorberSet,
        // since those carry no maximum size.
        if (!(targetEntry instanceof XRegionEntry.Sealed st)) return null;
        int targetComponentSize;
        int targetMaxInclusive;
        XRegionOutcome targetOutcome = st.outcome();
        if (targetOutcome instanceof XRegionOutcome.OversizedPlan op) {
            // For an oversized region the component size is the number of quarts the plan keeps.
            targetComponentSize = op.plan().keepQuarts().size();
            targetMaxInclusive = op.maxInclusive();
        } else if (targetOutcome instanceof XRegionOutcome.InRangeStable irs) {
            targetComponentSize = irs.componentSize();
            targetMaxInclusive = irs.maxInclusive();
        } else {
            return null;
        }

        // Every target quart is visited, interior ones included, since their neighbours inside the
        // target are skipped below; sorting fixes the visiting order no matter how the hash set
        // iterates.
        int perimeterSize = targetRegionQuarts.size();
        long[] perimSorted = new long[perimeterSize];
        final int[] cursor = {0};
        targetRegionQuarts.forEach(q -> perimSorted[cursor[0]++] = q);
        Arrays.sort(perimSorted);

        // Collects every quart of each absorber found, so later neighbours lying in the same
        // absorber skip a rescan.
        LongOpenHashSet alreadyInAbsorber = new LongOpenHashSet(Math.max(16, 2 * perimeterSize));
        LongOpenHashSet seenAbsorberKeys = new LongOpenHashSet(16);
        List<long[]> absorberEntries = new ArrayList<>();

        long[] neighbors = new long[4];
        RangeLocalScratch scratch = new RangeLocalScratch();
        NoiseCache noise = caches.getNoise();

        for (long q : perimSorted) {
            Helpers.getSortedNeighborsPacked(q, neighbors);
            for (long n : neighbors) {
                if (targetRegionQuarts.contains(n)) continue;
                if (alreadyInAbsorber.contains(n)) continue;

                // Skip neighbors whose region is already InRangeStable, NoMaxStable,
                // or OversizedPlan in memo.
                Long knownKey = secondary.get(n);
                if (knownKey != null) {
                    XRegionEntry sealedN = primary.get(knownKey);
                    if (sealedN instanceof XRegionEntry.Sealed sn) {
                        var so = sn.outcome();
                        if (so instanceof XRegionOutcome.InRangeStable) continue;
                        if (so instanceof XRegionOutcome.NoMaxStable) continue;
                        if (so instanceof XRegionOutcome.OversizedPlan) continue;
                    }
                }

                int nx = Helpers.unpackX(n);
                int nz = Helpers.unpackZ(n);
                BiomeType nBiome = noise.getBiome(nx, nz);
                // A neighbour of the target's own biome is not an absorber.
                if (nBiome.equals(targetBiome)) continue;

                int nMin = config.getSizeThresholdForBiome(nBiome);
                CanonicalRegionScanner.Result scan = CanonicalRegionScanner.scanMinOnly(
                    n, nBiome, caches, config, nMin, scratch);

                // Only regions the scanner classifies as SMALL under their biome's threshold
                // become absorber candidates.
                if (scan.classification() != CanonicalRegionScanner.Classification.SMALL) continue;

                long nRegionKey = scan.snapshot().regionKey();
                int nSize = scan.snapshot().exploredSize();
                // Skips a region key already recorded, so each absorber appears once.
                if (!seenAbsorberKeys.add(nRegionKey)) continue;

                absorberEntries.add(new long[]{nRegionKey, nSize});
                // The absorber's region-quart set was just walked; hand it
                // to the noise cache for later warming by region key.
                LongOpenHashSet frozenQuarts = scan.snapshot().regionQuarts().frozenCopy();
                noise.recordRegionQuartsForWarming(nRegionKey, frozenQuarts);
                frozenQuarts.forEach(alreadyInAbsorber::add);
            }
        }

        // Orders by size descending, then region key ascending; for (key 7, size 3), (key 2, size
        // 3), (key 5, size 9) the order is 5, 2, 7.
        absorberEntries.sort((a, b) -> {
            int c = Long.compare(b[1], a[1]);
            if (c != 0) return c;
            return Long.compare(a[0], b[0]);
        });

        int count = absorberEntries.size();
        long[] sortedAbsorberRegionKeys = new long[count];
        int[] sortedAbsorberSizes = new int[count];
        for (int i = 0; i < count; i++) {
            long[] e = absorberEntries.get(i);
            sortedAbsorberRegionKeys[i] = e[0];
            sortedAbsorberSizes[i] = (int) e[1];
        }

        // The allowance is the smaller of the configured soft overflow and the target's headroom;
        // with max 40, size 35 and config 8 it is min(8, 5) = 5, and a target at or above its max
        // gets 0.
        int allowance = Math.min(
            config.softOverflowAllowance(),
            Math.max(0, targetMaxInclusive - targetComponentSize)
        );

        LongOpenHashSet admitted = new LongOpenHashSet(Math.max(16, count));
        int cumSum = 0;
        // Greedy fit that keeps going after a miss: with allowance 5 and sizes 4, 3, 1, size 4 is
        // admitted (sum 4), 3 is skipped (7 > 5) and 1 is admitted (sum 5).
        for (int i = 0; i < count; i++) {
            int s = sortedAbsorberSizes[i];
            if (cumSum + s <= allowance) {
                admitted.add(sortedAbsorberRegionKeys[i]);
                cumSum += s;
            }
        }

        LongOpenHashSet frozenAdmitted = admitted.frozenCopy();

        var built = new XRegionOutcome.AbsorberSet(
            targetRegionKey,
            targetComponentSize,
            targetMaxInclusive,
            allowance,
            sortedAbsorberRegionKeys,
            sortedAbsorberSizes,
            frozenAdmitted,
            cumSum
        );
        // If another thread sealed first, its set is returned and this one is dropped; the noise
        // warming recorded above stays in place.
        return sealAbsorberSet(targetRegionKey, biomeId, built);
    }

    public void replayAbsorberSetWarm(XRegionOutcome.AbsorberSet absorberSet, Caches caches) {
        NoiseCache noise = caches.getNoise();
        // Warms every candidate absorber region, admitted or not.
        for (long k : absorberSet.sortedAbsorberRegionKeys()) {
            noise.warmRegionByKey(k);
        }
    }

    public sealed interface XRegionEntry permits XRegionEntry.Sealed {
        record Sealed(XRegionOutcome outcome) implements XRegionEntry {}
    }

    public sealed interface XRegionOutcome
        permits XRegionOutcome.OversizedPlan,
                XRegionOutcome.InRangeStable,
                XRegionOutcome.NoMaxStable,
                XRegionOutcome.AbsorberSet {

        record OversizedPlan(OversizedRegionPlan plan, long regionKey, int maxInclusive)
            implements XRegionOutcome {}

        record InRangeStable(BiomeType biome, int componentSize, int maxInclusive, long regionKey,
                     LongOpenHashSet regionQuarts) implements XRegionOutcome {}

        record NoMaxStable(BiomeType biome, int componentSize, long regionKey) implements XRegionOutcome {}

        /**
         * The key and size arrays are parallel and sorted in the ranking order;
         * totalAdmittedQuarts is the sum of admitted sizes and never exceeds
         * softOverflowAllowance.
         */
        record AbsorberSet(long targetRegionKey, int targetComponentSize,
                   int targetMaxInclusive, int softOverflowAllowance,
                   long[] sortedAbsorberRegionKeys, int[] sortedAbsorberSizes,
                   LongOpenHashSet admittedAbsorberKeys, int totalAdmittedQuarts) implements XRegionOutcome {}
    }
}

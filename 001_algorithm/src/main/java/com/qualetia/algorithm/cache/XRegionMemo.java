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
 * Memo of sealed region outcomes.
 *
 * <p>Holds a primary map (region key → entry), a secondary reverse lookup (region quart → region key),
 * per-target absorber sets keyed by target region key and biome id, and a memo of region quart sets
 * reconstructed from the secondary map. All maps are concurrent-safe.
 */
public final class XRegionMemo {

    private final ConcurrentHashMap<Long, XRegionEntry> primary = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Long> secondary = new ConcurrentHashMap<>();

    /** Sealed absorber sets, keyed by target region key and then by the target biome id. */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, XRegionEntry.Sealed>> absorberSetsByTargetAndBiome =
        new ConcurrentHashMap<>();

    /** Region quart sets rebuilt from the secondary map, keyed by region key. */
    private final ConcurrentHashMap<Long, LongOpenHashSet> reconstructedRegionQuartsMemo =
        new ConcurrentHashMap<>();

    public sealed interface XRegionEntry permits XRegionEntry.Sealed {

        /** The seal for this anchor is complete. Readers match on the carried outcome. */
        record Sealed(XRegionOutcome outcome) implements XRegionEntry {}
    }

    /** Sealed outcome types. Sealed permits set is exhaustive; pattern-match is exhaustive by compiler. */
    public sealed interface XRegionOutcome
            permits XRegionOutcome.OversizedPlan, XRegionOutcome.InRangeStable, XRegionOutcome.NoMaxStable,
            XRegionOutcome.AbsorberSet {

        /** The region was declared oversized; carries its {@link OversizedRegionPlan}. */
        record OversizedPlan(OversizedRegionPlan plan, long regionKey, int maxInclusive)
                implements XRegionOutcome {}

        /**
         * The region is stable and in range. maxInclusive is the stored y_max value;
         * {@code regionQuarts} holds the region's quarts.
         */
        record InRangeStable(BiomeType biome, int componentSize, int maxInclusive, long regionKey,
                             LongOpenHashSet regionQuarts)
                implements XRegionOutcome {}

        /** The region is stable and has no max value. */
        record NoMaxStable(BiomeType biome, int componentSize, long regionKey)
                implements XRegionOutcome {}

        /**
         * Small neighboring regions of a target region, sorted by region key, together with the
         * subset admitted within the soft overflow allowance and their total quart count.
         */
        record AbsorberSet(long targetRegionKey, int targetComponentSize, int targetMaxInclusive,
                           int softOverflowAllowance, long[] sortedAbsorberRegionKeys, int[] sortedAbsorberSizes,
                           LongOpenHashSet admittedAbsorberKeys, int totalAdmittedQuarts)
                implements XRegionOutcome {}

    }

    /** Direct accessor. Returns null when absent. */
    public XRegionEntry get(long regionKey) {
        return primary.get(regionKey);
    }

    /** Direct secondary lookup — region-quart → region key. Returns null when absent. */
    public Long lookupRegionKey(long packedQuart) {
        return secondary.get(packedQuart);
    }

    /** Looks up the entry of the region containing the given quart. Returns null when absent. */
    public XRegionEntry getByQuart(long packedQuart) {
        Long regionKey = secondary.get(packedQuart);
        if (regionKey == null) return null;
        return primary.get(regionKey);
    }

    /** Seals an outcome under the supplied region key. Populates secondary[q] → regionKey for
     *  every quart in regionQuarts (putIfAbsent per quart). putIfAbsent on primary[regionKey]
     *  protects against concurrent re-seal. */
    public void seal(long regionKey, XRegionOutcome outcome, LongOpenHashSet regionQuarts) {
        if (regionQuarts != null) {
            Long boxed = regionKey;
            regionQuarts.forEach(q -> secondary.putIfAbsent(q, boxed));
        }
        primary.putIfAbsent(regionKey, new XRegionEntry.Sealed(outcome));
    }

    /** Collects every quart mapped to the region key in the secondary map; the result is memoized. */
    public LongOpenHashSet regionQuartsFromSecondary(long regionKey) {
        return reconstructedRegionQuartsMemo.computeIfAbsent(regionKey, boxedKey -> {
            long key = boxedKey;
            LongOpenHashSet out = new LongOpenHashSet(16);
            for (Map.Entry<Long, Long> e : secondary.entrySet()) {
                if (e.getValue().longValue() == key) {
                    out.add(e.getKey().longValue());
                }
            }
            return out;
        });
    }

    /** Clears all caches. */
    public void clearAll() {
        primary.clear();
        secondary.clear();
        absorberSetsByTargetAndBiome.clear();
        reconstructedRegionQuartsMemo.clear();
    }

    /** Returns the sealed absorber set for the target and biome, or null when absent. */
    public XRegionEntry.Sealed getAbsorberSet(long targetRegionKey, int biomeId) {
        ConcurrentHashMap<Integer, XRegionEntry.Sealed> inner = absorberSetsByTargetAndBiome.get(targetRegionKey);
        if (inner == null) return null;
        return inner.get(biomeId);
    }

    /** Seals the absorber set unless one is already present; returns whichever set won. */
    public XRegionOutcome.AbsorberSet sealAbsorberSet(long targetRegionKey, int biomeId,
            XRegionOutcome.AbsorberSet absorberSet) {
        ConcurrentHashMap<Integer, XRegionEntry.Sealed> inner = absorberSetsByTargetAndBiome.computeIfAbsent(
                targetRegionKey, k -> new ConcurrentHashMap<>());
        XRegionEntry.Sealed prior = inner.putIfAbsent(biomeId, new XRegionEntry.Sealed(absorberSet));
        if (prior == null) {
            return absorberSet;
        }
        return (XRegionOutcome.AbsorberSet) prior.outcome();
    }

    /**
     * Returns the memoized absorber set for the target region, or builds and seals it. The target
     * must already be sealed as OversizedPlan or InRangeStable; otherwise null is returned.
     * Neighbors outside the target that belong to a stable or oversized sealed region are skipped;
     * the remaining neighbors of another biome are scanned and SMALL regions become absorbers.
     * Absorbers are admitted in region-key order while the running size stays within the soft
     * overflow allowance.
     */
    public XRegionOutcome.AbsorberSet computeOrGetAbsorberSet(long targetRegionKey, BiomeType targetBiome,
            LongOpenHashSet targetRegionQuarts, Caches caches, Config config) {
        int biomeId = targetBiome.getId();
        XRegionEntry.Sealed existing = getAbsorberSet(targetRegionKey, biomeId);
        if (existing != null) {
            XRegionOutcome.AbsorberSet hit = (XRegionOutcome.AbsorberSet) existing.outcome();
            replayAbsorberSetWarm(hit, caches);
            return hit;
        }
        XRegionEntry targetEntry = primary.get(targetRegionKey);
        if (!(targetEntry instanceof XRegionEntry.Sealed sealedTarget)) return null;
        XRegionOutcome targetOutcome = sealedTarget.outcome();
        int targetComponentSize;
        int targetMaxInclusive;
        if (targetOutcome instanceof XRegionOutcome.OversizedPlan op) {
            targetComponentSize = op.plan().keepQuarts().size();
            targetMaxInclusive = op.maxInclusive();
        } else if (targetOutcome instanceof XRegionOutcome.InRangeStable irs) {
            targetComponentSize = irs.componentSize();
            targetMaxInclusive = irs.maxInclusive();
        } else {
            return null;
        }

        // Walk the perimeter in a deterministic order.
        int perimeterSize = targetRegionQuarts.size();
        long[] perimSorted = new long[perimeterSize];
        int[] cursor = {0};
        targetRegionQuarts.forEach(quart -> perimSorted[cursor[0]++] = quart);
        Arrays.sort(perimSorted);

        LongOpenHashSet alreadyInAbsorber = new LongOpenHashSet(Math.max(16, 2 * perimeterSize));
        LongOpenHashSet seenAbsorberKeys = new LongOpenHashSet(16);
        List<long[]> absorberEntries = new ArrayList<>();
        long[] neighbors = new long[4];
        RangeLocalScratch scratch = new RangeLocalScratch();
        NoiseCache noise = caches.getNoise();
        for (long q : perimSorted) {
            Helpers.getSortedNeighborsPacked(q, neighbors);
            for (long n : neighbors) {
                if (targetRegionQuarts.contains(n) || alreadyInAbsorber.contains(n)) continue;
                Long knownKey = secondary.get(n);
                if (knownKey != null) {
                    XRegionEntry sealedN = primary.get(knownKey);
                    if (sealedN instanceof XRegionEntry.Sealed sn) {
                        XRegionOutcome so = sn.outcome();
                        if (so instanceof XRegionOutcome.InRangeStable
                                || so instanceof XRegionOutcome.NoMaxStable
                                || so instanceof XRegionOutcome.OversizedPlan) {
                            continue;
                        }
                    }
                }
                int nx = Helpers.unpackX(n);
                int nz = Helpers.unpackZ(n);
                BiomeType nBiome = noise.getBiome(nx, nz);
                if (nBiome.equals(targetBiome)) continue;
                int nMin = config.getSizeThresholdForBiome(nBiome);
                CanonicalRegionScanner.Result scan = CanonicalRegionScanner.scanMinOnly(n, nBiome, caches,
                        config, nMin, scratch);
                if (scan.classification() != CanonicalRegionScanner.Classification.SMALL) continue;
                long nRegionKey = scan.snapshot().regionKey();
                int nSize = scan.snapshot().exploredSize();
                if (seenAbsorberKeys.add(nRegionKey)) {
                    absorberEntries.add(new long[]{nRegionKey, nSize});
                    LongOpenHashSet frozenQuarts = scan.snapshot().regionQuarts().frozenCopy();
                    noise.recordRegionQuartsForWarming(nRegionKey, frozenQuarts);
                    frozenQuarts.forEach(alreadyInAbsorber::add);
                }
            }
        }

        absorberEntries.sort((a, b) -> Long.compare(a[0], b[0]));
        int count = absorberEntries.size();
        long[] sortedAbsorberRegionKeys = new long[count];
        int[] sortedAbsorberSizes = new int[count];
        for (int i = 0; i < count; i++) {
            long[] e = absorberEntries.get(i);
            sortedAbsorberRegionKeys[i] = e[0];
            sortedAbsorberSizes[i] = (int) e[1];
        }

        int allowance = config.softOverflowAllowance();
        LongOpenHashSet admitted = new LongOpenHashSet(Math.max(16, count));
        int cumSum = 0;
        for (int i = 0; i < count; i++) {
            int s = sortedAbsorberSizes[i];
            if (cumSum + s <= allowance) {
                admitted.add(sortedAbsorberRegionKeys[i]);
                cumSum += s;
            }
        }
        LongOpenHashSet frozenAdmitted = admitted.frozenCopy();
        XRegionOutcome.AbsorberSet built = new XRegionOutcome.AbsorberSet(targetRegionKey, targetComponentSize,
                targetMaxInclusive, allowance, sortedAbsorberRegionKeys, sortedAbsorberSizes, frozenAdmitted,
                cumSum);
        return sealAbsorberSet(targetRegionKey, biomeId, built);
    }

    /** Re-warms the noise cache for every absorber region of the set. */
    public void replayAbsorberSetWarm(XRegionOutcome.AbsorberSet absorberSet, Caches caches) {
        NoiseCache noise = caches.getNoise();
        for (long k : absorberSet.sortedAbsorberRegionKeys()) {
            noise.warmRegionByKey(k);
        }
    }

}

/*
 * Holds region results shared across scans. One map stores a sealed outcome per canonical region
 * key, a striped map points each quart at the region it was sealed under, a nested map stores
 * absorber sets per target key and biome id, and a memo keeps quart sets rebuilt from the quart
 * map. seal and sealAbsorberSet both keep the first value written for a key.
 * computeOrGetAbsorberSet reads the target's sealed outcome. It then scans the unclaimed
 * neighbours of the target's quarts for small regions of other biomes and admits them largest
 * first within an overflow allowance. The result goes into the nested map, and noise-cache warming
 * is replayed from it on later hits.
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
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cross-region memo for sealed region outcomes.
 *
 * <p>Outcomes are indexed by the canonical {@code regionKey}; a secondary map resolves a packed quart to the
 * region key it was sealed under.
 *
 * <p>Absorber sets are memoized by {@code (targetRegionKey, biomeId)}: on a hit the stored set is reused and its
 * absorber regions are re-warmed in the noise cache.
 *
 * <p>No eviction -- entries are cleared on {@link #clearAll()}.
 */
public final class XRegionMemo
{
    /**
     * This marks a missing quart mapping, so a region key equal to Long.MIN_VALUE would read as
     * absent.
     */
    private static final long NO_REGION_KEY = Long.MIN_VALUE;

    /**
     * Entry stored in the memo; only sealed outcomes exist.
     */
    public sealed interface XRegionEntry permits XRegionEntry.Sealed
    {
        record Sealed(XRegionOutcome outcome) implements XRegionEntry
        {
        }
    }

    /**
     * Compact summary of the outcome stored at the canonical key.
     */
    public sealed interface XRegionOutcome permits
        XRegionOutcome.OversizedPlan,
        XRegionOutcome.InRangeStable,
        XRegionOutcome.NoMaxStable,
        XRegionOutcome.AbsorberSet
    {
        record OversizedPlan(OversizedRegionPlan plan, long regionKey, int maxInclusive) implements XRegionOutcome
        {
        }

        record InRangeStable(BiomeType biome, int componentSize, int maxInclusive,
                             long regionKey, LongOpenHashSet regionQuarts) implements XRegionOutcome
        {
        }

        record NoMaxStable(BiomeType biome, int componentSize, long regionKey) implements XRegionOutcome
        {
        }

        record AbsorberSet(long targetRegionKey,
                           int targetComponentSize,
                           int targetMaxInclusive,
                           int softOverflowAllowance,
                           long[] sortedAbsorberRegionKeys,
                           int[] sortedAbsorberSizes,
                           LongOpenHashSet admittedAbsorberKeys,
                           int totalAdmittedQuarts) implements XRegionOutcome
        {
        }
    }

    private final ConcurrentHashMap<Long, XRegionEntry> primary = new ConcurrentHashMap<>();
    private final StripedLongLongMap secondary = new StripedLongLongMap(64, 64);
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, XRegionEntry.Sealed>> absorberSetsByTargetAndBiome =
        new ConcurrentHashMap<>();
    /**
     * Keyed by region key, it caches the result of regionQuartsFromSecondary.
     */
    private final ConcurrentHashMap<Long, LongOpenHashSet> reconstructedRegionQuartsMemo = new ConcurrentHashMap<>();

    public XRegionEntry get(long regionKey)
    {
        return this.primary.get(regionKey);
    }

    /**
     * Returns null rather than a key when the quart was never sealed.
     */
    public Long lookupRegionKey(long packedQuart)
    {
        long regionKey = this.secondary.getOrDefault(packedQuart, NO_REGION_KEY);
        return regionKey == NO_REGION_KEY ? null : regionKey;
    }

    public XRegionEntry getByQuart(long packedQuart)
    {
        long regionKey = this.secondary.getOrDefault(packedQuart, NO_REGION_KEY);
        if (regionKey == NO_REGION_KEY)
        {
            return null;
        }
        return this.primary.get(regionKey);
    }

    public void seal(long regionKey, XRegionOutcome outcome, LongOpenHashSet regionQuarts)
    {
        // Quart mappings go in first and keep any earlier mapping, so a quart already sealed under
        // another region stays with it; a null set records only the outcome.
        if (regionQuarts != null)
        {
            regionQuarts.forEach((q) -> this.secondary.putIfAbsent(q, regionKey));
        }
        // A later seal for the same region key leaves the first outcome in place.
        this.primary.putIfAbsent(regionKey, new XRegionEntry.Sealed(outcome));
    }

    public LongOpenHashSet regionQuartsFromSecondary(long regionKey)
    {
        // Every quart mapping is scanned once per region key, and the set is kept until clearAll,
        // so quarts sealed to that key afterwards do not appear in it.
        return this.reconstructedRegionQuartsMemo.computeIfAbsent(regionKey, boxedKey ->
        {
            long key = boxedKey;
            LongOpenHashSet out = new LongOpenHashSet(16);
            this.secondary.forEach((quart, mappedRegionKey) ->
            {
                if (mappedRegionKey == key)
                {
                    out.add(quart);
                }
            });
            return out;
        });
    }

    public void clearAll()
    {
        this.primary.clear();
        this.secondary.clear();
        this.absorberSetsByTargetAndBiome.clear();
        this.reconstructedRegionQuartsMemo.clear();
    }

    public XRegionEntry.Sealed getAbsorberSet(long targetRegionKey, int biomeId)
    {
        ConcurrentHashMap<Integer, XRegionEntry.Sealed> inner = this.absorberSetsByTargetAndBiome.get(targetRegionKey);
        if (inner == null)
        {
            return null;
        }
        return inner.get(biomeId);
    }

    public XRegionOutcome.AbsorberSet sealAbsorberSet(long targetRegionKey, int biomeId,
                                                     XRegionOutcome.AbsorberSet absorberSet)
    {
        // Only this method writes the nested map, which is why callers can cast its stored
        // outcomes to AbsorberSet.
        ConcurrentHashMap<Integer, XRegionEntry.Sealed> inner =
            this.absorberSetsByTargetAndBiome.computeIfAbsent(targetRegionKey, (k) -> new ConcurrentHashMap<>());
        // The first set stored wins; a caller that loses a race gets back the set already stored,
        // so all callers share one set per key and biome.
        XRegionEntry.Sealed prior = inner.putIfAbsent(biomeId, new XRegionEntry.Sealed(absorberSet));
        if (prior == null)
        {
            return absorberSet;
        }
        return (XRegionOutcome.AbsorberSet) prior.outcome();
    }

    public XRegionOutcome.AbsorberSet computeOrGetAbsorberSet(long targetRegionKey,
                                                             BiomeType targetBiome,
                                                             LongOpenHashSet targetRegionQuarts,
                                                             Caches caches,
                                                             Config config)
    {
        int biomeId = targetBiome.getId();
        XRegionEntry.Sealed existing = this.getAbsorberSet(targetRegionKey, biomeId);
        if (existing != null)
        {
            // A hit skips the scan but still re-warms the noise cache for every absorber region.
            XRegionOutcome.AbsorberSet hit = (XRegionOutcome.AbsorberSet) existing.outcome();
            this.replayAbsorberSetWarm(hit, caches);
            return hit;
        }

        XRegionEntry targetEntry = this.primary.get(targetRegionKey);
        // The target must already be sealed; a target whose outcome is NoMaxStable or AbsorberSet
        // gets null, because only oversized and in-range outcomes give a size and an upper limit.
        if (!(targetEntry instanceof XRegionEntry.Sealed sealedTarget))
        {
            return null;
        }
        XRegionOutcome targetOutcome = sealedTarget.outcome();
        int targetComponentSize;
        int targetMaxInclusive;
        if (targetOutcome instanceof XRegionOutcome.OversizedPlan op)
        {
            // For an oversized plan, the size counted is the number of quarts the plan keeps.
            targetComponentSize = op.plan().keepQuarts().size();
            targetMaxInclusive = op.maxInclusive();
        }
        else if (targetOutcome instanceof XRegionOutcome.InRangeStable irs)
        {
            targetComponentSize = irs.componentSize();
            targetMaxInclusive = irs.maxInclusive();
        }
        else
        {
            return null;
        }

        int perimeterSize = targetRegionQuarts.size();
        // The quarts are copied into an array and sorted so they are visited in a fixed order
        // whatever the hash set's iteration order; the one-element cursor array lets the lambda
        // advance an index.
        long[] perimSorted = new long[perimeterSize];
        int[] cursor = {0};
        targetRegionQuarts.forEach((q) -> perimSorted[cursor[0]++] = q);
        Arrays.sort(perimSorted);

        // Quarts of absorber regions already found are collected here, so touching them again from
        // another quart does not start a new scan.
        LongOpenHashSet alreadyInAbsorber = new LongOpenHashSet(Math.max(16, 2 * perimeterSize));
        LongOpenHashSet seenAbsorberKeys = new LongOpenHashSet(16);
        List<long[]> absorberEntries = new ArrayList<>();
        long[] neighbors = new long[4];
        RangeLocalScratch scratch = new RangeLocalScratch();

        NoiseCache noise = caches.getNoise();
        for (long q : perimSorted)
        {
            Helpers.getSortedNeighborsPacked(q, neighbors);
            for (long n : neighbors)
            {
                if (targetRegionQuarts.contains(n) || alreadyInAbsorber.contains(n))
                {
                    continue;
                }
                // A neighbour already sealed with an in-range, no-max or oversized outcome belongs
                // to a settled region and cannot be an absorber.
                long knownKey = this.secondary.getOrDefault(n, NO_REGION_KEY);
                if (knownKey != NO_REGION_KEY)
                {
                    XRegionEntry sealedN = this.primary.get(knownKey);
                    if (sealedN instanceof XRegionEntry.Sealed sn)
                    {
                        XRegionOutcome so = sn.outcome();
                        if (so instanceof XRegionOutcome.InRangeStable
                            || so instanceof XRegionOutcome.NoMaxStable
                            || so instanceof XRegionOutcome.OversizedPlan)
                        {
                            continue;
                        }
                    }
                }
                int nx = Helpers.unpackX(n);
                int nz = Helpers.unpackZ(n);
                BiomeType nBiome = noise.getBiome(nx, nz);
                if (nBiome.equals(targetBiome))
                {
                    continue;
                }
                // The neighbour is scanned against the size threshold for its own biome, and only
                // regions classed SMALL become candidates.
                int nMin = config.getSizeThresholdForBiome(nBiome);
                CanonicalRegionScanner.Result scan =
                    CanonicalRegionScanner.scanMinOnly(n, nBiome, caches, config, nMin, scratch);
                if (scan.classification() != CanonicalRegionScanner.Classification.SMALL)
                {
                    continue;
                }
                long nRegionKey = scan.snapshot().regionKey();
                int nSize = scan.snapshot().exploredSize();
                // The same region can be reached from several quarts on the target's edge; only
                // its first sighting is recorded and registered for warming.
                if (seenAbsorberKeys.add(nRegionKey))
                {
                    absorberEntries.add(new long[]{nRegionKey, nSize});
                    LongOpenHashSet frozenQuarts = scan.snapshot().regionQuarts().frozenCopy();
                    noise.recordRegionQuartsForWarming(nRegionKey, frozenQuarts);
                    frozenQuarts.forEach(alreadyInAbsorber::add);
                }
            }
        }

        // Largest absorbers first, ties broken by region key.
        absorberEntries.sort((a, b) ->
        {
            int c = Long.compare(b[1], a[1]);
            if (c != 0)
            {
                return c;
            }
            return Long.compare(a[0], b[0]);
        });

        // The sorted pairs are split into parallel key and size arrays so they can be stored in
        // the record.
        int count = absorberEntries.size();
        long[] sortedAbsorberRegionKeys = new long[count];
        int[] sortedAbsorberSizes = new int[count];
        for (int i = 0; i < count; i++)
        {
            long[] e = absorberEntries.get(i);
            sortedAbsorberRegionKeys[i] = e[0];
            sortedAbsorberSizes[i] = (int) e[1];
        }
        // The allowance is the configured soft overflow capped by the target's headroom; with
        // overflow 10, limit 50 and size 45 it is min(10, 5) = 5, and a target already over its
        // limit gets 0.
        int allowance = Math.min(config.softOverflowAllowance(),
            Math.max(0, targetMaxInclusive - targetComponentSize));
        LongOpenHashSet admitted = new LongOpenHashSet(Math.max(16, count));
        int cumSum = 0;
        // Admission is first fit in sorted order and does not stop at a region that is too big:
        // with sizes 4, 3, 1 and allowance 5, the 4 is admitted, the 3 is skipped and the 1 is
        // admitted, giving 5.
        for (int i = 0; i < count; i++)
        {
            int s = sortedAbsorberSizes[i];
            if (cumSum + s <= allowance)
            {
                admitted.add(sortedAbsorberRegionKeys[i]);
                cumSum += s;
            }
        }
        LongOpenHashSet frozenAdmitted = admitted.frozenCopy();
        XRegionOutcome.AbsorberSet built = new XRegionOutcome.AbsorberSet(targetRegionKey,
            targetComponentSize, targetMaxInclusive, allowance,
            sortedAbsorberRegionKeys, sortedAbsorberSizes, frozenAdmitted, cumSum);
        // The stored set may be one another thread published first, so callers should use the
        // returned value.
        return this.sealAbsorberSet(targetRegionKey, biomeId, built);
    }

    public void replayAbsorberSetWarm(XRegionOutcome.AbsorberSet absorberSet, Caches caches)
    {
        NoiseCache noise = caches.getNoise();
        // Every absorber region is warmed, including those that were not admitted.
        for (long k : absorberSet.sortedAbsorberRegionKeys())
        {
            noise.warmRegionByKey(k);
        }
    }
}

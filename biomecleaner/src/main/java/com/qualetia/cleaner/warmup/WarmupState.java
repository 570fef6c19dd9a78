/*
 * Tracks warmup progress in one shared instance: sets of chunk and region coordinates already
 * seen, and a map of chunks whose warming has started, each holding start and completion times.
 * All three stores use the same packed long key. A caller marks a warmup started, may mark it
 * completed, then calls checkAndRemoveWarming once to get its lead time or lateness.
 */
package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.cache.StripedLongSet;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3215;

public final class WarmupState {
    private static final WarmupState INSTANCE = new WarmupState();

    private final StripedLongSet reachedChunks;
    private final StripedLongSet scannedRegions;
    private final ConcurrentHashMap<Long, WarmingEntry> warmingEntries;

    private WarmupState() {
        this.reachedChunks = new StripedLongSet();
        this.scannedRegions = new StripedLongSet();
        this.warmingEntries = new ConcurrentHashMap<>();
    }

    public static WarmupState getInstance() {
        return INSTANCE;
    }

    public void markBiomeStageReached(int chunkX, int chunkZ) {
        this.reachedChunks.add(packCoords(chunkX, chunkZ));
    }

    public boolean hasBiomeStageReached(int chunkX, int chunkZ) {
        return this.reachedChunks.contains(packCoords(chunkX, chunkZ));
    }

    /**
     * A chunk already in the reached set returns true without touching the cache. Otherwise the
     * cache is asked for the chunk with a final argument of false, and a non-null result is
     * recorded so later calls take the fast path. A null result or any exception returns false and
     * records nothing.
     */
    public boolean checkAndMarkVanillaStatus(int chunkX, int chunkZ, class_3215 chunkCache) {
        if (hasBiomeStageReached(chunkX, chunkZ)) {
            return true;
        }
        try {
            class_2791 chunk = chunkCache.method_12121(chunkX, chunkZ, class_2806.field_12794, false);
            if (chunk != null) {
                markBiomeStageReached(chunkX, chunkZ);
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    public void markRegionScanned(int regionX, int regionZ) {
        this.scannedRegions.add(packCoords(regionX, regionZ));
    }

    public boolean hasRegionBeenScanned(int regionX, int regionZ) {
        return this.scannedRegions.contains(packCoords(regionX, regionZ));
    }

    public void markWarmupStarted(int chunkX, int chunkZ) {
        this.warmingEntries.put(packCoords(chunkX, chunkZ), new WarmingEntry(System.nanoTime()));
    }

    public void markWarmupCompleted(int chunkX, int chunkZ) {
        WarmingEntry entry = this.warmingEntries.get(packCoords(chunkX, chunkZ));
        if (entry != null) {
            entry.completionNs = System.nanoTime();
        }
    }

    public record WarmingResult(boolean completed, long timeNs) {}

    /**
     * Removing the entry means each started warmup reports at most once; null means none was
     * started or it was already taken. Example: started at 1000 and completed at 5000, a call at
     * 8000 gives (true, 3000); with no completion it gives (false, 7000).
     */
    public WarmingResult checkAndRemoveWarming(int chunkX, int chunkZ) {
        WarmingEntry entry = this.warmingEntries.remove(packCoords(chunkX, chunkZ));
        if (entry == null) {
            return null;
        }

        long hookNs = System.nanoTime();
        long completionNs = entry.completionNs;

        if (completionNs > 0) {
            long leadTimeNs = hookNs - completionNs;
            return new WarmingResult(true, leadTimeNs);
        } else {
            long latenessNs = hookNs - entry.startNs;
            return new WarmingResult(false, latenessNs);
        }
    }

    static final class WarmingEntry {
        final long startNs;
        /**
         * Volatile so a completion time written on one thread is seen by the thread that reads it;
         * 0 means not completed.
         */
        volatile long completionNs;

        WarmingEntry(long startNs) {
            this.startNs = startNs;
            this.completionNs = 0;
        }
    }

    /**
     * The mask keeps a negative z from sign-extending over x's bits: x=1, z=-1 packs to
     * 0x00000001FFFFFFFF.
     */
    private static long packCoords(int x, int z) {
        return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
    }

    /**
     * A chunk is kept if any player is within maxDistance by the larger of its x and z gaps. With
     * a player at (0,0) and maxDistance 8, (8,-3) stays and (9,0) is removed. An empty list
     * removes nothing.
     */
    public int evictDistantReachedChunks(List<int[]> playerPositions, int maxDistance) {
        if (playerPositions.isEmpty()) {
            return 0;
        }

        return this.reachedChunks.removeIf(packed -> {
            int cx = (int) (packed >> 32);
            int cz = (int) packed;

            for (int[] pos : playerPositions) {
                if (Math.max(Math.abs(cx - pos[0]), Math.abs(cz - pos[1])) <= maxDistance) {
                    return false;
                }
            }
            return true;
        });
    }

    public int getReachedChunksSize() {
        return this.reachedChunks.size();
    }

    public void clear() {
        this.reachedChunks.clear();
        this.scannedRegions.clear();
        this.warmingEntries.clear();
    }
}

/*
 * Grid utilities for quarts: converting between chunk-local and world coordinates, listing
 * neighbors in fixed orders, and packing an (x, z) pair into one long. They also sort packed
 * quarts, flood-fill one biome within a budget, and search for a neighbor of a given biome. The
 * packed methods mirror the Quart-based ones without allocating objects. The sorted neighbor
 * orders and the signed sort make the searches return the same quart whatever the set's iteration
 * order.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.cache.LongArrayFIFOQueue;
import com.qualetia.algorithm.cache.LongOpenHashSet;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.algorithm.types.Quart;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class Helpers {

    private Helpers() {
    }

    /**
     * A chunk spans 4 by 4 quarts; for example, chunk (-2, 3) with local (1, 2) gives world (-7,
     * 14).
     */
    public static Quart toWorldCoords(Quart localQ, Chunk chunk) {
        return new Quart(
                chunk.getX() * 4 + localQ.x(),
                chunk.getZ() * 4 + localQ.z()
        );
    }

    /**
     * Inverse of toWorldCoords; the result falls outside 0..3 when the quart lies in another
     * chunk.
     */
    public static Quart toLocalCoords(Quart worldQ, Chunk chunk) {
        return new Quart(
                worldQ.x() - chunk.getX() * 4,
                worldQ.z() - chunk.getZ() * 4
        );
    }

    public static boolean quartInChunk(Quart worldQ, Chunk chunk) {
        Quart local = toLocalCoords(worldQ, chunk);
        return local.x() >= 0 && local.x() < 4 && local.z() >= 0 && local.z() < 4;
    }

    /**
     * Same test as the Quart overload, done on the packed form without allocating.
     */
    public static boolean quartInChunk(long packed, Chunk chunk) {
        int localX = unpackX(packed) - chunk.getX() * 4;
        int localZ = unpackZ(packed) - chunk.getZ() * 4;
        return localX >= 0 && localX < 4 && localZ >= 0 && localZ < 4;
    }

    /**
     * Cardinal neighbors in the order x-1, x+1, z-1, z+1.
     */
    public static List<Quart> getNeighbors(Quart quart) {
        return List.of(
                new Quart(quart.x() - 1, quart.z()),
                new Quart(quart.x() + 1, quart.z()),
                new Quart(quart.x(), quart.z() - 1),
                new Quart(quart.x(), quart.z() + 1)
        );
    }

    /**
     * The same four neighbors as getNeighbors, reordered to signed (x, z) lexicographic order.
     */
    public static List<Quart> getSortedNeighbors(Quart quart) {
        return List.of(
                new Quart(quart.x() - 1, quart.z()),
                new Quart(quart.x(), quart.z() - 1),
                new Quart(quart.x(), quart.z() + 1),
                new Quart(quart.x() + 1, quart.z())
        );
    }

    /**
     * Returns all eight neighbors: the four cardinal ones first, then the four corners.
     */
    public static List<Quart> getDiagonalNeighbors(Quart quart) {
        return List.of(
                new Quart(quart.x() - 1, quart.z()),
                new Quart(quart.x() + 1, quart.z()),
                new Quart(quart.x(), quart.z() - 1),
                new Quart(quart.x(), quart.z() + 1),
                new Quart(quart.x() - 1, quart.z() - 1),
                new Quart(quart.x() - 1, quart.z() + 1),
                new Quart(quart.x() + 1, quart.z() - 1),
                new Quart(quart.x() + 1, quart.z() + 1)
        );
    }

    public static List<Quart> getSortedDiagonalNeighbors(Quart quart) {
        return List.of(
                new Quart(quart.x() - 1, quart.z() - 1),
                new Quart(quart.x() - 1, quart.z()),
                new Quart(quart.x() - 1, quart.z() + 1),
                new Quart(quart.x(), quart.z() - 1),
                new Quart(quart.x(), quart.z() + 1),
                new Quart(quart.x() + 1, quart.z() - 1),
                new Quart(quart.x() + 1, quart.z()),
                new Quart(quart.x() + 1, quart.z() + 1)
        );
    }

    public static int biomeSortKey(BiomeType biome) {
        return biome.getId();
    }

    public static Optional<Quart> findAdjacentQuartOfBiome(
            Set<Quart> sourceQuarts,
            BiomeType targetBiome,
            Caches caches,
            Config config
    ) {
        // Sorting the sources first makes the result the first match in quart order rather than
        // set order. Only the four cardinal neighbors are tested, and a neighbor may itself be a
        // source quart. Empty input gives Optional.empty().
        List<Quart> sortedSources = new ArrayList<>(sourceQuarts);
        sortedSources.sort(Quart::compareTo);

        for (Quart sourceQ : sortedSources) {
            for (Quart neighbor : getSortedNeighbors(sourceQ)) {
                if (caches.getNoise().getBiome(neighbor.x(), neighbor.z()) == targetBiome) {
                    return Optional.of(neighbor);
                }
            }
        }
        return Optional.empty();
    }

    public static long packQuart(int x, int z) {
        // x fills the high 32 bits and z the low 32. Masking z stops its sign extension from
        // overwriting x; for example, x 1 and z -1 pack to 0x00000001FFFFFFFF.
        return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
    }

    public static int unpackX(long packed) {
        // The arithmetic shift restores x's sign.
        return (int) (packed >> 32);
    }

    public static int unpackZ(long packed) {
        // The cast keeps the low 32 bits, which hold z in two's complement.
        return (int) packed;
    }

    // Cardinal neighbors in signed (x, z) lexicographic order.
    public static void getSortedNeighborsPacked(long packed, long[] out) {
        int x = unpackX(packed);
        int z = unpackZ(packed);
        out[0] = packQuart(x - 1, z);
        out[1] = packQuart(x, z - 1);
        out[2] = packQuart(x, z + 1);
        out[3] = packQuart(x + 1, z);
    }

    // All eight neighbors in signed (x, z) lexicographic order.
    public static void getSortedDiagonalNeighborsPacked(long packed, long[] out) {
        int x = unpackX(packed);
        int z = unpackZ(packed);
        out[0] = packQuart(x - 1, z - 1);
        out[1] = packQuart(x - 1, z);
        out[2] = packQuart(x - 1, z + 1);
        out[3] = packQuart(x, z - 1);
        out[4] = packQuart(x, z + 1);
        out[5] = packQuart(x + 1, z - 1);
        out[6] = packQuart(x + 1, z);
        out[7] = packQuart(x + 1, z + 1);
    }

    /**
     * Compares the unpacked coordinates because raw long order puts negative z after positive z
     * within one x. For example, (0, -1) packs to 0xFFFFFFFF, which is larger than (0, 1) packed
     * as 1.
     */
    public static int comparePackedQuarts(long a, long b) {
        int ax = unpackX(a);
        int bx = unpackX(b);
        int xCmp = Integer.compare(ax, bx);
        if (xCmp != 0) {
            return xCmp;
        }
        return Integer.compare(unpackZ(a), unpackZ(b));
    }

    // Insertion sort by signed x, then signed z.
    public static void sortPackedQuartsSigned(long[] arr, int len) {
        // Stable and quadratic in len; only the first len elements are sorted, in place.
        for (int i = 1; i < len; i++) {
            long key = arr[i];
            int j = i - 1;
            while (j >= 0 && comparePackedQuarts(arr[j], key) > 0) {
                arr[j + 1] = arr[j];
                j--;
            }
            arr[j + 1] = key;
        }
    }

    /**
     * Breadth-first fill over 4-connected quarts of the given biome, starting at startPacked and
     * returning at most budget quarts. If the start quart has another biome, or the budget is
     * zero, the result is empty.
     */
    public static LongOpenHashSet probeExterior4Conn(
            long startPacked,
            BiomeType biome,
            Caches caches,
            int budget
    ) {
        LongOpenHashSet visited = new LongOpenHashSet(Math.min(budget, 64));
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue(Math.min(budget, 64));
        queue.enqueue(startPacked);

        // Quarts can be enqueued more than once, so duplicates are filtered at dequeue. The size
        // check stops the fill once budget quarts are accepted, leaving any queued quarts unread.
        while (!queue.isEmpty() && visited.size() < budget) {
            long current = queue.dequeueLong();
            if (visited.contains(current)) {
                continue;
            }

            int cx = unpackX(current);
            int cz = unpackZ(current);
            // Off-biome quarts are not marked visited, so they may be read again when reached from
            // another side.
            if (caches.getNoise().getBiome(cx, cz) != biome) {
                continue;
            }

            visited.add(current);
            queue.enqueue(packQuart(cx - 1, cz));
            queue.enqueue(packQuart(cx + 1, cz));
            queue.enqueue(packQuart(cx, cz - 1));
            queue.enqueue(packQuart(cx, cz + 1));
        }

        return visited;
    }

    public static long findAdjacentQuartOfBiomePacked(
            LongOpenHashSet sourceQuarts,
            BiomeType targetBiome,
            Caches caches,
            Config config
    ) {
        return findAdjacentQuartOfBiomePacked(sourceQuarts, targetBiome, caches, config, null);
    }

    /**
     * Like the Quart version but tests all eight neighbors and skips quarts in excluding. Returns
     * Long.MIN_VALUE when no neighbor matches or sourceQuarts is empty.
     */
    public static long findAdjacentQuartOfBiomePacked(
            LongOpenHashSet sourceQuarts,
            BiomeType targetBiome,
            Caches caches,
            Config config,
            LongOpenHashSet excluding
    ) {
        long[] sorted = new long[sourceQuarts.size()];
        // A one-element array serves as a counter that the lambda can update.
        int[] idx = {0};
        sourceQuarts.forEach(packed -> sorted[idx[0]++] = packed);
        sortPackedQuartsSigned(sorted, sorted.length);

        long[] neighbors = new long[8];
        for (long sourcePacked : sorted) {
            getSortedDiagonalNeighborsPacked(sourcePacked, neighbors);
            // The first matching neighbor of the lowest source wins, giving a result that does not
            // depend on hash order.
            for (long neighbor : neighbors) {
                if (excluding != null && excluding.contains(neighbor)) {
                    continue;
                }
                if (caches.getNoise().getBiome(unpackX(neighbor), unpackZ(neighbor)) == targetBiome) {
                    return neighbor;
                }
            }
        }

        return Long.MIN_VALUE;
    }
}

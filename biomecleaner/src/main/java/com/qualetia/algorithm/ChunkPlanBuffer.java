/*
 * Holds a chunk's 4x4 quart biomes twice. original is the palette as captured by beginChunk, and
 * staged is what the replacement pass wrote. A slot counts as changed only when its staged value
 * is non-null and differs from the original. The call order is beginChunk, then stage calls, then
 * the changedCount and dominant queries, then commit, which writes changed slots to the bound
 * chunk and unbinds it.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;

/**
 * Reusable original + staged biome buffers for one chunk at the local-quart level,
 * plus scratch arrays for finding the dominant changed source and target biomes.
 */
public final class ChunkPlanBuffer {

    /**
     * One slot per local quart, indexed lx * 4 + lz, so (2, 3) is slot 11.
     */
    static final int SLOT_COUNT = 4 * 4;

    private final BiomeType[] original = new BiomeType[SLOT_COUNT];
    private final BiomeType[] staged = new BiomeType[SLOT_COUNT];

    /**
     * Scratch for dominantChangedLabel; 16 slots hold the most distinct labels 16 changes can
     * produce.
     */
    private final BiomeType[] dominanceLabels = new BiomeType[SLOT_COUNT];
    private final int[] dominanceCounts = new int[SLOT_COUNT];

    /**
     * Set by beginChunk and cleared by commit and reset. While it is null, stageWorld fails with a
     * NullPointerException.
     */
    private Chunk boundChunk;

    public void beginChunk(Chunk chunk) {
        this.boundChunk = chunk;
        BiomeData data = chunk.getBiomeData();
        int i = 0;
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                original[i] = data.getBiomeOrNull(lx, lz);
                // A null staged value means no decision, which is different from staging the same
                // biome again.
                staged[i] = null;
                i++;
            }
        }
    }

    /**
     * Expects lx and lz in 0..3; only the array bounds are checked.
     */
    public void stageLocal(int lx, int lz, BiomeType biome) {
        staged[indexOf(lx, lz)] = biome;
    }

    public void stageWorld(int wx, int wz, BiomeType biome) {
        int baseWx = boundChunk.getX() * 4;
        int baseWz = boundChunk.getZ() * 4;
        // Converts world to local quarts. For chunk x = -1 the base is -4, so wx = -3 gives lx =
        // 1. Quarts outside this chunk are silently ignored.
        int lx = wx - baseWx;
        int lz = wz - baseWz;
        if (lx < 0 || lx >= 4 || lz < 0 || lz >= 4) {
            return;
        }
        stageLocal(lx, lz, biome);
    }

    public void stagePackedWorld(long worldPacked, BiomeType biome) {
        stageWorld(Helpers.unpackX(worldPacked), Helpers.unpackZ(worldPacked), biome);
    }

    public boolean isStagedChanged(int lx, int lz) {
        int idx = indexOf(lx, lz);
        BiomeType s = staged[idx];
        if (s == null) {
            return false;
        }
        // Staging the original biome back counts as unchanged.
        return !s.equals(original[idx]);
    }

    public BiomeType stagedAt(int lx, int lz) {
        return staged[indexOf(lx, lz)];
    }

    public BiomeType originalAt(int lx, int lz) {
        return original[indexOf(lx, lz)];
    }

    public int changedCount() {
        int n = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            BiomeType s = staged[i];
            if (s != null && !s.equals(original[i])) {
                n++;
            }
        }
        return n;
    }

    public BiomeType dominantChangedSource() {
        return dominantChangedLabel(true);
    }

    public BiomeType dominantChangedTarget() {
        return dominantChangedLabel(false);
    }

    /**
     * Commit staged biomes to the chunk's palette. Throws if the passed {@code chunk} is not
     * the same instance passed to the most recent {@link #beginChunk(Chunk)} call.
     */
    public void commit(Chunk chunk) {
        if (chunk != boundChunk) {
            throw new IllegalStateException(
                "ChunkPlanBuffer.commit(): chunk mismatch \u2014 beginChunk was called with a different Chunk instance");
        }
        BiomeData data = chunk.getBiomeData();
        int i = 0;
        for (int lx = 0; lx < 4; lx++) {
            for (int lz = 0; lz < 4; lz++) {
                BiomeType s = staged[i];
                // Only changed slots are written, so unchanged quarts never reach setBiome.
                if (s != null && !s.equals(original[i])) {
                    data.setBiome(lx, lz, s);
                }
                i++;
            }
        }
        // Only the binding is cleared here; the original and staged arrays keep their contents
        // until the next beginChunk or reset.
        boundChunk = null;
    }

    void reset() {
        boundChunk = null;
        for (int i = 0; i < SLOT_COUNT; i++) {
            original[i] = null;
            staged[i] = null;
        }
    }

    private static int indexOf(int lx, int lz) {
        return lx * 4 + lz;
    }

    /**
     * Tallies each label in first-seen order. The best label changes only on a strictly higher
     * count, so a tie goes to the label that reached that count first. Sources A, B, A, B give A.
     * Source mode reads original and skips null originals.
     */
    private BiomeType dominantChangedLabel(boolean source) {
        int distinct = 0;
        BiomeType best = null;
        int bestCount = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            BiomeType s = staged[i];
            if (s == null || s.equals(original[i])) {
                continue;
            }
            BiomeType label = source ? original[i] : s;
            if (label == null) {
                continue;
            }
            int idx = -1;
            for (int j = 0; j < distinct; j++) {
                if (dominanceLabels[j].equals(label)) {
                    idx = j;
                    break;
                }
            }
            if (idx < 0) {
                idx = distinct++;
                dominanceLabels[idx] = label;
                dominanceCounts[idx] = 0;
            }
            int count = ++dominanceCounts[idx];
            if (count > bestCount) {
                bestCount = count;
                best = label;
            }
        }
        // Scratch is cleared after each query so no labels stay referenced between calls.
        for (int i = 0; i < distinct; i++) {
            dominanceLabels[i] = null;
            dominanceCounts[i] = 0;
        }
        return best;
    }
}

package com.qualetia.cleaner.warmup;

import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;

/**
 * Conservative rollout gate for per-biome {@code range} support in warmup.
 *
 * <p>If any biome has an explicit {@code range} override, the warmer must stop
 * trusting cache/snapshot results that were produced under the older
 * fixed-threshold assumption. The gate is evaluated both globally and
 * chunk-locally:
 *
 * <ul>
 *   <li>chunks touching a configured {@code range} biome remain live-only</li>
 *   <li>unaffected chunks can still reuse prepared results / schedule FULL work</li>
 * </ul>
 */
public final class RangeWarmupPolicy {

    private RangeWarmupPolicy() {}

    /**
     * Whether prepared cache / snapshot results may be trusted for this run
     * without inspecting any particular chunk.
     */
    public static boolean preparedResultsAllowed(Config algorithmConfig) {
        // Both run-wide gates depend on the same flag, so one range override anywhere disables
        // prepared reuse and FULL warming for the whole run.
        return !algorithmConfig.hasAnyRangeOverrides();
    }

    /**
     * Whether FULL-tier warming may start off-thread for this run without
     * inspecting any particular chunk.
     */
    public static boolean fullTierWarmingAllowed(Config algorithmConfig) {
        return !algorithmConfig.hasAnyRangeOverrides();
    }

    /**
     * Chunk-local acceptance gate for prepared cache / snapshot reuse.
     *
     * <p>When no range overrides are configured this returns {@code true} for
     * every chunk. When overrides exist, only chunks untouched by those biomes
     * remain eligible for prepared reuse.
     */
    public static boolean preparedResultsAllowedForChunk(
        Config algorithmConfig,
        BiomeType[][] chunkBiomes
    ) {
        // Without this early return, a null or partly null grid would be refused even when no
        // overrides exist, because chunkTouchesRangeBiome treats unknown quarts as touching.
        if (!algorithmConfig.hasAnyRangeOverrides()) {
            return true;
        }
        return !chunkTouchesRangeBiome(algorithmConfig, chunkBiomes);
    }

    /**
     * Chunk-local gate for scheduling FULL-tier warming.
     */
    public static boolean fullTierWarmingAllowedForChunk(
        Config algorithmConfig,
        BiomeType[][] chunkBiomes
    ) {
        if (!algorithmConfig.hasAnyRangeOverrides()) {
            return true;
        }
        return !chunkTouchesRangeBiome(algorithmConfig, chunkBiomes);
    }

    /**
     * Strict safety gate for exact prepared snapshot reuse.
     *
     * <p>When per-biome range overrides are active, live-flattened snapshots are
     * only safe if every quart matches the version captured when warming
     * started. This prevents applying stale remaps after the live flattened
     * chunk has already been rewritten.
     */
    public static boolean exactPreparedSnapshotAccepted(
        Config algorithmConfig,
        BiomeType[][] warmingSnapshot,
        BiomeType[][] currentFlattenedSnapshot
    ) {
        if (!algorithmConfig.hasAnyRangeOverrides()) {
            return true;
        }
        // A missing snapshot is refused only when overrides are active; without overrides any pair
        // is accepted.
        if (warmingSnapshot == null || currentFlattenedSnapshot == null) {
            return false;
        }
        // Only the 4x4 quart grid is compared. Short arrays, null rows or null entries reject
        // reuse, and rows or columns past index 3 are ignored.
        for (int lx = 0; lx < 4; lx++) {
            if (lx >= warmingSnapshot.length || lx >= currentFlattenedSnapshot.length) {
                return false;
            }
            BiomeType[] warmRow = warmingSnapshot[lx];
            BiomeType[] currentRow = currentFlattenedSnapshot[lx];
            if (warmRow == null || currentRow == null || warmRow.length < 4 || currentRow.length < 4) {
                return false;
            }
            for (int lz = 0; lz < 4; lz++) {
                if (warmRow[lz] == null || currentRow[lz] == null || !warmRow[lz].equals(currentRow[lz])) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean chunkTouchesRangeBiome(
        Config algorithmConfig,
        BiomeType[][] chunkBiomes
    ) {
        // Unknown data counts as touching a range biome, so a chunk with missing biomes stays
        // live-only.
        if (chunkBiomes == null) {
            return true;
        }
        for (int lx = 0; lx < chunkBiomes.length; lx++) {
            BiomeType[] row = chunkBiomes[lx];
            if (row == null) {
                return true;
            }
            for (int lz = 0; lz < row.length; lz++) {
                BiomeType biome = row[lz];
                if (biome == null) {
                    return true;
                }
                // A biome counts as a range biome when the config reports a max size threshold for
                // it.
                if (algorithmConfig.hasMaxSizeThresholdForBiome(biome)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Never lowers the raw threshold. For example, raw 64 with a largest configured range max of
     * 128 gives 128, and raw 200 gives 200.
     */
    public static int effectiveThreshold(int rawSizeThreshold, Config algorithmConfig) {
        return Math.max(rawSizeThreshold, algorithmConfig.getMaxConfiguredRangeMax());
    }
}

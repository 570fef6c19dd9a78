/*
 * Writes replacement biomes into a chunk's stored biome data, one 4x4 quart column at a time. Two
 * entry points feed the same column writer: one diffs the originally sampled biomes against the
 * algorithm's output, the other replays a precomputed set of replacements and re-samples the
 * original biome itself. The writer walks every section and quart level of the column and swaps
 * only entries whose current biome is the original one. When a column is a debug-trace target, a
 * logging variant does the same swap while recording the before-state and counts.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.DebugTrace;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.cleaner.warmup.PreparedChunkResult;

import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

public final class ChunkReplacementApplier {

    /**
     * Holds ids already reported as missing from the holder map; add returns true only the first
     * time, so each id is warned once for the life of the process.
     */
    private static final Set<String> WARNED_BIOME_IDS = ConcurrentHashMap.newKeySet();

    private ChunkReplacementApplier() {}

    public static void applyAlgorithmResult(
            ChunkAccess chunk,
            BiomeType[][] originalBiomes,
            Chunk processedChunk,
            GeneratorContext context
    ) {
        // A chunk spans 4x4 quart columns (16 blocks divided by 4), indexed by [localX][localZ] in
        // originalBiomes.
        for (int localX = 0; localX < 4; localX++) {
            for (int localZ = 0; localZ < 4; localZ++) {
                BiomeType original = originalBiomes[localX][localZ];
                BiomeType processed = processedChunk.getBiomeData().getBiomeOrNull(localX, localZ);
                // Columns with no data on either side, or whose biome did not change, are left
                // alone.
                if (original == null || processed == null || original.equals(processed)) {
                    continue;
                }

                final Holder<Biome> newBiomeHolder = context.biomeHolderMap().get(processed.getMinecraftId());
                // Without a holder the new biome cannot be written, so the column is skipped
                // rather than failing the chunk.
                if (newBiomeHolder == null) {
                    if (WARNED_BIOME_IDS.add(processed.getMinecraftId())) {
                        CleanerMod.LOGGER.warn("Could not find biome holder for: {}", processed.getMinecraftId());
                    }
                    continue;
                }

                applyToMatchingSections(chunk, localX, localZ, original, newBiomeHolder, context.holderToBiomeType());
            }
        }
    }

    public static void applyPreparedResult(
            ChunkAccess chunk,
            PreparedChunkResult result,
            GeneratorContext context
    ) {
        // Each key packs a column position as localX * 4 + localZ.
        for (var entry : result.replacements().int2ObjectEntrySet()) {
            int localKey = entry.getIntKey();
            // For example, a key of 13 gives localX 13 / 4 = 3 and localZ 13 % 4 = 1.
            int localX = localKey / 4;
            int localZ = localKey % 4;
            BiomeType replacement = entry.getValue();
            // The original is read from the chunk now, because the prepared result carries only
            // the replacements.
            BiomeType original = ChunkBiomeSampler.getOriginalBiomeAt(chunk, localX, localZ, context);
            if (original == null) {
                continue;
            }

            final Holder<Biome> newBiomeHolder = context.biomeHolderMap().get(replacement.getMinecraftId());
            if (newBiomeHolder == null) {
                if (WARNED_BIOME_IDS.add(replacement.getMinecraftId())) {
                    CleanerMod.LOGGER.warn(
                            "Could not find biome holder for precomputed replacement: {}",
                            replacement.getMinecraftId()
                    );
                }
                continue;
            }

            // Both entry points share this writer, so replacement rules stay the same for live and
            // precomputed results.
            applyToMatchingSections(chunk, localX, localZ, original, newBiomeHolder, context.holderToBiomeType());
        }
    }

    private static void applyToMatchingSections(
            ChunkAccess chunk,
            int localX,
            int localZ,
            BiomeType originalBiome,
            Holder<Biome> newBiomeHolder,
            IdentityHashMap<Holder<Biome>, BiomeType> holderToBiomeType
    ) {
        // ---- DEBUG TRACE: detailed logging for target quarts ----
        if (DebugTrace.enabled() && DebugTrace.isTarget(
                chunk.getPos().x * 4 + localX, chunk.getPos().z * 4 + localZ)) {
            // The trace variant performs the replacement itself, so returning here keeps the
            // column from being written twice.
            traceApplyDetailed(chunk, localX, localZ, originalBiome, newBiomeHolder, holderToBiomeType);
            return;
        }
        // ---- END DEBUG TRACE ----

        // Iterate over ALL sections and Y levels to transform the full biome column coherently.
        for (int sectionIdx = 0; sectionIdx < chunk.getSectionsCount(); sectionIdx++) {
            LevelChunkSection section = chunk.getSection(sectionIdx);

            PalettedContainerRO<Holder<Biome>> biomesRO = section.getBiomes();
            // Only a mutable PalettedContainer can be written, so any section exposing only the
            // read-only view is skipped.
            if (!(biomesRO instanceof PalettedContainer<Holder<Biome>> biomes)) {
                continue;
            }

            // Each section is 16 blocks tall, which gives 4 quart levels.
            for (int localY = 0; localY < 4; localY++) {
                Holder<Biome> currentHolder = biomes.get(localX, localY, localZ);
                BiomeType currentBiome = holderToBiomeType.get(currentHolder);
                // This is a reference comparison, so a level matches only when the map returns the
                // very same BiomeType object passed in. Levels holding any other biome keep it,
                // which leaves mixed columns partly unchanged.
                if (currentBiome == originalBiome) {
                    biomes.set(localX, localY, localZ, newBiomeHolder);
                }
            }
        }
    }

    /**
     * Detailed trace of the Y-column application for a single target quart.
     * Logs the before-state of every quart-Y level in the column, applies the
     * replacement, and logs how many levels were replaced and skipped.
     */
    private static void traceApplyDetailed(
            ChunkAccess chunk,
            int localX,
            int localZ,
            BiomeType originalBiome,
            Holder<Biome> newBiomeHolder,
            IdentityHashMap<Holder<Biome>, BiomeType> holderToBiomeType
    ) {
        // World quart coordinates are the chunk position times 4 plus the local offset. For
        // example, chunk x = -2 with localX 3 gives -5.
        int worldQx = chunk.getPos().x * 4 + localX;
        int worldQz = chunk.getPos().z * 4 + localZ;

        // Look up the target BiomeType for logging purposes
        BiomeType targetBiome = holderToBiomeType.get(newBiomeHolder);
        // A holder missing from the reverse map is logged as "unknown" instead of failing the
        // trace.
        String targetId = targetBiome != null ? targetBiome.getMinecraftId() : "unknown";

        // Read BEFORE state
        StringBuilder sb = new StringBuilder();
        sb.append("[APPLY] quart(").append(worldQx).append(",").append(worldQz)
          .append(") original=").append(originalBiome.getMinecraftId())
          .append(" -> ").append(targetId)
          .append("  Y-column BEFORE replacement:");
        for (int sectionIdx = 0; sectionIdx < chunk.getSectionsCount(); sectionIdx++) {
            LevelChunkSection section = chunk.getSection(sectionIdx);
            PalettedContainerRO<Holder<Biome>> biomesRO = section.getBiomes();
            for (int localY = 0; localY < 4; localY++) {
                Holder<Biome> h = biomesRO.get(localX, localY, localZ);
                BiomeType bt = holderToBiomeType.get(h);
                // Quart Y comes from the section's Y times 4 plus the level. For example, section
                // Y -4 at level 2 gives -14.
                int quartY = chunk.getSectionYFromSectionIndex(sectionIdx) * 4 + localY;
                String id = bt != null ? bt.getMinecraftId() : "unknown";
                // Uses the same reference test as the write pass, so MATCH marks exactly the
                // levels the next loop will replace.
                boolean match = (bt == originalBiome);
                sb.append("\n    qy=").append(quartY).append(": ").append(id)
                  .append(match ? " [MATCH]" : " [SKIP]");
            }
        }
        DebugTrace.log(sb.toString());

        // Apply replacement
        int replaced = 0;
        int skipped = 0;
        for (int sectionIdx = 0; sectionIdx < chunk.getSectionsCount(); sectionIdx++) {
            LevelChunkSection section = chunk.getSection(sectionIdx);
            PalettedContainerRO<Holder<Biome>> biomesRO = section.getBiomes();
            // The before-state pass reads every section, but this pass skips sections that are not
            // writable. Those sections can appear as MATCH and still not be counted as replaced.
            if (!(biomesRO instanceof PalettedContainer<Holder<Biome>> biomes)) {
                continue;
            }
            for (int localY = 0; localY < 4; localY++) {
                Holder<Biome> currentHolder = biomes.get(localX, localY, localZ);
                BiomeType currentBiome = holderToBiomeType.get(currentHolder);
                if (currentBiome == originalBiome) {
                    biomes.set(localX, localY, localZ, newBiomeHolder);
                    replaced++;
                } else if (currentBiome != null) {
                    skipped++;
                }
            }
        }
        DebugTrace.log("[APPLY] quart(" + worldQx + "," + worldQz
                + ") replaced=" + replaced + " skipped=" + skipped);
    }
}

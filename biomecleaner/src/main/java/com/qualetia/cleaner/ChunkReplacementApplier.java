/*
 * Writes algorithm output back into a chunk's section biome storage, either from a fresh sampling
 * comparison or from replacements computed ahead of time. Both public entry points reduce each
 * changed grid column to an original BiomeType and a target holder taken from the context's
 * biomeHolderMap. They then hand these to one shared routine that scans the four quart rows of
 * every section at that column. Cells are resolved through the context's identity map from holder
 * to BiomeType, so only cells whose holder maps to the original type are overwritten. Quarts
 * targeted by DebugTrace go through a logging variant that performs the same writes.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.DebugTrace;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;
import com.qualetia.cleaner.warmup.PreparedChunkResult;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1959;
import net.minecraft.class_2791;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_6880;
import net.minecraft.class_7522;

/**
 * Applies biome replacements to a chunk by mutating its section biome storage.
 * For each changed 4×4 grid position, every Y cell in every section whose biome
 * is the original biome is replaced with the new biome holder. Biome types are
 * compared by reference (==).
 */
public final class ChunkReplacementApplier {

    /**
     * Biome ids already reported as lacking a holder; add returns false on a repeat, so only the
     * first miss for each id is logged, and the concurrent set keeps add safe if results are
     * applied from several threads.
     */
    private static final Set<String> WARNED_BIOME_IDS = ConcurrentHashMap.newKeySet();

    private ChunkReplacementApplier() {}

    /**
     * Applies algorithm results directly to the chunk.
     * Modifies biome data in-place by replacing all quart columns that match the original biome.
     */
    public static void applyAlgorithmResult(
            class_2791 chunk,
            BiomeType[][] originalBiomes,
            Chunk processedChunk,
            GeneratorContext context) {

        // originalBiomes is indexed [localX][localZ], as built by
        // ChunkBiomeSampler.snapshotOriginalBiomes, and has to reflect the grid before any writes
        // or it could already equal processed and hide the change.
        for (int localX = 0; localX < 4; localX++) {
            for (int localZ = 0; localZ < 4; localZ++) {
                BiomeType original = originalBiomes[localX][localZ];
                BiomeType processed = processedChunk.getBiomeData().getBiomeOrNull(localX, localZ);

                // A null original means the sampled holder had no known type, and a null processed
                // means the algorithm left the cell empty; either way there is nothing to match or
                // write, and equal types need no change.
                if (original == null || processed == null || original.equals(processed)) {
                    continue;
                }

                // Targets are looked up by Minecraft id string; an id absent from the map is
                // skipped rather than written with some fallback.
                class_6880<class_1959> newBiomeHolder = context.biomeHolderMap().get(processed.getMinecraftId());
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

    /**
     * Applies precomputed replacements, keyed by localX * 4 + localZ, to the chunk.
     */
    public static void applyPreparedResult(class_2791 chunk, PreparedChunkResult result, GeneratorContext context) {
        // Keys pack a grid position as localX * 4 + localZ, so key 9 decodes to localX 2, localZ
        // 1; the original is re-read from the chunk at apply time at the context's sample quart Y
        // instead of being snapshotted.
        for (Int2ObjectMap.Entry<BiomeType> entry : result.replacements().int2ObjectEntrySet()) {
            int localKey = entry.getIntKey();
            int localX = localKey / 4;
            int localZ = localKey % 4;
            BiomeType replacement = entry.getValue();
            BiomeType original = ChunkBiomeSampler.getOriginalBiomeAt(chunk, localX, localZ, context);
            // A cell whose current holder has no known type cannot be matched against the Y
            // column, so it is left alone.
            if (original == null) {
                continue;
            }

            class_6880<class_1959> newBiomeHolder = context.biomeHolderMap().get(replacement.getMinecraftId());
            if (newBiomeHolder == null) {
                if (WARNED_BIOME_IDS.add(replacement.getMinecraftId())) {
                    CleanerMod.LOGGER.warn("Could not find biome holder for precomputed replacement: {}",
                            replacement.getMinecraftId());
                }
                continue;
            }

            applyToMatchingSections(chunk, localX, localZ, original, newBiomeHolder, context.holderToBiomeType());
        }
    }

    /**
     * Callers pass a non-null originalBiome, so holders missing from holderToBiomeType resolve to
     * null and never match; comparison is by reference, so an equal but distinct BiomeType object
     * does not match either.
     */
    private static void applyToMatchingSections(
            class_2791 chunk,
            int localX,
            int localZ,
            BiomeType originalBiome,
            class_6880<class_1959> newBiomeHolder,
            IdentityHashMap<class_6880<class_1959>, BiomeType> holderToBiomeType) {

        // The target test uses the quart's world position, field_9181 * 4 + localX and field_9180
        // * 4 + localZ; for a traced quart the logging variant performs the writes itself, so
        // returning here keeps the column from being processed twice.
        if (DebugTrace.enabled() && DebugTrace.isTarget(
                chunk.method_12004().field_9181 * 4 + localX,
                chunk.method_12004().field_9180 * 4 + localZ)) {
            traceApplyDetailed(chunk, localX, localZ, originalBiome, newBiomeHolder, holderToBiomeType);
            return;
        }

        // Every section is scanned, not just the sampled one, so a biome replaced at the sample
        // height is also replaced above and below wherever the same original type continues, while
        // other biomes in the column stay.
        for (int sectionIdx = 0; sectionIdx < chunk.method_32890(); sectionIdx++) {
            class_2826 section = chunk.method_38259(sectionIdx);
            class_7522<class_6880<class_1959>> biomesRO = section.method_38294();

            // Only a class_2841 storage offers method_35321 for writing; a section whose storage
            // is some other class_7522 is left unchanged.
            if (biomesRO instanceof class_2841<class_6880<class_1959>> biomes) {
                for (int localY = 0; localY < 4; localY++) {
                    class_6880<class_1959> currentHolder = biomes.method_12321(localX, localY, localZ);
                    BiomeType currentBiome = holderToBiomeType.get(currentHolder);
                    if (currentBiome == originalBiome) {
                        biomes.method_35321(localX, localY, localZ, newBiomeHolder);
                    }
                }
            }
        }
    }

    /**
     * Logs the whole column as it was, tagging each cell MATCH or SKIP, then runs the same
     * replacement loop as applyToMatchingSections with counters and logs the totals.
     */
    private static void traceApplyDetailed(
            class_2791 chunk,
            int localX,
            int localZ,
            BiomeType originalBiome,
            class_6880<class_1959> newBiomeHolder,
            IdentityHashMap<class_6880<class_1959>, BiomeType> holderToBiomeType) {

        int worldQx = chunk.method_12004().field_9181 * 4 + localX;
        int worldQz = chunk.method_12004().field_9180 * 4 + localZ;
        BiomeType targetBiome = holderToBiomeType.get(newBiomeHolder);
        // The target id is recovered through the reverse map, so a holder that holderToBiomeType
        // does not know is printed as unknown even though it is still written.
        String targetId = targetBiome != null ? targetBiome.getMinecraftId() : "unknown";

        StringBuilder sb = new StringBuilder("[APPLY] quart(" + worldQx + "," + worldQz + ") "
                + "original=" + originalBiome.getMinecraftId() + " -> " + targetId
                + "  Y-column BEFORE replacement:");

        for (int sectionIdx = 0; sectionIdx < chunk.method_32890(); sectionIdx++) {
            class_2826 section = chunk.method_38259(sectionIdx);
            class_7522<class_6880<class_1959>> biomesRO = section.method_38294();
            // This read pass has no class_2841 check, so sections that the write pass leaves alone
            // still appear in the log.
            for (int localY = 0; localY < 4; localY++) {
                class_6880<class_1959> h = biomesRO.method_12321(localX, localY, localZ);
                BiomeType bt = holderToBiomeType.get(h);
                // Quart Y is method_31604 of the section index times four plus localY; if that
                // returns -4, localY 2 gives qy -14.
                int quartY = chunk.method_31604(sectionIdx) * 4 + localY;
                String id = (bt != null) ? bt.getMinecraftId() : "unknown";
                boolean match = (bt == originalBiome);
                sb.append("\n    qy=").append(quartY).append(": ").append(id)
                        .append(match ? " [MATCH]" : " [SKIP]");
            }
        }
        DebugTrace.log(sb.toString());

        // Perform actual replacement
        int replaced = 0;
        int skipped = 0;
        for (int sectionIdx = 0; sectionIdx < chunk.method_32890(); sectionIdx++) {
            class_2826 section = chunk.method_38259(sectionIdx);
            class_7522<class_6880<class_1959>> biomesRO = section.method_38294();

            if (biomesRO instanceof class_2841<class_6880<class_1959>> biomes) {
                for (int localY = 0; localY < 4; localY++) {
                    class_6880<class_1959> currentHolder = biomes.method_12321(localX, localY, localZ);
                    BiomeType currentBiome = holderToBiomeType.get(currentHolder);
                    if (currentBiome == originalBiome) {
                        biomes.method_35321(localX, localY, localZ, newBiomeHolder);
                        replaced++;
                    } else if (currentBiome != null) {
                        // Cells whose holder is unmapped count toward neither total, so replaced
                        // plus skipped can be less than four times the section count.
                        skipped++;
                    }
                }
            }
        }
        DebugTrace.log("[APPLY] quart(" + worldQx + "," + worldQz + ") replaced=" + replaced
                + " skipped=" + skipped);
    }
}

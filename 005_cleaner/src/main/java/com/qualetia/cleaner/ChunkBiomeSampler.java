package com.qualetia.cleaner;

import com.qualetia.algorithm.types.BiomeData;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.algorithm.types.Chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/**
 * Samples and builds BiomeData from a NeoForge ChunkAccess.
 */
public final class ChunkBiomeSampler {

    private ChunkBiomeSampler() {}

    /**
     * Samples biome data from a ChunkAccess at the given sample quart-Y level.
     * <p>
     * Reads biome data using public APIs:
     * - getSection(), getBiomes(), get(x, y, z)
     * 
     * Maps Holder to BiomeType using holder's resource key.
     *
     * @param chunk         the chunk to sample
     * @param registry      algorithm package's BiomeRegistry for type lookup
     * @param sampleQuartY  the quart-Y coordinate to sample (absolute: blockY >> 2)
     * @return Chunk with BiomeData populated from the chunk's biome data
     */
    public static Chunk sample(ChunkAccess chunk, BiomeRegistry registry, int sampleQuartY) {
        BiomeData biomeData = new BiomeData();
        int chunkX = chunk.getPos().x;
        int chunkZ = chunk.getPos().z;
        
        // Convert absolute quart-Y to block-Y for section lookup
        int sampleBlockY = QuartPos.toBlock(sampleQuartY);
        
        // Find the section containing this Y level
        int sectionIndex = chunk.getSectionIndex(sampleBlockY);
        if (sectionIndex < 0 || sectionIndex >= chunk.getSectionsCount()) {
            // Fallback: use topmost section if Y is out of bounds
            sectionIndex = chunk.getSectionsCount() - 1;
        }
        
        LevelChunkSection section = chunk.getSection(sectionIndex);
        PalettedContainerRO<Holder<Biome>> biomes = section.getBiomes();

        // The section-local quart-Y (0-3 within the section)
        int localQuartY = sampleQuartY & 3;

        for (int localX = 0; localX < 4; localX++) {
            for (int localZ = 0; localZ < 4; localZ++) {
                Holder<Biome> biomeHolder = biomes.get(localX, localQuartY, localZ);
                String biomeId = biomeHolder.unwrapKey()
                    .map(rk -> rk.identifier().toString())
                    .orElse("minecraft:plains");

                BiomeType biome = registry.getOrNull(biomeId);
                if (biome == null) {
                    biome = registry.getAllBiomes().getFirst();
                }
                biomeData.setBiome(localX, localZ, biome);
            }
        }

        return new Chunk(chunkX, chunkZ, biomeData);
    }

    /**
     * Takes a snapshot of the original biomes from a chunk for later comparison.
     * Called BEFORE processing to record what biomes existed.
     *
     * @param chunk  the chunk to sample
     * @param context  the generator context with biome registry and sample Y
     * @return array of BiomeType at [x][z] for the 4×4 biome grid
     */
    public static BiomeType[][] snapshotOriginalBiomes(ChunkAccess chunk, GeneratorContext context) {
        BiomeType[][] originalBiomes = new BiomeType[4][4];
        
        // Convert absolute quart-Y to block-Y for section lookup
        int sampleBlockY = QuartPos.toBlock(context.sampleQuartY());
        
        // Find the section containing this Y level
        int sectionIndex = chunk.getSectionIndex(sampleBlockY);
        if (sectionIndex < 0 || sectionIndex >= chunk.getSectionsCount()) {
            sectionIndex = chunk.getSectionsCount() - 1;
        }
        
        LevelChunkSection section = chunk.getSection(sectionIndex);
        PalettedContainerRO<Holder<Biome>> biomes = section.getBiomes();
        
        // The section-local quart-Y (0-3 within the section)
        int localQuartY = context.sampleQuartY() & 3;
        
        for (int localX = 0; localX < 4; localX++) {
            for (int localZ = 0; localZ < 4; localZ++) {
                Holder<Biome> biomeHolder = biomes.get(localX, localQuartY, localZ);
                String biomeId = biomeHolder.unwrapKey()
                        .map(rk -> rk.identifier().toString())
                        .orElse("minecraft:plains");
                originalBiomes[localX][localZ] = context.registry().getOrNull(biomeId);
            }
        }
        
        return originalBiomes;
    }

    /**
     * Gets the original biome at a specific local position in the chunk.
     * Used when applying prepared results to find which biome to replace.
     *
     * @param chunk   the chunk to sample
     * @param localX  local X coordinate (0-3, quart-aligned)
     * @param localZ  local Z coordinate (0-3, quart-aligned)
     * @param context the generator context
     * @return the BiomeType at that position, or null if not found
     */
    public static BiomeType getOriginalBiomeAt(ChunkAccess chunk, int localX, int localZ, GeneratorContext context) {
        int sampleBlockY = QuartPos.toBlock(context.sampleQuartY());
        int sectionIndex = chunk.getSectionIndex(sampleBlockY);
        if (sectionIndex < 0 || sectionIndex >= chunk.getSectionsCount()) {
            sectionIndex = chunk.getSectionsCount() - 1;
        }
        
        LevelChunkSection section = chunk.getSection(sectionIndex);
        PalettedContainerRO<Holder<Biome>> biomes = section.getBiomes();
        
        int localQuartY = context.sampleQuartY() & 3;
        Holder<Biome> biomeHolder = biomes.get(localX, localQuartY, localZ);
        String biomeId = biomeHolder.unwrapKey()
                .map(rk -> rk.identifier().toString())
                .orElse("minecraft:plains");
        return context.registry().getOrNull(biomeId);
    }
}

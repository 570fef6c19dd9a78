package com.qualetia.algorithm.cache;

import com.qualetia.algorithm.types.BiomeType;

/**
 * Biome noise sampler.
 */
@FunctionalInterface
public interface NoiseSampler {

    /**
     * Samples the biome type at the given coordinate.
     *
     * @param worldX block X
     * @param worldZ block Z
     * @return the biome type at this position
     */
    BiomeType sample(int worldX, int worldZ);
}

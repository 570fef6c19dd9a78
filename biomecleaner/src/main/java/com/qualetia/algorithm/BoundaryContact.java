package com.qualetia.algorithm;

import com.qualetia.algorithm.types.BiomeType;

/**
 * Immutable boundary-contact record for one foreground/exterior adjacency.
 */
public record BoundaryContact(long sourcePackedQuart, long exteriorPackedQuart, BiomeType exteriorBiome) {
}

/*
 * Immutable value pairing a candidate biome label with its kind, a supporting quart held as a
 * long, and component size details.
 */
package com.qualetia.algorithm.types;

public record ExteriorCandidate(
        BiomeType label,
        CandidateKind kind,
        long supportingQuart,
        long componentKeyOrMinusOne,
        int componentSizeOrMinusOne,
        int maxInclusiveOrMinusOne,
        boolean strictLegal
) {
    public enum CandidateKind {
        RAW_STABLE,
        SMALL_RESOLVED,
        OVERSIZED_KEEP,
        OVERSIZED_SHELL
    }
}

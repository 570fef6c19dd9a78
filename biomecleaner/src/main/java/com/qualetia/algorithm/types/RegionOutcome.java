/*
 * Sealed set of results for one region: left stable, replaced by a single biome, trimmed by an
 * oversized plan, or left unchanged with a recorded reason.
 */
package com.qualetia.algorithm.types;

import com.qualetia.algorithm.OversizedRegionPlan;

public sealed interface RegionOutcome {
    record StableRegion() implements RegionOutcome {}
    record SmallReplacement(BiomeType targetBiome) implements RegionOutcome {}
    record OversizedTrim(OversizedRegionPlan plan) implements RegionOutcome {}

    record DeterministicNoOp(NoOpReason reason) implements RegionOutcome {}

    enum NoOpReason {
        NEVER_REPLACE,
        NO_LEGAL_REPLACEMENT,
        BUDGET_ABORT,
        SHELL_FILL_BLOCKED,
        OVERSIZED_POLICY_ABORT
    }
}

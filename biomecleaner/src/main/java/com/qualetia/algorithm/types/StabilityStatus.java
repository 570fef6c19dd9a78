package com.qualetia.algorithm.types;

/**
 * Runtime stability classification.
 *
 * REPLACED carries a contextIndependent flag:
 *   true  = the replacement does not depend on the surrounding context
 *   false = the replacement is context dependent
 */
public sealed interface StabilityStatus {
    record Stable() implements StabilityStatus {
        @Override public boolean isStable() { return true; }
        @Override public BiomeType getReplacement() { return null; }
        @Override public String toString() { return "STABLE"; }
    }

    /**
     * target may be null, and toString then prints "null".
     */
    record Replaced(BiomeType target, boolean contextIndependent) implements StabilityStatus {
        @Override public boolean isStable() { return false; }
        @Override public BiomeType getReplacement() { return target; }
        @Override public String toString() {
            return "REPLACED(" + (target != null ? target.getMinecraftId() : "null") + ")";
        }
    }

    /**
     * Records compare by value, so any new Stable() also equals this shared instance.
     */
    Stable STABLE = new Stable();

    boolean isStable();
    /**
     * Returns null both for STABLE and for a Replaced with a null target. Use isStable() to tell
     * them apart.
     */
    BiomeType getReplacement();

    /**
     * Defaults contextIndependent to false.
     */
    static Replaced replaced(BiomeType target) {
        return new Replaced(target, false);
    }

    static Replaced replaced(BiomeType target, boolean contextIndependent) {
        return new Replaced(target, contextIndependent);
    }
}

package com.qualetia.algorithm.config;

/**
 * Parsed configuration for one entry of the {@code intraGroupPreference} block,
 * mapping a group name (or single biome) to a {@link Mode}.
 *
 * <p>The optional {@link #fallbackBelowSize} is only set for the
 * {@code PREFERRED} mode.
 */
public record IntraGroupPreferenceSpec(Mode mode, Integer fallbackBelowSize) {

    /**
     * Only PREFERRED carries a fallback size. allowed() always stores null.
     */
    public enum Mode { ALLOWED, PREFERRED }

    public static IntraGroupPreferenceSpec allowed() {
        return new IntraGroupPreferenceSpec(Mode.ALLOWED, null);
    }

    /**
     * No range check happens here, so a null or non-positive value passes through unchanged.
     */
    public static IntraGroupPreferenceSpec preferred(Integer fallbackBelowSize) {
        return new IntraGroupPreferenceSpec(Mode.PREFERRED, fallbackBelowSize);
    }
}

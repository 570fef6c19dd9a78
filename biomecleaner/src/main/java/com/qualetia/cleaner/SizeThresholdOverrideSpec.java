package com.qualetia.cleaner;

/**
 * Parsed per-biome size threshold spec. JSON surfaces this in one of two shapes:
 *
 * <ul>
 *   <li>scalar: {@code "minecraft:plains": 8} &rarr; {@code new SizeThresholdOverrideSpec(8, null)} (legacy)</li>
 *   <li>range:  {@code "minecraft:desert": [4, 24]} &rarr; {@code new SizeThresholdOverrideSpec(4, 24)}</li>
 * </ul>
 *
 * <p>Both bounds are inclusive. A scalar has no max bound; callers check
 * {@link #hasMax()} before reaching for {@link #maxInclusive()}.</p>
 */
public record SizeThresholdOverrideSpec(int minInclusive, Integer maxInclusive) {

    /**
     * A null max marks the scalar shape.
     */
    public boolean hasMax() {
        return maxInclusive != null;
    }

    /**
     * Leaves the max null, so the spec bounds sizes only from below.
     */
    public static SizeThresholdOverrideSpec scalar(int minInclusive) {
        return new SizeThresholdOverrideSpec(minInclusive, null);
    }

    /**
     * The int max is boxed into a non-null Integer, so a spec built here always reports hasMax()
     * as true.
     */
    public static SizeThresholdOverrideSpec range(int minInclusive, int maxInclusive) {
        return new SizeThresholdOverrideSpec(minInclusive, maxInclusive);
    }
}

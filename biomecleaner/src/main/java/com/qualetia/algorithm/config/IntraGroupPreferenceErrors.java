/*
 * Builds the fixed error message strings for each failure when reading the intraGroupPreference
 * config block: wrong shape, missing or unknown mode, bad fallback size, empty group expansion and
 * overlapping preferred entries. Each method only concatenates its arguments, so the caller
 * decides which key text appears in the message.
 */
package com.qualetia.algorithm.config;

import java.util.List;
import java.util.SortedSet;

/**
 * Canonical user-facing error messages for the {@code intraGroupPreference}
 * config block, kept in one place so phrasing stays consistent.
 */
public final class IntraGroupPreferenceErrors {

    private IntraGroupPreferenceErrors() {}

    public static String topLevelMustBeObject() {
        return "intraGroupPreference must be an object keyed by group/biome name";
    }

    public static String entryMustBeObject(String originalKey) {
        return "intraGroupPreference entry '" + originalKey + "' must be an object with a 'mode' field";
    }

    public static String modeMissing(String originalKey) {
        return "intraGroupPreference entry '" + originalKey
            + "' is missing required string field 'mode' (expected 'allowed' or 'preferred')";
    }

    public static String modeUnknown(String originalKey, String rawMode) {
        return "intraGroupPreference entry '" + originalKey + "' has unknown mode '" + rawMode
            + "' (expected 'allowed' or 'preferred')";
    }

    /**
     * String concatenation prints a null value as "null". This message covers a value that is not
     * an integer, while fallbackMustBePositive covers one that is zero or negative.
     */
    public static String fallbackMustBeInt(String originalKey, Object value) {
        return "intraGroupPreference entry '" + originalKey
            + "' fallbackOutOfGroupBelowSize must be a positive integer: " + value;
    }

    public static String fallbackMustBePositive(String originalKey, Object value) {
        return "intraGroupPreference entry '" + originalKey
            + "' fallbackOutOfGroupBelowSize must be > 0: " + value;
    }

    public static String zeroBiomeExpansion(String originalKey) {
        return "intraGroupPreference key '" + originalKey + "' resolves to zero biomes after group expansion";
    }

    /**
     * Each biome may appear in at most one PREFERRED entry.
     */
    public static String preferredGroupsOverlap(SortedSet<String> overlappingKeys, String collidingBiome) {
        // List.copyOf keeps the sorted set's order, so the key list prints the same way on every
        // run. List.copyOf throws if the set holds a null key.
        return "intraGroupPreference: biome '" + collidingBiome + "' is covered by multiple "
            + "PREFERRED entries: " + List.copyOf(overlappingKeys)
            + ". Each preferred biome must belong to exactly one group.";
    }
}

/*
 * Holds the thresholds, cache sizes and biome replacement rules as one immutable value. Every
 * constructor chains down to the widest one. That constructor copies each non-empty collection
 * into an unmodifiable one and merges the intra-group and preferred groups into one set. It also
 * builds dense arrays indexed by biome ID, so per-biome lookups skip hashing. The with-methods
 * pass the stored inputs back through that constructor with one value swapped, so every copy
 * rebuilds its merged set and arrays from scratch.
 */
package com.qualetia.algorithm.config;

import com.qualetia.algorithm.types.BiomeType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Algorithm configuration.
 *
 * <p><b>Replacement rules and thresholds:</b>
 * <ul>
 *   <li>{@code sizeThreshold} — noise cell eligibility threshold</li>
 *   <li>{@code neverReplace} — biomes that must never be sacrificed</li>
 *   <li>{@code neverUseAsReplacement} — biomes that cannot be used as replacements</li>
 *   <li>{@code intraGroupReplacementGroups} — biome groups where only intra-group replacement is allowed</li>
 *   <li>{@code sizeThresholdOverrides} — per-biome size threshold overrides</li>
 *   <li>{@code preferIntraGroupGroups} — groups where intra-group replacement is preferred for small islands</li>
 *   <li>{@code fallbackBelowSizeByBiome} — minimum pixel size for cross-group fallback per biome</li>
 * </ul>
 *
 * <p><b>Other values:</b>
 * <ul>
 *   <li>{@code widthThreshold} — width threshold for noise cell eligibility</li>
 *   <li>{@code noiseCacheSize} — noise cache size</li>
 *   <li>{@code widthCacheSize} — width cache size</li>
 *   <li>{@code stabilityCacheSize} — stability cache size</li>
 * </ul>
 *
 * <p>Instances are immutable; the {@code with...} methods return modified copies.
 */
public class Config {

    /**
     * Base threshold for every biome that has no entry in sizeThresholdOverrides;
     * getExplorationBudget returns this same value.
     */
    private final int sizeThreshold;
    private final double widthThreshold;
    /**
     * The three cache sizes are only stored and returned here; nothing in this class reads them.
     */
    private final int noiseCacheSize;
    private final int widthCacheSize;
    private final int stabilityCacheSize;

    // Replacement rule fields — all immutable
    private final Set<BiomeType> neverReplace;
    /**
     * Checked against the candidate label, not the source, in isLegalReplacementLabel.
     */
    private final Set<BiomeType> neverUseAsReplacement;
    private final Set<Set<BiomeType>> intraGroupReplacementGroups; // as given; the withers pass it on
    /**
     * This merged set is the one areInSameIntraGroup and getIntraGroupReplacementGroups read, so a
     * biome in a preferred group also counts as sharing an intra-group.
     */
    private final Set<Set<BiomeType>> mergedIntraGroupReplacementGroups; // the above plus preferIntraGroupGroups
    /**
     * Kept for the map getter; per-biome lookups use sizeThresholdByBiomeId instead.
     */
    private final Map<BiomeType, Integer> sizeThresholdOverrides;

    /**
     * Hot-path cache: dense array indexed by biome ID → size threshold.
     * Avoids HashMap lookup in {@link #getSizeThresholdForBiome}.
     * Sized to the max biome ID in {@link #sizeThresholdOverrides} + 1.
     */
    private final int[] sizeThresholdByBiomeId;

    /**
     * Per-biome upper size threshold overrides forming a {@code [sizeThreshold, max]} range.
     */
    private final Map<BiomeType, Integer> maxSizeThresholdOverrides;

    /**
     * Hot-path cache: dense array indexed by biome ID → per-biome upper size threshold.
     * Value of {@code 0} means no range override for that biome. Avoids HashMap lookup
     * in {@link #hasMaxSizeThresholdForBiome} and {@link #getMaxSizeThresholdForBiome}.
     */
    private final int[] maxSizeThresholdByBiomeId;

    /**
     * Whether any per-biome range overrides exist.
     */
    private final boolean hasAnyRangeOverrides;

    /**
     * The largest max in {@link #maxSizeThresholdOverrides}.
     * 0 when no per-biome range overrides are configured.
     */
    private final int maxConfiguredRangeMax;

    // Pixel-based allowance above the size threshold
    private final int softOverflowAllowance;

    /**
     * Default pixel-based soft overflow allowance.
     */
    public static final int DEFAULT_SOFT_OVERFLOW_ALLOWANCE = 16;

    // Preferred replacement group fields
    private final Set<Set<BiomeType>> preferIntraGroupGroups;

    /**
     * Per-biome fallback thresholds, keyed by {@link BiomeType}.
     */
    private final Map<BiomeType, Integer> fallbackBelowSizeByBiome;

    /**
     * Required boundary groups per source biome, keyed by {@link BiomeType}.
     */
    private final Map<BiomeType, Set<BiomeType>> requiredBoundaryGroupsByBiome;

    /**
     * Hot-path cache: dense array indexed by biome ID → set of required boundary biomes.
     * {@code null} when no required boundary rules are configured. Sized to the max biome
     * ID in the required groups + 1. Entries are {@code null} for biomes without a rule.
     */
    private final Set<BiomeType>[] requiredBoundaryGroupsByBiomeId;

    // Default constructor with built-in values and no replacement rules
    public Config() {
        // The cache sizes 500,000, 500,000 and 2,000,000 are given here directly rather than taken
        // from ConfigDefaults; the remaining rules arrive empty further down the chain, and the
        // soft overflow allowance arrives as DEFAULT_SOFT_OVERFLOW_ALLOWANCE (16).
        this(
                ConfigDefaults.SIZE_THRESHOLD, ConfigDefaults.WIDTH_THRESHOLD,
                500_000, 500_000, 2_000_000,
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptyMap());
    }

    public Config(int sizeThreshold, double widthThreshold,
                  int noiseCacheSize, int widthCacheSize, int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides) {
        // Chains with no upper size-range overrides.
        this(sizeThreshold, widthThreshold,
                noiseCacheSize, widthCacheSize, stabilityCacheSize,
                neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides,
                Collections.emptyMap());
    }

    public Config(int sizeThreshold, double widthThreshold,
                  int noiseCacheSize, int widthCacheSize, int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides) {
        // Supplies DEFAULT_SOFT_OVERFLOW_ALLOWANCE, which is 16 pixels.
        this(sizeThreshold, widthThreshold,
                noiseCacheSize, widthCacheSize, stabilityCacheSize,
                neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides,
                maxSizeThresholdOverrides,
                DEFAULT_SOFT_OVERFLOW_ALLOWANCE);
    }

    public Config(int sizeThreshold, double widthThreshold,
                  int noiseCacheSize, int widthCacheSize, int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides,
                  int softOverflowAllowance) {
        // Supplies no preferred groups and no fallback sizes.
        this(sizeThreshold, widthThreshold,
                noiseCacheSize, widthCacheSize, stabilityCacheSize,
                neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides,
                maxSizeThresholdOverrides,
                softOverflowAllowance,
                Collections.emptySet(),
                Collections.emptyMap());
    }

    public Config(int sizeThreshold, double widthThreshold,
                  int noiseCacheSize, int widthCacheSize, int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides,
                  int softOverflowAllowance,
                  Set<Set<BiomeType>> preferIntraGroupGroups,
                  Map<BiomeType, Integer> fallbackBelowSizeByBiome) {
        // Supplies no required boundary rules.
        this(sizeThreshold, widthThreshold,
                noiseCacheSize, widthCacheSize, stabilityCacheSize,
                neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides,
                maxSizeThresholdOverrides,
                softOverflowAllowance,
                preferIntraGroupGroups,
                fallbackBelowSizeByBiome,
                Collections.emptyMap());
    }

    /**
     * Widest constructor; every other constructor and every with-method ends here. Every
     * collection argument must be non-null, because isEmpty is called on each without a check.
     * Override values must be non-null, because they are unboxed to int. Biome IDs used as keys
     * must be non-negative, since they index the dense arrays directly.
     */
    public Config(int sizeThreshold, double widthThreshold,
                  int noiseCacheSize, int widthCacheSize, int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides,
                  int softOverflowAllowance,
                  Set<Set<BiomeType>> preferIntraGroupGroups,
                  Map<BiomeType, Integer> fallbackBelowSizeByBiome,
                  Map<BiomeType, Set<BiomeType>> requiredBoundaryGroups) {
        this.sizeThreshold = sizeThreshold;
        this.widthThreshold = widthThreshold;
        this.noiseCacheSize = noiseCacheSize;
        this.widthCacheSize = widthCacheSize;
        this.stabilityCacheSize = stabilityCacheSize;
        // Empty inputs share the library's empty set instead of a new copy; non-empty ones are
        // copied, so later changes to the caller's set do not show through.
        this.neverReplace = neverReplace.isEmpty() ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(neverReplace));
        this.neverUseAsReplacement = neverUseAsReplacement.isEmpty() ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(neverUseAsReplacement));
        // Only the outer set is copied; the inner group sets are kept as passed.
        this.intraGroupReplacementGroups = intraGroupReplacementGroups.isEmpty() ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(intraGroupReplacementGroups));
        // Merge intraGroup and preferIntraGroup into unified set for legal replacement detection.
        // Avoids copying when both sets are empty.
        if (intraGroupReplacementGroups.isEmpty() && preferIntraGroupGroups.isEmpty()) {
            this.mergedIntraGroupReplacementGroups = Collections.emptySet();
        } else {
            // Groups with equal contents collapse into one entry, since the outer set compares
            // inner sets by equality; the same group listed in both inputs is stored once.
            Set<Set<BiomeType>> merged = new HashSet<>(intraGroupReplacementGroups);
            merged.addAll(preferIntraGroupGroups);
            this.mergedIntraGroupReplacementGroups = Collections.unmodifiableSet(merged);
        }
        this.sizeThresholdOverrides = sizeThresholdOverrides.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(sizeThresholdOverrides));

        // Build dense array for O(1) per-biome threshold lookup in the hot path
        if (sizeThresholdOverrides.isEmpty()) {
            // A null array tells getSizeThresholdForBiome to return the base threshold without
            // indexing.
            this.sizeThresholdByBiomeId = null;
        } else {
            int maxId = sizeThresholdOverrides.keySet().stream()
                    .mapToInt(BiomeType::getId).max().orElse(-1);
            // Length is the largest override ID plus one. Example: overrides {ID 3 → 32, ID 7 →
            // 48} with base 512 give an 8-slot array.
            int[] arr = new int[maxId + 1];
            // Pre-filling with the base threshold makes in-range IDs without an override return
            // the base. That matches what out-of-range IDs get, so the example array reads
            // [512,512,512,32,512,512,512,48].
            Arrays.fill(arr, sizeThreshold);
            for (Map.Entry<BiomeType, Integer> e : sizeThresholdOverrides.entrySet()) {
                arr[e.getKey().getId()] = e.getValue();
            }
            this.sizeThresholdByBiomeId = arr;
        }

        this.maxSizeThresholdOverrides = maxSizeThresholdOverrides.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(maxSizeThresholdOverrides));
        // Derived from the input map, so it matches whether the dense array below is null.
        this.hasAnyRangeOverrides = !maxSizeThresholdOverrides.isEmpty();

        // Build dense array + cached max for O(1) per-biome max threshold lookup
        if (maxSizeThresholdOverrides.isEmpty()) {
            this.maxSizeThresholdByBiomeId = null;
            this.maxConfiguredRangeMax = 0;
        } else {
            int maxId = maxSizeThresholdOverrides.keySet().stream()
                    .mapToInt(BiomeType::getId).max().orElse(-1);
            // Slots start at 0, and 0 is read as "no range override", so a configured maximum of 0
            // cannot be told apart from none.
            int[] arr = new int[maxId + 1];
            int configured = 0;
            for (Map.Entry<BiomeType, Integer> entry : maxSizeThresholdOverrides.entrySet()) {
                int id = entry.getKey().getId();
                int value = entry.getValue();
                arr[id] = value;
                // configured starts at 0, so zero or negative maxima never raise it. Example:
                // maxima {32, 64} give 64.
                if (value > configured) configured = value;
            }
            this.maxSizeThresholdByBiomeId = arr;
            this.maxConfiguredRangeMax = configured;
        }
        this.softOverflowAllowance = softOverflowAllowance;
        this.preferIntraGroupGroups = preferIntraGroupGroups.isEmpty() ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(preferIntraGroupGroups));
        this.fallbackBelowSizeByBiome = fallbackBelowSizeByBiome.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(fallbackBelowSizeByBiome));

        if (requiredBoundaryGroups.isEmpty()) {
            this.requiredBoundaryGroupsByBiome = Collections.emptyMap();
            // Null array makes hasRequiredBoundaryRule and getRequiredBoundaryGroups answer
            // without indexing.
            this.requiredBoundaryGroupsByBiomeId = null;
        } else {
            Map<BiomeType, Set<BiomeType>> copy = new HashMap<>();
            for (Map.Entry<BiomeType, Set<BiomeType>> e : requiredBoundaryGroups.entrySet()) {
                // Each target set is copied and wrapped, so the stored rule sets cannot be changed
                // through this map or the array built from it.
                copy.put(e.getKey(), Collections.unmodifiableSet(new HashSet<>(e.getValue())));
            }
            this.requiredBoundaryGroupsByBiome = Collections.unmodifiableMap(copy);

            int maxId = requiredBoundaryGroups.keySet().stream()
                    .mapToInt(BiomeType::getId).max().orElse(-1);
            // Java cannot create an array of a generic type, so a raw Set array is created and the
            // unchecked assignment is suppressed.
            @SuppressWarnings("unchecked")
            Set<BiomeType>[] arr = new Set[maxId + 1];
            // Iterating the copied map rather than the input makes each array slot hold the same
            // unmodifiable set the map getter returns; slots for IDs without a rule stay null.
            for (Map.Entry<BiomeType, Set<BiomeType>> e : requiredBoundaryGroupsByBiome.entrySet()) {
                arr[e.getKey().getId()] = e.getValue();
            }
            this.requiredBoundaryGroupsByBiomeId = arr;
        }
    }

    // ─── Getters ──────────────────────────────────────────────────────────────

    public int getSizeThreshold() {
        return sizeThreshold;
    }

    public double getWidthThreshold() {
        return widthThreshold;
    }

    public int getNoiseCacheSize() {
        return noiseCacheSize;
    }

    public int getWidthCacheSize() {
        return widthCacheSize;
    }

    public int getStabilityCacheSize() {
        return stabilityCacheSize;
    }

    public Set<BiomeType> getNeverReplace() {
        return neverReplace;
    }

    public Set<BiomeType> getNeverUseAsReplacement() {
        return neverUseAsReplacement;
    }

    public Set<Set<BiomeType>> getIntraGroupReplacementGroups() {
        // Returns the merged set, not the groups passed in, so the result includes preferred
        // groups. Passing it back to withIntraGroupReplacementGroups would fold those preferred
        // groups into the plain intra-group set.
        return mergedIntraGroupReplacementGroups;
    }

    public Map<BiomeType, Integer> getSizeThresholdOverrides() {
        return sizeThresholdOverrides;
    }

    /** Getter for hot-path callers; O(1) array access. */
    public int getSizeThresholdForBiome(BiomeType biome) {
        // No overrides at all means every biome uses the base threshold.
        if (sizeThresholdByBiomeId == null) return sizeThreshold;
        int id = biome.getId();
        // IDs beyond the array fall back to the base. Example: with the 8-slot array above, ID 3
        // gives 32 and ID 9 gives 512.
        if (id >= 0 && id < sizeThresholdByBiomeId.length) return sizeThresholdByBiomeId[id];
        return sizeThreshold;
    }

    public Map<BiomeType, Integer> getMaxSizeThresholdOverrides() {
        return maxSizeThresholdOverrides;
    }

    public boolean hasAnyRangeOverrides() {
        return hasAnyRangeOverrides;
    }

    public boolean hasMaxSizeThresholdForBiome(BiomeType biome) {
        // False when no range overrides exist, when the ID lies past the array, or when the slot
        // holds 0.
        if (maxSizeThresholdByBiomeId == null) return false;
        int id = biome.getId();
        if (id < 0 || id >= maxSizeThresholdByBiomeId.length) return false;
        return maxSizeThresholdByBiomeId[id] != 0;
    }

    public int getMaxSizeThresholdForBiome(BiomeType biome) {
        // 0 stands for "no range override"; callers that must tell 0 apart from a real maximum use
        // hasMaxSizeThresholdForBiome.
        if (maxSizeThresholdByBiomeId == null) return 0;
        int id = biome.getId();
        if (id < 0 || id >= maxSizeThresholdByBiomeId.length) return 0;
        return maxSizeThresholdByBiomeId[id];
    }

    public int getMaxConfiguredRangeMax() {
        // Largest positive maximum across all range overrides, precomputed in the constructor; 0
        // when none are set.
        return maxConfiguredRangeMax;
    }

    public int softOverflowAllowance() {
        // Stored as given, with no check against the size thresholds.
        return softOverflowAllowance;
    }

    public Set<Set<BiomeType>> getPreferIntraGroupGroups() {
        return preferIntraGroupGroups;
    }

    public Map<BiomeType, Integer> getFallbackBelowSizeByBiome() {
        return fallbackBelowSizeByBiome;
    }

    public boolean isInPreferredGroup(BiomeType biome) {
        // Linear scan over the preferred groups, cheap only while there are few; the empty check
        // skips building an iterator.
        if (preferIntraGroupGroups.isEmpty()) return false;
        for (Set<BiomeType> group : preferIntraGroupGroups) {
            if (group.contains(biome)) return true;
        }
        return false;
    }

    /**
     * Returns the first preferred group that contains the biome. If a biome is in several, the
     * set's iteration order decides which one comes back; null when it is in none.
     */
    public Set<BiomeType> preferredGroupOf(BiomeType biome) {
        if (preferIntraGroupGroups.isEmpty()) return null;
        for (Set<BiomeType> group : preferIntraGroupGroups) {
            if (group.contains(biome)) return group;
        }
        return null;
    }

    public int fallbackBelowSizeForBiome(BiomeType biome) {
        // A biome with no entry gets 0, the same as when the map is empty.
        if (fallbackBelowSizeByBiome.isEmpty()) return 0;
        Integer v = fallbackBelowSizeByBiome.get(biome);
        return v == null ? 0 : v;
    }

    /** Map view of the required boundary groups per source biome. */
    public Map<BiomeType, Set<BiomeType>> getRequiredBoundaryGroupsByBiome() {
        return requiredBoundaryGroupsByBiome;
    }

    public boolean hasRequiredBoundaryRule(BiomeType source) {
        // True only when the ID is in range and its slot was filled from the rule map.
        if (requiredBoundaryGroupsByBiomeId == null) return false;
        int id = source.getId();
        return id >= 0 && id < requiredBoundaryGroupsByBiomeId.length
                && requiredBoundaryGroupsByBiomeId[id] != null;
    }

    /**
     * Null when the biome has no rule; otherwise the unmodifiable target set stored by the
     * constructor.
     */
    public Set<BiomeType> getRequiredBoundaryGroups(BiomeType source) {
        if (requiredBoundaryGroupsByBiomeId == null) return null;
        int id = source.getId();
        if (id < 0 || id >= requiredBoundaryGroupsByBiomeId.length) return null;
        return requiredBoundaryGroupsByBiomeId[id];
    }

    // ─── Convenience methods ──────────────────────────────────────────────────

    /**
     * Returns true if both biomes belong to the same intra-group replacement group.
     */
    public boolean areInSameIntraGroup(BiomeType a, BiomeType b) {
        // Scans the merged groups, so plain and preferred groups both count. Both biomes must be
        // in the same single group; a biome paired with itself is false unless some group contains
        // it.
        for (Set<BiomeType> group : mergedIntraGroupReplacementGroups) {
            if (group.contains(a) && group.contains(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if label is a legal replacement for source under the same-group replacement rules.
     *
     * <ul>
     *   <li>If label is in neverUseAsReplacement: legal only if source and label share an intra-group.</li>
     *   <li>If source is in neverReplace: legal only if source and label share an intra-group.</li>
     *   <li>Otherwise: legal.</li>
     * </ul>
     */
    public boolean isLegalReplacementLabel(BiomeType source, BiomeType label) {
        // Computed once and shared by both checks below. Example: oceans form an intra group and
        // are also in neverUseAsReplacement. One ocean biome may replace another because they
        // share a group, but a biome outside that group may not use an ocean biome as its label.
        boolean sameGroup = areInSameIntraGroup(source, label);

        if (neverUseAsReplacement.contains(label) && !sameGroup) {
            return false;
        }

        // Checked after the label rule; either rule alone is enough to return false.
        if (neverReplace.contains(source) && !sameGroup) {
            return false;
        }

        return true;
    }

    /**
     * Alias for {@code sizeThreshold}.
     */
    public int getExplorationBudget() {
        // Same value as getSizeThreshold, with no separate field.
        return sizeThreshold;
    }

    /**
     * Default configuration with built-in thresholds and cache sizes.
     *
     * <p>{@code neverReplace} and {@code neverUseAsReplacement} are empty by default.
     */
    public static final Config DEFAULT = new Config();

    // ─── With-methods ──────────────────────────────────────────────────────────

    public Config withSizeThreshold(int sizeThreshold) {
        // Each with-method passes the plain intra-group set and the stored boundary-rule map back
        // in. The constructor then recopies every collection and rebuilds the merged set and all
        // dense arrays, so each call costs a full rebuild.
        return new Config(sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, this.neverUseAsReplacement, this.intraGroupReplacementGroups,
                this.sizeThresholdOverrides, this.maxSizeThresholdOverrides, this.softOverflowAllowance,
                this.preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    public Config withNeverReplace(Set<BiomeType> neverReplace) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                neverReplace, this.neverUseAsReplacement, this.intraGroupReplacementGroups,
                this.sizeThresholdOverrides, this.maxSizeThresholdOverrides, this.softOverflowAllowance,
                this.preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    public Config withNeverUseAsReplacement(Set<BiomeType> neverUseAsReplacement) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, neverUseAsReplacement, this.intraGroupReplacementGroups,
                this.sizeThresholdOverrides, this.maxSizeThresholdOverrides, this.softOverflowAllowance,
                this.preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    /**
     * Replaces only the plain intra-group set; the preferred groups are merged in again by the
     * constructor.
     */
    public Config withIntraGroupReplacementGroups(Set<Set<BiomeType>> intraGroupReplacementGroups) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, this.neverUseAsReplacement, intraGroupReplacementGroups,
                this.sizeThresholdOverrides, this.maxSizeThresholdOverrides, this.softOverflowAllowance,
                this.preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    public Config withSizeThresholdOverrides(Map<BiomeType, Integer> sizeThresholdOverrides) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, this.neverUseAsReplacement, this.intraGroupReplacementGroups,
                sizeThresholdOverrides, this.maxSizeThresholdOverrides, this.softOverflowAllowance,
                this.preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    /**
     * The range arrays, hasAnyRangeOverrides and the largest maximum are all recomputed from the
     * new map; an empty map clears them.
     */
    public Config withMaxSizeThresholdOverrides(Map<BiomeType, Integer> maxOverrides) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, this.neverUseAsReplacement, this.intraGroupReplacementGroups,
                this.sizeThresholdOverrides, maxOverrides, this.softOverflowAllowance,
                this.preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    public Config withSoftOverflowAllowance(int softOverflowAllowance) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, this.neverUseAsReplacement, this.intraGroupReplacementGroups,
                this.sizeThresholdOverrides, this.maxSizeThresholdOverrides, softOverflowAllowance,
                this.preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    /**
     * Replacing the preferred groups rebuilds the merged set as well, so groups that are dropped
     * here stop counting for areInSameIntraGroup unless they are also plain intra-groups.
     */
    public Config withPreferIntraGroupGroups(Set<Set<BiomeType>> preferIntraGroupGroups) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, this.neverUseAsReplacement, this.intraGroupReplacementGroups,
                this.sizeThresholdOverrides, this.maxSizeThresholdOverrides, this.softOverflowAllowance,
                preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    public Config withFallbackBelowSizeByBiome(Map<BiomeType, Integer> fallbackBelowSizeByBiome) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, this.neverUseAsReplacement, this.intraGroupReplacementGroups,
                this.sizeThresholdOverrides, this.maxSizeThresholdOverrides, this.softOverflowAllowance,
                this.preferIntraGroupGroups, fallbackBelowSizeByBiome,
                this.requiredBoundaryGroupsByBiome);
    }

    /**
     * An empty map clears every boundary rule and sets the dense array back to null.
     */
    public Config withRequiredBoundaryGroups(Map<BiomeType, Set<BiomeType>> requiredBoundaryGroups) {
        return new Config(this.sizeThreshold, this.widthThreshold,
                this.noiseCacheSize, this.widthCacheSize, this.stabilityCacheSize,
                this.neverReplace, this.neverUseAsReplacement, this.intraGroupReplacementGroups,
                this.sizeThresholdOverrides, this.maxSizeThresholdOverrides, this.softOverflowAllowance,
                this.preferIntraGroupGroups, this.fallbackBelowSizeByBiome,
                requiredBoundaryGroups);
    }
}

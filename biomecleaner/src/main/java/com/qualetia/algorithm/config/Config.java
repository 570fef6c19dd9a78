package com.qualetia.algorithm.config;

import com.qualetia.algorithm.types.BiomeType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Immutable configuration for the biome cleanup algorithm.
 * Holds tuning parameters, safety constraints and cache sizes.
 */
public class Config {
    // Core algorithm parameters
    private final int sizeThreshold;      // Primary algorithmic knob (ST)
    private final double widthThreshold;  // Narrowness threshold

    // Cache sizes
    private final int noiseCacheSize;
    private final int widthCacheSize;
    private final int stabilityCacheSize;

    // Safety constraints - immutable sets
    private final Set<BiomeType> neverReplace;  // Biomes that should never be replaced
    private final Set<BiomeType> neverUseAsReplacement; // Biomes that should never be used as replacement
    private final Set<Set<BiomeType>> intraGroupReplacementGroups; // allowed same-group replacements, as given; the withers pass it on
    private final Set<Set<BiomeType>> mergedIntraGroupReplacementGroups; // the above plus preferIntraGroupGroups
    private final Set<BiomeType>[] intraGroupPeersByBiomeId; // O(1) lookup: peers of each biome in intra-group sets

    // Advanced parameters
    private final Map<BiomeType, Integer> sizeThresholdOverrides; // per-biome override of sizeThreshold
    private final int[] sizeThresholdByBiomeId; // dense lookup by biomeId
    private final Map<BiomeType, Integer> maxSizeThresholdOverrides; // per-biome MAX size (range); 0/absent = no range
    private final int[] maxSizeThresholdByBiomeId; // dense lookup by biomeId; [i]==0 means no range
    private final boolean hasAnyRangeOverrides; // true iff <maxSizeThreshold> configured; fast O(1) check
    private final int maxConfiguredRangeMax; // max of maxSizeThreshold across configured biomes (0 if none)
    private final int softOverflowAllowance; // cells allowed over the hard cap during residual cleanup
    public static final int DEFAULT_SOFT_OVERFLOW_ALLOWANCE = 16;

    // Dedicated planner budget cap for replacing oversized biomes.
    public static final int DEFAULT_OVERSIZED_PLANNER_BUDGET_CAP = 65536;
    private final int oversizedPlannerBudgetCap;

    // Peer-group sets for the "prefer own group" rule. Empty by default.
    private final Set<Set<BiomeType>> preferIntraGroupGroups;
    private final Map<BiomeType, Integer> fallbackBelowSizeByBiome; // per-source-biome fallback size threshold

    // "Mandatory boundary group" per source biome: maps a source biome to the set of labels
    // required at its boundary. Empty map or missing key = no constraint.
    private final Map<BiomeType, Set<BiomeType>> requiredBoundaryGroupsByBiome;
    private final Set<BiomeType>[] requiredBoundaryGroupsByBiomeId; // dense lookup by biomeId

    // Default configuration
    public Config() {
        this(
            ConfigDefaults.SIZE_THRESHOLD,   // sizeThreshold
            ConfigDefaults.WIDTH_THRESHOLD,  // widthThreshold
            500000,           // noiseCacheSize
            500000,           // widthCacheSize
            2000000,          // stabilityCacheSize
            Collections.emptySet(), // neverReplace
            Collections.emptySet(), // neverUseAsReplacement
            Collections.emptySet(), // intraGroupReplacementGroups
            Collections.emptyMap()  // sizeThresholdOverrides
        );
    }

    public Config(int sizeThreshold,
                  double widthThreshold,
                  int noiseCacheSize,
                  int widthCacheSize,
                  int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides) {
        this(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize, stabilityCacheSize,
             neverReplace, neverUseAsReplacement, intraGroupReplacementGroups, sizeThresholdOverrides, Collections.emptyMap());
    }

    public Config(int sizeThreshold,
                  double widthThreshold,
                  int noiseCacheSize,
                  int widthCacheSize,
                  int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides) {
        this(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize, stabilityCacheSize,
             neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
             sizeThresholdOverrides, maxSizeThresholdOverrides, DEFAULT_SOFT_OVERFLOW_ALLOWANCE);
    }

    public Config(int sizeThreshold,
                  double widthThreshold,
                  int noiseCacheSize,
                  int widthCacheSize,
                  int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides,
                  int softOverflowAllowance) {
        this(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize, stabilityCacheSize,
             neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
             sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
             Collections.emptySet(), Collections.emptyMap());
    }

    public Config(int sizeThreshold,
                  double widthThreshold,
                  int noiseCacheSize,
                  int widthCacheSize,
                  int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides,
                  int softOverflowAllowance,
                  Set<Set<BiomeType>> preferIntraGroupGroups,
                  Map<BiomeType, Integer> fallbackBelowSizeByBiome) {
        this(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize, stabilityCacheSize,
             neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
             sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
             preferIntraGroupGroups, fallbackBelowSizeByBiome, Collections.emptyMap());
    }

    /**
     * Constructor with required-boundary-group rules.
     */
    public Config(int sizeThreshold,
                  double widthThreshold,
                  int noiseCacheSize,
                  int widthCacheSize,
                  int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides,
                  int softOverflowAllowance,
                  Set<Set<BiomeType>> preferIntraGroupGroups,
                  Map<BiomeType, Integer> fallbackBelowSizeByBiome,
                  Map<BiomeType, Set<BiomeType>> requiredBoundaryGroups) {
        this(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize, stabilityCacheSize,
             neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
             sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
             preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroups,
             DEFAULT_OVERSIZED_PLANNER_BUDGET_CAP);
    }

    public Config(int sizeThreshold,
                  double widthThreshold,
                  int noiseCacheSize,
                  int widthCacheSize,
                  int stabilityCacheSize,
                  Set<BiomeType> neverReplace,
                  Set<BiomeType> neverUseAsReplacement,
                  Set<Set<BiomeType>> intraGroupReplacementGroups,
                  Map<BiomeType, Integer> sizeThresholdOverrides,
                  Map<BiomeType, Integer> maxSizeThresholdOverrides,
                  int softOverflowAllowance,
                  Set<Set<BiomeType>> preferIntraGroupGroups,
                  Map<BiomeType, Integer> fallbackBelowSizeByBiome,
                  Map<BiomeType, Set<BiomeType>> requiredBoundaryGroups,
                  int oversizedPlannerBudgetCap) {
        this.sizeThreshold = sizeThreshold;
        this.widthThreshold = widthThreshold;
        this.noiseCacheSize = noiseCacheSize;
        this.widthCacheSize = widthCacheSize;
        this.stabilityCacheSize = stabilityCacheSize;
        // Non-empty inputs are copied, so later changes to the caller's set do not show through. A
        // null argument fails on isEmpty.
        this.neverReplace = neverReplace.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(neverReplace));
        this.neverUseAsReplacement = neverUseAsReplacement.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(neverUseAsReplacement));
        this.intraGroupReplacementGroups = intraGroupReplacementGroups.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(intraGroupReplacementGroups));
        // When both group sets are empty the peer array stays null, and every areInSameIntraGroup
        // call returns false.
        if (intraGroupReplacementGroups.isEmpty() && preferIntraGroupGroups.isEmpty()) {
            this.mergedIntraGroupReplacementGroups = Collections.emptySet();
            this.intraGroupPeersByBiomeId = null;
        } else {
            // Union of intraGroupReplacementGroups and preferIntraGroupGroups
            // for legality/O(1) lookups.
            Set<Set<BiomeType>> merged = new HashSet<>(intraGroupReplacementGroups);
            merged.addAll(preferIntraGroupGroups);
            this.mergedIntraGroupReplacementGroups = Collections.unmodifiableSet(merged);
            this.intraGroupPeersByBiomeId = buildIntraGroupPeersByBiomeId(merged);
        }
        this.sizeThresholdOverrides = sizeThresholdOverrides.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(sizeThresholdOverrides));
        // Build dense array for sizeThresholdOverrides: arr[biomeId] = override (or sizeThreshold default)
        if (sizeThresholdOverrides.isEmpty()) {
            this.sizeThresholdByBiomeId = null;
        } else {
            // Gaps are filled with sizeThreshold, so any id without an override reads the default:
            // sizeThreshold 100 and an override of 50 for id 3 give [100, 100, 100, 50]. A
            // negative id throws here, and a null override value fails on unboxing.
            int maxId = sizeThresholdOverrides.keySet().stream().mapToInt(BiomeType::getId).max().orElse(-1);
            int[] arr = new int[maxId + 1];
            Arrays.fill(arr, sizeThreshold);
            for (Map.Entry<BiomeType, Integer> e : sizeThresholdOverrides.entrySet()) {
                arr[e.getKey().getId()] = e.getValue();
            }
            this.sizeThresholdByBiomeId = arr;
        }
        // maxSizeThresholdOverrides — dense array indexed by biomeId, stored as-is.
        this.maxSizeThresholdOverrides = maxSizeThresholdOverrides.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(maxSizeThresholdOverrides));
        this.hasAnyRangeOverrides = !maxSizeThresholdOverrides.isEmpty();
        // Precompute max range across configured biomes in the same pass.
        if (maxSizeThresholdOverrides.isEmpty()) {
            this.maxSizeThresholdByBiomeId = null;
            this.maxConfiguredRangeMax = 0;
        } else {
            int maxId = maxSizeThresholdOverrides.keySet().stream().mapToInt(BiomeType::getId).max().orElse(-1);
            // The array is not filled, so 0 marks "no range" and a configured 0 reads the same as
            // none, although hasAnyRangeOverrides is still true. {A:200, B:500} gives
            // maxConfiguredRangeMax 500; negative values never raise it above 0.
            int[] arr = new int[maxId + 1];
            int configured = 0;
            for (Map.Entry<BiomeType, Integer> e : maxSizeThresholdOverrides.entrySet()) {
                int id = e.getKey().getId();
                int v = e.getValue();
                arr[id] = v;
                if (v > configured) configured = v;
            }
            this.maxSizeThresholdByBiomeId = arr;
            this.maxConfiguredRangeMax = configured;
        }
        this.softOverflowAllowance = softOverflowAllowance;
        this.preferIntraGroupGroups = preferIntraGroupGroups.isEmpty()
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(preferIntraGroupGroups));
        this.fallbackBelowSizeByBiome = fallbackBelowSizeByBiome.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(fallbackBelowSizeByBiome));
        // Build dense lookup + read-only map. Each set is copied and wrapped unmodifiable
        // so caller mutation of the input set cannot leak in.
        if (requiredBoundaryGroups.isEmpty()) {
            this.requiredBoundaryGroupsByBiome = Collections.emptyMap();
            this.requiredBoundaryGroupsByBiomeId = null;
        } else {
            Map<BiomeType, Set<BiomeType>> copy = new HashMap<>();
            for (Map.Entry<BiomeType, Set<BiomeType>> e : requiredBoundaryGroups.entrySet()) {
                // Each group set is copied; a null set value makes the HashSet copy throw
                // NullPointerException.
                copy.put(e.getKey(), Collections.unmodifiableSet(new HashSet<>(e.getValue())));
            }
            this.requiredBoundaryGroupsByBiome = Collections.unmodifiableMap(copy);
            int maxId = requiredBoundaryGroups.keySet().stream().mapToInt(BiomeType::getId).max().orElse(-1);
            @SuppressWarnings("unchecked")
            Set<BiomeType>[] arr = new Set[maxId + 1];
            // Filled from the copied map, so the array and getRequiredBoundaryGroupsByBiome hand
            // out the same read-only sets.
            for (Map.Entry<BiomeType, Set<BiomeType>> e : this.requiredBoundaryGroupsByBiome.entrySet()) {
                arr[e.getKey().getId()] = e.getValue();
            }
            this.requiredBoundaryGroupsByBiomeId = arr;
        }
        // oversizedPlannerBudgetCap must be >= 1
        if (oversizedPlannerBudgetCap < 1) {
            // This check runs after every other field is computed; when it throws, the constructor
            // produces no Config.
            throw new IllegalArgumentException("oversizedPlannerBudgetCap must be >= 1: " + oversizedPlannerBudgetCap);
        }
        this.oversizedPlannerBudgetCap = oversizedPlannerBudgetCap;
    }

    // Getters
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
        // Returns the merged set, including preferIntraGroupGroups, not the unmerged field the
        // withers pass on; the constructor rebuilds the union from that field each time.
        return mergedIntraGroupReplacementGroups;
    }

    public Map<BiomeType, Integer> getSizeThresholdOverrides() {
        return sizeThresholdOverrides;
    }

    public int getSizeThresholdForBiome(BiomeType biome) {
        if (sizeThresholdByBiomeId == null) return sizeThreshold;
        int id = biome.getId();
        // Ids outside the array, such as biomes above the highest overridden id, fall back to
        // sizeThreshold.
        return (id >= 0 && id < sizeThresholdByBiomeId.length) ? sizeThresholdByBiomeId[id] : sizeThreshold;
    }

    public Map<BiomeType, Integer> getMaxSizeThresholdOverrides() {
        return maxSizeThresholdOverrides;
    }

    /** Fast check for hot paths: {@code true} iff at least one {@code <maxSizeThreshold>} is configured. */
    public boolean hasAnyRangeOverrides() {
        return hasAnyRangeOverrides;
    }

    /** Fast lookup by biome id. Returns false if the biome has no {@code <maxSizeThreshold>}. */
    public boolean hasMaxSizeThresholdForBiome(BiomeType biome) {
        if (maxSizeThresholdByBiomeId == null) return false;
        int id = biome.getId();
        // A stored 0 counts as no range, the same as an unfilled slot.
        return id >= 0 && id < maxSizeThresholdByBiomeId.length
                && maxSizeThresholdByBiomeId[id] != 0;
    }

    /** Fast range-MAX lookup by biome id. Returns 0 if not configured. */
    public int getMaxSizeThresholdForBiome(BiomeType biome) {
        if (maxSizeThresholdByBiomeId == null) return 0;
        int id = biome.getId();
        return (id >= 0 && id < maxSizeThresholdByBiomeId.length) ? maxSizeThresholdByBiomeId[id] : 0;
    }

    /**
     * Largest {@code <maxSizeThreshold>} configured among biomes (0 if none).
     */
    public int getMaxConfiguredRangeMax() {
        return maxConfiguredRangeMax;
    }

    /**
     * Number of cells beyond the hard cap allowed during residual cleanup.
     */
    public int softOverflowAllowance() {
        return softOverflowAllowance;
    }

    /**
     * Dedicated cap for the planner budget used when replacing oversized biomes.
     */
    public int getOversizedPlannerBudgetCap() {
        return oversizedPlannerBudgetCap;
    }

    /**
     * Peer-group sets for the "prefer own group" rule. These are also merged into
     * {@link #getIntraGroupReplacementGroups()}.
     */
    public Set<Set<BiomeType>> getPreferIntraGroupGroups() {
        return preferIntraGroupGroups;
    }

    /** Per-source-biome fallback size threshold. */
    public Map<BiomeType, Integer> getFallbackBelowSizeByBiome() {
        return fallbackBelowSizeByBiome;
    }

    /** Convenience — set membership check across {@link #preferIntraGroupGroups}. */
    public boolean isInPreferredGroup(BiomeType biome) {
        // A linear scan over the prefer groups, not a peer-array lookup.
        if (preferIntraGroupGroups.isEmpty()) return false;
        for (Set<BiomeType> g : preferIntraGroupGroups) {
            if (g.contains(biome)) return true;
        }
        return false;
    }

    /** Returns the preferred-group set containing {@code biome}, or null. */
    public Set<BiomeType> preferredGroupOf(BiomeType biome) {
        if (preferIntraGroupGroups.isEmpty()) return null;
        // If a biome sits in several prefer groups, which group is returned depends on HashSet
        // iteration order.
        for (Set<BiomeType> g : preferIntraGroupGroups) {
            if (g.contains(biome)) return g;
        }
        return null;
    }

    /** Fallback size threshold for {@code biome}, or 0 if none is configured. */
    public int fallbackBelowSizeForBiome(BiomeType biome) {
        if (fallbackBelowSizeByBiome.isEmpty()) return 0;
        Integer v = fallbackBelowSizeByBiome.get(biome);
        // A configured 0 is indistinguishable from no entry.
        return v == null ? 0 : v;
    }

    /**
     * Read-only map from source biome to its "mandatory boundary group". Empty map = no rules.
     */
    public Map<BiomeType, Set<BiomeType>> getRequiredBoundaryGroupsByBiome() {
        return requiredBoundaryGroupsByBiome;
    }

    /**
     * Returns true if {@code source} has a required-boundary rule.
     * Dense-array O(1) lookup.
     */
    public boolean hasRequiredBoundaryRule(BiomeType source) {
        if (requiredBoundaryGroupsByBiomeId == null) return false;
        int id = source.getId();
        return id >= 0 && id < requiredBoundaryGroupsByBiomeId.length
                && requiredBoundaryGroupsByBiomeId[id] != null;
    }

    /**
     * Mandatory boundary group for {@code source}, or null if no rule.
     * @return read-only Set or null.
     */
    public Set<BiomeType> getRequiredBoundaryGroups(BiomeType source) {
        // Returns the stored read-only set itself, so all callers share one instance.
        if (requiredBoundaryGroupsByBiomeId == null) return null;
        int id = source.getId();
        return (id >= 0 && id < requiredBoundaryGroupsByBiomeId.length)
                ? requiredBoundaryGroupsByBiomeId[id]
                : null;
    }

    /**
     * Returns true if {@code a} and {@code b} are in the same intra-group replacement set.
     * Uses dense-array O(1) lookup via biome ID; no allocation, no map traversal.
     */
    public boolean areInSameIntraGroup(BiomeType a, BiomeType b) {
        if (intraGroupPeersByBiomeId == null || a == null || b == null) return false;
        int id = a.getId();
        if (id < 0 || id >= intraGroupPeersByBiomeId.length) return false;
        Set<BiomeType> peers = intraGroupPeersByBiomeId[id];
        return peers != null && peers.contains(b);
    }

    /**
     * Build a dense array indexed by biome ID; each element is the Set of peers in the same
     * intra-group replacement as the biome at that index. Returns null if no groups are defined.
     */
    private static Set<BiomeType>[] buildIntraGroupPeersByBiomeId(Set<Set<BiomeType>> groups) {
        int maxId = -1;
        Map<BiomeType, Set<BiomeType>> peersByBiome = new HashMap<>();
        for (Set<BiomeType> group : groups) {
            for (BiomeType bt : group) {
                if (bt.getId() > maxId) maxId = bt.getId();
                // A biome is its own peer, so areInSameIntraGroup(a, a) is true whenever a is in
                // any group. A biome in several groups gets the union of their members: with {A,B}
                // and {B,C}, B's peers are {A,B,C}, while A and C are still not peers of each
                // other.
                peersByBiome.computeIfAbsent(bt, k -> new HashSet<>()).addAll(group);
            }
        }
        // Reached with no ids only when every group is empty; the null then behaves like having no
        // groups.
        if (maxId < 0) return null;
        @SuppressWarnings("unchecked")
        Set<BiomeType>[] arr = new Set[maxId + 1];
        for (Map.Entry<BiomeType, Set<BiomeType>> e : peersByBiome.entrySet()) {
            arr[e.getKey().getId()] = Collections.unmodifiableSet(e.getValue());
        }
        return arr;
    }

    /**
     * Returns true if a chunk originally typed {@code source} can legally be relabeled to {@code label}.
     *
     * <p>Rules:
     *   <ol>
     *     <li>{@code label} in {@code neverUseAsReplacement} → illegal, unless {@code source}
     *         and {@code label} are in the same intra-group replacement set.</li>
     *     <li>{@code source} in {@code neverReplace} → illegal, unless {@code source}
     *         and {@code label} are in the same intra-group set.</li>
     *   </ol></p>
     */
    public boolean isLegalReplacementLabel(BiomeType source, BiomeType label) {
        // A shared group lifts both bans, and the groups here include preferIntraGroupGroups. If X
        // is in neverReplace and {X,Y} is a prefer group, X to Y is legal while X to any label
        // outside that group is not.
        boolean sameGroup = areInSameIntraGroup(source, label);
        if (neverUseAsReplacement.contains(label) && !sameGroup) return false;
        if (neverReplace.contains(source) && !sameGroup) return false;
        return true;
    }

    // Exploration budget; equals sizeThreshold
    public int getExplorationBudget() {
        // Follows the global sizeThreshold only; per-biome overrides do not change it.
        return sizeThreshold;
    }

    // Default configuration instance
    public static final Config DEFAULT = new Config();

    // Withers: each returns a new Config cloned from `this` with the given override applied.

    public Config withSizeThreshold(int sizeThreshold) {
        // Every wither goes back through the full constructor, so all derived arrays are rebuilt.
        // withSizeThreshold also refills the unset slots of the override array with the new value.
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    public Config withNeverReplace(Set<BiomeType> neverReplace) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    public Config withNeverUseAsReplacement(Set<BiomeType> neverUseAsReplacement) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    public Config withIntraGroupReplacementGroups(Set<Set<BiomeType>> intraGroupReplacementGroups) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    public Config withSizeThresholdOverrides(Map<BiomeType, Integer> sizeThresholdOverrides) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    public Config withMaxSizeThresholdOverrides(Map<BiomeType, Integer> maxOverrides) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    public Config withSoftOverflowAllowance(int softOverflowAllowance) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    public Config withPreferIntraGroupGroups(Set<Set<BiomeType>> preferIntraGroupGroups) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    public Config withFallbackBelowSizeByBiome(Map<BiomeType, Integer> fallbackBelowSizeByBiome) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }

    /** Wither for required-boundary-group rules. */
    public Config withRequiredBoundaryGroups(Map<BiomeType, Set<BiomeType>> requiredBoundaryGroups) {
        // The other withers pass the stored read-only map, which the constructor copies again;
        // this one copies the caller's map.
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroups,
                oversizedPlannerBudgetCap);
    }

    /** Wither for the oversized planner budget cap. */
    public Config withOversizedPlannerBudgetCap(int oversizedPlannerBudgetCap) {
        return new Config(sizeThreshold, widthThreshold, noiseCacheSize, widthCacheSize,
                stabilityCacheSize, neverReplace, neverUseAsReplacement, intraGroupReplacementGroups,
                sizeThresholdOverrides, maxSizeThresholdOverrides, softOverflowAllowance,
                preferIntraGroupGroups, fallbackBelowSizeByBiome, requiredBoundaryGroupsByBiome,
                oversizedPlannerBudgetCap);
    }
}

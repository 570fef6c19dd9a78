package com.qualetia.cleaner.config;

import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.config.IntraGroupPreferenceErrors;
import com.qualetia.algorithm.config.IntraGroupPreferenceSpec;
import com.qualetia.algorithm.types.BiomeRegistry;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.cleaner.JsonConfigLoader;
import com.qualetia.cleaner.SizeThresholdOverrideSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Resolves RawPlatformConfig and JSON config into fully-resolved config types.
 * Pure Java — no Minecraft imports.
 */
public final class ConfigResolver {

    private ConfigResolver() {
        // Utility class
    }

    /**
     * Algorithm resolution runs first and may throw IllegalArgumentException, in which case no
     * snapshot is built.
     */
    public static CleanerRuntimeConfig resolve(
            BiomeRegistry registry,
            RawPlatformConfig raw,
            JsonConfigLoader.JsonConfigData json) {
        AlgorithmRuntimeConfig algorithm = resolveAlgorithm(registry, raw, json);
        WarmupRuntimeConfig warmup = resolveWarmup(raw);
        return new CleanerRuntimeConfig(algorithm, warmup);
    }

    /**
     * Resolve the algorithm configuration from raw platform config and JSON config.
     */
    public static AlgorithmRuntimeConfig resolveAlgorithm(
            BiomeRegistry registry,
            RawPlatformConfig raw,
            JsonConfigLoader.JsonConfigData json) {
        Map<String, List<String>> groups = json.groups();

        // Start with default config and set size threshold
        Config config = Config.DEFAULT.withSizeThreshold(raw.sizeThreshold());

        // neverReplace: resolve in '$group' or ID form
        Set<BiomeType> neverReplace = resolveEntries(raw.neverReplace(), groups, registry);
        // An empty result, including one where every id is unknown, keeps what Config.DEFAULT
        // holds rather than clearing it.
        if (!neverReplace.isEmpty()) {
            config = config.withNeverReplace(neverReplace);
        }

        // neverUseAsReplacement: resolve in '$group' or ID form
        Set<BiomeType> neverUseAsReplacement = resolveEntries(raw.neverUseAsReplacement(), groups, registry);
        if (!neverUseAsReplacement.isEmpty()) {
            config = config.withNeverUseAsReplacement(neverUseAsReplacement);
        }

        // allowIntraGroupReplacement: group entries, or entries resolving to more than one biome.
        Set<Set<BiomeType>> intraGroups = new HashSet<>();
        for (String groupName : raw.allowIntraGroupReplacement()) {
            Set<String> groupBiomeIds = JsonConfigLoader.resolveToIds(groupName, groups);
            // Non-group entries resolving to a single biome are skipped
            if (groupBiomeIds.size() > 1 || JsonConfigLoader.isGroup(groupName, groups)) {
                Set<BiomeType> groupBiomes = resolveBiomeIds(groupBiomeIds, registry);
                // A group whose members are all unknown to the registry is dropped, so no empty
                // set reaches the config.
                if (!groupBiomes.isEmpty()) {
                    intraGroups.add(groupBiomes);
                }
            }
        }
        if (!intraGroups.isEmpty()) {
            config = config.withIntraGroupReplacementGroups(intraGroups);
        }

        // intraGroupPreference: every listed group also allows intra-group replacement;
        // PREFERRED groups additionally become preference groups with optional fallbackBelowSize.
        Map<String, IntraGroupPreferenceSpec> intraPref = json.intraGroupPreference();
        if (intraPref != null && !intraPref.isEmpty()) {
            Set<Set<BiomeType>> preferGroups = new HashSet<>();
            // key = biome, value = fallbackBelowSize of its PREFERRED group
            Map<BiomeType, Integer> fallbackBelowSize = new HashMap<>();
            // Detect biomes covered by more than one PREFERRED group.
            // Sorted ensures deterministic error message on first collision.
            Map<BiomeType, SortedSet<String>> preferredBiomeOwners = new HashMap<>();

            // Collect the set of groups that should be in allowIntraGroupReplacement
            Set<Set<BiomeType>> mergedIntraGroups = new HashSet<>(config.getIntraGroupReplacementGroups());

            // mergedIntraGroups is seeded from the groups already configured, so
            // allowIntraGroupReplacement entries stay allowed; identical biome sets collapse into
            // one.
            for (Map.Entry<String, IntraGroupPreferenceSpec> entry : intraPref.entrySet()) {
                String key = entry.getKey();
                IntraGroupPreferenceSpec spec = entry.getValue();
                Set<String> groupBiomeIds = JsonConfigLoader.resolveToIds(key, groups);
                Set<BiomeType> groupBiomes = resolveBiomeIds(groupBiomeIds, registry);
                // Keys whose ids are all unknown to the registry are skipped entirely, including
                // their PREFERRED mode and fallback.
                if (groupBiomes.isEmpty()) {
                    continue;
                }
                // Auto-add to allowIntraGroupReplacement
                mergedIntraGroups.add(groupBiomes);

                // Other modes only enable intra-group replacement; they add no preference group
                // and no fallback.
                if (spec.mode() == IntraGroupPreferenceSpec.Mode.PREFERRED) {
                    preferGroups.add(groupBiomes);
                    // Apply fallbackBelowSize to all biomes in this PREFERRED group
                    Integer fallback = spec.fallbackBelowSize();
                    if (fallback != null) {
                        for (BiomeType b : groupBiomes) {
                            // A biome in two PREFERRED groups would keep the later group's
                            // fallback here, but the overlap check below throws before this map
                            // reaches the config.
                            fallbackBelowSize.put(b, fallback);
                        }
                    }
                    // Record membership for overlap detection
                    for (BiomeType b : groupBiomes) {
                        // TreeSet keeps owner group names sorted, so the error lists them in a
                        // stable order.
                        preferredBiomeOwners.computeIfAbsent(b, ignored -> new TreeSet<>()).add(key);
                    }
                }
            }

            // Detect biomes covered by more than one PREFERRED group.
            // Process in sorted biome-ID order for deterministic error message on first collision.
            List<BiomeType> ownersSorted = new ArrayList<>(preferredBiomeOwners.keySet());
            // HashMap key order can vary; sorting by Minecraft id makes the reported biome the
            // same on every run.
            ownersSorted.sort(Comparator.comparing(BiomeType::getMinecraftId));
            for (BiomeType biome : ownersSorted) {
                SortedSet<String> owners = preferredBiomeOwners.get(biome);
                if (owners.size() >= 2) {
                    throw new IllegalArgumentException(
                            IntraGroupPreferenceErrors.preferredGroupsOverlap(owners, biome.getMinecraftId()));
                }
            }

            // Rebuild only when intraGroupPreference added a biome set not already allowed; sets
            // of sets compare by content.
            if (!mergedIntraGroups.equals(config.getIntraGroupReplacementGroups())) {
                config = config.withIntraGroupReplacementGroups(mergedIntraGroups);
            }
            if (!preferGroups.isEmpty()) {
                config = config.withPreferIntraGroupGroups(preferGroups);
            }
            if (!fallbackBelowSize.isEmpty()) {
                config = config.withFallbackBelowSizeByBiome(fallbackBelowSize);
            }
        }

        // sizeThresholdOverrides: biome-id entries shadow group entries for the same biome.
        // Supports both range specs and legacy scalar values.
        Map<String, SizeThresholdOverrideSpec> unified;
        // If any entry uses a range, the parsed overrides serve as the whole map; otherwise each
        // scalar is wrapped via SizeThresholdOverrideSpec.scalar.
        if (json.hasAnyRangeOverrides()) {
            unified = json.parsedOverrides();
        } else {
            // Legacy scalar path.
            unified = json.legacyScalarOverrides().entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            Map.Entry::getKey,
                            e -> SizeThresholdOverrideSpec.scalar(e.getValue())));
        }
        // May throw IllegalArgumentException when two group entries cover the same biome without a
        // biome-id entry for it.
        config = applyOverrides(config, unified, groups, registry);

        // requiredBoundaryGroups:
        // Each source biome (or all members of a source group) must have a natural boundary
        // with at least one biome from each required group/biome. Key and values may be a group or a biome id.
        // Keys are processed in sorted order for deterministic merge across entries for the same source.
        Map<String, List<String>> reqBoundary = json.requiredBoundaryGroups();
        if (reqBoundary != null && !reqBoundary.isEmpty()) {
            Map<BiomeType, Set<BiomeType>> resolved = new HashMap<>();
            // Sort source keys for deterministic union ordering when source resolves to a group.
            List<String> sortedKeys = new ArrayList<>(reqBoundary.keySet());
            Collections.sort(sortedKeys);
            for (String sourceKey : sortedKeys) {
                List<String> refs = reqBoundary.get(sourceKey);
                Set<String> sourceIds = JsonConfigLoader.resolveToIds(sourceKey, groups);
                Set<BiomeType> sourceBiomes = resolveBiomeIds(sourceIds, registry);
                // Sources with no known biome, and sources whose references resolve to nothing,
                // are skipped rather than stored with an empty requirement.
                if (sourceBiomes.isEmpty()) continue;
                Set<BiomeType> requiredSet = new HashSet<>();
                for (String ref : refs) {
                    Set<String> refIds = JsonConfigLoader.resolveToIds(ref, groups);
                    requiredSet.addAll(resolveBiomeIds(refIds, registry));
                }
                if (requiredSet.isEmpty()) continue;
                // Merge into resolved map — another entry for the same source unions with existing.
                for (BiomeType sb : sourceBiomes) {
                    // requiredSet is shared by every source biome of this key, so the merge builds
                    // a new union set instead of adding to either input; adding to one would leak
                    // requirements into other biomes.
                    resolved.merge(sb, requiredSet, (existing, additional) -> {
                        Set<BiomeType> u = new HashSet<>(existing);
                        u.addAll(additional);
                        return u;
                    });
                }
            }
            if (!resolved.isEmpty()) {
                config = config.withRequiredBoundaryGroups(resolved);
            }
        }

        // oversizedPlannerBudgetCap
        Integer cap = json.oversizedPlannerBudgetCap();
        // Null means no cap was given, so the default stays.
        if (cap != null) {
            config = config.withOversizedPlannerBudgetCap(cap);
        }

        return new AlgorithmRuntimeConfig(config);
    }

    /**
     * Apply sizeThresholdOverrides from JSON to config.
     * Biome-id entries shadow group entries for the same biome.
     */
    private static Config applyOverrides(
            Config config,
            Map<String, SizeThresholdOverrideSpec> overrides,
            Map<String, List<String>> groups,
            BiomeRegistry registry) {
        if (overrides.isEmpty()) {
            return config;
        }

        // Sort keys for deterministic error messages
        List<String> sortedKeys = new ArrayList<>(overrides.keySet());
        Collections.sort(sortedKeys);

        // Phase 1: collect biome-id and group overrides separately.
        Map<String, SizeThresholdOverrideSpec> groupSpecs = new HashMap<>();
        Map<String, Set<BiomeType>> groupBiomes = new HashMap<>();
        Map<String, SizeThresholdOverrideSpec> biomeIdSpecs = new HashMap<>();
        Map<String, BiomeType> biomeIdBiome = new HashMap<>();

        for (String key : sortedKeys) {
            SizeThresholdOverrideSpec spec = overrides.get(key);
            Set<String> ids = JsonConfigLoader.resolveToIds(key, groups);
            Set<BiomeType> resolved = resolveBiomeIds(ids, registry);
            // Keys resolving to no registered biome are ignored in every phase, including
            // collision detection.
            if (resolved.isEmpty()) {
                continue;
            }
            if (JsonConfigLoader.isGroup(key, groups)) {
                groupSpecs.put(key, spec);
                groupBiomes.put(key, resolved);
            } else {
                biomeIdSpecs.put(key, spec);
                // Non-empty is guaranteed by the check above; a non-group key contributes only its
                // first resolved biome.
                biomeIdBiome.put(key, resolved.iterator().next());
            }
        }

        // Pre-compute biomes that are shadowed by a biome-id override.
        // A biome is shadowed if any biome-id override targets it.
        Set<BiomeType> shadowedByBiomeId = new HashSet<>();
        for (BiomeType b : biomeIdBiome.values()) {
            shadowedByBiomeId.add(b);
        }

        // Detect group-group biome collisions.
        // A biome-id entry disambiguates; only non-shadowed biomes participate in collision detection.
        // Build a per-biome set of all group keys that cover it.
        Map<BiomeType, SortedSet<String>> biomeToGroupKeys = new HashMap<>();
        for (String key : sortedKeys) {
            Set<BiomeType> biomes = groupBiomes.get(key);
            if (biomes == null) continue; // biome-id entry, not a group
            for (BiomeType b : biomes) {
                biomeToGroupKeys.computeIfAbsent(b, ignored -> new TreeSet<>()).add(key);
            }
        }
        // Process biomes in sorted ID order for deterministic error messages.
        List<BiomeType> collidingBiomes = new ArrayList<>(biomeToGroupKeys.keySet());
        // Sorting by getId makes the first reported collision stable regardless of HashMap order.
        collidingBiomes.sort(Comparator.comparing(BiomeType::getId));
        for (BiomeType biome : collidingBiomes) {
            SortedSet<String> keys = biomeToGroupKeys.get(biome);
            // Shadowed by biome-id — skip (biome-id wins, not an error)
            if (keys.size() >= 2 && !shadowedByBiomeId.contains(biome)) {
                throw new IllegalArgumentException(
                        "sizeThresholdOverrides: biome '" + biome.getMinecraftId()
                        + "' is covered by multiple group entries: " + new ArrayList<>(keys)
                        + ". Add a biome-id entry '" + biome.getMinecraftId()
                        + "' to disambiguate, or remove one of the group entries.");
            }
        }

        // Phase 2: apply group overrides (skipping shadowed biomes)
        Map<BiomeType, Integer> minOverrides = new HashMap<>();
        Map<BiomeType, Integer> maxOverrides = new HashMap<>();
        for (String key : sortedKeys) {
            SizeThresholdOverrideSpec spec = groupSpecs.get(key);
            if (spec == null) continue;
            // groupBiomes has an entry for every key in groupSpecs, since both are filled
            // together.
            for (BiomeType b : groupBiomes.get(key)) {
                if (shadowedByBiomeId.contains(b)) continue;
                // Any unshadowed biome covered by two groups has already thrown, so each biome
                // gets at most one group write and key order cannot change the result.
                minOverrides.put(b, spec.minInclusive());
                // Min is always written; max only when the spec carries one, so scalar specs leave
                // the max map untouched.
                if (spec.hasMax()) maxOverrides.put(b, spec.maxInclusive());
            }
        }

        // Phase 3: apply biome-id overrides (winning)
        for (String key : sortedKeys) {
            // Written after the group values, so a biome-id entry replaces any group value for
            // that biome.
            SizeThresholdOverrideSpec spec = biomeIdSpecs.get(key);
            if (spec == null) continue;
            BiomeType biome = biomeIdBiome.get(key);
            minOverrides.put(biome, spec.minInclusive());
            if (spec.hasMax()) maxOverrides.put(biome, spec.maxInclusive());
        }

        // Each map replaces the config's overrides only when non-empty; otherwise the existing
        // values stay.
        if (!minOverrides.isEmpty()) {
            config = config.withSizeThresholdOverrides(minOverrides);
        }
        if (!maxOverrides.isEmpty()) {
            config = config.withMaxSizeThresholdOverrides(maxOverrides);
        }

        return config;
    }

    /**
     * Resolve cache warm-up settings from raw platform config.
     * Resolves threadCount: value <=0 becomes (availableProcessors / 4) with min 1.
     */
    public static WarmupRuntimeConfig resolveWarmup(RawPlatformConfig raw) {
        // For example, 16 processors gives 4 threads; 2 processors gives 0, which is raised to 1.
        int actualThreadCount = raw.threadCount() > 0
                ? raw.threadCount()
                : Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
        return new WarmupRuntimeConfig(
                raw.preprocessingEnabled(),
                actualThreadCount,
                raw.cacheMemoryMB());
    }

    /**
     * Resolve a list of entries (in '$group' or ID form) to a set of biomes
     */
    private static Set<BiomeType> resolveEntries(
            List<String> entries,
            Map<String, List<String>> groups,
            BiomeRegistry registry) {
        Set<BiomeType> result = new HashSet<>();
        for (String entry : entries) {
            Set<String> biomeIds = JsonConfigLoader.resolveToIds(entry, groups);
            result.addAll(resolveBiomeIds(biomeIds, registry));
        }
        return result;
    }

    /**
     * Resolve biome ID strings to BiomeType instances, filtering to non-null results
     */
    private static Set<BiomeType> resolveBiomeIds(Set<String> biomeIds, BiomeRegistry registry) {
        // Ids the registry does not know are dropped silently, so the result can be empty.
        Set<BiomeType> result = new HashSet<>();
        for (String biomeId : biomeIds) {
            BiomeType biome = registry.getOrNull(biomeId);
            if (biome != null) {
                result.add(biome);
            }
        }
        return result;
    }
}

package com.qualetia.cleaner;

import com.qualetia.algorithm.config.IntraGroupPreferenceErrors;
import com.qualetia.algorithm.config.IntraGroupPreferenceSpec;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Loads advanced config data from a JSON file, producing structured overrides
 * for per-biome size thresholds and biome group definitions.
 *
 * <p>Recognized top-level fields:</p>
 * <ul>
 *   <li>{@code groups} — a map from group name to a list of biome IDs</li>
 *   <li>{@code sizeThresholdOverrides} — a map from biome ID to scalar or range expansion spec</li>
 *   <li>{@code intraGroupPreference} — a map from group name to a sub-pool preference spec</li>
 *   <li>{@code requiredBoundaryGroups} — a map from biome ID to a list of group or biome refs</li>
 *   <li>{@code oversizedPlannerBudgetCap} — a positive integer</li>
 * </ul>
 *
 * <p>Other top-level keys are ignored.</p>
 */
public final class JsonConfigLoader {

    /**
     * The leading slash resolves from the classpath root rather than this class's package.
     */
    private static final String DEFAULT_RESOURCE = "/default_advanced.json";

    private JsonConfigLoader() {}

    /**
     * The result of loading and parsing a JSON config file.
     *
     * <p>Every size threshold is parsed into a {@link SizeThresholdOverrideSpec}.
     * If any override has a max bound, {@link #parsedOverrides()} holds all specs and
     * {@link #legacyScalarOverrides()} is empty; otherwise {@link #legacyScalarOverrides()}
     * holds the scalar values and {@link #parsedOverrides()} is empty.
     * {@link #hasAnyRangeOverrides()} tells which of the two is populated.</p>
     *
     * @param groups              group name (lowercase) to biome ID list
     * @param legacyScalarOverrides legacy scalar map (empty if hasAnyRangeOverrides is true)
     * @param parsedOverrides     spec map (empty if hasAnyRangeOverrides is false)
     * @param hasAnyRangeOverrides true iff at least one override has a max bound
     * @param intraGroupPreference group name to preference spec
     * @param requiredBoundaryGroups per-biome required boundary groups.
     *        Keys are biome IDs; values are lists of refs (group name or biome ID).
     * @param oversizedPlannerBudgetCap top-level {@code oversizedPlannerBudgetCap}
     *        value, or {@code null} when the field is absent or JSON null.
     */
    public record JsonConfigData(
            Map<String, List<String>> groups,
            Map<String, Integer> legacyScalarOverrides,
            Map<String, SizeThresholdOverrideSpec> parsedOverrides,
            boolean hasAnyRangeOverrides,
            Map<String, IntraGroupPreferenceSpec> intraGroupPreference,
            Map<String, List<String>> requiredBoundaryGroups,
            Integer oversizedPlannerBudgetCap) {

        /**
         * Constructor without {@code oversizedPlannerBudgetCap}; delegates to the
         * canonical constructor with {@code oversizedPlannerBudgetCap = null}.
         */
        public JsonConfigData(
                Map<String, List<String>> groups,
                Map<String, Integer> legacyScalarOverrides,
                Map<String, SizeThresholdOverrideSpec> parsedOverrides,
                boolean hasAnyRangeOverrides,
                Map<String, IntraGroupPreferenceSpec> intraGroupPreference,
                Map<String, List<String>> requiredBoundaryGroups) {
            this(groups, legacyScalarOverrides, parsedOverrides, hasAnyRangeOverrides,
                    intraGroupPreference, requiredBoundaryGroups, null);
        }

        /** Returns an empty JsonConfigData with no groups or overrides. */
        public static JsonConfigData empty() {
            return new JsonConfigData(Map.of(), Map.of(), Map.of(), false, Map.of(), Map.of());
        }
    }

    /**
     * Ensures the JSON config file exists, copying the bundled default if absent.
     * Creates the parent directory if needed.
     */
    public static void ensureConfigExists(Path configPath) throws IOException {
        // An existing file is never touched, even if it is empty or fails to parse later.
        if (Files.exists(configPath)) {
            return;
        }

        Path parent = configPath.getParent();
        // getParent() is null for a bare file name with no directory part.
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }

        // try-with-resources skips close() on a null resource, so the null branch below needs no
        // extra handling.
        try (InputStream defaultConfig = JsonConfigLoader.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            if (defaultConfig == null) {
                CleanerMod.LOGGER.warn("Bundled default config not found: {}", DEFAULT_RESOURCE);
                // This minimal object parses to the same result as JsonConfigData.empty().
                Files.writeString(configPath, "{\n  \"groups\": {},\n  \"sizeThresholdOverrides\": {}\n}\n");
                return;
            }
            // With no copy options this throws FileAlreadyExistsException if the file appeared
            // after the exists check.
            Files.copy(defaultConfig, configPath);
            CleanerMod.LOGGER.info("Created default advanced config at: {}", configPath);
        }
    }

    /**
     * Loads and parses a JSON config file.
     *
     * @throws IOException if the file cannot be read or contains invalid config
     */
    public static JsonConfigData load(Path configPath) throws IOException {
        // A missing file is not an error, so load works without ensureConfigExists having run.
        if (!Files.exists(configPath)) {
            return JsonConfigData.empty();
        }

        String content = Files.readString(configPath);
        return parse(content);
    }

    /**
     * Parses a JSON string into a JsonConfigData record.
     */
    public static JsonConfigData parse(String content) throws IOException {
        Gson gson = new Gson();
        JsonObject root;
        try {
            JsonElement parsed = gson.fromJson(content, JsonElement.class);
            // fromJson returns null for empty or blank content, and JsonNull for a literal null.
            // Both yield empty data instead of an error.
            if (parsed == null || parsed.isJsonNull()) {
                return JsonConfigData.empty();
            }
            if (!parsed.isJsonObject()) {
                throw new IOException("Top-level JSON must be an object");
            }
            root = parsed.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            // Wrapped so callers handle a single IOException type for both I/O and syntax
            // failures.
            throw new IOException("Invalid JSON in config file: " + e.getMessage(), e);
        }

        Map<String, List<String>> groups = new HashMap<>();
        JsonElement groupsElement = root.get("groups");
        if (groupsElement != null && groupsElement.isJsonObject()) {
            JsonObject groupsJson = groupsElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : groupsJson.entrySet()) {
                // Names are lowercased to match the lowercase lookup in resolveToIds and isGroup.
                // Keys that differ only in case collapse, and the one iterated last wins.
                String groupName = entry.getKey().toLowerCase();
                JsonElement value = entry.getValue();
                if (!value.isJsonArray()) {
                    throw new IOException("groups value for '" + entry.getKey() + "' must be an array of biome IDs");
                }
                List<String> biomeIds = new ArrayList<>();
                for (JsonElement id : value.getAsJsonArray()) {
                    if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString()) {
                        throw new IOException(
                                "groups '" + entry.getKey() + "' contains a non-string biome ID");
                    }
                    String biomeId = id.getAsString();
                    // Only the presence of ':' is checked; no other part of the ID is validated.
                    if (!biomeId.contains(":")) {
                        throw new IOException("Biome ID in group '" + groupName + "' must be in 'namespace:name' format: " + biomeId);
                    }
                    biomeIds.add(biomeId);
                }
                // A group with an empty list is dropped rather than stored. Its name then resolves
                // in resolveToIds as a raw biome ID, not as a group.
                if (!biomeIds.isEmpty()) {
                    groups.put(groupName, List.copyOf(biomeIds));
                }
            }
        } else if (groupsElement != null && !groupsElement.isJsonNull()) {
            throw new IOException("groups must be an object");
        }

        // Parse every override into a SizeThresholdOverrideSpec first; scalar
        // values are also collected into the legacy scalar map. An empty
        // `sizeThresholdOverrides` object yields
        // hasAnyRangeOverrides=false / scalarOverrides={} / parsedOverrides={}.
        Map<String, Integer> scalarOverrides = new HashMap<>();
        Map<String, SizeThresholdOverrideSpec> parsedOverrides = new LinkedHashMap<>();
        boolean hasAnyRangeOverrides = false;

        JsonElement overridesElement = root.get("sizeThresholdOverrides");
        if (overridesElement != null && overridesElement.isJsonObject()) {
            JsonObject overridesJson = overridesElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : overridesJson.entrySet()) {
                // Keys are stored lowercased. The original key is passed on so error messages show
                // it as written.
                String key = entry.getKey().toLowerCase();
                JsonElement value = entry.getValue();

                SizeThresholdOverrideSpec spec = parseOverrideValue(entry.getKey(), value);
                parsedOverrides.put(key, spec);
                // One range entry anywhere switches the whole result to the spec map. Example:
                // {"a:x": 12} gives scalar map a:x=12, while {"a:x": 12, "a:y": [8, 16]} gives
                // spec map {a:x=scalar 12, a:y=range 8..16} and an empty scalar map.
                if (spec.hasMax()) {
                    hasAnyRangeOverrides = true;
                } else {
                    // For a scalar spec, minInclusive is the configured value itself.
                    scalarOverrides.put(key, spec.minInclusive());
                }
            }
        } else if (overridesElement != null && !overridesElement.isJsonNull()) {
            throw new IOException("sizeThresholdOverrides must be an object");
        }

        // Only one of the two maps is kept: the spec map if any range exists,
        // otherwise the scalar map.
        if (hasAnyRangeOverrides) {
            scalarOverrides = Map.of();
        } else {
            parsedOverrides = Map.of();
        }

        Map<String, IntraGroupPreferenceSpec> intraGroupPreference =
                parseIntraGroupPreference(root.get("intraGroupPreference"), groups);

        // Absent field → empty map; present non-object → IOException.
        Map<String, List<String>> requiredBoundaryGroups =
                parseRequiredBoundaryGroups(root.get("requiredBoundaryGroups"));

        // Parsed strictly — present non-null non-numeric or value <1 throws IOException.
        // Absent or explicit JSON null → null.
        Integer oversizedPlannerBudgetCap = null;
        JsonElement capElement = root.get("oversizedPlannerBudgetCap");
        // Explicit JSON null is treated the same as an absent field.
        if (capElement != null && !capElement.isJsonNull()) {
            if (!capElement.isJsonPrimitive() || !capElement.getAsJsonPrimitive().isNumber()) {
                throw new IOException(
                        "oversizedPlannerBudgetCap must be a positive integer");
            }
            int v;
            try {
                // intValueExact rejects fractions such as 2.5 and values outside int range, but
                // accepts 3.0 as 3.
                v = capElement.getAsBigDecimal().intValueExact();
            } catch (NumberFormatException | ArithmeticException e) {
                throw new IOException(
                        "oversizedPlannerBudgetCap must be a positive integer: " + capElement, e);
            }
            if (v < 1) {
                throw new IOException(
                        "oversizedPlannerBudgetCap must be >= 1: " + v);
            }
            oversizedPlannerBudgetCap = Integer.valueOf(v);
        }

        // Views over maps created in this call. The list values are already immutable from
        // List.copyOf, so nothing in the result can be modified.
        return new JsonConfigData(
                Collections.unmodifiableMap(groups),
                Collections.unmodifiableMap(scalarOverrides),
                Collections.unmodifiableMap(parsedOverrides),
                hasAnyRangeOverrides,
                Collections.unmodifiableMap(intraGroupPreference),
                Collections.unmodifiableMap(requiredBoundaryGroups),
                oversizedPlannerBudgetCap);
    }

    /**
     * Parses the {@code requiredBoundaryGroups} top-level field.
     * Absent → empty; present non-object → IOException. Per-value shape:
     * each value must be a non-empty JsonArray of non-empty string elements.
     */
    private static Map<String, List<String>> parseRequiredBoundaryGroups(JsonElement element)
            throws IOException {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (element == null || element.isJsonNull()) {
            return result;
        }
        if (!element.isJsonObject()) {
            throw new IOException("requiredBoundaryGroups must be an object");
        }
        JsonObject json = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // Only keys are lowercased. Refs keep their case, and resolveToIds returns a raw biome
            // ref exactly as written.
            String key = entry.getKey().toLowerCase();
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull() || !value.isJsonArray()) {
                throw new IOException("requiredBoundaryGroups value for '"
                        + entry.getKey() + "' must be an array of group names or biome IDs");
            }
            JsonArray array = value.getAsJsonArray();
            // An empty list is an error here, unlike an empty entry in groups, which is silently
            // dropped.
            if (array.size() == 0) {
                throw new IOException("requiredBoundaryGroups." + entry.getKey()
                        + " must list at least one group or biome");
            }
            List<String> refs = new ArrayList<>(array.size());
            for (JsonElement el : array) {
                if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                    throw new IOException("requiredBoundaryGroups '"
                            + entry.getKey() + "' contains a non-string ref");
                }
                String ref = el.getAsString();
                // No ':' check is made, because a ref may name a group rather than a biome.
                if (ref.isEmpty()) {
                    throw new IOException("requiredBoundaryGroups '"
                            + entry.getKey() + "' contains an empty-string ref");
                }
                refs.add(ref);
            }
            result.put(key, List.copyOf(refs));
        }
        return result;
    }

    /**
     * Parses the {@code intraGroupPreference} top-level field.
     *
     * <p>Shape:</p>
     * <pre>{@code
     * "intraGroupPreference": {
     *   "lush": { "mode": "PREFERRED", "fallbackOutOfGroupBelowSize": 24 },
     *   "snowy": { "mode": "ALLOWED" }
     * }
     * }</pre>
     *
     * <p>Absent / null field returns an empty map. Present non-object throws
     * {@link IOException}. Each entry value must be a non-null JsonObject,
     * carries a required string-typed {@code "mode"} key naming a
     * {@link IntraGroupPreferenceSpec.Mode} (case-insensitive), and
     * an optional positive integral JSON number for
     * {@code "fallbackOutOfGroupBelowSize"}.</p>
     *
     * <p>Other nested keys inside a value object are ignored.</p>
     */
    private static Map<String, IntraGroupPreferenceSpec> parseIntraGroupPreference(
            JsonElement element, Map<String, List<String>> groups) throws IOException {
        Map<String, IntraGroupPreferenceSpec> result = new LinkedHashMap<>();
        if (element == null || element.isJsonNull()) {
            return result;
        }
        if (!element.isJsonObject()) {
            throw new IOException(IntraGroupPreferenceErrors.topLevelMustBeObject());
        }
        JsonObject json = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey().toLowerCase();
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull() || !value.isJsonObject()) {
                throw new IOException(IntraGroupPreferenceErrors.entryMustBeObject(entry.getKey()));
            }
            JsonObject obj = value.getAsJsonObject();

            JsonElement modeEl = obj.get("mode");
            // mode must be a JSON string; a number or boolean is reported as missing.
            if (modeEl == null || modeEl.isJsonNull()
                    || !modeEl.isJsonPrimitive() || !modeEl.getAsJsonPrimitive().isString()) {
                throw new IOException(IntraGroupPreferenceErrors.modeMissing(entry.getKey()));
            }
            String rawMode = modeEl.getAsString();
            IntraGroupPreferenceSpec.Mode mode = parseMode(entry.getKey(), rawMode);

            Integer fallback = null;
            JsonElement fallbackEl = obj.get("fallbackOutOfGroupBelowSize");
            if (fallbackEl != null && !fallbackEl.isJsonNull()) {
                if (!fallbackEl.isJsonPrimitive()
                        || !fallbackEl.getAsJsonPrimitive().isNumber()) {
                    throw new IOException(IntraGroupPreferenceErrors.fallbackMustBeInt(
                            entry.getKey(), fallbackEl));
                }
                JsonPrimitive p = fallbackEl.getAsJsonPrimitive();
                double d = p.getAsDouble();
                // Math.floor(Infinity) is Infinity, so the floor test alone would let an
                // overflowing literal such as 1e400 through.
                if (d != Math.floor(d) || Double.isInfinite(d)) {
                    throw new IOException(IntraGroupPreferenceErrors.fallbackMustBeInt(
                            entry.getKey(), fallbackEl));
                }
                long lv = p.getAsLong();
                // The bound is checked as a long so values above Integer.MAX_VALUE are rejected
                // rather than wrapped by the int cast.
                if (lv <= 0 || lv > Integer.MAX_VALUE) {
                    throw new IOException(IntraGroupPreferenceErrors.fallbackMustBePositive(
                            entry.getKey(), p));
                }
                fallback = Integer.valueOf((int) lv);
            }

            // Every mode other than PREFERRED yields allowed(). A fallback given alongside such a
            // mode is validated and then dropped.
            IntraGroupPreferenceSpec spec = (mode == IntraGroupPreferenceSpec.Mode.PREFERRED)
                    ? IntraGroupPreferenceSpec.preferred(fallback)
                    : IntraGroupPreferenceSpec.allowed();
            result.put(key, spec);
        }
        return result;
    }

    private static IntraGroupPreferenceSpec.Mode parseMode(String originalKey, String rawMode)
            throws IOException {
        if (rawMode == null) {
            throw new IOException(IntraGroupPreferenceErrors.modeMissing(originalKey));
        }
        // Locale.ROOT keeps uppercasing independent of the default locale, e.g. Turkish dotless i.
        String upper = rawMode.toUpperCase(Locale.ROOT);
        try {
            return IntraGroupPreferenceSpec.Mode.valueOf(upper);
        } catch (IllegalArgumentException e) {
            throw new IOException(
                    IntraGroupPreferenceErrors.modeUnknown(originalKey, rawMode));
        }
    }

    /**
     * Per-value shape validation for {@code sizeThresholdOverrides}. Accepts:
     * <ul>
     *   <li>number &ge; 1 — scalar (legacy semantics)</li>
     *   <li>2-element JSON array of positive integers {@code [min, max]}
     *       with {@code min <= max} — range</li>
     * </ul>
     * Anything else (object, string, null, 3-element array, non-integer,
     * {@code min > max}) throws {@link IOException}.
     */
    private static SizeThresholdOverrideSpec parseOverrideValue(String originalKey, JsonElement value)
            throws IOException {
        if (value == null || value.isJsonNull()) {
            throw new IOException(
                    "sizeThresholdOverrides value must be a positive integer or [min, max] array: "
                            + originalKey + " = null");
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            // A numeric string such as "12" is a JSON string, not a number, and is rejected.
            if (!primitive.isNumber()) {
                throw new IOException(
                        "sizeThresholdOverrides value must be a positive integer or [min, max] array: "
                                + originalKey + " = " + primitive);
            }
            int min = requireIntegral(originalKey, primitive);
            if (min <= 0) {
                throw new IOException(
                        "sizeThresholdOverrides value must be a positive integer: "
                                + originalKey + " = " + min);
            }
            return SizeThresholdOverrideSpec.scalar(min);
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            // Exactly two elements; [min] or [min, max, step] are rejected.
            if (array.size() != 2) {
                throw new IOException(
                        "sizeThresholdOverrides range must be a [min, max] array with exactly two elements: "
                                + originalKey + " = " + array);
            }
            JsonElement minElement = array.get(0);
            JsonElement maxElement = array.get(1);
            // Each element must be a bare JSON number; nested arrays, strings and nulls are
            // rejected.
            if (!minElement.isJsonPrimitive() || !minElement.getAsJsonPrimitive().isNumber()
                    || !maxElement.isJsonPrimitive() || !maxElement.getAsJsonPrimitive().isNumber()) {
                throw new IOException(
                        "sizeThresholdOverrides range must contain two positive integers: "
                                + originalKey + " = " + array);
            }
            int min = requireIntegral(originalKey, minElement.getAsJsonPrimitive());
            int max = requireIntegral(originalKey, maxElement.getAsJsonPrimitive());
            if (min <= 0 || max <= 0) {
                throw new IOException(
                        "sizeThresholdOverrides range values must be positive integers: "
                                + originalKey + " = [" + min + ", " + max + "]");
            }
            // Equal bounds are allowed: [5, 5] is a range holding only size 5.
            if (min > max) {
                throw new IOException(
                        "sizeThresholdOverrides range requires min <= max: "
                                + originalKey + " = [" + min + ", " + max + "]");
            }
            return SizeThresholdOverrideSpec.range(min, max);
        }
        throw new IOException(
                "sizeThresholdOverrides value must be a positive integer or [min, max] array: "
                        + originalKey + " = " + value);
    }

    /**
     * Accepts integral JSON numbers, including forms like 12.0 or 1e2, and returns them as int.
     * Sign is not checked here; callers reject values <= 0.
     */
    private static int requireIntegral(String originalKey, JsonPrimitive primitive) throws IOException {
        double asDouble = primitive.getAsDouble();
        // The infinity test is needed because Math.floor(Infinity) equals Infinity.
        if (asDouble != Math.floor(asDouble) || Double.isInfinite(asDouble)) {
            throw new IOException(
                    "sizeThresholdOverrides value must be an integer: "
                            + originalKey + " = " + primitive);
        }
        long asLong = primitive.getAsLong();
        if (asLong < Integer.MIN_VALUE || asLong > Integer.MAX_VALUE) {
            throw new IOException(
                    "sizeThresholdOverrides value out of int range: "
                            + originalKey + " = " + primitive);
        }
        return (int) asLong;
    }

    /**
     * Expands a config entry to biome IDs. If the entry matches a group name,
     * returns all biome IDs in that group. Otherwise, returns a set containing
     * just the entry itself (treated as a raw biome ID).
     */
    public static Set<String> resolveToIds(String entry, Map<String, List<String>> groups) {
        // Lowercasing applies only to the group lookup. A miss returns the entry unchanged as a
        // single raw ID.
        String normalized = entry.toLowerCase();
        List<String> groupBiomes = groups.get(normalized);
        if (groupBiomes != null) {
            // A group hit returns a new mutable HashSet, while a miss returns an immutable Set.of,
            // so callers must not add to the result.
            return new HashSet<>(groupBiomes);
        }
        return Set.of(entry);
    }

    /**
     * Returns true if the given entry matches a defined group name.
     */
    public static boolean isGroup(String entry, Map<String, List<String>> groups) {
        return groups.containsKey(entry.toLowerCase());
    }
}

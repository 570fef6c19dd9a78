/*
 * Feeds JSON strings to JsonConfigLoader.parse. It checks how group names, scalar and range
 * overrides, preference modes and the planner cap are stored, and that each malformed input throws
 * IOException with a message fragment.
 */
package com.qualetia.cleaner;

import com.qualetia.algorithm.config.IntraGroupPreferenceSpec;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonConfigLoaderTest {
    @Test
    void parsesGroupsRangeOverridesPreferenceAndCap() throws IOException {
        // The group key "Sandy" comes back as "sandy", and mode "preferred" in lower case is
        // accepted.
        JsonConfigLoader.JsonConfigData data = JsonConfigLoader.parse("""
                {"groups": {"Sandy": ["minecraft:desert", "minecraft:beach"]},
                 "sizeThresholdOverrides": {"sandy": 16, "minecraft:desert": [8, 64]},
                 "intraGroupPreference": {"sandy": {"mode": "preferred", "fallbackOutOfGroupBelowSize": 4}},
                 "oversizedPlannerBudgetCap": 1000}""");
        assertEquals(Map.of("sandy", List.of("minecraft:desert", "minecraft:beach")), data.groups());
        assertTrue(data.hasAnyRangeOverrides());
        // Once any override is a range, every override, scalar ones included, goes into
        // parsedOverrides and legacyScalarOverrides stays empty. The second parse below shows the
        // reverse when all overrides are plain integers.
        assertEquals(Map.of(), data.legacyScalarOverrides());
        assertEquals(Map.of("sandy", SizeThresholdOverrideSpec.scalar(16),
                "minecraft:desert", SizeThresholdOverrideSpec.range(8, 64)), data.parsedOverrides());
        assertEquals(Map.of("sandy", IntraGroupPreferenceSpec.preferred(4)), data.intraGroupPreference());
        assertEquals(1000, data.oversizedPlannerBudgetCap());

        JsonConfigLoader.JsonConfigData scalars = JsonConfigLoader.parse("{\"sizeThresholdOverrides\": {\"minecraft:desert\": 8}}");
        assertEquals(Map.of("minecraft:desert", 8), scalars.legacyScalarOverrides());
        assertEquals(Map.of(), scalars.parsedOverrides());
    }

    @Test
    void rejectsMalformedConfig() {
        // Keys are inputs and values are expected fragments. Map.of rejects duplicate keys, so
        // each malformed input appears once.
        Map<String, String> cases = Map.of(
                "{", "Invalid JSON in config file",
                "[1]", "Top-level JSON must be an object",
                "{\"groups\": {\"g\": [\"desert\"]}}", "must be in 'namespace:name' format",
                "{\"sizeThresholdOverrides\": {\"minecraft:desert\": [9, 3]}}", "range requires min <= max",
                "{\"sizeThresholdOverrides\": {\"minecraft:desert\": 2.5}}", "must be an integer",
                "{\"sizeThresholdOverrides\": {\"minecraft:desert\": 0}}", "must be a positive integer",
                "{\"intraGroupPreference\": {\"g\": {\"mode\": \"sometimes\"}}}", "has unknown mode 'sometimes'",
                "{\"requiredBoundaryGroups\": {\"minecraft:beach\": []}}", "must list at least one group or biome",
                "{\"oversizedPlannerBudgetCap\": 0}", "oversizedPlannerBudgetCap must be >= 1");
        cases.forEach((json, message) -> {
            // Passing json as the failure message names which case did not throw.
            IOException e = assertThrows(IOException.class, () -> JsonConfigLoader.parse(json), json);
            assertTrue(e.getMessage().contains(message), e.getMessage());
        });
    }
}

/*
 * Limits chunk cleanup to the Overworld by keeping the Overworld's biome source, captured from the
 * server, and comparing each generator's biome source against it by reference. captureOverworld
 * replaces the volatile value and clear resets it; while it is null every generator passes.
 */
package com.qualetia.cleaner;

import net.minecraft.class_1966;
import net.minecraft.class_2794;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class DimensionFilter {

    private static volatile class_1966 overworldBiomeSource = null;

    private DimensionFilter() {}

    public static void captureOverworld(MinecraftServer server) {
        if (server == null) {
            overworldBiomeSource = null;
            return;
        }

        class_3218 overworld = server.method_30002();
        if (overworld == null) {
            overworldBiomeSource = null;
            CleanerMod.LOGGER.warn("Cleanup dim gate: no Overworld present, gate will reject all chunks");
            return;
        }

        class_1966 src = overworld.method_14178().method_12129().method_12098();
        overworldBiomeSource = src;
        CleanerMod.LOGGER.info("Cleanup dim gate locked to Overworld BiomeSource: {}@{}",
                src.getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(src)));
    }

    public static boolean isOverworld(class_2794 generator) {
        class_1966 captured = overworldBiomeSource;
        // With nothing captured (before capture, after clear, or when the server had no Overworld)
        // there is no filtering.
        if (captured == null) return true;
        // Reference comparison: a generator with an equal but distinct biome source instance does
        // not pass.
        return generator.method_12098() == captured;
    }

    public static void clear() {
        overworldBiomeSource = null;
    }
}

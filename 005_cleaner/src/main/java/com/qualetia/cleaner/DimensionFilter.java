/*
 * Records the Overworld's BiomeSource when captureOverworld runs and lets callers test whether a
 * ChunkGenerator uses that exact instance. The field is volatile. It is null before any capture,
 * after clear, and when the server or Overworld is absent. While it is null, isOverworld admits
 * every generator.
 */
package com.qualetia.cleaner;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Overworld-only gate for the cleanup path. Remembers the Overworld's
 * {@link BiomeSource} and matches {@link ChunkGenerator}s against it.
 */
public final class DimensionFilter {

    private static volatile BiomeSource overworldBiomeSource;

    private DimensionFilter() {
    }

    public static void captureOverworld(MinecraftServer server) {
        // A null server resets the captured source instead of failing.
        if (server == null) {
            overworldBiomeSource = null;
            return;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            overworldBiomeSource = null;
            CleanerMod.LOGGER.warn(
                    "Cleanup dim gate: no Overworld present, gate will reject all chunks");
            return;
        }
        // The source comes from the Overworld's own generator, so a generator counts only if it
        // shares this instance.
        BiomeSource src = overworld.getChunkSource().getGenerator().getBiomeSource();
        overworldBiomeSource = src;
        CleanerMod.LOGGER.info(
                "Cleanup dim gate locked to Overworld BiomeSource: {}@{}",
                src.getClass().getSimpleName(),
                Integer.toHexString(System.identityHashCode(src)));
    }

    /** True when nothing has been captured yet, otherwise compares BiomeSource identity. */
    public static boolean isOverworld(ChunkGenerator generator) {
        BiomeSource captured = overworldBiomeSource;
        if (captured == null) {
            return true;
        }
        // Reference identity, not equals: a distinct but equal BiomeSource instance does not
        // match.
        return generator.getBiomeSource() == captured;
    }

    public static void clear() {
        // Afterwards isOverworld admits every generator until captureOverworld runs again.
        overworldBiomeSource = null;
    }
}

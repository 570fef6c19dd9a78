/*
 * Stand-in for Minecraft's BiomeSource (class_1966), seeded: large areas of a few vanilla biomes
 * in warped 32-quart cells, with small stray patches where a fine value noise peaks.
 * Deterministic and thread-safe; the biome does not depend on quart y.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the game's abstract BiomeSource, this class is concrete and picks every biome itself from
 * the seed.
 */
public class class_1966 {
    private static final String[] AREA_BIOMES = {"plains", "forest", "desert", "taiga", "savanna", "birch_forest"};
    private static final String[] STRAY_BIOMES = {"flower_forest", "sunflower_plains", "swamp", "meadow"};
    private static final int AREA_CELL = 32;

    private final long seed;
    private final Map<String, class_6880<class_1959>> holders = new LinkedHashMap<>();

    public class_1966(long seed) {
        this.seed = seed;
        for (String name : AREA_BIOMES) {
            holders.put(name, new class_6880<>(new class_5321<>(new class_2960("minecraft", name))));
        }
        for (String name : STRAY_BIOMES) {
            holders.put(name, new class_6880<>(new class_5321<>(new class_2960("minecraft", name))));
        }
    }

    public Set<class_6880<class_1959>> method_28443() {
        return new LinkedHashSet<>(holders.values());
    }

    /**
     * The climate sampler argument is ignored here, whereas the game's overworld biome source
     * chooses from the climate values the sampler gives at the position.
     */
    public class_6880<class_1959> method_38109(int qx, int qy, int qz, class_6544.class_6552 sampler) {
        if (valueNoise(qx, qz, 4, 3) > 0.78) {
            long patch = hash(Math.floorDiv(qx, 8), Math.floorDiv(qz, 8), 4);
            return holders.get(STRAY_BIOMES[(int) Math.floorMod(patch, (long) STRAY_BIOMES.length)]);
        }
        int wx = qx + (int) Math.round((valueNoise(qx, qz, 12, 1) - 0.5) * 20);
        int wz = qz + (int) Math.round((valueNoise(qx, qz, 12, 2) - 0.5) * 20);
        long area = hash(Math.floorDiv(wx, AREA_CELL), Math.floorDiv(wz, AREA_CELL), 0);
        return holders.get(AREA_BIOMES[(int) Math.floorMod(area, (long) AREA_BIOMES.length)]);
    }

    /** Value noise in [0, 1): smoothed bilinear blend of random lattice values, one lattice point per cell. */
    private double valueNoise(int x, int z, int cell, int salt) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double fx = smooth(Math.floorMod(x, cell) / (double) cell);
        double fz = smooth(Math.floorMod(z, cell) / (double) cell);
        double top = lerp(fx, lattice(cx, cz, salt), lattice(cx + 1, cz, salt));
        double bottom = lerp(fx, lattice(cx, cz + 1, salt), lattice(cx + 1, cz + 1, salt));
        return lerp(fz, top, bottom);
    }

    private double lattice(int cx, int cz, int salt) {
        return (hash(cx, cz, salt) >>> 11) * 0x1.0p-53;
    }

    private long hash(int x, int z, int salt) {
        long h = seed + salt * 0x632BE59BD9B4E019L;
        h = mix(h + x * 0x9E3779B97F4A7C15L);
        return mix(h + z * 0xC2B2AE3D27D4EB4FL);
    }

    private static long mix(long h) {
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}

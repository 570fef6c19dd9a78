package com.qualetia.cleaner.warmup;

/**
 * Pure math class for directional priority in chunk scheduling.
 *
 * <p>No mutable state beyond constants. No Minecraft API dependencies.
 *
 * <p>4-Tier zone classification from the direction vector. The zone is computed from
 * the Holt's trend vector (velocity) or look direction (stationary).
 */
public final class DirectionalBias {

    /** Zone classification for a chunk position relative to a direction vector. */
    public enum Zone {
        FORWARD,        // cos >= +0.5 (within 60°)
        LATERAL,        // cos in [-0.5, +0.5) (61°-120°)
        TRAILING,       // cos < -0.5 (beyond 120°)
        OMNIDIRECTIONAL // direction vector is zero; use uniform priority
    }

    /**
     * cos(60°) = 0.5 and cos(120°) = -0.5.
     */
    private static final double COS_FORWARD  =  Math.cos(Math.toRadians(60.0));
    private static final double COS_LATERAL  =  Math.cos(Math.toRadians(120.0));
    /**
     * Equals the LATERAL lower bound, so the default noise-tier test rejects exactly the TRAILING
     * zone.
     */
    private static final double DEFAULT_COS_TRAILING = COS_LATERAL;

    private DirectionalBias() {}

    /**
     * Classify a chunk's position into a 4-Tier zone relative to the direction vector.
     *
     * @param dirX     direction X (trend or look, unit-scale)
     * @param dirZ     direction Z
     * @param chunkX   candidate chunk X
     * @param chunkZ   candidate chunk Z
     * @param centerCX center chunk X (predicted player chunk)
     * @param centerCZ center chunk Z
     * @return {@link Zone#OMNIDIRECTIONAL} if direction is zero (below 1e-6 magnitude),
     *         {@link Zone#FORWARD} if cos >= +0.5,
     *         {@link Zone#LATERAL} if cos in [-0.5, 0.5),
     *         {@link Zone#TRAILING} if cos < -0.5
     */
    public static Zone classifyZone(double dirX, double dirZ, int chunkX, int chunkZ, int centerCX, int centerCZ) {
        double dirMag = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // Same 1e-6 cut as velocityDirection, so its zero vector always lands here.
        if (dirMag < 1e-6) return Zone.OMNIDIRECTIONAL;

        double dx = chunkX - centerCX;
        double dz = chunkZ - centerCZ;
        double chunkDist = Math.sqrt(dx * dx + dz * dz);
        // The center chunk has no angle; it counts as forward here, scores 0 and is always
        // included in the noise tier.
        if (chunkDist < 1e-6) return Zone.FORWARD;

        // Dividing by both magnitudes means the direction need not be a unit vector.
        double cosAngle = (dirX * dx + dirZ * dz) / (dirMag * chunkDist);

        if (cosAngle >= COS_FORWARD) return Zone.FORWARD;
        if (cosAngle >= COS_LATERAL) return Zone.LATERAL;
        return Zone.TRAILING;
    }

    /**
     * Compute a continuous directional score for priority ordering.
     * Range {@code 0–200} (0 = most forward, 200 = most trailing).
     * Used to compute composite priority within the same ring.
     *
     * @param dirX     direction X
     * @param dirZ     direction Z
     * @param chunkX   candidate chunk X
     * @param chunkZ   candidate chunk Z
     * @param centerCX center chunk X
     * @param centerCZ center chunk Z
     * @return score from 0 (dead-ahead) to 200 (directly behind)
     */
    public static int computeDirectionalScore(double dirX, double dirZ, int chunkX, int chunkZ, int centerCX, int centerCZ) {
        double dirMag = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // 100 is the score a perpendicular chunk would get.
        if (dirMag < 1e-6) return 100;  // omnidirectional → uniform score

        double dx = chunkX - centerCX;
        double dz = chunkZ - centerCZ;
        double chunkDist = Math.sqrt(dx * dx + dz * dz);
        if (chunkDist < 1e-6) return 0;

        double cosAngle = (dirX * dx + dirZ * dz) / (dirMag * chunkDist);
        // cos 1 gives 0, cos 0 gives 100, cos -1 gives 200; the cast truncates toward zero.
        return (int) ((1.0 - cosAngle) * 100.0);
    }

        /**
         * Whether a chunk should enter the NOISE tier based on direction.
         * Trailing chunks return false (skipped).
         *
         * @param dirX     direction X (trend or look)
         * @param dirZ     direction Z
         * @param chunkX   candidate chunk X
         * @param chunkZ   candidate chunk Z
         * @param centerCX center chunk X
         * @param centerCZ center chunk Z
        * @return false when chunk cos angle is below cos(120°), true otherwise
         */
        public static boolean includeInNoiseTier(double dirX, double dirZ,
                                             int chunkX, int chunkZ, int centerCX, int centerCZ) {
        return includeInNoiseTier(dirX, dirZ, chunkX, chunkZ, centerCX, centerCZ, DEFAULT_COS_TRAILING);
        }

        /**
         * Whether a chunk should enter the NOISE tier based on a configurable trailing cutoff.
         * Chunks with cosine below cosTrailingThreshold are rejected.
         */
        public static boolean includeInNoiseTier(double dirX, double dirZ,
                                             int chunkX, int chunkZ, int centerCX, int centerCZ,
                                             double cosTrailingThreshold) {
        double dirMag = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (dirMag < 1e-6) return true;

        double dx = chunkX - centerCX;
        double dz = chunkZ - centerCZ;
        double chunkDist = Math.sqrt(dx * dx + dz * dz);
        if (chunkDist < 1e-6) return true;

        double cosAngle = (dirX * dx + dirZ * dz) / (dirMag * chunkDist);
                return cosAngle >= cosTrailingThreshold;
    }

    /**
     * Compute a composite priority combining tier, directional score, ring, and Hilbert index.
     *
     * <p>Layout: {@code tierBase + directionalScore * 50 + ring * 100 + (hilbertIndex % 100)}.
     *
     * @param level             warming level (FULL = 0, LIGHT = 10000)
     * @param directionalScore  score from {@link #computeDirectionalScore}
     * @param ring              Chebyshev ring distance from center
     * @param hilbertIndex      precomputed Hilbert d-index (used modulo-100 as tiebreaker)
     * @return composite priority value (lower = processed sooner)
     */
    public static int computeCompositePriority(ChunkTask.WarmingLevel level, int directionalScore, int ring, int hilbertIndex) {
        int tierBase = (level == ChunkTask.WarmingLevel.FULL) ? 0 : 10000;
        // For the non-negative values hilbertIndex returns, the remainder is already in 0-99.
        int hilbertTieBreaker = Math.min(hilbertIndex % 100, 99);
        // Example: FULL, score 50, ring 2, index 1234 gives 2500 + 200 + 34 = 2734. Two score
        // points weigh as much as one ring, and a FULL score of 200 already reaches 10000.
        return tierBase + (directionalScore * 50) + (ring * 100) + hilbertTieBreaker;
    }

    /**
     * Compute a Hilbert d-index for a chunk position using a 64×64 grid (6-bit).
     * Center chunk is offset to (32, 32). Chunks from -32 to +31 of center map to
     * unique Hilbert indices; chunks outside are clamped to grid boundary.
     *
     * @param chunkX   chunk X
     * @param chunkZ   chunk Z
     * @param centerCX center chunk X
     * @param centerCZ center chunk Z
     * @return Hilbert d-index in [0, 4095]
     */
    public static int hilbertIndex(int chunkX, int chunkZ, int centerCX, int centerCZ) {
        // Offset so center chunk maps to (32, 32) in a 64×64 grid
        int x = chunkX - centerCX + 32;
        int z = chunkZ - centerCZ + 32;
        // Clamp to [0, 63]
        x = Math.max(0, Math.min(63, x));
        z = Math.max(0, Math.min(63, z));
        return xyToHilbert(6, x, z);
    }

    /**
     * Convert 2D coordinates to Hilbert curve d-index.
     * Standard algorithm.
     *
     * @param order bits per axis (e.g., 6 for 64×64 grid)
     * @param x     X coordinate (must be < 2^order)
     * @param y     Y coordinate (must be < 2^order)
     * @return Hilbert d-index in [0, 4^order - 1]
     */
    private static int xyToHilbert(int order, int x, int y) {
        int d = 0;
        // s starts at 2^(order-1), which is 32 for order 6, and halves down to 1.
        for (int s = (1 << order) >> 1; s > 0; s >>= 1) {
            int rx = (x & s) > 0 ? 1 : 0;
            int ry = (y & s) > 0 ? 1 : 0;
            // Each level adds s² times the quadrant number: (0,0)→0, (0,1)→1, (1,1)→2, (1,0)→3.
            d += s * s * ((3 * rx) ^ ry);
            // Rotate/flip the quadrant so the lower bits follow the curve orientation
            if (ry == 0) {
                if (rx == 1) {
                    x = s * 2 - 1 - x;
                    y = s * 2 - 1 - y;
                }
                int temp = x;
                x = y;
                y = temp;
            }
        }
        return d;
    }
}

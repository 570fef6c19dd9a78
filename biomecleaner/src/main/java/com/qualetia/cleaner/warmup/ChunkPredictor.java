package com.qualetia.cleaner.warmup;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * Holt's Double Exponential Smoothing predictor for player movement.
 *
 * Maintains per-player level L(t) and trend T(t) state, updated with every
 * position sample. The forecast at horizon h:
 *   forecast(h) = L + h * T
 */
public class ChunkPredictor {

    private static final double ALPHA = 0.3;
    private static final double BETA = 0.1;
    /**
     * Raw distance in blocks between two consecutive samples, not scaled by the update interval.
     */
    private static final double TELEPORT_THRESHOLD = 128.0;
    private static final double STATIONARY_VELOCITY_THRESHOLD = 0.5;
    /**
     * Speed must stay under 0.5 blocks/s without a break for this long before the player counts as
     * stationary.
     */
    private static final long STATIONARY_DURATION_MS = 3000;

    /**
     * Internal mutable state for a single player's Holt's forecaster.
     */
    static final class PlayerPredictionState {
        double levelX, levelZ;       // L: smoothed position estimate
        double trendX, trendZ;       // T: smoothed velocity estimate
        double lastRawX, lastRawZ;   // last raw position (continuity check)
        long lastUpdateTimeMs;
        long stationarySinceMs;
        boolean stationary;
        float lastYawDegrees;

        PlayerPredictionState(double x, double z, long timeMs) {
            this.levelX = x;
            this.levelZ = z;
            this.trendX = 0.0;
            this.trendZ = 0.0;
            this.lastRawX = x;
            this.lastRawZ = z;
            this.lastUpdateTimeMs = timeMs;
            this.stationarySinceMs = timeMs;
            this.stationary = false;
            this.lastYawDegrees = 0.0f;
        }
    }

    /**
     * Read-only snapshot of a player's prediction state.
     */
    public record PredictionSnapshot(
        double levelX, double levelZ,
        double trendX, double trendZ,
        double velocityMagnitude,  // blocks/second
        boolean stationary,
        float lookYawDegrees,
        int playerChunkX, int playerChunkZ
    ) {
        /** Forecast position at the given horizon (in update intervals). */
        public double[] forecast(double h) {
            // h counts update intervals because the trend is stored in blocks per update, not per
            // second.
            return new double[] {levelX + h * trendX, levelZ + h * trendZ};
        }

        /** Forecast chunk coordinates at the given horizon (in update intervals). */
        public int[] forecastChunk(double h) {
            double[] pos = forecast(h);
            // Use floor rather than a plain cast so negative positions map correctly: x = -1 is
            // chunk -1, not 0.
            return new int[] {(int) Math.floor(pos[0] / 16.0), (int) Math.floor(pos[1] / 16.0)};
        }

        /** Unit vector of trend direction. Zero vector when the trend is negligible. */
        public double[] velocityDirection() {
            double mag = Math.sqrt(trendX * trendX + trendZ * trendZ);
            if (mag < 1e-6) return new double[] {0.0, 0.0};
            return new double[] {trendX / mag, trendZ / mag};
        }

        /** Unit vector of look direction (XZ plane). */
        public double[] lookDirection() {
            double yawRad = Math.toRadians(lookYawDegrees);
            // Yaw 0 gives (0, 1), facing +Z; yaw 90 gives (-1, 0).
            return new double[] {-Math.sin(yawRad), Math.cos(yawRad)};
        }

        /** Direction vector — look for stationary, velocity for moving. */
        public double[] effectiveDirection() {
            // A moving player with a near-zero trend gets a zero vector here, not the look
            // direction.
            return stationary ? lookDirection() : velocityDirection();
        }
    }

    /**
     * Entries stay until clearPlayerState or clearAll removes them.
     */
    private final Map<UUID, PlayerPredictionState> playerStates = new ConcurrentHashMap<>();

    /**
     * Updates the prediction state for a player and returns a fresh snapshot.
     *
     * @param player the player to update
     * @param updateIntervalMs time between updates (for velocity conversion)
     * @return a prediction snapshot for scheduling
     */
    public PredictionSnapshot update(class_3222 player, long updateIntervalMs) {
        UUID playerId = player.method_5667();
        double currentX = player.method_19538().field_1352;
        double currentZ = player.method_19538().field_1350;
        float currentYaw = player.method_36454();
        long now = System.currentTimeMillis();

        PlayerPredictionState state = playerStates.get(playerId);

        // The first sample seeds the level at the raw position with zero trend, so the first
        // snapshot reports zero velocity.
        if (state == null) {
            state = new PlayerPredictionState(currentX, currentZ, now);
            state.lastYawDegrees = currentYaw;
            playerStates.put(playerId, state);
            return createSnapshot(state, updateIntervalMs);
        }

        // Teleport detection: large position jump resets all state
        double dx = currentX - state.lastRawX;
        double dz = currentZ - state.lastRawZ;
        double displacement = Math.sqrt(dx * dx + dz * dz);

        // Resetting keeps a jump from being smoothed into a large false trend, and it restarts the
        // stationary timer.
        if (displacement > TELEPORT_THRESHOLD) {
            state.levelX = currentX;
            state.levelZ = currentZ;
            state.trendX = 0.0;
            state.trendZ = 0.0;
            state.lastRawX = currentX;
            state.lastRawZ = currentZ;
            state.lastUpdateTimeMs = now;
            state.stationarySinceMs = now;
            state.stationary = false;
            state.lastYawDegrees = currentYaw;
            return createSnapshot(state, updateIntervalMs);
        }

        // Holt's Double Exponential Smoothing
        double prevLevelX = state.levelX;
        double prevLevelZ = state.levelZ;

        state.levelX = ALPHA * currentX + (1.0 - ALPHA) * (state.levelX + state.trendX);
        state.levelZ = ALPHA * currentZ + (1.0 - ALPHA) * (state.levelZ + state.trendZ);
        // This must run after the level update; it reads the new levelX.
        state.trendX = BETA * (state.levelX - prevLevelX) + (1.0 - BETA) * state.trendX;
        state.trendZ = BETA * (state.levelZ - prevLevelZ) + (1.0 - BETA) * state.trendZ;

        state.lastRawX = currentX;
        state.lastRawZ = currentZ;
        state.lastUpdateTimeMs = now;
        state.lastYawDegrees = currentYaw;

        // Convert trend from blocks per update to blocks per second.
        // trendMagnitude is blocks per updateInterval → multiply by (1000 / updateIntervalMs) for blocks/sec.
        double velocityBlocksPerUpdate = Math.sqrt(state.trendX * state.trendX + state.trendZ * state.trendZ);
        // A non-positive interval falls back to 4 updates per second. Example: a 250 ms interval
        // and a trend of 0.1 blocks gives 0.4 blocks/s, which is under the stationary threshold.
        double updatesPerSecond = updateIntervalMs > 0 ? 1000.0 / updateIntervalMs : 4.0;
        double velocityBlocksPerSecond = velocityBlocksPerUpdate * updatesPerSecond;

        // Update stationary tracking
        if (velocityBlocksPerSecond < STATIONARY_VELOCITY_THRESHOLD) {
            if (!state.stationary) {
                // stationarySinceMs is reset by any fast sample, so this measures how long the
                // player has been slow without a break.
                if (now - state.stationarySinceMs >= STATIONARY_DURATION_MS) {
                    state.stationary = true;
                }
            }
        } else {
            state.stationarySinceMs = now;
            state.stationary = false;
        }

        return createSnapshot(state, updateIntervalMs);
    }

    private PredictionSnapshot createSnapshot(PlayerPredictionState state, long updateIntervalMs) {
        // Same conversion as in update, so velocity in a snapshot matches the stationary decision.
        double velocityBlocksPerUpdate = Math.sqrt(state.trendX * state.trendX + state.trendZ * state.trendZ);
        double updatesPerSecond = updateIntervalMs > 0 ? 1000.0 / updateIntervalMs : 4.0;
        double velocityBlocksPerSecond = velocityBlocksPerUpdate * updatesPerSecond;

        return new PredictionSnapshot(
            state.levelX, state.levelZ,
            state.trendX, state.trendZ,
            velocityBlocksPerSecond,
            state.stationary,
            state.lastYawDegrees,
            (int) Math.floor(state.levelX / 16.0),
            (int) Math.floor(state.levelZ / 16.0)
        );
    }

    public PredictionSnapshot getSnapshot(UUID playerId, long updateIntervalMs) {
        PlayerPredictionState state = playerStates.get(playerId);
        // Returns null for a player with no state yet, or one whose state was cleared.
        if (state == null) return null;
        return createSnapshot(state, updateIntervalMs);
    }

    public void clearPlayerState(class_3222 player) {
        playerStates.remove(player.method_5667());
    }

    public void clearPlayerState(UUID playerId) {
        playerStates.remove(playerId);
    }

    public void clearAll() {
        playerStates.clear();
    }
}

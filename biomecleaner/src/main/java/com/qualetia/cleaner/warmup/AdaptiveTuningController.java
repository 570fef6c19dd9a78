/*
 * Steers two warming parameters from interval statistics: a cone angle that starts at 60 and stays
 * within 30 to 90, and a prediction horizon that starts at 60 and moves in steps of 10 up to 200.
 * tick limits work to one update every 3 seconds. update diffs the cumulative WarmupStats counters
 * against the previous snapshot, turns the deltas into hit, lateness and waste percentages, and
 * nudges both parameters toward targets scaled by player count. A throttled flag turns on once all
 * three rates have stayed within target for 30 seconds of updates.
 */
package com.qualetia.cleaner.warmup;

public class AdaptiveTuningController {

    private static final double HIT_RATE_TARGET = 85.0;
    private static final double HIT_RATE_LOW = 70.0;
    private static final double WASTE_RATE_TARGET = 25.0;
    private static final double LATENESS_RATE_TARGET = 10.0;

    private static final double MIN_CONE_ANGLE = 30.0;
    private static final double MAX_CONE_ANGLE = 90.0;
    private static final double DEFAULT_CONE_ANGLE = 60.0;

    private static final int MIN_HORIZON = 20;
    private static final int MAX_HORIZON = 200;
    private static final int DEFAULT_HORIZON = 60;

    private static final double CONE_STEP = 5.0;
    private static final int HORIZON_STEP = 10;

    private static final long THROTTLE_DELAY_NS = 30_000_000_000L;
    private static final long UPDATE_INTERVAL_NS = 3_000_000_000L;

    /**
     * queue is null when the single-argument constructor is used, and the cone-widening branch
     * then never runs.
     */
    private final WarmupStats stats;
    private final WarmingQueue queue;

    private volatile double coneAngle = DEFAULT_CONE_ANGLE;
    private volatile int predictionHorizon = DEFAULT_HORIZON;
    private volatile boolean throttled = false;
    /**
     * This field and the snapshots below are plain fields, so tick and reset are not coordinated
     * across threads; only the tuned outputs and playerCount are volatile.
     */
    private long lastUpdateNs;
    private long allInTargetSinceNs;
    private boolean allInTarget;

    private long lastWarmingHits;
    private long lastWarmingMisses;
    private long lastLateChunks;
    private long lastOnTimeChunks;
    private long lastWastedEntries;
    private long lastUsedEntries;
    private long lastLightProcessed;
    private long lastFullProcessed;
    private long lastFullWarmingWithNoiseWarm;

    private volatile int playerCount = 1;

    public AdaptiveTuningController(WarmupStats stats, WarmingQueue queue) {
        this.stats = stats;
        this.queue = queue;
        this.lastUpdateNs = System.nanoTime();
        this.allInTargetSinceNs = 0L;
        this.allInTarget = false;
    }

    public AdaptiveTuningController(WarmupStats stats) {
        this(stats, null);
    }

    public void setPlayerCount(int count) {
        // Clamping to at least 1 keeps the divisions by n in update from dividing by zero.
        this.playerCount = Math.max(1, count);
    }

    public void tick() {
        long now = System.nanoTime();

        if (now - lastUpdateNs < UPDATE_INTERVAL_NS) {
            return;
        }
        lastUpdateNs = now;

        update(now);
    }

    private void update(long nowNs) {

        long currentHits = stats.getWarmingHits();
        long currentMisses = stats.getWarmingMisses();
        long currentLate = stats.getLateChunks();
        long currentOnTime = stats.getOnTimeChunks();
        long currentWasted = stats.getWastedEntries();
        long currentUsed = stats.getUsedEntries();

        long deltaHits = currentHits - lastWarmingHits;
        long deltaMisses = currentMisses - lastWarmingMisses;
        long deltaLate = currentLate - lastLateChunks;
        long deltaOnTime = currentOnTime - lastOnTimeChunks;
        long deltaWasted = currentWasted - lastWastedEntries;
        long deltaUsed = currentUsed - lastUsedEntries;

        // The snapshots advance before the sample-size check, so an interval with too few events
        // is discarded instead of being carried into the next one.
        lastWarmingHits = currentHits;
        lastWarmingMisses = currentMisses;
        lastLateChunks = currentLate;
        lastOnTimeChunks = currentOnTime;
        lastWastedEntries = currentWasted;
        lastUsedEntries = currentUsed;

        long currentLightProc = stats.getLightProcessed();
        long currentFullProc = stats.getFullProcessed();
        long currentFullWarmNoise = stats.getFullWarmingCountWithNoiseWarm();

        long deltaFullProcessed = currentFullProc - lastFullProcessed;
        long deltaFullWithNoise = currentFullWarmNoise - lastFullWarmingWithNoiseWarm;

        lastLightProcessed = currentLightProc;
        lastFullProcessed = currentFullProc;
        lastFullWarmingWithNoiseWarm = currentFullWarmNoise;

        // Hits, misses and late chunks form the denominator; with fewer than 10 such events
        // nothing changes, including the throttle state.
        long totalHookInvocations = deltaHits + deltaMisses + deltaLate;
        if (totalHookInvocations < 10) return;

        double hitRate = (double) deltaHits / totalHookInvocations * 100.0;
        double latenessRate = (double) deltaLate / totalHookInvocations * 100.0;
        long totalEntries = deltaWasted + deltaUsed;
        double wasteRate = totalEntries > 0
            ? (double) deltaWasted / totalEntries * 100.0 : 0.0;

        int n = playerCount;
        // The targets tighten as players are added: n=1 gives a hit target of 85, a low of 70 and
        // a lateness limit of 10; n=3 gives 95, 90 and about 3.33.
        double effectiveHitRateTarget = 100.0 - 15.0 / n;
        double effectiveHitRateLow = 100.0 - 30.0 / n;
        double effectiveLatenessTarget = LATENESS_RATE_TARGET / n;

        boolean adjusted = false;

        // Too much lateness lengthens the horizon by 10 and blocks the hit-rate narrowing below;
        // an interval with no late chunks shortens it by 10, but never below 60.
        if (latenessRate > effectiveLatenessTarget) {
            predictionHorizon = Math.min(MAX_HORIZON,
                predictionHorizon + HORIZON_STEP);
            adjusted = true;
        } else if (deltaLate == 0 && predictionHorizon > DEFAULT_HORIZON) {
            predictionHorizon -= HORIZON_STEP;
        }

        // For example, 20 full warmings this interval with 12 using a noise warm give a ratio of
        // 0.6 and narrow the cone by 5. A ratio of 19 in 20 (0.95) widens it by 2.5, but only when
        // the noise deque is larger than the full deque. The light count checked here is
        // cumulative, not a delta.
        if (stats.getLightProcessed() > 100 && deltaFullProcessed > 5) {
            double ncr = (double) deltaFullWithNoise / deltaFullProcessed;
            if (ncr < 0.7) {

                coneAngle = Math.max(MIN_CONE_ANGLE,
                    coneAngle - CONE_STEP);
                adjusted = true;
            } else if (ncr > 0.9 && queue != null
                    && queue.getNoiseDequeSize() > queue.getFullDequeSize()) {

                coneAngle = Math.min(MAX_CONE_ANGLE, coneAngle + CONE_STEP * 0.5);
                adjusted = true;
            }
        } else if (stats.getLightProcessed() <= 100 && wasteRate > WASTE_RATE_TARGET) {
            coneAngle = Math.max(MIN_CONE_ANGLE, coneAngle - CONE_STEP);
            adjusted = true;
        }

        if (!adjusted && hitRate < effectiveHitRateLow) {
            coneAngle = Math.max(MIN_CONE_ANGLE, coneAngle - CONE_STEP);
            adjusted = true;
        }

        if (!adjusted && hitRate < effectiveHitRateTarget
                && hitRate >= effectiveHitRateLow) {
            coneAngle = Math.max(MIN_CONE_ANGLE, coneAngle - CONE_STEP * 0.5);
            adjusted = true;
        }

        // The streak start is recorded on the first in-target update, and any out-of-target update
        // clears the streak and the throttle together.
        boolean currentlyInTarget = hitRate >= effectiveHitRateTarget
            && wasteRate <= WASTE_RATE_TARGET
            && latenessRate <= effectiveLatenessTarget;

        if (currentlyInTarget) {
            if (!allInTarget) {
                allInTarget = true;
                allInTargetSinceNs = nowNs;
            }

            // Elapsed time is measured only at updates, so the throttle turns on at the first
            // update at least 30 seconds after the streak began.
            if (nowNs - allInTargetSinceNs >= THROTTLE_DELAY_NS) {

                throttled = true;
            }
        } else {

            allInTarget = false;
            allInTargetSinceNs = 0L;

            if (throttled) {
                throttled = false;
            }
        }
    }

    public double getConeAngle() {
        return coneAngle;
    }

    public int getPredictionHorizon() {
        return predictionHorizon;
    }

    public boolean isThrottled() {
        return throttled;
    }

    /**
     * Because the snapshots are zeroed, the first update after a reset treats every count still
     * held in WarmupStats as a single interval's deltas.
     */
    public void reset() {
        this.coneAngle = DEFAULT_CONE_ANGLE;
        this.predictionHorizon = DEFAULT_HORIZON;
        this.throttled = false;
        this.allInTarget = false;
        this.allInTargetSinceNs = 0L;
        this.lastUpdateNs = System.nanoTime();
        this.lastWarmingHits = 0;
        this.lastWarmingMisses = 0;
        this.lastLateChunks = 0;
        this.lastOnTimeChunks = 0;
        this.lastWastedEntries = 0;
        this.lastUsedEntries = 0;
        this.lastLightProcessed = 0;
        this.lastFullProcessed = 0;
        this.lastFullWarmingWithNoiseWarm = 0;
    }
}

/*
 * Counts warmup pipeline events in LongAdder fields, grouped into holders for submissions,
 * processing, skips, feedback, timing and eviction, so many threads can record without locks.
 * Record methods only add to counters, and getters return their current sums. Derived methods
 * divide one sum by another and return 0 when the denominator is zero. FeedbackCounters and
 * TimingCounters give fractions and microseconds for snapshot, while the outer getters give
 * percentages and milliseconds for getDetailedSummary. Each value is a separate sum, so figures
 * read while threads are recording may not line up exactly.
 */
package com.qualetia.cleaner.warmup;

import java.util.concurrent.atomic.LongAdder;

public final class WarmupStats {

    public final SubmissionCounters submissions = new SubmissionCounters();

    public final ProcessingCounters processing = new ProcessingCounters();

    public final SkipCounters skips = new SkipCounters();

    public final FeedbackCounters feedback = new FeedbackCounters();

    public final TimingCounters timing = new TimingCounters();

    public final EvictionCounters eviction = new EvictionCounters();

    /**
     * Combines live rates with the gauges the caller passes in. Rates here are fractions from 0 to
     * 1 and costs are in microseconds, unlike the percentage and millisecond getters further down.
     */
    public WarmupMetricsSnapshot snapshot(
        int queueDepth,
        int activePermits,
        int maxPermits,
        int predictionHorizonTicks,
        int coneAngleDegrees,
        long noiseCacheEntries,
        long stabilityCacheEntries
    ) {
        return new WarmupMetricsSnapshot(
            queueDepth,
            feedback.hitRate(),
            feedback.latenessRate(),
            feedback.wasteRate(),
            timing.avgWarmCostMicros(),
            timing.avgMissCostMicros(),
            activePermits,
            maxPermits,
            predictionHorizonTicks,
            coneAngleDegrees,
            noiseCacheEntries,
            stabilityCacheEntries
        );
    }

    /**
     * lightSubmitted and fullSubmitted are totals across every source. The player and pregen
     * counters are subsets of them, because the record methods for those sources increment both.
     */
    public static final class SubmissionCounters {
        public final LongAdder lightSubmitted = new LongAdder();
        public final LongAdder fullSubmitted = new LongAdder();

        public final LongAdder playerLightSubmitted = new LongAdder();
        public final LongAdder playerFullSubmitted = new LongAdder();

        public final LongAdder pregenLightSubmitted = new LongAdder();
        public final LongAdder pregenFullSubmitted = new LongAdder();
    }

    /**
     * Each processed count is paired with a summed duration so the average warming-time getters
     * can divide one by the other.
     */
    public static final class ProcessingCounters {
        public final LongAdder lightProcessed = new LongAdder();
        public final LongAdder fullProcessed = new LongAdder();
        public final LongAdder totalLightWarmingTimeNs = new LongAdder();
        public final LongAdder totalFullWarmingTimeNs = new LongAdder();
    }

    /**
     * Only the first five skip reasons appear on the Skipped line of getDetailedSummary; the three
     * scan-limit counters are printed on their own line.
     */
    public static final class SkipCounters {
        public final LongAdder stale = new LongAdder();
        public final LongAdder cached = new LongAdder();
        public final LongAdder duplicate = new LongAdder();
        public final LongAdder inPipeline = new LongAdder();
        public final LongAdder byVanillaStatus = new LongAdder();
        public final LongAdder fullScanBudgetExhausted = new LongAdder();
        public final LongAdder fullScanTimeLimitExhausted = new LongAdder();
        public final LongAdder vanillaCheckCircuitTripped = new LongAdder();
    }

    public static final class FeedbackCounters {
        public final LongAdder warmingHits = new LongAdder();
        public final LongAdder warmingMisses = new LongAdder();
        public final LongAdder lateChunks = new LongAdder();
        public final LongAdder onTimeChunks = new LongAdder();
        public final LongAdder wastedEntries = new LongAdder();
        public final LongAdder usedEntries = new LongAdder();
        public final LongAdder fullTierHits = new LongAdder();
        public final LongAdder fullTierMisses = new LongAdder();
        public final LongAdder noiseTierHits = new LongAdder();
        public final LongAdder noiseTierMisses = new LongAdder();
        public final LongAdder preparedChunkHits = new LongAdder();
        public final LongAdder preparedChunkMisses = new LongAdder();

        /**
         * These hold pre-warmed and probed quart totals from recordNoiseCacheProbe and its
         * full-warming variant; their ratios give the two pre-warm rates.
         */
        public final LongAdder noiseCachePreWarmQuarts = new LongAdder();
        public final LongAdder noiseCacheProbeQuarts = new LongAdder();
        public final LongAdder fullWarmingNoiseCachePreWarmQuarts = new LongAdder();
        public final LongAdder fullWarmingNoiseCacheProbeQuarts = new LongAdder();

        /**
         * Time-and-count pairs split full warming runs by whether noise warming ran, so the two
         * averages can be compared.
         */
        public final LongAdder fullWarmingTimeWithNoiseWarmNs = new LongAdder();
        public final LongAdder fullWarmingCountWithNoiseWarm = new LongAdder();
        public final LongAdder fullWarmingTimeWithoutNoiseWarmNs = new LongAdder();
        public final LongAdder fullWarmingCountWithoutNoiseWarm = new LongAdder();

        /**
         * Late chunks count against the rate along with misses. Example: 6 hits, 2 misses and 2
         * late give 6 / 10 = 0.6.
         */
        public double hitRate() {
            long hits = warmingHits.sum();
            long misses = warmingMisses.sum();
            long late = lateChunks.sum();
            long total = hits + misses + late;
            return total > 0 ? hits / (double) total : 0.0;
        }

        /**
         * When counters change only through the record methods, onTimeChunks equals warmingHits,
         * so this denominator matches hitRate's. With 6 on time, 2 misses and 2 late the result is
         * 0.2.
         */
        public double latenessRate() {
            long late = lateChunks.sum();
            long onTime = onTimeChunks.sum();
            long misses = warmingMisses.sum();
            long total = late + onTime + misses;
            return total > 0 ? late / (double) total : 0.0;
        }

        /**
         * Fraction of resolved entries that were wasted: 1 wasted and 3 used give 0.25.
         */
        public double wasteRate() {
            long wasted = wastedEntries.sum();
            long used = usedEntries.sum();
            long total = wasted + used;
            return total > 0 ? wasted / (double) total : 0.0;
        }
    }

    /**
     * Each cost keeps a nanosecond sum and a count; lead time uses a signed sum, as explained at
     * recordWarmingLate.
     */
    public static final class TimingCounters {
        public final LongAdder warmCostNs = new LongAdder();
        public final LongAdder warmCostCount = new LongAdder();
        public final LongAdder missCostNs = new LongAdder();
        public final LongAdder missCostCount = new LongAdder();
        public final LongAdder totalLeadTimeNs = new LongAdder();
        public final LongAdder leadTimeCount = new LongAdder();

        /**
         * Divides total nanoseconds by the count, then by 1000: 3 warms totalling 4,500,000 ns
         * average 1500 µs.
         */
        public double avgWarmCostMicros() {
            long count = warmCostCount.sum();
            return count > 0 ? warmCostNs.sum() / (double) count / 1000.0 : 0.0;
        }

        public double avgMissCostMicros() {
            long count = missCostCount.sum();
            return count > 0 ? missCostNs.sum() / (double) count / 1000.0 : 0.0;
        }
    }

    /**
     * Filled only by recordEvictionCycle, which adds one cycle and its duration together.
     */
    public static final class EvictionCounters {
        public final LongAdder cycles = new LongAdder();
        public final LongAdder totalTimeNs = new LongAdder();
    }

    public void recordLightSubmitted() {
        submissions.lightSubmitted.increment();
    }

    public void recordFullSubmitted() {
        submissions.fullSubmitted.increment();
    }

    /**
     * Player and pregen variants also raise the overall light or full total. Calling both
     * recordLightSubmitted and recordPlayerLightSubmitted for one submission would therefore count
     * it twice in lightSubmitted.
     */
    public void recordPlayerLightSubmitted() {
        submissions.lightSubmitted.increment();
        submissions.playerLightSubmitted.increment();
    }

    public void recordPlayerFullSubmitted() {
        submissions.fullSubmitted.increment();
        submissions.playerFullSubmitted.increment();
    }

    public void recordPregenLightSubmitted() {
        submissions.lightSubmitted.increment();
        submissions.pregenLightSubmitted.increment();
    }

    public void recordPregenFullSubmitted() {
        submissions.fullSubmitted.increment();
        submissions.pregenFullSubmitted.increment();
    }

    /**
     * The duration is summed alongside the count so getAverageLightWarmingTimeMs can average it.
     */
    public void recordLightProcessed(long durationNs) {
        processing.lightProcessed.increment();
        processing.totalLightWarmingTimeNs.add(durationNs);
    }

    public void recordFullProcessed(long durationNs) {
        processing.fullProcessed.increment();
        processing.totalFullWarmingTimeNs.add(durationNs);
    }

    public void recordSkippedStale() {
        skips.stale.increment();
    }

    public void recordSkippedCached() {
        skips.cached.increment();
    }

    public void recordSkippedDuplicate() {
        skips.duplicate.increment();
    }

    public void recordSkippedInPipeline() {
        skips.inPipeline.increment();
    }

    public void recordSkippedByVanillaStatus() {
        skips.byVanillaStatus.increment();
    }

    public void recordFullScanBudgetExhausted() {
        skips.fullScanBudgetExhausted.increment();
    }

    public void recordFullScanTimeLimitExhausted() {
        skips.fullScanTimeLimitExhausted.increment();
    }

    public void recordVanillaCheckCircuitTripped() {
        skips.vanillaCheckCircuitTripped.increment();
    }

    /**
     * The replacement-cache methods write to the preparedChunk counters, and the replacement-cache
     * getters read those same counters.
     */
    public void recordReplacementCacheHit() {
        feedback.preparedChunkHits.increment();
    }

    public void recordReplacementCacheMiss() {
        feedback.preparedChunkMisses.increment();
    }

    public void recordEvictionCycle(long durationNs) {
        eviction.cycles.increment();
        eviction.totalTimeNs.add(durationNs);
    }

    /**
     * A hit counts both as a warming hit and as an on-time chunk, and its lead time adds one
     * sample to the running total.
     */
    public void recordWarmingHit(long leadTimeNs) {
        feedback.warmingHits.increment();
        feedback.onTimeChunks.increment();
        timing.totalLeadTimeNs.add(leadTimeNs);
        timing.leadTimeCount.increment();
    }

    /**
     * A miss adds no lead-time sample, so it leaves the average lead time unchanged.
     */
    public void recordWarmingMiss() {
        feedback.warmingMisses.increment();
    }

    /**
     * Lateness is added negated into the same total that hits add to. A 4 ms lead and 6 ms of
     * lateness give -2 ms over 2 samples, so getAverageLeadTimeMs reports -1 ms.
     */
    public void recordWarmingLate(long latenessNs) {
        feedback.lateChunks.increment();
        timing.totalLeadTimeNs.add(-latenessNs);
        timing.leadTimeCount.increment();
    }

    public void recordNoiseTierHit() {
        feedback.noiseTierHits.increment();
    }

    public void recordNoiseTierMiss() {
        feedback.noiseTierMisses.increment();
    }

    public void recordFullTierHit() {
        feedback.fullTierHits.increment();
    }

    public void recordFullTierMiss() {
        feedback.fullTierMisses.increment();
    }

    /**
     * Both arguments are added as given. For example, 30 of 40 probed quarts already warm adds 30
     * and 40, and getNoiseCachePreWarmRate then reports 75%.
     */
    public void recordNoiseCacheProbe(int preWarmed, int total) {
        feedback.noiseCachePreWarmQuarts.add(preWarmed);
        feedback.noiseCacheProbeQuarts.add(total);
    }

    public void recordFullWarmingNoiseCacheProbe(int preWarmed, int total) {
        feedback.fullWarmingNoiseCachePreWarmQuarts.add(preWarmed);
        feedback.fullWarmingNoiseCacheProbeQuarts.add(total);
    }

    public void recordFullWarmingWithNoiseWarm(long durationNs) {
        feedback.fullWarmingTimeWithNoiseWarmNs.add(durationNs);
        feedback.fullWarmingCountWithNoiseWarm.increment();
    }

    public void recordFullWarmingWithoutNoiseWarm(long durationNs) {
        feedback.fullWarmingTimeWithoutNoiseWarmNs.add(durationNs);
        feedback.fullWarmingCountWithoutNoiseWarm.increment();
    }

    /**
     * Used and wasted entries are the only inputs to the two waste rates.
     */
    public void recordEntryUsed() {
        feedback.usedEntries.increment();
    }

    public void recordEntryWasted() {
        feedback.wastedEntries.increment();
    }

    /**
     * Warming and miss costs each keep a sum and a count. They are averaged in microseconds for
     * snapshot and in milliseconds by the getters below.
     */
    public void recordWarmingCost(long costNs) {
        timing.warmCostNs.add(costNs);
        timing.warmCostCount.increment();
    }

    public void recordMissCost(long costNs) {
        timing.missCostNs.add(costNs);
        timing.missCostCount.increment();
    }

    /**
     * Each getter returns a single LongAdder sum, which may leave out updates still in progress on
     * other threads.
     */
    public long getLightSubmitted() { return submissions.lightSubmitted.sum(); }
    public long getFullSubmitted() { return submissions.fullSubmitted.sum(); }
    public long getPlayerLightSubmitted() { return submissions.playerLightSubmitted.sum(); }
    public long getPlayerFullSubmitted() { return submissions.playerFullSubmitted.sum(); }
    public long getPregenLightSubmitted() { return submissions.pregenLightSubmitted.sum(); }
    public long getPregenFullSubmitted() { return submissions.pregenFullSubmitted.sum(); }
    public long getLightProcessed() { return processing.lightProcessed.sum(); }
    public long getFullProcessed() { return processing.fullProcessed.sum(); }
    public long getTotalLightWarmingTimeNs() { return processing.totalLightWarmingTimeNs.sum(); }
    public long getTotalFullWarmingTimeNs() { return processing.totalFullWarmingTimeNs.sum(); }
    public long getSkippedStale() { return skips.stale.sum(); }
    public long getSkippedCached() { return skips.cached.sum(); }
    public long getSkippedDuplicate() { return skips.duplicate.sum(); }
    public long getSkippedInPipeline() { return skips.inPipeline.sum(); }
    public long getSkippedByVanillaStatus() { return skips.byVanillaStatus.sum(); }
    public long getFullScanBudgetExhausted() { return skips.fullScanBudgetExhausted.sum(); }
    public long getFullScanTimeLimitExhausted() { return skips.fullScanTimeLimitExhausted.sum(); }
    public long getVanillaCheckCircuitTripped() { return skips.vanillaCheckCircuitTripped.sum(); }
    public long getReplacementCacheHits() { return feedback.preparedChunkHits.sum(); }
    public long getReplacementCacheMisses() { return feedback.preparedChunkMisses.sum(); }
    public long getEvictionCycles() { return eviction.cycles.sum(); }
    public long getTotalEvictionTimeNs() { return eviction.totalTimeNs.sum(); }
    public long getWarmingHits() { return feedback.warmingHits.sum(); }
    public long getWarmingMisses() { return feedback.warmingMisses.sum(); }
    public long getLateChunks() { return feedback.lateChunks.sum(); }
    public long getOnTimeChunks() { return feedback.onTimeChunks.sum(); }
    public long getWastedEntries() { return feedback.wastedEntries.sum(); }
    public long getUsedEntries() { return feedback.usedEntries.sum(); }
    public long getNoiseTierHits() { return feedback.noiseTierHits.sum(); }
    public long getNoiseTierMisses() { return feedback.noiseTierMisses.sum(); }
    public long getFullTierHits() { return feedback.fullTierHits.sum(); }
    public long getFullTierMisses() { return feedback.fullTierMisses.sum(); }
    public long getNoiseCachePreWarmQuarts() { return feedback.noiseCachePreWarmQuarts.sum(); }
    public long getNoiseCacheProbeQuarts() { return feedback.noiseCacheProbeQuarts.sum(); }
    public long getFullWarmingNoiseCachePreWarmQuarts() { return feedback.fullWarmingNoiseCachePreWarmQuarts.sum(); }
    public long getFullWarmingNoiseCacheProbeQuarts() { return feedback.fullWarmingNoiseCacheProbeQuarts.sum(); }
    public long getFullWarmingTimeWithNoiseWarmNs() { return feedback.fullWarmingTimeWithNoiseWarmNs.sum(); }
    public long getFullWarmingCountWithNoiseWarm() { return feedback.fullWarmingCountWithNoiseWarm.sum(); }
    public long getFullWarmingTimeWithoutNoiseWarmNs() { return feedback.fullWarmingTimeWithoutNoiseWarmNs.sum(); }
    public long getFullWarmingCountWithoutNoiseWarm() { return feedback.fullWarmingCountWithoutNoiseWarm.sum(); }
    public long getTotalLeadTimeNs() { return timing.totalLeadTimeNs.sum(); }
    public long getLeadTimeCount() { return timing.leadTimeCount.sum(); }
    public long getTotalWarmingCostNs() { return timing.warmCostNs.sum(); }
    public long getWarmingCostCount() { return timing.warmCostCount.sum(); }
    public long getTotalMissCostNs() { return timing.missCostNs.sum(); }
    public long getMissCostCount() { return timing.missCostCount.sum(); }

    /**
     * Same ratio as FeedbackCounters.hitRate but scaled to a percentage: 6 hits, 2 misses and 2
     * late give 60.0.
     */
    public double getWarmingHitRate() {
        long hits = feedback.warmingHits.sum();
        long misses = feedback.warmingMisses.sum();
        long late = feedback.lateChunks.sum();
        long total = hits + misses + late;
        return total > 0 ? (double) hits / total * 100.0 : 0.0;
    }

    /**
     * Percentage form of wasteRate: 1 wasted and 3 used give 25.0.
     */
    public double getWasteRate() {
        long wasted = feedback.wastedEntries.sum();
        long used = feedback.usedEntries.sum();
        long total = wasted + used;
        return total > 0 ? (double) wasted / total * 100.0 : 0.0;
    }

    public double getLatenessRate() {
        long late = feedback.lateChunks.sum();
        long onTime = feedback.onTimeChunks.sum();
        long misses = feedback.warmingMisses.sum();
        long total = late + onTime + misses;
        return total > 0 ? (double) late / total * 100.0 : 0.0;
    }

    /**
     * Tier hit rates compare hits only with misses of the same tier.
     */
    public double getNoiseTierHitRate() {
        long hits = feedback.noiseTierHits.sum();
        long misses = feedback.noiseTierMisses.sum();
        long total = hits + misses;
        return total > 0 ? (double) hits / total * 100.0 : 0.0;
    }

    public double getFullTierHitRate() {
        long hits = feedback.fullTierHits.sum();
        long misses = feedback.fullTierMisses.sum();
        long total = hits + misses;
        return total > 0 ? (double) hits / total * 100.0 : 0.0;
    }

    /**
     * The denominator is probed quarts, not probe calls, so a large probe weighs more than a small
     * one.
     */
    public double getNoiseCachePreWarmRate() {
        long probed = feedback.noiseCacheProbeQuarts.sum();
        return probed > 0 ? (double) feedback.noiseCachePreWarmQuarts.sum() / probed * 100.0 : 0.0;
    }

    public double getFullWarmingNoiseCachePreWarmRate() {
        long probed = feedback.fullWarmingNoiseCacheProbeQuarts.sum();
        return probed > 0 ? (double) feedback.fullWarmingNoiseCachePreWarmQuarts.sum() / probed * 100.0 : 0.0;
    }

    public double getReplacementCacheHitRate() {
        long hits = feedback.preparedChunkHits.sum();
        long misses = feedback.preparedChunkMisses.sum();
        long total = hits + misses;
        return total > 0 ? (double) hits / total * 100.0 : 0.0;
    }

    /**
     * Can be negative when lateness outweighs lead time, as in the example at recordWarmingLate.
     */
    public double getAverageLeadTimeMs() {
        long count = timing.leadTimeCount.sum();
        return count > 0 ? (timing.totalLeadTimeNs.sum() / (double) count) / 1_000_000.0 : 0.0;
    }

    public double getAverageWarmingCostMs() {
        long count = timing.warmCostCount.sum();
        return count > 0 ? (timing.warmCostNs.sum() / (double) count) / 1_000_000.0 : 0.0;
    }

    public double getAverageMissCostMs() {
        long count = timing.missCostCount.sum();
        return count > 0 ? (timing.missCostNs.sum() / (double) count) / 1_000_000.0 : 0.0;
    }

    /**
     * For example, 2 light runs totalling 3,000,000 ns average 1.5 ms.
     */
    public double getAverageLightWarmingTimeMs() {
        long processed = processing.lightProcessed.sum();
        return processed > 0 ? (processing.totalLightWarmingTimeNs.sum() / (double) processed) / 1_000_000.0 : 0.0;
    }

    public double getAverageFullWarmingTimeMs() {
        long processed = processing.fullProcessed.sum();
        return processed > 0 ? (processing.totalFullWarmingTimeNs.sum() / (double) processed) / 1_000_000.0 : 0.0;
    }

    public double getAverageEvictionTimeMs() {
        long cycles = eviction.cycles.sum();
        return cycles > 0 ? (eviction.totalTimeNs.sum() / (double) cycles) / 1_000_000.0 : 0.0;
    }

    /**
     * Paired with the next method so full warming times with and without noise warming can be
     * compared.
     */
    public double getAverageFullWarmingTimeWithNoiseWarmMs() {
        long count = feedback.fullWarmingCountWithNoiseWarm.sum();
        return count > 0 ? (feedback.fullWarmingTimeWithNoiseWarmNs.sum() / (double) count) / 1_000_000.0 : 0.0;
    }

    public double getAverageFullWarmingTimeWithoutNoiseWarmMs() {
        long count = feedback.fullWarmingCountWithoutNoiseWarm.sum();
        return count > 0 ? (feedback.fullWarmingTimeWithoutNoiseWarmNs.sum() / (double) count) / 1_000_000.0 : 0.0;
    }

    /**
     * Builds a multi-line report with String.format, where %n inserts the platform line separator
     * and %% prints a literal percent sign. The 28 arguments fill the placeholders in order. A
     * placeholder without a matching argument, or an argument of the wrong type such as a double
     * for %d, makes String.format throw at runtime.
     */
    public String getDetailedSummary() {
        return String.format(
            "Preprocessing Stats:%n" +
            "  Light warming: %d/%d submitted/processed (avg %.2f ms)%n" +
            "    Player: %d | Pregen: %d%n" +
            "  Full warming:  %d/%d submitted/processed (avg %.2f ms)%n" +
            "    Player: %d | Pregen: %d%n" +
            "  Skipped: %d stale, %d cached, %d duplicate, %d pipeline, %d vanilla%n" +
            "  Warming cache: %d hit, %d miss (%.1f%%), noise pre-warm: %.1f%%%n" +
            "  Eviction: %d cycles (avg %.2f ms)%n" +
            "  Scan limits: budgetExhausted=%d timeLimitExhausted=%d circuitTripped=%d%n" +
            "  Warming metrics: hit=%.1f%% waste=%.1f%% late=%.1f%% (lead=%.1f ms)",
            getLightSubmitted(), getLightProcessed(), getAverageLightWarmingTimeMs(),
            getPlayerLightSubmitted(), getPregenLightSubmitted(),
            getFullSubmitted(), getFullProcessed(), getAverageFullWarmingTimeMs(),
            getPlayerFullSubmitted(), getPregenFullSubmitted(),
            getSkippedStale(), getSkippedCached(), getSkippedDuplicate(), getSkippedInPipeline(), getSkippedByVanillaStatus(),
            getReplacementCacheHits(), getReplacementCacheMisses(), getReplacementCacheHitRate(), getNoiseCachePreWarmRate(),
            getEvictionCycles(), getAverageEvictionTimeMs(),
            getFullScanBudgetExhausted(), getFullScanTimeLimitExhausted(), getVanillaCheckCircuitTripped(),
            getWarmingHitRate(), getWasteRate(), getLatenessRate(),
            getAverageLeadTimeMs()
        );
    }
}

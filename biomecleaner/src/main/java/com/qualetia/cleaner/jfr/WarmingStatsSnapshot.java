/*
 * Declares a JFR event, enabled by default and without stack traces, that captures one aggregate
 * view of warming. It holds rates and averages next to the sample counts behind them, and raw hit,
 * miss, skip and throughput counters for the light, full and noise tiers and caches. It also holds
 * eviction cycle timing and the tuning state: cone angle, prediction horizon and throttle flag.
 */
package com.qualetia.cleaner.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Name("com.qualetia.cleaner.WarmingStatsSnapshot")
@Label("Warming Stats Snapshot")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class WarmingStatsSnapshot extends Event {
	public WarmingStatsSnapshot() {
	}

	/**
	 * None of the rate or millisecond fields carry a Timespan or percentage annotation, so JFR
	 * tools show them as plain numbers.
	 */
	public double warmingHitRate;
	public double wasteRate;
	public double latenessRate;
	public double averageLeadTimeMs;
	public long leadTimeSampleCount;
	public double averageWarmingCostMs;
	public long warmingCostSampleCount;
	public double averageMissCostMs;
	public long missCostSampleCount;
	public long warmingHits;
	public long warmingMisses;
	public long lateChunks;
	public long onTimeChunks;
	public long wastedEntries;
	public long usedEntries;
	public long noiseTierHits;
	public long noiseTierMisses;
	public long noiseCachePreWarmQuarts;
	public long noiseCacheProbeQuarts;
	public long fullTierHits;
	public long fullTierMisses;
	public long noiseCacheHits;
	public long noiseCacheMisses;
	public long stabilityCacheHits;
	public long stabilityCacheMisses;
	public long fullWarmingNoiseCachePreWarmQuarts;
	public long fullWarmingNoiseCacheProbeQuarts;
	public double averageFullWarmingTimeWithNoiseWarmMs;
	public long fullWarmingCountWithNoiseWarm;
	public double averageFullWarmingTimeWithoutNoiseWarmMs;
	public long fullWarmingCountWithoutNoiseWarm;
	public long lightSubmitted;
	public long lightProcessed;
	public long fullSubmitted;
	public long fullProcessed;
	public double averageLightWarmingTimeMs;
	public double averageFullWarmingTimeMs;
	public long skippedStale;
	public long skippedCached;
	public long skippedDuplicate;
	public long skippedInPipeline;
	public long skippedByVanillaStatus;
	public long evictionCycles;
	public double averageEvictionTimeMs;
	/**
	 * These three have the same types as the results of AdaptiveTuningController's getConeAngle,
	 * getPredictionHorizon and isThrottled.
	 */
	public double currentConeAngle;
	public int currentPredictionHorizon;
	public boolean isThrottled;
	public long vanillaCheckCircuitTripped;
}

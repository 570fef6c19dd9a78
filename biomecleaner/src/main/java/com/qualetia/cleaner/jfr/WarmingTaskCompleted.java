/*
 * Declares a JFR event, enabled by default and without stack traces, for one finished warming
 * task. It holds the chunk's coordinates and tier, the queue depth when the task started, whether
 * and why it was skipped, the bytes allocated, adaptive prefetch trigger and escalation details,
 * and oversized-scan prefetch counts split by phase.
 */
package com.qualetia.cleaner.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Name("com.qualetia.cleaner.WarmingTaskCompleted")
@Label("Warming Task Completed")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class WarmingTaskCompleted extends Event {
	public WarmingTaskCompleted() {
	}

	/**
	 * A field that is never assigned keeps Java's default of zero, false or null, and that default
	 * is what JFR records.
	 */
	public int chunkX;
	public int chunkZ;
	public String tier;
	public int noisePreWarmedQuarts;
	public int queueDepthAtStart;
	public boolean skipped;
	public String skipReason;
	public int chunkDistance;
	public long allocatedBytes;
	public boolean adaptivePrefetchTriggered;
	public int adaptivePrefetchTriggerQx;
	public int adaptivePrefetchTriggerQz;
	public int adaptivePrefetchTriggerMisses;
	public int adaptivePrefetchTriggerPhase;
	public int adaptivePrefetchQuarts;
	public int adaptivePrefetchMissesAfter;
	public int adaptivePrefetchEscalations;
	public int adaptivePrefetchEscalationQuarts;
	public boolean adaptivePrefetchEscalationCapReached;
	public int oversizedScanPrefetches;
	public int oversizedScanPrefetchRequestedQuarts;
	public int oversizedScanPrefetchHitsBefore;
	public int oversizedScanPrefetchCapLimited;
	public int oversizedScanPrefetchMissesAfterPhase1;
	public int oversizedScanPrefetchMissesAfterPhase2;
	public boolean oversizedPlanDeferred;
}

/*
 * Declares a JFR event, enabled by default and without stack traces, that holds a chunk's
 * coordinates, a warming state string, a pre-warmed quart count, and the prepared store's size,
 * high-water mark, capacity, overflow evictions and reject reason at that moment.
 */
package com.qualetia.cleaner.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Name("com.qualetia.cleaner.BiomeChunkCacheMiss")
@Label("Biome Chunk Cache Miss")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class BiomeChunkCacheMiss extends Event {
	public BiomeChunkCacheMiss() {
	}

	public int chunkX;
	public int chunkZ;
	public String warmingState;
	public int noisePreWarmedQuarts;
	public int preparedStoreSize;
	public int preparedStoreHighWaterMark;
	public int preparedStoreCapacity;
	public long preparedStoreOverflowEvictions;
	public String preparedRejectReason;
	/**
	 * Both Timespan fields are nanosecond durations, so JFR tools show them as times rather than
	 * raw numbers.
	 */
	@Timespan("NANOSECONDS")
	public long preparedStoreEvictionAgeNs;
	@Timespan("NANOSECONDS")
	public long preparedStoreTimeSinceEvictionNs;
}

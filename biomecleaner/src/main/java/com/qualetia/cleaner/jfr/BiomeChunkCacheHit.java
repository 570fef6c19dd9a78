/*
 * Declares a JFR event, enabled by default and recorded without stack traces, that holds one
 * chunk's coordinates, a lead time, a replacements flag, a chunk distance and sampler-mismatch
 * patch counts; both Timespan fields are nanosecond durations.
 */
package com.qualetia.cleaner.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Name("com.qualetia.cleaner.BiomeChunkCacheHit")
@Label("Biome Chunk Cache Hit")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class BiomeChunkCacheHit extends Event {
	public BiomeChunkCacheHit() {
	}

	public int chunkX;
	public int chunkZ;
	@Timespan("NANOSECONDS")
	public long leadTimeNs;
	public boolean hadReplacements;
	public int chunkDistance;
	public int samplerMismatchPatches;
	public int samplerMismatchReplacementPatches;
	@Timespan("NANOSECONDS")
	public long samplerMismatchPatchDurationNs;
}

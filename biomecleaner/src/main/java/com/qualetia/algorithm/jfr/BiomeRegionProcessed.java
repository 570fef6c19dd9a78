/*
 * Defines a JFR event type for one region, recording its key, size in quarts, boundary contacts,
 * prefetch results, first owner chunk coordinates and a classification label. Like the chunk
 * event, it is enabled by default and skips stack traces.
 */
package com.qualetia.algorithm.jfr;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Per-region JFR event.
 */
@Name("com.qualetia.algorithm.BiomeRegionProcessed")
@Label("Biome Region Processed")
@Category("Biome Cleanup")
@StackTrace(false)
@Enabled(true)
public class BiomeRegionProcessed extends Event {
    @Label("Region Key") public long regionKey;
    @Label("Region Size Quarts") public int regionSizeQuarts;
    @Label("Boundary Contacts") public int boundaryContacts;
    @Label("Prefetched Quarts") public int prefetchedQuarts;
    @Label("Miss Count After") public int missCountAfter;
    @Label("First Owner Chunk X") public int firstOwnerChunkX;
    @Label("First Owner Chunk Z") public int firstOwnerChunkZ;
    @Label("Classification") public String classification;
}

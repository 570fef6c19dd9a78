/*
 * Runs the cleanup engine on one chunk and returns only its chunk, discarding the rest of the
 * engine's result.
 */
package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.Caches;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.Chunk;

public final class Processor {
    private Processor() {
    }

    public static Chunk processChunkQualeTia(Chunk chunk, Caches caches, Config config) {
        return ChunkCleanupEngine.process(chunk, caches, config).chunk();
    }
}

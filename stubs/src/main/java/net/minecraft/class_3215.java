/* Stand-in for Minecraft's ServerChunkCache (class_3215): the level's chunks, generated through ChunkStatusTasks.generateBiomes. */
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3215 {
    private final class_3218 level;
    private final class_2794 generator;
    private final class_7138 randomState;
    private final Map<Long, class_2791> chunks = new ConcurrentHashMap<>();

    public class_3215(class_3218 level, class_2794 generator, class_7138 randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    public class_2794 method_12129() {
        return generator;
    }

    public class_7138 method_41248() {
        return randomState;
    }

    /** The chunk at (x, z); generated when absent and create is set, else null. */
    public class_2791 method_12121(int x, int z, class_2806 status, boolean create) {
        class_2791 chunk = chunks.get(key(x, z));
        if (chunk != null || !create) {
            return chunk;
        }
        class_2791 generated = class_9310.method_57605(new class_9312(level, generator), null, null,
                new class_2839(new class_1923(x, z))).join();
        chunks.put(key(x, z), generated);
        return generated;
    }

    /** Host: holds a chunk read from disk. */
    public void addLoaded(class_2791 chunk) {
        chunks.put(key(chunk.method_12004().field_9181, chunk.method_12004().field_9180), chunk);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}

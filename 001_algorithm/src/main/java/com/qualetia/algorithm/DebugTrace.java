package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.LongOpenHashSet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unified debug tracing system for biome cleanup diagnostics.
 *
 * <p>A quart is traced when it is an explicit target or falls within the
 * configured rect. Tracing is enabled once a target or rect has been set.</p>
 *
 * <p>Uses {@code System.err.println} for output — no external logging dependency,
 * visible in any terminal.</p>
 */
public final class DebugTrace {

    private DebugTrace() {} // static utility only

    // ═══════════════════════════════════════════════════════════
    // Target set + explicit rect
    // ═══════════════════════════════════════════════════════════

    private static final Set<Long> TARGETS = ConcurrentHashMap.newKeySet();
    private static volatile boolean ENABLED = false;
    private static volatile boolean SHOW_THREADS = false;
    private static volatile int rectQx1 = Integer.MAX_VALUE, rectQz1 = Integer.MAX_VALUE;
    private static volatile int rectQx2 = Integer.MIN_VALUE, rectQz2 = Integer.MIN_VALUE;

    /** Add a quart coordinate to watch. Multiple targets accumulate.
     * ENABLES tracing globally (implicit — no separate enable flag needed). */
    public static void addTarget(int qx, int qz) {
        TARGETS.add(Helpers.packQuart(qx, qz));
        ENABLED = true;
    }

    /** Set explicit rect bounds. Enables tracing. */
    public static synchronized void setRect(int qx1, int qz1, int qx2, int qz2) {
        rectQx1 = Math.min(qx1, qx2); rectQz1 = Math.min(qz1, qz2);
        rectQx2 = Math.max(qx1, qx2); rectQz2 = Math.max(qz1, qz2);
        ENABLED = true;
    }

    /** Returns true once a target or rect has been set. */
    public static boolean enabled() {
        return ENABLED;
    }

    /** Include thread IDs in log output. */
    public static void enableThreadIds() {
        SHOW_THREADS = true;
    }

    /** Returns true if this quart is a trace target. */
    public static boolean isTarget(long packedQuart) {
        if (!ENABLED) return false;
        if (TARGETS.contains(packedQuart)) return true;
        int qx = Helpers.unpackX(packedQuart), qz = Helpers.unpackZ(packedQuart);
        return qx >= rectQx1 && qx <= rectQx2 && qz >= rectQz1 && qz <= rectQz2;
    }

    public static boolean isTarget(int qx, int qz) {
        return isTarget(Helpers.packQuart(qx, qz));
    }

    public static boolean containsTarget(LongOpenHashSet quarts) {
        if (!ENABLED || quarts == null) return false;
        boolean[] found = {false};
        quarts.forEach(packed -> { if (!found[0] && isTarget(packed)) found[0] = true; });
        return found[0];
    }

    // ═══════════════════════════════════════════════════════════
    // Trace log (thread-safe — synchronized to prevent interleaving)
    // ═══════════════════════════════════════════════════════════

    public static synchronized void log(String message) {
        if (ENABLED) {
            String threadPrefix = SHOW_THREADS ? "[T" + Thread.currentThread().threadId() + "]" : "";
            System.err.println("[DEBUG]" + threadPrefix + " " + message);
        }
    }

}

package com.qualetia.algorithm;

import com.qualetia.algorithm.cache.LongOpenHashSet;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Debug-trace sink for the biome cleanup pipeline.
 *
 * <p>When enabled, events flow to either:
 * <ul>
 *   <li>stderr (default, when no output directory is configured)</li>
 *   <li>per-target log files + a {@code trace_general.log} catchall, when
 *       {@link #setOutputDir(Path)} is called before the first log call</li>
 * </ul>
 *
 * <p>The caller builds the message string. Every logging method returns
 * at the top if {@link #enabled} is false, before any I/O.
 *
 * <p>If {@link #addTarget(int, int)} and {@link #setRect(int, int, int, int)}
 * are never called, {@link #enabled} stays false and the logging methods
 * do nothing.
 *
 * <h2>Per-quart log routing</h2>
 *
 * <p>Output directory mode splits events into:
 * <ul>
 *   <li>{@code trace_general.log} — region-keyed emits via
 *       {@link #log(String)}, plus any quart-scoped emit whose cell is not a
 *       target.</li>
 *   <li>{@code trace_<qx>_<qz>.log} — quart-scoped emits via
 *       {@link #logQuart(int, int, String)} and region/quart fan-outs via
 *       {@link #logToTargets(LongOpenHashSet, String)} /
 *       {@link #logToTargets(LongOpenHashSet, LongOpenHashSet, String)}
 *       whose region intersects a configured target. A single event
 *       involving two targets writes one line to each.</li>
 * </ul>
 *
 * <p>Each per-target file gets a 2-line header (target identifier + generation
 * timestamp). A {@code trace_summary.json} sits next to the log files,
 * emitted by {@link #flushAndClose()} — one JSON object describing every
 * configured target, the line count it received, whether it was reached, and
 * the general-log line count.
 *
 * <p>Streams are buffered; {@link #flushAndClose()} must be called before
 * {@code System.exit(0)}.
 */
public final class DebugTrace {

    // ===== Targets =====
    private static final Set<Long> TARGETS = ConcurrentHashMap.newKeySet();
    /** Bounding rectangle in quart coords. {@code rectQx1 > rectQx2} means "not set". */
    private static volatile int rectQx1 = Integer.MAX_VALUE,
                                rectQz1 = Integer.MAX_VALUE,
                                rectQx2 = Integer.MIN_VALUE,
                                rectQz2 = Integer.MIN_VALUE;

    /**
     * Not synchronized; TARGETS is a concurrent set. A target added after setOutputDir gets its
     * line counter on its first write.
     */
    public static void addTarget(int qx, int qz) {
        TARGETS.add(Helpers.packQuart(qx, qz));
        ENABLED = true;
    }

    /**
     * Corners are normalised, so any order works: setRect(5,2,1,8) covers qx 1..5 and qz 2..8.
     */
    public static synchronized void setRect(int qx1, int qz1, int qx2, int qz2) {
        rectQx1 = Math.min(qx1, qx2); rectQz1 = Math.min(qz1, qz2);
        rectQx2 = Math.max(qx1, qx2); rectQz2 = Math.max(qz1, qz2);
        ENABLED = true;
    }

    // ===== Runtime state =====
    private static volatile boolean ENABLED = false;
    private static volatile boolean SHOW_THREADS = false;

    // ===== Output state =====
    /** Output directory; null means stderr mode. Set by {@link #setOutputDir}. */
    private static volatile Path outputDir = null;
    /** Catchall stream for events with no quart-scope or no matching target. */
    private static PrintStream generalStream = null;
    /** Per-target log stream cache. Keyed by {@link Helpers#packQuart(int, int)}. */
    private static final Map<Long, PrintStream> TARGET_STREAMS = new HashMap<>();
    /** Line counts per target (for {@link #writeSummaryJson}). */
    private static final Map<Long, AtomicLong> LINE_COUNTS = new HashMap<>();
    /** Line count for {@code trace_general.log}. */
    private static final AtomicLong GENERAL_LINE_COUNT = new AtomicLong();
    /** Total number of target-file lines written by fan-out events. */
    private static final AtomicLong TOTAL_FANOUT_WRITES = new AtomicLong();

    private DebugTrace() {}

    // ===== Public API: planning =====

    /** True if tracing is active. Cheap; safe to call before composing a debug message. */
    public static boolean enabled() { return ENABLED; }

    /** Tag every event with the current thread id. */
    public static void enableThreadIds() { SHOW_THREADS = true; }

    public static boolean isTarget(long packedQuart) {
        if (!ENABLED) return false;
        if (TARGETS.contains(packedQuart)) return true;
        int qx = Helpers.unpackX(packedQuart);
        int qz = Helpers.unpackZ(packedQuart);
        // When the rectangle is unset (Integer.MAX_VALUE / MIN_VALUE), this is false for every qx,
        // so only TARGETS can match.
        return qx >= rectQx1 && qx <= rectQx2 && qz >= rectQz1 && qz <= rectQz2;
    }

    public static boolean isTarget(int qx, int qz) {
        return isTarget(Helpers.packQuart(qx, qz));
    }

    /**
     * forEach cannot stop early; the one-element array lets the lambda record a hit and skip
     * further isTarget calls.
     */
    public static boolean containsTarget(LongOpenHashSet quarts) {
        if (!ENABLED || quarts == null) return false;
        final boolean[] hit = { false };
        quarts.forEach(p -> {
            if (!hit[0] && isTarget(p)) hit[0] = true;
        });
        return hit[0];
    }

    // ===== Public API: lifecycle =====

    /**
     * Redirect output to {@code dir}. Ignored while an output directory is
     * already set.
     *
     * <p>If {@code dir} cannot be created, this falls back to stderr mode and
     * prints a one-line warning to stderr — the run aborts neither here nor
     * in any subsequent call.
     */
    public static synchronized void setOutputDir(Path dir) {
        // Only the first call takes effect; a failed call resets outputDir to null, so a later
        // call may try again.
        if (outputDir != null) return;
        // outputDir is assigned before generalStream exists. Both change under the class lock, so
        // the synchronized logging methods never see outputDir set while generalStream is null.
        outputDir = dir;
        try {
            Files.createDirectories(dir);
            Path generalPath = dir.resolve("trace_general.log");
            generalStream = new PrintStream(
                    new BufferedOutputStream(Files.newOutputStream(generalPath)),
                    /*autoFlush*/ false, StandardCharsets.UTF_8);
            generalStream.println("# trace_general.log — events with no quart-scope or no matching target");
            generalStream.println("# generated " + Instant.now());
            generalStream.println();
            // Pre-register a line counter for each configured target.
            for (Long t : TARGETS) LINE_COUNTS.putIfAbsent(t, new AtomicLong());
        } catch (IOException e) {
            System.err.println("[DebugTrace] WARN: setOutputDir(" + dir + ") failed: " + e
                    + " — falling back to stderr");
            outputDir = null;
            generalStream = null;
        }
    }

    /**
     * Close all streams and emit {@code trace_summary.json}. Safe to call
     * multiple times — subsequent calls are no-ops once {@code outputDir} is
     * null. Must be called before {@code System.exit(0)}.
     */
    public static synchronized void flushAndClose() {
        // Summary is written before the streams are closed because "reached" reads TARGET_STREAMS,
        // which is cleared below.
        if (outputDir == null) return;
        Path summaryPath = outputDir.resolve("trace_summary.json");
        try {
            // A failed summary write still lets the streams below be flushed and closed.
            writeSummaryJson(summaryPath);
        } catch (IOException e) {
            System.err.println("[DebugTrace] WARN: failed to write " + summaryPath + ": " + e);
        }
        if (generalStream != null) {
            generalStream.flush();
            generalStream.close();
            generalStream = null;
        }
        for (PrintStream ps : TARGET_STREAMS.values()) {
            ps.flush();
            ps.close();
        }
        TARGET_STREAMS.clear();
        // Later log calls find outputDir null and go to stderr; the line counters are not reset.
        outputDir = null;
    }

    // ===== Public API: logging =====

    /**
     * Region-keyed emit. Goes to {@code trace_general.log} in output-dir mode,
     * or stderr otherwise. Use when no quart-scope is available.
     */
    public static synchronized void log(String msg) {
        if (!ENABLED) return;
        String formatted = format(msg);
        if (outputDir != null) {
            generalStream.println(formatted);
            GENERAL_LINE_COUNT.incrementAndGet();
        } else {
            System.err.println(formatted);
        }
    }

    /**
     * Quart-keyed emit. In output-dir mode, the line is routed to
     * {@code trace_<qx>_<qz>.log} if {@code (qx, qz)} is a configured
     * target; otherwise it goes to {@code trace_general.log}. In stderr
     * mode, everything goes to stderr and the (qx, qz) coords are
     * otherwise ignored.
     */
    public static synchronized void logQuart(int qx, int qz, String msg) {
        if (!ENABLED) return;
        String formatted = format(msg);
        if (outputDir == null) {
            System.err.println(formatted);
            return;
        }
        long packed = Helpers.packQuart(qx, qz);
        // Routing uses exact TARGETS membership only. A cell that is inside the rectangle but not
        // in TARGETS goes to the general log.
        if (TARGETS.contains(packed)) {
            writeToTarget(packed, formatted);
        } else {
            generalStream.println(formatted);
            GENERAL_LINE_COUNT.incrementAndGet();
        }
    }

    /**
     * Region-keyed fan-out. Emits one line per target quart in
     * {@code regionQuarts}. Falls back to {@code trace_general.log} when
     * zero targets are in the region.
     */
    public static synchronized void logToTargets(LongOpenHashSet regionQuarts, String msg) {
        if (!ENABLED) return;
        String formatted = format(msg);
        if (outputDir == null) {
            System.err.println(formatted);
            return;
        }
        List<Long> matches = matchingTargets(regionQuarts);
        if (matches.isEmpty()) {
            generalStream.println(formatted);
            GENERAL_LINE_COUNT.incrementAndGet();
            return;
        }
        for (Long t : matches) writeToTarget(t, formatted);
        TOTAL_FANOUT_WRITES.addAndGet(matches.size());
    }

    /**
     * Two-set fan-out: writes a single line to each target drawn from
     * either set. A target in {@code a} AND {@code b} fires exactly once.
     * Falls back to {@code trace_general.log} when neither region contains
     * a target.
     */
    public static synchronized void logToTargets(LongOpenHashSet a, LongOpenHashSet b, String msg) {
        if (!ENABLED) return;
        String formatted = format(msg);
        if (outputDir == null) {
            System.err.println(formatted);
            return;
        }
        List<Long> matchesA = matchingTargets(a);
        List<Long> matchesB = matchingTargets(b);
        // LinkedHashSet removes duplicates and keeps the order of a's matches first. For example,
        // if a matches {T1,T2} and b matches {T2,T3}, lines go to T1, T2 and T3 once each, and
        // TOTAL_FANOUT_WRITES grows by 3.
        LinkedHashSet<Long> union = new LinkedHashSet<>(matchesA);
        union.addAll(matchesB);
        if (union.isEmpty()) {
            generalStream.println(formatted);
            GENERAL_LINE_COUNT.incrementAndGet();
            return;
        }
        for (Long t : union) writeToTarget(t, formatted);
        TOTAL_FANOUT_WRITES.addAndGet(union.size());
    }

    // ===== Internal =====

    /** {@link #TARGETS} entries present in {@code regionQuarts}. */
    private static List<Long> matchingTargets(LongOpenHashSet regionQuarts) {
        // Only TARGETS is scanned, so rectangle cells never get their own file. An empty TARGETS
        // always falls back to the general log.
        if (regionQuarts == null || TARGETS.isEmpty()) return List.of();
        List<Long> out = new ArrayList<>(2);
        for (Long t : TARGETS) {
            if (regionQuarts.contains(t)) out.add(t);
        }
        return out;
    }

    /**
     * Callers must hold the class lock and have outputDir set. If the open fails, nothing is
     * cached, so the next write to this target tries to open it again.
     */
    private static void writeToTarget(long packed, String formatted) {
        PrintStream ps = TARGET_STREAMS.get(packed);
        if (ps == null) {
            ps = openTargetStream(packed);
            if (ps == null) {
                // Couldn't open — fall through to general so the line isn't lost.
                generalStream.println(formatted);
                GENERAL_LINE_COUNT.incrementAndGet();
                return;
            }
            TARGET_STREAMS.put(packed, ps);
        }
        ps.println(formatted);
        // Callers hold the class lock.
        LINE_COUNTS.computeIfAbsent(packed, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Files.newOutputStream truncates an existing file of the same name. Negative coords appear as
     * they are, e.g. trace_-3_5.log.
     */
    private static PrintStream openTargetStream(long packed) {
        int qx = Helpers.unpackX(packed);
        int qz = Helpers.unpackZ(packed);
        Path file = outputDir.resolve("trace_" + qx + "_" + qz + ".log");
        try {
            PrintStream ps = new PrintStream(
                    new BufferedOutputStream(Files.newOutputStream(file)),
                    /*autoFlush*/ false, StandardCharsets.UTF_8);
            ps.println("# trace_" + qx + "_" + qz + ".log — quart (" + qx + ", " + qz + ")");
            ps.println("# generated " + Instant.now());
            ps.println();
            return ps;
        } catch (IOException e) {
            System.err.println("[DebugTrace] WARN: failed to open " + file + ": " + e);
            return null;
        }
    }

    private static String format(String msg) {
        return SHOW_THREADS
                ? "[DEBUG][T" + Thread.currentThread().threadId() + "] " + msg
                : "[DEBUG] " + msg;
    }

    private static void writeSummaryJson(Path path) throws IOException {
        StringBuilder sb = new StringBuilder(2048);
        sb.append("{\n");
        sb.append("  \"generated\": \"").append(Instant.now()).append("\",\n");
        sb.append("  \"general_log_lines\": ").append(GENERAL_LINE_COUNT.get()).append(",\n");
        sb.append("  \"total_fanout_writes\": ").append(TOTAL_FANOUT_WRITES.get()).append(",\n");
        sb.append("  \"targets\": [\n");
        List<long[]> sorted = new ArrayList<>(TARGETS.size());
        for (Long t : TARGETS) {
            sorted.add(new long[] {Helpers.unpackX(t), Helpers.unpackZ(t), t});
        }
        // Entries are ordered by qx, then qz. For example, (2,-1), (0,5), (0,3) become (0,3),
        // (0,5), (2,-1).
        sorted.sort((a, b) -> {
            int cmp = Long.compare(a[0], b[0]);
            return cmp != 0 ? cmp : Long.compare(a[1], b[1]);
        });
        for (int i = 0; i < sorted.size(); i++) {
            long[] entry = sorted.get(i);
            // These values were widened from int on entry, so casting back loses nothing.
            int qx = (int) entry[0];
            int qz = (int) entry[1];
            long packed = entry[2];
            long lines = LINE_COUNTS.getOrDefault(packed, new AtomicLong()).get();
            String file = "trace_" + qx + "_" + qz + ".log";
            // "reached" means the target's file was opened; a target whose open failed reports
            // false.
            boolean reached = TARGET_STREAMS.containsKey(packed);
            sb.append("    {\"qx\": ").append(qx)
              .append(", \"qz\": ").append(qz)
              .append(", \"file\": \"").append(file).append("\"")
              .append(", \"line_count\": ").append(lines)
              .append(", \"reached\": ").append(reached)
              .append("}");
            // No comma after the last entry, so the JSON stays valid.
            if (i < sorted.size() - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("  ]");
        // The rectangle block is emitted only once setRect has run. It is also left out if setRect
        // was given Integer.MAX_VALUE for both x corners.
        if (rectQx1 != Integer.MAX_VALUE) {
            sb.append(",\n  \"rect\": {\"qx1\": ").append(rectQx1)
              .append(", \"qz1\": ").append(rectQz1)
              .append(", \"qx2\": ").append(rectQx2)
              .append(", \"qz2\": ").append(rectQz2).append("}");
        }
        sb.append("\n}\n");
        // Overwrites any existing summary. The file names written above hold only digits, '-' and
        // '_', so they need no JSON escaping.
        try (BufferedWriter w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        }
    }
}

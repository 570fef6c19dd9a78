/*
 * Builds a diagnostic report for an operator's current position, explaining how the cleanup
 * pipeline would treat the biome region there. execute converts the source position to block,
 * chunk and quart coordinates, then gathers platform info, the dimension check, the generator
 * context, chunk warmup state, both biome readings and the config thresholds. It then runs a
 * canonical region scan and turns the scan's boundary counts into a verdict. Text goes into two
 * lists: chat lines and log-only lines. sendAll emits both lists at the end, or earlier on an
 * error or non-overworld exit, so each run produces exactly one log block.
 */
package com.qualetia.cleaner.command;

import com.qualetia.algorithm.CanonicalRegionScanner;
import com.qualetia.algorithm.Helpers;
import com.qualetia.algorithm.RegionSnapshot;
import com.qualetia.algorithm.cache.NoiseCache;
import com.qualetia.algorithm.config.Config;
import com.qualetia.algorithm.types.BiomeType;
import com.qualetia.cleaner.ChunkBiomeSampler;
import com.qualetia.cleaner.CleanerMod;
import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.DimensionFilter;
import com.qualetia.cleaner.GeneratorContext;
import com.qualetia.cleaner.warmup.WarmupState;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_155;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2794;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_7138;
import net.minecraft.server.MinecraftServer;

/**
 * /biomecleaner inspect — dumps the predicates the cleanup pipeline evaluates for the
 * region containing the player's position. Useful for answering "is this biome supposed
 * to be replaced or not, and why?". Operators only (permission level 2): the output holds
 * the world seed, and the region scan runs on the server thread.
 *
 * <p>The output is split across two channels:
 * <ul>
 *   <li><b>Chat</b> — every line except the full mod list.</li>
 *   <li><b>latest.log</b> — full multi-line dump under marker {@code [BIOMECLEANER-INSPECT]}.</li>
 * </ul>
 */
public final class InspectCommand {

    private InspectCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The permission predicate sits on the parent literal, so Brigadier hides and blocks the
        // inspect child for any source that fails it.
        dispatcher.register(class_2170.method_9247("biomecleaner")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("inspect")
                .executes(InspectCommand::execute)));
    }

    /**
     * Returns 0 when no world, context or biome can be resolved, and 1 otherwise, including the
     * early non-overworld exit.
     */
    private static int execute(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        class_3218 level;
        // A thrown error and a null level get the same failure message, so both cases end the
        // command before any coordinate work.
        try {
            level = source.method_9225();
        } catch (Throwable t) {
            source.method_9213(class_2561.method_43470("Run this from inside a world."));
            return 0;
        }
        if (level == null) {
            source.method_9213(class_2561.method_43470("Run this from inside a world."));
            return 0;
        }
        class_243 pos = source.method_9222();
        // Math.floor matters for negative positions: a player at x = -0.5 must map to block -1,
        // while a plain int cast would truncate to 0.
        int blockX = (int) Math.floor(pos.field_1352);
        int blockY = (int) Math.floor(pos.field_1351);
        int blockZ = (int) Math.floor(pos.field_1350);
        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        // The 4×4×4 "quart" grid the generator uses sits at the world origin; converting
        // block coordinates to quart coordinates is a >>2 shift, then a chunk-local
        // 0..3 position drops out as the low 2 bits.
        int worldQx = blockX >> 2;
        // The arithmetic shift floors negatives too; for example blockX = -5 gives worldQx = -2
        // and chunkX = -1.
        int worldQz = blockZ >> 2;
        int localQx = worldQx & 0b11;
        // Continuing that example, -2 & 3 = 2, which is the third quart of chunk -1; chunk -1
        // spans quarts -4..-1.
        int localQz = worldQz & 0b11;

        List<String> lines = new ArrayList<>();
        // Anything added to logOnlyLines is written to the log but never sent to chat.
        List<String> logOnlyLines = new ArrayList<>();

        lines.add("Biome Cleaner inspect — " + modVersion());
        lines.add("Time: " + java.time.Instant.now().toString());

        MinecraftServer server = level.method_8503();
        String mcVersion = class_155.method_16673().method_48019();
        lines.add("Minecraft: " + mcVersion + "  Loader: " + PlatformInfo.loaderName());
        lines.add("World: \"" + worldName(server) + "\"  Seed: " + worldSeed(level));
        List<String> mods = PlatformInfo.modList();
        lines.add("Mods loaded: " + mods.size() + " (full list in latest.log)");
        // The mod list is kept out of chat because it can be long; chat shows only the count.
        logOnlyLines.add("Mods (sorted): " + String.join(", ", mods));

        lines.add("Position: block("
            + blockX + "," + blockY + "," + blockZ
            + ") chunk(" + chunkX + "," + chunkZ + ")"
            + " worldQuart(" + worldQx + "," + worldQz + ")");

        // Dimension filter — the cleanup pipeline skips anything that isn't the overworld.
        class_2794 generator = level.method_14178().method_12129();
        boolean isOverworld = DimensionFilter.isOverworld(generator);
        lines.add("Dimension: " + dimensionId(level)
            + (isOverworld ? " (overworld — cleanup runs here)" : " (NOT overworld — cleanup never runs here)"));
        // Outside the overworld the report stops here, so no generator context is created and no
        // scan runs.
        if (!isOverworld) {
            sendAll(source, lines, logOnlyLines);
            return 1;
        }

        // Generator context — any failure to obtain it is reported as an error.
        GeneratorContext context;
        // Any Throwable, errors included, is caught. A failure with no message prints as "null".
        try {
            class_7138 randomState = level.method_14178().method_41248();
            context = CleanerProcessor.getOrCreateContext(generator, randomState, level);
        } catch (Throwable t) {
            lines.add("ERROR: failed to obtain GeneratorContext: " + t.getMessage());
            sendAll(source, lines, logOnlyLines);
            return 0;
        }

        // Chunk presence — whether the cleanup pipeline has seen this chunk at all.
        class_2818 chunk = level.method_8497(chunkX, chunkZ);
        // This reports whether warmup state recorded the biome stage for this chunk; it does not
        // inspect the chunk itself.
        boolean reached = WarmupState.getInstance().hasBiomeStageReached(chunkX, chunkZ);
        lines.add("Chunk seen by cleaner: " + (reached
            ? "yes (biome-stage reached)"
            : "NO — likely pre-existing chunk, cleanup never ran"));

        // Block-palette biome and algorithm noise biome at the player's quart.
        BiomeType paletteBiome = ChunkBiomeSampler.getOriginalBiomeAt(
            chunk, localQx, localQz, context);
        // The noise lookup takes world quart coordinates, whereas the palette sampler above takes
        // chunk-local ones.
        BiomeType noiseBiome = context.algorithmCaches().getNoise().getBiome(worldQx, worldQz);
        lines.add("Biome (palette / what you see): " + idOf(paletteBiome));
        lines.add("Biome (algorithm noise view): " + idOf(noiseBiome)
            + (paletteBiome == noiseBiome ? "" : "  ⚠ sampler mismatch"));

        // Use palette biome if available, else noise biome, as the "what would be inspected" biome.
        BiomeType inspectBiome = (paletteBiome != null) ? paletteBiome : noiseBiome;
        if (inspectBiome == null) {
            lines.add("ERROR: could not resolve any biome at this position.");
            sendAll(source, lines, logOnlyLines);
            return 0;
        }

        // Required-boundary rule + size thresholds for the inspected biome.
        Config config = context.algorithmConfig();
        int min = config.getSizeThresholdForBiome(inspectBiome);
        boolean hasMax = config.hasMaxSizeThresholdForBiome(inspectBiome);
        // -1 marks "no maximum" and is only printed when hasMax is true.
        int max = hasMax ? config.getMaxSizeThresholdForBiome(inspectBiome) : -1;
        boolean hasRule = config.hasRequiredBoundaryRule(inspectBiome);
        // requiredSet stays null without a rule, so the boundary loop below never counts anything
        // as qualifying in that case.
        java.util.Set<BiomeType> requiredSet = hasRule
            ? config.getRequiredBoundaryGroups(inspectBiome)
            : null;
        lines.add("Size threshold: min=" + min
            + (hasMax ? " max=" + max : " (no range)"));
        if (hasRule) {
            lines.add("Required-boundary rule: must touch ≥4 quarts of, OR ≥10% of total boundary in: "
                + idsOf(requiredSet));
        } else {
            lines.add("Required-boundary rule: (none for this biome)");
        }

        // Run the canonical scanner from the player's current quart; an incomplete scan
        // is reported as partial.
        long packed = Helpers.packQuart(worldQx, worldQz);
        CanonicalRegionScanner.Result result;
        try {
            // The finally block clears overrides whether the scan returns or throws; a thrown
            // exception still propagates out of execute after cleanup.
            result = CanonicalRegionScanner.scanForInspect(packed, inspectBiome, context.algorithmCaches(), config);
        } finally {
            // Clear any local override / L0 entries the scan wrote so later biome reads
            // aren't affected.
            NoiseCache.clearLocalOverrides();
            context.algorithmCaches().getNoise().clearLocalL0();
        }

        // Decode boundary breakdown for human-readable output.
        RegionSnapshot snap = result.snapshot();
        Map<BiomeType, Integer> contacts = snap.boundaryNeighborCounts();
        int qualifying = 0;
        int totalContacts = 0;
        // totalContacts sums every boundary neighbour count. qualifying sums only the counts for
        // biomes in the rule's required set.
        if (contacts != null) {
            for (Map.Entry<BiomeType, Integer> e : contacts.entrySet()) {
                int c = e.getValue();
                totalContacts += c;
                if (requiredSet != null && requiredSet.contains(e.getKey())) {
                    qualifying += c;
                }
            }
        }

        String classification = String.valueOf(result.classification());
        lines.add("Region scan result: classification=" + classification
            + " size=" + snap.exploredSize()
            + (snap.complete() ? " (fully explored)" : " (partial — region exceeds 65536-quart inspect cap)")
            + " forcedReplacement=" + snap.forcedReplacement());
        if (hasRule) {
            lines.add("Qualifying boundary contacts: " + qualifying
                + " of " + totalContacts + " total"
                + ratioBlurb(qualifying, totalContacts));
        }
        lines.add("Top boundary biomes: " + topBoundary(contacts, 6));

        // Mirror the planner-budget gate so the verdict line predicts whether an OVERSIZED
        // region would actually be trimmed or left alone.
        int plannerBudget = hasMax
            ? com.qualetia.algorithm.OversizedRegionPlanner.plannerBudget(config)
            : -1;
        // Example: an OVERSIZED region of 5000 explored quarts against a budget of 4096 sets this
        // true, and the verdict then says trimming would be aborted.
        boolean wouldExceedPlannerBudget = result.classification() == CanonicalRegionScanner.Classification.OVERSIZED
            && plannerBudget > 0
            && snap.exploredSize() > plannerBudget;

        if (hasMax) {
            lines.add("Oversized planner budget: " + plannerBudget
                + " (oversizedPlannerBudgetCap)");
        }
        lines.add("Verdict: " + verdictText(
            result.classification(), inspectBiome, hasRule, wouldExceedPlannerBudget, plannerBudget));

        sendAll(source, lines, logOnlyLines);
        return 1;
    }

    /**
     * The log block starts with a newline so the marker line begins on its own line in the log.
     */
    private static void sendAll(class_2168 source, List<String> chatLines, List<String> logOnly) {
        // Chat lines go to the command source; everything, including log-only lines, goes to the log.
        StringBuilder logBlock = new StringBuilder();
        logBlock.append("\n[BIOMECLEANER-INSPECT]\n");
        for (String line : chatLines) {
            // Each chat line is sent through a supplier; the same text is also indented by two
            // spaces into the log block.
            source.method_9226(() -> class_2561.method_43470(line), false);
            logBlock.append("  ").append(line).append('\n');
        }
        for (String line : logOnly) {
            logBlock.append("  ").append(line).append('\n');
        }
        // Everything is logged as a single info call, so the dump stays contiguous in the log.
        CleanerMod.LOGGER.info(logBlock.toString());
    }

    private static String worldName(MinecraftServer server) {
        try {
            // Any failure reading the world name yields "?" instead of aborting the report.
            return server.method_27728().method_150();
        } catch (Throwable t) {
            return "?";
        }
    }

    private static String worldSeed(class_3218 level) {
        try {
            // The seed is read through the server's saved data rather than from the level object;
            // any failure yields "?".
            return Long.toString(level.method_8503().method_27728().method_28057().method_28028());
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * A missing biome prints "(null)", while a biome with no id prints "?".
     */
    private static String idOf(BiomeType b) {
        if (b == null) return "(null)";
        String id = b.getMinecraftId();
        return id == null ? "?" : id;
    }

    private static String idsOf(java.util.Set<BiomeType> set) {
        if (set == null || set.isEmpty()) return "(empty)";
        // The TreeSet sorts ids alphabetically and also merges duplicates, so two biomes sharing
        // an id, or both printing "?", appear only once.
        java.util.TreeSet<String> sorted = new java.util.TreeSet<>();
        for (BiomeType b : set) sorted.add(idOf(b));
        return String.join(",", sorted);
    }

    private static String topBoundary(Map<BiomeType, Integer> contacts, int limit) {
        if (contacts == null || contacts.isEmpty()) return "(none observed)";
        List<Map.Entry<BiomeType, Integer>> entries = new ArrayList<>(contacts.entrySet());
        // Entries sort by count, highest first, and ties sort by id. This keeps the order stable
        // across runs.
        entries.sort((a, b) -> {
            int cmp = Integer.compare(b.getValue(), a.getValue()); // descending count
            return cmp != 0 ? cmp : idOf(a.getKey()).compareTo(idOf(b.getKey()));
        });
        StringBuilder sb = new StringBuilder();
        int n = Math.min(limit, entries.size());
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(", ");
            sb.append(idOf(entries.get(i).getKey()))
                .append("(").append(entries.get(i).getValue()).append(")");
        }
        // For example, 8 entries with limit 6 print six "id(count)" items followed by ", +2 more".
        if (entries.size() > n) {
            sb.append(", +").append(entries.size() - n).append(" more");
        }
        return sb.toString();
    }

    private static String ratioBlurb(int qualifying, int total) {
        if (total == 0) return " (no boundary observed)";
        // Math.round returns a long, hence the int cast. For example, qualifying 3 of total 20
        // gives 15.
        int pct = (int) Math.round(100.0 * qualifying / total);
        boolean passesFloor = qualifying >= 4;
        // These mirror the two thresholds named in the rule line. For 3 of 20, the floor fails (3
        // < 4) but the ratio passes (300 ≥ 200). The qualifying > 0 term stops zero contacts
        // passing.
        boolean passesRatio = (qualifying * 100) >= (total * 10) && qualifying > 0;
        return " ("
            + pct + "%; floor=" + (passesFloor ? "PASS" : "fail")
            + ", ratio=" + (passesRatio ? "PASS" : "fail")
            + ")";
    }

    private static String verdictText(CanonicalRegionScanner.Classification cls,
                                       BiomeType biome, boolean hasRule,
                                       boolean wouldExceedPlannerBudget, int plannerBudget) {
        // This is a switch expression over the enum with no default, so adding a Classification
        // constant breaks compilation until a case is added here.
        return switch (cls) {
            case STABLE -> "STABLE — region kept as "
                + idOf(biome) + (hasRule ? " (required-boundary rule passed)" : " (size ≥ threshold, no rule)");
            case IN_RANGE -> "IN_RANGE — region within [min,max] band, kept as "
                + idOf(biome);
            // The budget wording applies only when the caller found the explored size above a
            // positive budget; otherwise the plain trim message is shown.
            case OVERSIZED -> wouldExceedPlannerBudget
                ? "OVERSIZED but EXCEEDS PLANNER BUDGET (" + plannerBudget
                    + ") — runtime will BUDGET_ABORT and leave region UNTRIMMED. Raise "
                    + "oversizedPlannerBudgetCap in config to enable trimming."
                : "OVERSIZED — would be trimmed by oversized planner";
            case SMALL -> "SMALL — would be replaced by SmallRegionPlanner";
            case SMALL_FORCED -> "SMALL_FORCED — would be force-replaced (rule failed)";
            case BUDGET_ABORT -> "BUDGET_ABORT — region too large to scan, kept defensively";
        };
    }

    private static String modVersion() {
        // The version is a fixed literal, not read from the loader's metadata.
        return "biomecleaner " + "1.1.8";
    }

    private static String dimensionId(class_3218 level) {
        try {
            // Any failure reading the dimension key yields "?".
            return level.method_27983().method_29177().toString();
        } catch (Throwable t) {
            return "?";
        }
    }
}

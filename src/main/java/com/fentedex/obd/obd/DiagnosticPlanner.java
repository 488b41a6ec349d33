/*
 * Ranks the supported PID definitions against the trouble codes present and returns the best ones,
 * up to a limit. prioritize maps code prefixes to need tags, with CORE always included, and score
 * rates each PID from its relevance tags plus fixed bonuses for particular PID numbers.
 */
package com.fentedex.obd.obd;

import com.fentedex.obd.model.Dtc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Chooses a bounded, code-aware set of PIDs. */
public final class DiagnosticPlanner {
    private DiagnosticPlanner() {}

    public static List<PidDefinition> prioritize(List<PidDefinition> available, List<Dtc> codes, int limit) {
        final Set<String> needs = new HashSet<>();
        needs.add("CORE");
        for (final Dtc dtc : codes) {
            final String c = dtc.code();
            if (c.startsWith("P030")) needs.add("MISFIRE");
            if (c.startsWith("P01") || c.startsWith("P02")) needs.add("FUEL_AIR");
            if (c.startsWith("P04")) needs.add("EMISSIONS");
            if (c.startsWith("P05")) needs.add("SPEED_IDLE");
            if (c.startsWith("P07") || c.startsWith("P08") || c.startsWith("P09")) needs.add("TRANSMISSION");
            // A code can add several tags, and codes that match no prefix add nothing, so an empty
            // code list leaves only CORE.
            if (c.startsWith("P06") || c.startsWith("U") || c.startsWith("B") || c.startsWith("C")) needs.add("ELECTRICAL");
        }
        final List<PidDefinition> result = new ArrayList<>(available);
        // Sorts by score from highest to lowest, and ties go to the lower PID number, so equal
        // scores always come out in the same order.
        result.sort(Comparator.comparingInt((PidDefinition p) -> score(p, needs)).reversed()
                .thenComparingInt(PidDefinition::pid));
        // Returns a view of the sorted copy, not of the caller's list. A negative limit makes
        // subList throw.
        return result.subList(0, Math.min(limit, result.size()));
    }

    private static int score(PidDefinition p, Set<String> needs) {
        int score = 0;
        // With needs {CORE, FUEL_AIR}, PID 0x06 tagged CORE and FUEL_AIR scores 10 + 20 + 100 =
        // 130.
        for (final String tag : p.relevance()) if (needs.contains(tag)) score += tag.equals("CORE") ? 10 : 20;
        if (needs.contains("FUEL_AIR") && p.pid() >= 0x06 && p.pid() <= 0x09) score += 100;
        if (needs.contains("MISFIRE") && (p.pid() == 0x0C || p.pid() == 0x04 || p.pid() >= 0x06 && p.pid() <= 0x10)) score += 60;
        if (needs.contains("EMISSIONS") && (p.pid() == 0x2C || p.pid() == 0x2D || p.pid() == 0x2E || p.pid() == 0x32)) score += 60;
        if (needs.contains("ELECTRICAL") && p.pid() == 0x42) score += 80;
        return score;
    }
}

/*
 * Checks a tier's build sheet against the materials on hand. needs folds the sheet into per-id
 * totals, missing subtracts the held counts from those totals, and ready also requires a non-empty
 * sheet.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShuttleBuild {

    private ShuttleBuild() {}

    /** Missing materials (id → count short) for one full assembly; empty = ready to build. */
    public static Map<String, Integer> missing(
            List<ShuttleTiers.Supply> sheet, Map<String, Integer> have) {
        Map<String, Integer> missing = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> need : needs(sheet).entrySet()) {
            // Ids absent from have count as 0; e.g. a need of 16 gold with 10 held gives 6, and a
            // surplus gives a non-positive value and is left out.
            int lacking = need.getValue() - have.getOrDefault(need.getKey(), 0);
            if (lacking > 0) {
                missing.put(need.getKey(), lacking);
            }
        }
        return missing;
    }

    public static boolean ready(List<ShuttleTiers.Supply> sheet, Map<String, Integer> have) {
        // An empty sheet has no shortages, so without the emptiness check a tier with no build
        // materials would read as ready.
        return !sheet.isEmpty() && missing(sheet, have).isEmpty();
    }

    /** A sheet as a material checklist (id → needed). */
    public static Map<String, Integer> needs(List<ShuttleTiers.Supply> sheet) {
        Map<String, Integer> needs = new LinkedHashMap<>();
        for (ShuttleTiers.Supply supply : sheet) {
            // Non-positive counts are skipped and repeated ids are summed, e.g. two lines of 8
            // redstone become 16.
            if (supply.count() > 0) {
                needs.merge(supply.id(), supply.count(), Integer::sum);
            }
        }
        return needs;
    }
}

package io.github.velvonor.mc.servus.shuttles.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which rail works which plot: every plot goes to the nearest rail on its level within reach.
 */
public final class PlotReach {
    private PlotReach() {
    }

    /**
     * Each plot within {@code range} of a rail on the same y (both axes) goes to the rail with the
     * fewest steps to it; on a tie the rail listed first wins. Plots no rail reaches are left out,
     * and rails that work no plot have no entry.
     */
    public static Map<FieldPos, List<FieldPos>> assign(List<FieldPos> rails, List<FieldPos> plots, int range) {
        Map<FieldPos, List<FieldPos>> worked = new LinkedHashMap<>();
        for (FieldPos plot : plots) {
            FieldPos best = null;
            int bestSteps = Integer.MAX_VALUE;
            for (FieldPos rail : rails) {
                int dx = Math.abs(plot.x() - rail.x());
                int dz = Math.abs(plot.z() - rail.z());
                // Strictly fewer steps, so an equal rail later in the list never takes over.
                if (rail.y() == plot.y() && dx <= range && dz <= range && dx + dz < bestSteps) {
                    best = rail;
                    bestSteps = dx + dz;
                }
            }
            if (best != null) {
                worked.computeIfAbsent(best, rail -> new ArrayList<>()).add(plot);
            }
        }
        return worked;
    }
}

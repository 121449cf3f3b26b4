/*
 * Moves energy from sources into sinks in one pass. It first simulates each sink's demand and each
 * source's supply, both capped at rate. It then fair-shares the smaller of the two totals across
 * the sinks with WaterFilling, pulls each sink's share from the sources in list order and delivers
 * it.
 */
package io.github.velvonor.mc.servus.foundation.energy;

import io.github.velvonor.mc.servus.foundation.flow.WaterFilling;

import java.util.List;

/** Capability-free energy distribution. */
public final class EnergyDistributor {

    private EnergyDistributor() {}

    /**
     * Water-fills {@code sources} across {@code sinks} capped by {@code rate}.
     *
     * @return energy actually moved
     */
    public static int distribute(List<? extends EnergySource> sources,
                                 List<? extends EnergySink> sinks,
                                 int rate) {
        if (sources.isEmpty() || sinks.isEmpty() || rate <= 0) return 0;

        int[] demand = new int[sinks.size()];
        int totalDemand = 0;
        for (int i = 0; i < sinks.size(); i++) {
            demand[i] = Math.max(0, sinks.get(i).receive(rate, true));
            totalDemand += demand[i];
        }
        int totalSupply = 0;
        for (EnergySource source : sources) {
            totalSupply += Math.max(0, source.extract(rate, true));
        }

        // Example: sink demands 50 and 10 with supply 40 give a budget of 40. WaterFilling hands
        // out 20 each, caps the second sink at 10, then gives the first sink the leftover 10, so
        // the allocation is [30, 10].
        int budget = Math.min(totalDemand, totalSupply);
        if (budget <= 0) return 0;

        int[] allocation = WaterFilling.allocate(demand, budget);
        int moved = 0;
        int sourceIndex = 0;

        for (int i = 0; i < sinks.size(); i++) {
            int wanted = allocation[i];
            int pulled = 0;
            // One source cursor is shared across all sinks, so a source that came up short is not
            // asked again for later sinks.
            while (pulled < wanted && sourceIndex < sources.size()) {
                int got = sources.get(sourceIndex).extract(wanted - pulled, false);
                pulled += got;
                if (got > 0 && pulled >= wanted) {
                    continue;
                }
                // This source could not cover the remaining demand; move on.
                sourceIndex++;
            }
            if (pulled > 0) {
                moved += sinks.get(i).receive(pulled, false);
            }
        }

        return moved;
    }
}

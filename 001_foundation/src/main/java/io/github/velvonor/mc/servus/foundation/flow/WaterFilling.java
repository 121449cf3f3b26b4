package io.github.velvonor.mc.servus.foundation.flow;

/** Progressive-filling allocator shared by energy and fluid routing. */
public final class WaterFilling {

    private WaterFilling() {}

    /**
     * Distributes a budget across demands by repeatedly handing each
     * unsatisfied demand an even share, capped by its demand and the budget.
     * Terminates in {@code O(entities)} rounds. Never exceeds {@code demand[i]}
     * per slot nor {@code budget} in total.
     */
    public static int[] allocate(int[] demand, int budget) {
        int[] allocation = new int[demand.length];
        int active = 0;
        for (int d : demand) {
            if (d > 0) active++;
        }

        while (budget > 0 && active > 0) {
            // The share is at least 1, so a budget smaller than the active count still gets handed
            // out. Earlier slots are served first. For example, demand {5,1,5} with budget 6 gives
            // {2,1,2} in round one and {3,1,2} after round two.
            int share = Math.max(1, budget / active);
            boolean progressed = false;
            for (int i = 0; i < demand.length && budget > 0; i++) {
                int remaining = demand[i] - allocation[i];
                if (remaining > 0) {
                    int give = Math.min(Math.min(share, remaining), budget);
                    allocation[i] += give;
                    budget -= give;
                    progressed |= give > 0;
                    // A slot leaves the active count once it reaches its demand.
                    if (allocation[i] == demand[i]) {
                        active--;
                    }
                }
            }
            // This stops the loop if a round hands out nothing.
            if (!progressed) {
                break;
            }
        }

        return allocation;
    }
}

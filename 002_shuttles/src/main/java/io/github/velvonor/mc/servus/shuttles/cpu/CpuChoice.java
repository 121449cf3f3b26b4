package io.github.velvonor.mc.servus.shuttles.cpu;

import java.util.List;
import java.util.OptionalInt;

/**
 * Picks a candidate: the first one with a free slot, otherwise the one with the
 * fewest open jobs. On a tie the first entry wins, so the callers keep their
 * order.
 */
public final class CpuChoice {

    /** One pick candidate: what it runs and its width. */
    public record Load(int open, int slots) {
    }

    private CpuChoice() {
    }

    /**
     * Example: (3,2), (1,1), (2,4) picks index 2, the first with a free slot. An empty list gives
     * no pick.
     */
    public static OptionalInt choose(List<Load> loads) {
        for (int i = 0; i < loads.size(); i++) {
            if (loads.get(i).open() < loads.get(i).slots()) {
                return OptionalInt.of(i);
            }
        }
        int best = -1;
        for (int i = 0; i < loads.size(); i++) {
            // Strict less-than keeps the earliest entry on a tie.
            if (best < 0 || loads.get(i).open() < loads.get(best).open()) {
                best = i;
            }
        }
        return best < 0 ? OptionalInt.empty() : OptionalInt.of(best);
    }
}

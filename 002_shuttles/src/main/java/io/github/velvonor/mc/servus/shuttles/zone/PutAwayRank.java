package io.github.velvonor.mc.servus.shuttles.zone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The shelf ranking the dispatcher routes offers by - pure, so the order is
 * testable without a block in sight. Bays without room are dropped; the rest
 * sort by tier, then holders before non-holders, partial holders before other
 * holders, non-holders by fill bucket (emptiest first), then by cost, and
 * join order last.
 */
public final class PutAwayRank {

    private PutAwayRank() {}

    /**
     * One open offer candidate: {@code freeSlots} of {@code slots} free, and
     * {@code room} the free room for the item; a zero room ranks nowhere.
     */
    public record Bay<S>(S id, int tier, boolean holds, boolean partial, int freeSlots, int slots, int room,
                         double cost, int joinOrder) {}

    /**
     * Returns a new list; bays with zero or negative room are dropped, and the input list is left
     * unchanged.
     */
    public static <S> List<Bay<S>> order(List<Bay<S>> bays, double bucketStep) {
        var open = new ArrayList<Bay<S>>();
        for (var b : bays) if (b.room() > 0) open.add(b);
        open.sort(Comparator.<Bay<S>>comparingInt(Bay::tier)
                // holders first, and among them partial holders ahead of the rest
                .thenComparing(bay -> !bay.holds())
                .thenComparing(bay -> bay.holds() && !bay.partial())
                // non-holders rank by coarse fill bucket, the emptiest first
                .thenComparingInt(bay -> bay.holds() ? 0
                        : -bucket(bay.freeSlots(), bay.slots(), bucketStep))
                .thenComparingDouble(PutAwayRank.Bay::cost)
                .thenComparingInt(PutAwayRank.Bay::joinOrder));
        return open;
    }

    /** The fill bucket of a shelf for spread ranking; an unknown slot count or no free slot ranks bucket 0. */
    public static int bucket(int freeSlots, int slots, double bucketStep) {
        if (slots <= 0 || freeSlots <= 0) return 0;
        // `bucketStep` is clamped to [0.0001, 1], and the step is at least one slot. For 27 slots
        // at 0.25, the step is ceil(6.75) = 7, so 20 free slots is bucket 2.
        int step = Math.max(1, (int) Math.ceil(slots * Math.max(0.0001, Math.min(1.0, bucketStep))));
        return freeSlots / step;
    }
}

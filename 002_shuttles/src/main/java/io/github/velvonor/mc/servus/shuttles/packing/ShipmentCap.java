package io.github.velvonor.mc.servus.shuttles.packing;

import java.util.ArrayList;
import java.util.List;

/** The pure math for a combiner's per-input shipment cap. */
public final class ShipmentCap {

    private ShipmentCap() {}

    /** Per-input shortfalls: the shared {@code buffered} amount is used up input by
     * input in list order, and each result is the unfilled remainder of that
     * input's {@code missing} amount. */
    public static List<Integer> shortfalls(List<Integer> missing, int buffered) {
        List<Integer> out = new ArrayList<>(missing.size());
        int cap = Math.max(0, buffered);
        for (int shortfall : missing) {
            // Negative entries count as 0. Example: missing [5, 3, 4] with buffered 6 fetches 5,
            // then 1, then 0, giving shortfalls [0, 2, 4].
            int fetch = Math.min(Math.max(0, shortfall), cap);
            cap -= fetch;
            out.add(Math.max(0, shortfall) - fetch);
        }
        return out;
    }

    /** How much a relay should leave unfetched: what it asked beyond its feed.
     * Once the feed has ended the effective feed is what it delivered, otherwise
     * what it asked. Never negative. */
    public static int relayCut(int relayAsked, int feedAsked, int feedDelivered,
                               boolean feedEnded) {
        // Example: relayCut(10, 6, 4, true) is 10 - 4 = 6. With the feed still running it is 10 -
        // 6 = 4.
        int effectiveFeed = Math.max(0, feedEnded ? feedDelivered : feedAsked);
        return Math.max(0, relayAsked - effectiveFeed);
    }
}

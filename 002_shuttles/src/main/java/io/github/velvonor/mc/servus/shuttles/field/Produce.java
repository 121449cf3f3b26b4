package io.github.velvonor.mc.servus.shuttles.field;

import java.util.Map;
import java.util.Optional;

/**
 * Picks the produce out of a tally of item ids. Pure: the job counts, this only picks.
 */
public final class Produce {

    private Produce() {
    }

    /**
     * The id with the highest positive count. {@code crop} is only picked when nothing else has come; ties go to the
     * lexicographically smaller id. Empty when nothing was counted.
     */
    public static Optional<String> pick(Map<String, Long> tally, String crop) {
        // This is computed up front so crop is excluded no matter where it falls in the map's
        // iteration order.
        boolean othersCame = tally.entrySet().stream()
                .anyMatch(entry -> entry.getValue() > 0 && !entry.getKey().equals(crop));
        String best = null;
        long bestCount = 0;
        for (Map.Entry<String, Long> entry : tally.entrySet()) {
            String id = entry.getKey();
            long count = entry.getValue();

            if (count <= 0 || (othersCame && id.equals(crop))) {
                continue;
            }

            // The tie-break makes the result independent of map order. {b:3, a:3} gives a, and
            // {crop:5, x:1} gives x.
            if (best == null
                    || count > bestCount
                    || count == bestCount && id.compareTo(best) < 0) {

                best = id;
                bestCount = count;
            }
        }
        return Optional.ofNullable(best);
    }
}

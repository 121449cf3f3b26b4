package io.github.velvonor.mc.servus.shuttles.field;

/**
 * The field's water use, computed from plain numbers.
 */
public final class FieldWater {
    private static final int TICKS_PER_MINUTE = 1200;

    private FieldWater() {
    }

    /**
     * Water used per interval: {@code rails * perRail}, at least 1 when there are rails and capped
     * at {@code Integer.MAX_VALUE}.
     */
    public static int use(int rails, int perRail) {
        if (rails <= 0) {
            return 0;
        }
        // The long product cannot overflow. A perRail of 0 or less still uses 1 when there are
        // rails.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (long) rails * perRail));
    }

    /**
     * Water used per game minute, rounded down.
     */
    public static int perMinute(int rails, int perRail, int interval) {
        // Example: use 4, interval 20 gives 4 × 1200 / 20 = 240. Intervals below 1 count as 1.
        return (int) Math.min(Integer.MAX_VALUE, (long) use(rails, perRail) * TICKS_PER_MINUTE / Math.max(1, interval));
    }

    /**
     * Ticks until {@code water} is used up at the current use, or {@code -1} when nothing is used.
     */
    public static long ticksToUse(long water, int rails, int perRail, int interval) {
        int use = use(rails, perRail);
        // Only reached when there are no rails, since use is otherwise at least 1.
        if (use <= 0) {
            return -1;
        }
        // Ceiling division: 10 water at use 4 takes 3 intervals, which is 60 ticks at interval 20.
        // Negative water counts as 0.
        long intervals = (Math.max(0L, water) + use - 1) / use;
        return intervals * Math.max(1, interval);
    }
}

package io.github.velvonor.mc.servus.shuttles.field;

/**
 * The field head's display read-outs, computed from plain numbers.
 */
public final class FieldHeadLook {
    /** Nothing planted or nothing ripe. */
    public static final int EMPTY = 0;
    /** The field is due: the step above all gold steps. */
    public static final int READY = 5;
    /** The number of ripeness steps below {@link #READY}. */
    public static final int GOLD_STEPS = 4;
    /** The water read-out has eight stages. */
    public static final int WATER_LEVELS = 8;

    /**
     * Whether the field needs attention: not serving, a work problem, corrosion, missing hydration or
     * a fertilizer problem.
     */
    public static boolean problem(boolean serving, FieldWork work, boolean corroded, boolean hydrated, FertilizeStatus fertilize) {
        // A head that is not serving is always a problem, whatever the other flags say.
        if (!serving) {
            return true;
        }
        // A null work or fertilize status counts as no problem.
        return (work != null && work.problem()) || corroded || !hydrated || (fertilize != null && fertilize.problem());
    }

    private FieldHeadLook() {
    }

    /**
     * The ripeness step: 1‑4 in quarters of the way to the threshold, {@link #READY} when due, and
     * {@link #EMPTY} when nothing is planted or ripe.
     */
    public static int ripeStep(int planted, int ripe, int thresholdPercent, boolean due) {
        if (due) {
            return READY;
        }
        if (planted <= 0 || ripe <= 0) {
            return EMPTY;
        }
        // The threshold is floored at 1% so the division below never divides by zero.
        double threshold = Math.max(1, thresholdPercent) / 100.0;
        double progress = (double) ripe / planted / threshold; // 0‑1 across the gate.
        // Example: 10 planted, 3 ripe, threshold 60% gives progress 0.5 and step 3. Past the
        // threshold but not due stays at 4.
        return Math.max(1, Math.min(GOLD_STEPS, 1 + (int) Math.floor(progress * GOLD_STEPS)));
    }

    /**
     * The gold columns lit for a ripeness step: 2·step − 1 for steps 1‑4, none otherwise.
     */
    public static int goldColumns(int step) {
        // Steps 1 to 4 light 1, 3, 5 and 7 columns.
        return step <= 0 || step >= READY ? 0 : 2 * step - 1;
    }

    /** Fill into the eight stages; any water lights at least one stage, only a full tank all eight. */
    public static int waterLevel(int amount, int capacity) {
        if (amount <= 0 || capacity <= 0) {
            return EMPTY;
        }
        if (amount >= capacity) {
            return WATER_LEVELS;
        }
        // The long product keeps amount × 8 from overflowing. Example: 500 of 1000 gives stage 4.
        int level = (int) ((long) amount * WATER_LEVELS / capacity);
        // Example: 1 of 1000 gives 0, raised to 1. 999 of 1000 stays at 7.
        return Math.max(1, Math.min(WATER_LEVELS - 1, level));
    }
}

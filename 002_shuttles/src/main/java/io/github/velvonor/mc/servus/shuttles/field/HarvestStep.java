package io.github.velvonor.mc.servus.shuttles.field;

/**
 * The loop a harvest worker runs through, boiled down from what is known. Pure, so the worker and a test ask the same question.
 */
public enum HarvestStep {
    /** Seeds wanted and room for them: go fetch seeds. */
    FETCH_SEEDS,
    /** Go work the plots. */
    WORK,
    /** Drop what is carried. */
    PUT_AWAY,
    /** Nothing left to do: go home. */
    HOME,
    ;

    /**
     * The next leg, from where the shift stands: whether it still serves, whether the cargo is full, how many seeds are wanted and
     * whether there is room for them, whether work is left, and whether anything is carried.
     */
    public static HarvestStep next(boolean serving, boolean cargoFull, int seedsWanted, boolean room, boolean workLeft, boolean hasCargo) {
        // Not serving overrides full cargo, wanted seeds and remaining work.
        if (!serving) {
            return hasCargo ? PUT_AWAY : HOME; // not serving: drop the cargo first, then home
        }
        if (cargoFull) {
            return PUT_AWAY;
        }
        // Seeds come before work. With no room and nothing carried it falls through to WORK or
        // HOME, since putting away would free nothing.
        if (seedsWanted > 0) {
            if (room) {
                return FETCH_SEEDS;
            }
            if (hasCargo) {
                return PUT_AWAY; // no room for seeds: put the cargo away first
            }
        }
        if (workLeft) {
            return WORK;
        }
        return hasCargo ? PUT_AWAY : HOME;
    }
}

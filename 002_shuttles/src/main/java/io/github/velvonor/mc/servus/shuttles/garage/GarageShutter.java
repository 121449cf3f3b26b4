package io.github.velvonor.mc.servus.shuttles.garage;

/**
 * When a garage's shutter wants rising, and how it moves: pure maths.
 */
public final class GarageShutter {

    /** Ticks a full open or close takes. */
    public static final double TRAVEL_TICKS = 8.0;
    /** How far into its run a shuttle leaving the bay still holds the shutter open. */
    public static final double CLEAR = 1.5;

    private GarageShutter() {
    }

    /**
     * Whether a shuttle at {@code at} along a run of {@code nodes} nodes wants the shutter
     * open: it is still leaving the bay it started in, or it is pulling into the bay it
     * ends in.
     */
    public static boolean wantsOpen(boolean startsInside, boolean endsInside, int nodes, double at, double top) {
        // at is measured in nodes from the run's start, so the shutter stays up until the shuttle
        // is 1.5 nodes out.
        if (startsInside && at < CLEAR) {
            return true;
        }
        if (endsInside && pullingIn(nodes, at, top)) {
            return true;
        }
        return false;
    }

    /**
     * Whether a shuttle is close enough to the end of its run to pull this shutter up,
     * moving at {@code top} units a tick.
     */
    public static boolean pullingIn(int nodes, double at, double top) {
        // left is the distance to the last node. The shuttle covers top × TRAVEL_TICKS while the
        // shutter opens. With top 0.25, rising starts at 1.5 + 2 = 3.5 nodes out.
        double left = (nodes - 1) - at;
        // A shuttle already at the end is through; the epsilon only masks float slack.
        return left > 1e-6 && left <= CLEAR + top * TRAVEL_TICKS;
    }

    /**
     * Travel toward the target over {@code ticks} ticks, at the same rate up and down.
     */
    public static double step(double openness, boolean open, double ticks) {
        // Negative ticks count as zero, and the result stays within 0 to 1; two ticks move the
        // shutter 2 / 8 = 0.25.
        double change = Math.max(0, ticks) / TRAVEL_TICKS;
        if (open) {
            return Math.min(1, openness + change);
        }
        return Math.max(0, openness - change);
    }
}

package io.github.velvonor.mc.servus.shuttles.power;

/** Per-segment power cost and the deterministic progress rule for the servus step. */
public final class StepPower {
    private StepPower() {
    }

    /**
     * Vertical segments cost per block of height, with negative treated as 0; horizontal segments
     * count as one block. The result is rounded up: height 3 at 0.5 gives 2.
     */
    public static long segmentCost(boolean vertical, int height, double perBlock) {
        if (perBlock <= 0) {
            return 0;
        }
        int blocks = vertical ? Math.max(0, height) : 1;
        return (long) Math.ceil(blocks * perBlock);
    }

    public static boolean mayStart(boolean paid) {
        return paid;
    }

    /**
     * An unpaid tick leaves progress unchanged.
     */
    public static int advance(int progress, boolean paid) {
        return paid ? progress + 1 : progress;
    }
}

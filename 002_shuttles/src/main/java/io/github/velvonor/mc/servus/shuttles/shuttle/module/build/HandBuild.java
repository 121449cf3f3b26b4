package io.github.velvonor.mc.servus.shuttles.shuttle.module.build;

/** The hand-build table's rules, pure for tests. */
public final class HandBuild {
    private HandBuild() {}

    /**
     * A reported state only ever means something at one exact step: the step advances
     * only when the reported count equals the local one and the total is not reached yet;
     * any other report leaves the step unchanged.
     */
    public static int next(int current, int reported, int total) {
        return reported == current && current < total ? current + 1 : current;
    }

    public static boolean done(int step, int total) {
        return step >= total;
    }

    public static int clamp(int step, int total) {
        // A negative total counts as 0; step 7 with total 5 gives 5, step -2 gives 0.
        return Math.max(0, Math.min(Math.max(0, total), step));
    }

    /** The seed of a layer: stable per position and step. */
    public static long seed(long position, int step) {
        // Position 2, step 1 gives 62 + 1,000,003 = 1,000,065; large positions wrap in long
        // arithmetic.
        return position * 31 + step * 1_000_003L;
    }
}

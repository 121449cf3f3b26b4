/*
 * Works out per-tick speeds and positions for a shuttle moving along a node path, where each
 * segment is one block. A position is a segment index plus fractional progress toward the next
 * node. toStop and cornerLimit read the path ahead to find the distance to a required stop and a
 * braking speed cap before a corner. next turns those into one tick's speed. glide repeats step
 * and move for a number of ticks, and can also stop short of a lead position that advances each
 * tick.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.function.IntPredicate;

public final class ShuttleDrive {
    private ShuttleDrive() {}

    /**
     * Returns the speed for one tick. A top or toStop of zero or less gives 0. For example, speed
     * 0.5, top 1, accel 0.1 and toStop 2 give 0.6, while toStop 0.05 gives exactly 0.05.
     */
    public static double next(double speed, double top, double accel, double toStop) {
        if (top <= 0 || toStop <= 0) return 0;
        double v = Math.min(top, speed + accel);
        // sqrt(2 * accel * toStop) is the highest speed from which braking at accel still stops
        // within toStop. With accel 0.1 and toStop 0.5 it caps the speed at about 0.316.
        v = Math.min(v, Math.sqrt(2 * accel * toStop));
        // Never drops below min(accel, toStop), so a shuttle close to a stop keeps creeping toward
        // it instead of stalling near zero. The next line then keeps it from overshooting the
        // stop.
        v = Math.max(v, Math.min(accel, toStop));
        return Math.min(v, toStop);
    }

    /**
     * Returns the blocks left before the first vertical segment at or after segment, or before the
     * last node. With 5 nodes, segment 1, progress 0.3 and only segment 3 vertical, the result is
     * 2 - 0.3 = 1.7. With no vertical segment it is 3 - 0.3 = 2.7. If the current segment itself
     * is vertical, the result is 0 even partway along it.
     */
    public static double toStop(int nodes, int segment, double progress, IntPredicate vertical) {
        for (int i = segment; i < nodes - 1; i++) {
            if (vertical.test(i)) return i == segment ? 0 : (i - segment) - progress;
        }
        return Math.max(0, (nodes - 1 - segment) - progress);
    }

    /**
     * Returns the highest speed allowed now so that braking at accel gets down to cornerTop by
     * half a block before the first corner ahead. Only that first corner counts. A cornerTop of
     * zero or less means no limit.
     */
    public static double cornerLimit(int nodes, int segment, double progress,
                                     IntPredicate corner, double cornerTop, double accel) {
        if (cornerTop <= 0) return Double.POSITIVE_INFINITY;
        for (int i = segment; i < nodes - 1; i++) {
            double ahead = (i - segment) - progress;
            // The current segment is skipped once it is more than half a block behind, which
            // happens when progress exceeds 0.5.
            if (ahead < -0.5) continue;
            if (!corner.test(i)) continue;
            if (ahead <= 0.5) return cornerTop;
            // Solves (v + accel)^2 = accel^2 + cornerTop^2 + 2 * accel * (ahead - 0.5). With accel
            // 0.1, cornerTop 0.2 and ahead 2.5 this gives sqrt(0.45) - 0.1, about 0.571.
            return -accel + Math.sqrt(accel * accel + cornerTop * cornerTop + 2 * accel * (ahead - 0.5));
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * True when a, b and c share one y level and the step a to b differs from b to c in x or z.
     * For example, (0,0,0), (1,0,0), (1,0,1) is a corner, a straight run is not, and any change in
     * height is never a corner.
     */
    public static boolean corner(int ax, int ay, int az, int bx, int by, int bz, int cx, int cy, int cz) {
        return ay == by && by == cy && ((bx - ax != cx - bx) || (bz - az != cz - bz));
    }

    /**
     * Same as the fuller form, with no corners and no lead.
     */
    public static double[] glide(int nodes, int segment, double progress, double speed,
                                 double top, double accel, double ticks, IntPredicate vertical) {
        return glide(nodes, segment, progress, speed, top, accel, ticks, vertical, i -> false, 0);
    }

    public static double[] glide(int nodes, int segment, double progress, double speed,
                                 double top, double accel, double ticks, IntPredicate vertical,
                                 IntPredicate corner, double cornerTop) {
        // A lead at positive infinity with speed 0 never limits the stopping distance.
        return glide(nodes, segment, progress, speed, top, accel, ticks, vertical, corner, cornerTop,
                Double.POSITIVE_INFINITY, 0);
    }

    /**
     * Returns {segment, progress, speed}. Whole ticks run first, capped at 400. The lead position
     * for tick t is leadAt + leadSpeed * t.
     */
    public static double[] glide(int nodes, int segment, double progress, double speed,
                                 double top, double accel, double ticks, IntPredicate vertical,
                                 IntPredicate corner, double cornerTop, double leadAt, double leadSpeed) {
        double v = speed;
        int whole = (int) Math.min(Math.floor(ticks), 400);
        double[] at = {segment, progress};
        for (int t = 0; t < whole; t++) {
            v = step(nodes, at, v, top, accel, vertical, corner, cornerTop, leadAt + leadSpeed * t);
            move(at, v, nodes);
        }
        // A leftover fraction of a tick moves the shuttle by that fraction of one more step's
        // speed. The returned speed stays at the value after the whole ticks.
        double part = ticks - Math.floor(ticks);
        if (part > 0) {
            double step = step(nodes, at, v, top, accel, vertical, corner, cornerTop, leadAt + leadSpeed * whole);
            move(at, step * part, nodes);
        }
        return new double[]{at[0], at[1], v};
    }

    private static double step(int nodes, double[] at, double v, double top, double accel,
                               IntPredicate vertical, IntPredicate corner, double cornerTop, double lead) {
        double limit = Math.min(top, cornerLimit(nodes, (int) at[0], at[1], corner, cornerTop, accel));
        // The stopping distance is also bounded by the gap to the lead. A gap of zero or less
        // makes next return 0.
        double toStop = Math.min(toStop(nodes, (int) at[0], at[1], vertical), lead - (at[0] + at[1]));
        return next(v, limit, accel, toStop);
    }

    /**
     * Adds blocks to progress and rolls each full block over into the next segment. For example,
     * {2, 0.7} plus 0.5 becomes {3, 0.2}. Progress within 1e-9 of 1 counts as reaching the node.
     */
    private static void move(double[] at, double blocks, int nodes) {
        at[1] += blocks;
        while (at[0] < nodes - 1 && at[1] >= 1 - 1e-9) {
            at[1] = Math.max(0, at[1] - 1);
            at[0]++;
        }
        // Reaching the last node pins the position there with progress 0.
        if (at[0] >= nodes - 1) {
            at[0] = nodes - 1;
            at[1] = 0;
        }
    }
}

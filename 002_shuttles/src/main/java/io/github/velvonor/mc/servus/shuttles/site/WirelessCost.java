package io.github.velvonor.mc.servus.shuttles.site;

/**
 * Distance-scaled FE cost for wireless item movement: {@code FE/item = base +
 * perBlock * distance}. Costs are rounded up so cheap transfers cannot
 * truncate to zero.
 */
public final class WirelessCost {
    private static final double EPSILON = 1.0e-9;

    private WirelessCost() {}

    public static double perItem(double distance, double base, double perBlock) {
        // Negative inputs count as 0. Base 2, perBlock 0.5 and distance 10 give 7.0 FE per item.
        return Math.max(0.0, base) + Math.max(0.0, perBlock) * Math.max(0.0, distance);
    }

    /** Energy needed to move at least one item; never below 1. */
    public static long minimumCharge(double base) {
        // Even a base of 0 needs 1 FE, so powered is false at zero energy.
        return Math.max(1L, cost(1, Math.max(0.0, base)));
    }

    public static boolean powered(long energy, double base) {
        return energy >= minimumCharge(base);
    }

    /** Total cost of moving {@code items} at {@code perItem} FE each. */
    public static long cost(int items, double perItem) {
        // No items or a free rate costs nothing.
        if (items <= 0 || perItem <= 0.0) {
            return 0;
        }
        // EPSILON stops floating error just above a whole number from rounding up to the next one.
        // 3 items at 2.5 FE cost 8 and 4 items cost 10.
        return (long) Math.ceil(items * perItem - EPSILON);
    }

    /**
     * Largest number of items, up to {@code wanted}, that {@code energy} can
     * pay for.
     */
    public static int affordable(long energy, double perItem, int wanted) {
        // With a free rate, zero energy still moves everything wanted.
        if (wanted <= 0 || (energy <= 0 && perItem > 0.0)) {
            return 0;
        }
        if (perItem <= 0.0) {
            return wanted;
        }
        // The floor is an estimate that rounding can overshoot, and the loop trims it. 10 FE at 3
        // FE per item gives 3 items costing 9.
        int items = (int) Math.min(wanted, Math.floor(energy / perItem + EPSILON));
        while (items > 0 && cost(items, perItem) > energy) {
            items--;
        }
        return Math.max(0, items);
    }

    /**
     * Size of one move: the smallest of what is waiting, what is missing, the
     * send and receive allowances, the room and what is affordable; never
     * negative.
     */
    public static int movable(int waiting, int missing, int sendAllowance, int receiveAllowance, int room, int affordable) {
        int moved = Math.min(Math.min(waiting, missing), Math.min(sendAllowance, receiveAllowance));
        // Any negative input yields 0, never a negative move.
        return Math.max(0, Math.min(moved, Math.min(room, affordable)));
    }
}

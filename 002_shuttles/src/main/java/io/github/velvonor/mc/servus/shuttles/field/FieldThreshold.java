package io.github.velvonor.mc.servus.shuttles.field;

/**
 * Threshold as a percentage in 10% steps, kept within 10–100.
 */
public final class FieldThreshold {
    public static final int STEP = 10;
    public static final int MIN = 10;
    public static final int MAX = 100;

    private FieldThreshold() {
    }

    /**
     * A share (0.0–1.0) rounded to the nearest step and clamped.
     */
    public static int fromShare(double share) {
        // Example: 0.34 gives 30, 0.25 rounds up to 30, and 0.0 gives 0, clamped to 10.
        return clamp((int) Math.round(share * 100 / STEP) * STEP);
    }

    /**
     * Moves the threshold by {@code steps} steps within the 10–100 clamp.
     */
    public static int step(int percent, int steps) {
        // Does not snap to the grid: 45 plus one step gives 55, and 95 plus one step is clamped to
        // 100.
        return clamp(percent + steps * STEP);
    }

    /**
     * A fraction (0.0–1.0) rounded to the nearest step and clamped.
     */
    public static int fromFraction(double fraction) {
        // Same rounding as fromShare: 0.96 gives 100.
        return clamp((int) Math.round(fraction * 100 / STEP) * STEP);
    }

    /**
     * Forces a value into 10–100.
     */
    public static int clamp(int percent) {
        return Math.max(MIN, Math.min(MAX, percent));
    }
}

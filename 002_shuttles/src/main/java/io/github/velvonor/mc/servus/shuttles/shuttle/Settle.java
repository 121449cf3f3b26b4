package io.github.velvonor.mc.servus.shuttles.shuttle;

/**
 * True once the condition has held for its window of ticks; interrupted, it starts
 * counting over. A window of one is "when it turns true".
 */
public final class Settle {
    private final int ticks;
    private int left;

    public Settle(int ticks) {
        // A window below 1 is treated as 1.
        this.ticks = Math.max(1, ticks);
        this.left = this.ticks;
    }

    public boolean tick(boolean condition) {
        if (!condition) {
            left = ticks;
            return false;
        }
        // The counter stops at zero, so the result stays true for as long as the condition keeps
        // holding. A window of 3 gives false, false, true.
        if (left > 0) {
            left--;
        }
        return left == 0;
    }
}

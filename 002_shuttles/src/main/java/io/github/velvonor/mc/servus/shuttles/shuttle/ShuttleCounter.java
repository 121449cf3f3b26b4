/*
 * Issues rising numbers from a non-negative start; new ShuttleCounter(5).take() returns 6, then 7.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

public final class ShuttleCounter {
    private int last;

    public ShuttleCounter(int last) {
        this.last = Math.max(0, last);
    }

    public int take() {
        return ++last;
    }

    public int last() {
        return last;
    }
}

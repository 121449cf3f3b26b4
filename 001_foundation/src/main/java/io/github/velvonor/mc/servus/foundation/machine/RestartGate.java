package io.github.velvonor.mc.servus.foundation.machine;

/**
 * Decides whether a power-driven machine may resume work: not while the supply is full, and —
 * once stalled at full — held back until the supply falls below the restart level, then running
 * freely again until the next stall. One instance per machine; the state survives across ticks.
 */
public final class RestartGate {

    /**
     * Needs saving and restoring through setWaiting, or a stalled machine resumes early after a
     * load.
     */
    private boolean waiting;

    /**
     * @param full whether the supply is full
     * @param stored the amount currently stored
     * @param capacity the supply's capacity, which sets the restart level
     * @param restartBelow fraction of capacity to resume at (0.0–1.0)
     * @return whether work may proceed this tick
     */
    public boolean allows(boolean full, long stored, long capacity, double restartBelow) {
        if (full) {
            // Stalled on a full supply: hold back until it drops below the restart level.
            waiting = true;
            return false;
        }
        // Example: capacity 1000 at 0.25 gives level 250; stored 250 still waits, 249 resumes.
        if (waiting && stored >= level(capacity, restartBelow)) {
            return false;
        }
        // Once resumed, the gate stays open at any level until the supply is full again.
        waiting = false;
        return true;
    }

    /** The stored level this gate restarts at: a fraction of capacity, in whole energy units. */
    public static long level(long capacity, double restartBelow) {
        // Rounds up: capacity 10 at 0.25 gives 3, not 2.
        return (long) Math.ceil(capacity * restartBelow);
    }

    public boolean waiting() {
        return waiting;
    }

    /** For load: restore the saved waiting state. */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
}

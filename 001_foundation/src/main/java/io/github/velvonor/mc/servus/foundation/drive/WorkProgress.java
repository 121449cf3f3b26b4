package io.github.velvonor.mc.servus.foundation.drive;

/**
 * Turns work into completion: work accumulates toward a goal, then fires once.
 *
 * <ul>
 *   <li>{@link #add} - folds negative work to none, accumulates, and at the goal resets and reports completion.</li>
 * </ul>
 */
public final class WorkProgress {

    private int value;

    /**
     * Adds work toward {@code goal}.
     *
     * <ul>
     *   <li>A goal below one counts as one.</li>
     *   <li>Zeroes and reports completion on reaching the goal - any overshoot is forfeited.</li>
     * </ul>
     *
     * @return {@code true} for the add that reached the goal.
     */
    public boolean add(final int work, final int goal) {
        value += Math.max(0, work);
        // Zero work never completes even a goal of 0. With goal 100, adding 60 and 60 fires on the
        // second add and drops the extra 20.
        if (value < Math.max(1, goal)) {
            return false;
        }
        value = 0;
        return true;
    }

    /** The work accumulated toward the goal. */
    public int value() {
        return value;
    }

    /** Restores the accumulated work, for loading; negative values count as zero. */
    public void set(final int value) {
        // Loading applies no goal, so a restored value may already be at or past the goal until
        // the next add.
        this.value = Math.max(0, value);
    }

    /** Zeroes the accumulated work. */
    public void reset() {
        value = 0;
    }
}

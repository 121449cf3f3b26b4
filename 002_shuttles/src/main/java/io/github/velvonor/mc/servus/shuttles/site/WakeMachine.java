package io.github.velvonor.mc.servus.shuttles.site;

/**
 * Pure wake state machine. The runtime driver ({@link SiteWakes}) feeds
 * demand, allowance and busyness in, and this decides transitions.
 *
 * <p>An awake site that loses demand and is not busy enters GRACE and counts
 * down; demand or busyness returning puts it back to AWAKE. Only hard-limit
 * denials end an awake site; other denials only keep an asleep site
 * WAITING.</p>
 */
public final class WakeMachine {
    public enum State {
        ASLEEP, WAITING, AWAKE, GRACE
    }

    public enum Action {
        NONE, LOAD, RELEASE
    }

    private State state = State.ASLEEP;
    private WakeAllowance.Reason reason = WakeAllowance.Reason.ALLOWED;
    private int graceLeft;

    public State state() {
        return state;
    }

    /** Why the site is {@code WAITING}, else {@code ALLOWED}. */
    public WakeAllowance.Reason reason() {
        return reason;
    }

    public int graceLeft() {
        return graceLeft;
    }

    public boolean awake() {
        return state == State.AWAKE || state == State.GRACE;
    }

    /**
     * One cycle step. {@code wanted} = demand this cycle; {@code busy} = work
     * in progress, which keeps an awake site from entering or finishing grace.
     * While asleep, any denial leaves the site WAITING; while awake, a hard
     * limit releases it at once.
     */
    public Action tick(boolean wanted, boolean busy, WakeAllowance.Reason allowance, int graceTicks) {
        return switch (state) {
            case ASLEEP, WAITING -> {
                // Without demand a WAITING site drops back to ASLEEP and clears its reason.
                if (!wanted) {
                    // No demand: back to sleep.
                    state = State.ASLEEP;
                    reason = WakeAllowance.Reason.ALLOWED;
                    yield Action.NONE;
                }
                if (allowance != WakeAllowance.Reason.ALLOWED) {
                    state = State.WAITING;
                    reason = allowance;
                    yield Action.NONE;
                }
                state = State.AWAKE;
                reason = WakeAllowance.Reason.ALLOWED;
                yield Action.LOAD;
            }
            case AWAKE, GRACE -> {
                // Only hard limits are checked while awake; losing power, owner or team allowance
                // does not end the site here.
                if (allowance.hardLimit()) {
                    // Report the limit only while the site is still wanted.
                    yield sleep(wanted ? allowance : WakeAllowance.Reason.ALLOWED);
                }
                // Demand or busyness cancels grace; graceLeft is not reset until grace is entered
                // again.
                if (wanted || busy) {
                    state = State.AWAKE;
                    yield Action.NONE;
                }
                if (state == State.AWAKE) {
                    state = State.GRACE;
                    // Each fresh entry into grace restarts the full count.
                    graceLeft = graceTicks;
                }
                // Decrement comes before the test. With graceTicks 3, idle ticks leave 2, 1, 0,
                // then -1, so release comes on the fourth idle tick; with 0 it comes on the first.
                if (--graceLeft < 0) {
                    yield sleep(WakeAllowance.Reason.ALLOWED);
                }
                yield Action.NONE;
            }
        };
    }

    /**
     * Ends an awake site from outside the allowance check, recording
     * {@code why} as the reason.
     */
    public Action stop(WakeAllowance.Reason why) {
        // Stopping a site that is not awake does nothing and releases nothing.
        if (!awake()) {
            return Action.NONE;
        }
        return sleep(why);
    }

    private Action sleep(WakeAllowance.Reason why) {
        graceLeft = 0;
        reason = why;
        // ALLOWED means a plain sleep; any other reason is kept as WAITING so the UI can show it.
        state = why == WakeAllowance.Reason.ALLOWED ? State.ASLEEP : State.WAITING;
        return Action.RELEASE;
    }
}

package io.github.velvonor.mc.servus.foundation.drive;

/**
 * Tracks a hand crank's clicks and splits each full turn's work across its ticks.
 */
public final class CrankTurns {

    /** A player is still driving the crank if they clicked within this many ticks. */
    public static final int TICKS_PER_CLICK = 4;

    /** How long the crank keeps turning after the last click; longer than {@link #TICKS_PER_CLICK}. */
    public static final int HOLD_TICKS = 8;

    /** Server ticks for the crank to complete one full turn, on clicks or a hold. */
    public static final int TICKS_PER_TURN = 16;

    /** One server tick's finished work, and whether it completed a full turn. */
    public record Step(int work, boolean turnDone) {}

    private final int ticksPerTurn;
    private int ticks;
    /**
     * Half of Long.MIN_VALUE, so gameTime - lastClick cannot overflow. A new crank therefore reads
     * as neither driving nor held. Plain MIN_VALUE would wrap negative and count as just clicked.
     */
    private long lastClick = Long.MIN_VALUE / 2;

    /** A crank that completes a turn every {@link #TICKS_PER_TURN}, the default. */
    public CrankTurns() {
        this(TICKS_PER_TURN);
    }

    /** A crank that completes a turn every {@code ticksPerTurn}; clamped to at least one tick per turn. */
    public CrankTurns(int ticksPerTurn) {
        this.ticksPerTurn = Math.max(1, ticksPerTurn);
    }

    /** Records a click, keeping the crank driven from the moment it's clicked or held through. */
    public void click(long gameTime) {
        lastClick = gameTime;
    }

    /** Whether a player is actively driving the crank round right now. */
    public boolean driving(long gameTime) {
        // Inclusive window: a click at tick 100 drives through tick 104.
        return gameTime - lastClick <= TICKS_PER_CLICK;
    }

    /** Whether the crank is turning at all right now (a player is clicking or holding through it). */
    public boolean held(long gameTime) {
        return gameTime - lastClick <= HOLD_TICKS;
    }

    /**
     * Advances one tick and reports whether a full turn just completed behind it.
     *
     * <p>The crank banks the {@code workPerTurn} it owes every tick and pays out whole units as they accumulate,
     * so work appears the tick it happens instead of all at once when the turn lands. Over a full turn it
     * pays out exactly {@code workPerTurn}, no more, no less.
     *
     * <p>Only meaningful on ticks spent driving; a tick spent coasting or idle would count as turning.
     */
    public Step step(int workPerTurn) {
        // Integer division telescopes over a turn. With 25 work over 16 ticks, ticks pay 1 or 2
        // each and sum to exactly 25. workPerTurn * ticksPerTurn must fit in an int.
        int before = workPerTurn * ticks / ticksPerTurn;
        ticks++;
        int after = workPerTurn * ticks / ticksPerTurn;

        // Resetting only here keeps a turn's progress across ticks where step is not called.
        boolean turnDone = ticks == ticksPerTurn;
        if (turnDone) {
            ticks = 0;
        }
        return new Step(after - before, turnDone);
    }

    /** Ticks spent on the current turn so far. */
    public int ticks() {
        return ticks;
    }
}

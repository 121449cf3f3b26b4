/*
 * Keeps a rolling record of power drawn over the last WINDOW ticks, together with the latest tick
 * at which a draw was refused. draw checks the store and either records the amount in a per-tick
 * bucket or notes a refusal. state turns that refusal into a NO_POWER status that lasts WINDOW
 * ticks.
 */
package io.github.velvonor.mc.servus.shuttles.power;

import java.util.Arrays;

/** Tracks power used over the last WINDOW ticks and recent refused draws. */
public final class PowerBudget {
    public static final int WINDOW = 20;

    public enum State { POWERED, NO_POWER }

    /**
     * Ring buckets indexed by tick modulo WINDOW; usedTick records which tick a bucket currently
     * holds.
     */
    private final long[] used = new long[WINDOW];
    private final long[] usedTick = new long[WINDOW];
    private long lastRefusal = Long.MIN_VALUE;

    public PowerBudget() {
        Arrays.fill(usedTick, Long.MIN_VALUE);
    }

    /**
     * A negative store counts as 0, and a zero or negative amount is always paid.
     */
    public static boolean paid(long stored, long amount) {
        return amount <= 0 || Math.max(0L, stored) >= amount;
    }

    public boolean draw(long tick, long stored, long amount) {
        if (amount <= 0) {
            return true;
        }
        boolean paid = paid(stored, amount);
        if (paid) {
            use(tick, amount);
        } else {
            observe(tick, false);
        }
        return paid;
    }

    public void observe(long tick, boolean paid) {
        if (!paid) {
            // Only ever moves forward, so a refusal reported out of order cannot shorten the
            // NO_POWER period.
            lastRefusal = Math.max(lastRefusal, tick);
        }
    }

    public void use(long tick, long amount) {
        if (amount <= 0) {
            return;
        }
        // floorMod keeps negative ticks in range; tick 45 lands in slot 5, and tick 65 later
        // resets that slot before adding to it.
        int slot = (int) Math.floorMod(tick, (long) WINDOW);
        if (usedTick[slot] != tick) {
            usedTick[slot] = tick;
            used[slot] = 0;
        }
        used[slot] += amount;
    }

    public State state(long tick, long stored) {
        if (stored <= 0) {
            return State.NO_POWER;
        }
        // A refusal at tick 100 keeps the state at NO_POWER through tick 119, and it returns to
        // POWERED at 120 if the store is positive.
        return refusedRecently(tick) ? State.NO_POWER : State.POWERED;
    }

    private boolean refusedRecently(long tick) {
        return lastRefusal != Long.MIN_VALUE && tick - lastRefusal < WINDOW;
    }

    public long usedLastSecond(long tick) {
        long sum = 0L;
        for (int i = 0; i < WINDOW; i++) {
            long at = usedTick[i];
            // Counts only buckets from ticks in the range tick-19 through tick, so stale buckets
            // and future ticks are ignored.
            if (at != Long.MIN_VALUE && at <= tick && tick - at < WINDOW) {
                sum += used[i];
            }
        }
        return sum;
    }
}

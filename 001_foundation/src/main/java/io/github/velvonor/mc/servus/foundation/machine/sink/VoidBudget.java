package io.github.velvonor.mc.servus.foundation.machine.sink;

/**
 * A token bank that turns a per tick rate into whole units. Rates live as
 * doubles so a rate that doesn't divide cleanly into ticks averages out: the
 * bank carries the remainder. The bank caps at {@link #CARRY_TICKS} ticks of
 * throughput. An infinite rate grants every request in full.
 */
public final class VoidBudget {

    /** The most ticks of throughput the bank hoards. */
    public static final int CARRY_TICKS = 20;

    /** Tolerance for float dust before flooring the tokens. */
    private static final double EPSILON = 1.0e-9;

    private double tokens;
    private long lastTime;
    private boolean started;

    /**
     * The whole tokens available, up to {@code requested}, without spending
     * them.
     */
    public long peek(long requested, long gameTime, double ratePerTick) {
        // Returns before refilling, so lastTime is not advanced. The next refill still counts the
        // whole gap.
        if (requested <= 0) return 0L;
        // Infinite rates never touch the bank.
        if (Double.isInfinite(ratePerTick)) return requested;
        refill(gameTime, ratePerTick);
        // EPSILON lets 2.9999999999 floor to 3 instead of 2.
        return Math.min(requested, (long) Math.floor(tokens + EPSILON));
    }

    /**
     * Grants up to {@code requested} units and spends their tokens. The first
     * call opens with a full bank, a rate of 0 grants nothing, and an infinite
     * rate grants everything without spending.
     */
    public long take(long requested, long gameTime, double ratePerTick) {
        long granted = peek(requested, gameTime, ratePerTick);
        if (granted > 0 && !Double.isInfinite(ratePerTick)) {
            // Guards against a tiny negative balance when EPSILON rounded the grant up.
            tokens = Math.max(0.0, tokens - granted);
        }
        return granted;
    }

    private void refill(long gameTime, double ratePerTick) {
        double rate = Math.max(0.0, ratePerTick);
        // For example, a rate of 0.5 per tick caps the bank at 10 tokens.
        double cap = rate * CARRY_TICKS;
        if (!started) {
            // First call: open with a full bank.
            started = true;
            tokens = cap;
        } else {
            // If game time runs backwards, nothing is added and the bank is not drained.
            long elapsed = Math.max(0L, gameTime - lastTime);
            tokens += elapsed * rate;
        }
        // Also trims a balance left over from a higher rate when the rate drops.
        tokens = Math.min(tokens, cap);
        lastTime = gameTime;
    }
}

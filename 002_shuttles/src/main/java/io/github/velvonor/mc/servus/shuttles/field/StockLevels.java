package io.github.velvonor.mc.servus.shuttles.field;

/**
 * The two stock levels of a produce -- harvest paused at the limit, fertilizer held back at the threshold -- and the ordering that
 * keeps them consistent. Pure: the job counts the stock, this only answers.
 */
public final class StockLevels {

    public static final int MAX = 99_999;

    /**
     * Which level was edited last; it wins when the two conflict.
     */
    public enum Level {HARVEST, FERTILIZE}

    /**
     * The harvest limit and the fertilize threshold.
     */
    public record Levels(int harvestLimit, int fertilizeBelow) {
    }

    private StockLevels() {
    }

    /**
     * Whether harvesting pauses: the produce is known, a limit is set and the stock reached it.
     */
    public static boolean harvestPaused(boolean produceKnown, long stock, int limit) {
        // A limit of 0 disables pausing. At limit 100 a stock of exactly 100 already pauses.
        return produceKnown && limit > 0 && stock >= limit;
    }

    /**
     * Whether fertilizer may be handed out: always for an unknown produce; otherwise the stock must be below the threshold (if set) and
     * harvesting must not be paused.
     */
    public static boolean fertilizeAllowed(boolean produceKnown, long stock, int level, int limit) {
        // The threshold is strict: at 50, a stock of 50 gets no fertilizer.
        return !produceKnown || ((level <= 0 || stock < level) && !harvestPaused(true, stock, limit));
    }

    /**
     * A count as a level, clamped to 0..{@link #MAX}.
     */
    public static int clamp(long value) {
        // The clamp happens in long before the cast, so 200000 becomes 99999 and -5 becomes 0
        // without overflow.
        return (int) Math.max(0L, Math.min((long) MAX, value));
    }

    /**
     * Disabled levels (0) never conflict; an enabled fertilize threshold above the harvest limit sets both to the value of the side that
     * was just edited.
     */
    public static Levels keepOrder(int limit, int level, Level moved) {
        // Equal levels are fine. With limit 100 and level 150 the result is (150, 150) when
        // FERTILIZE moved and (100, 100) when HARVEST moved.
        return limit > 0 && level > 0 && level > limit
                ? moved == Level.FERTILIZE ? new Levels(level, level) : new Levels(limit, limit)
                : new Levels(limit, level);
    }
}

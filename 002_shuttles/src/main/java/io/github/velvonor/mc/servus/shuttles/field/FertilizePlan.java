package io.github.velvonor.mc.servus.shuttles.field;

/**
 * The fertilizing rules, as pure functions.
 */
public final class FertilizePlan {

    /** Highest fertilizer reserve that can be set. */
    public static final int MAX_RESERVE = 9999;

    private FertilizePlan() {
    }

    /**
     * Items worth fetching: the wanted doses, clamped to the stock above the reserve and to the room available.
     */
    public static int toFetch(int plots, int doses, long stock, int reserve, int room) {
        // The products are taken in long so plots × doses cannot overflow. Example: 10 plots × 2
        // doses = 20; stock 50 above reserve 40 leaves 10; room 64; so 10 are fetched.
        long wanted = Math.min(
                (long) Math.max(0, plots) * Math.max(0, doses),
                Math.min(stock - Math.max(0, reserve), room));
        // Stock below the reserve makes the result negative, so it is clamped to 0.
        return (int) Math.max(0, wanted);
    }

    /**
     * How many plots to fertilize: the unfed growing ones after planting, or all growing ones while the ripe share is
     * below the set percentage.
     */
    public static int targets(FertilizeMode mode, int unfedGrowing, int growing, int ripe, int planted, int percent) {
        return switch (mode) {
            case OFF -> 0;
            case AFTER_PLANTING -> Math.max(0, unfedGrowing);
            // Fertilizing stops as soon as the ripe share reaches the percentage.
            case UNTIL_RIPE -> belowShare(ripe, planted, percent) ? Math.max(0, growing) : 0;
        };
    }

    /** True while ripe plots make up less than {@code percent} of the planted ones, or nothing is planted. */
    public static boolean belowShare(int ripe, int planted, int percent) {
        // Example: 3 ripe of 10 planted at 30 percent gives 300 < 300, which is false, so the
        // share is not below.
        return planted <= 0 || (long) ripe * 100 < (long) percent * planted;
    }

    /** True if there was no call yet or at least {@code intervalSeconds} have passed since {@code lastCallGameTime}. */
    public static boolean intervalPassed(long now, long lastCallGameTime, int intervalSeconds) {
        // A negative last call means there has been no call yet. The time difference is compared
        // directly with intervalSeconds, so all three values must share one unit.
        return lastCallGameTime < 0 || now - lastCallGameTime >= intervalSeconds;
    }

    /**
     * Whether a fetch may be ordered: targets wanted, stock above the reserve and the interval passed.
     */
    public static boolean due(int targets, long stock, int reserve, long now, long lastCallGameTime, int intervalSeconds) {
        // Stock equal to the reserve is not enough; it must be strictly above.
        return targets > 0 && stock > Math.max(0, reserve) && intervalPassed(now, lastCallGameTime, intervalSeconds);
    }

    /** Reserve input: never negative, never above {@link #MAX_RESERVE}. */
    public static int clampReserve(long reserve) {
        // Taking a long lets a parsed overflow clamp to the maximum instead of wrapping.
        return (int) Math.max(0, Math.min(MAX_RESERVE, reserve));
    }
}

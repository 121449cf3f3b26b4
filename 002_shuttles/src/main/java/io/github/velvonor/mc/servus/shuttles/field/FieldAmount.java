package io.github.velvonor.mc.servus.shuttles.field;

/** The numeric field settings, each with its own maximum. */
public enum FieldAmount {
    HARVEST_LIMIT(99999),
    FERTILIZE_BELOW(99999),
    /**
     * This cap is 9999, the same as FertilizePlan.MAX_RESERVE.
     */
    RESERVE(9999),
    ANTI_CORROSION_RESERVE(9999);

    private static final FieldAmount[] VALUES = values();

    private final int max;

    FieldAmount(int max) {
        this.max = max;
    }

    public static FieldAmount byId(int id) {
        // Unknown ids give null here, unlike the other enums of this package, so callers must
        // check.
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }

    public int max() {
        return max;
    }

    public int clamp(long value) {
        // Example: a parse overflow of Long.MAX_VALUE becomes 99999 for HARVEST_LIMIT; negative
        // values become 0.
        return (int) Math.max(0, Math.min(max, value));
    }

    /** The stock level an amount belongs to; null for the reserves. */
    public StockLevels.Level level() {
        return switch (this) {
            case HARVEST_LIMIT -> StockLevels.Level.HARVEST;
            case FERTILIZE_BELOW -> StockLevels.Level.FERTILIZE;
            case RESERVE, ANTI_CORROSION_RESERVE -> null;
        };
    }

    /** Parses plain digits; anything else gives 0, an overflow gives Long.MAX_VALUE to be clamped later. */
    public static long parse(String text) {
        // Null, empty, signed or spaced text all give 0.
        if (text == null || text.isEmpty() || !text.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return 0;
        }
        long value = 0;
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            // The check runs before multiplying: value × 10 + digit fits only while value ≤
            // (Long.MAX_VALUE − digit) / 10.
            if (value > (Long.MAX_VALUE - digit) / 10) {
                return Long.MAX_VALUE;
            }
            value = value * 10 + digit;
        }
        return value;
    }
}

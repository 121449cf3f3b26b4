package io.github.velvonor.mc.servus.shuttles.field;

/**
 * When and how much of a field's buffer should be resupplied. Pure: the job counts, this only answers.
 */
public final class SupplyPlan {

    private SupplyPlan() {
    }

    /**
     * Whether a part is low: below half of the level. A level of 0 means the part is not fed.
     */
    public static boolean low(int held, int level) {
        // The multiply is in long so a huge held count cannot overflow. At level 64, held 31 is
        // low and 32 is not. A negative held counts as 0.
        return level > 0 && Math.max(0, held) * 2L < level;
    }

    /**
     * Whether any of the parts is due.
     */
    public static boolean due(Part... parts) {
        for (Part part : parts) {
            if (part.due()) {
                return true;
            }
        }
        return false;
    }

    /**
     * How much of the part to fetch now: up to the level (0 = the part is not fed), never more than the stock above the reserve or the
     * room.
     */
    public static int toBring(int held, int level, long stock, int reserve, int room) {
        if (level <= 0) {
            return 0;
        }

        // The math is in long against overflow. Example: level 64, held 20, stock 100, reserve 90,
        // room 50 gives min(44, 10, 50) = 10.
        long wanted = Math.min((long) level - Math.max(0, held), Math.min(stock - Math.max(0, reserve), room));
        return (int) Math.max(0L, wanted);
    }

    /**
     * One part: what is held, its level, the stock and the reserve to leave in stock. Due when low and the stock exceeds the reserve.
     */
    public record Part(int held, int level, long stock, int reserve) {

        public boolean due() {
            // Stock must strictly exceed the reserve. A negative reserve counts as 0.
            return SupplyPlan.low(held, level) && stock > Math.max(0, reserve);
        }
    }
}

package io.github.velvonor.mc.servus.shuttles.gantry;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookkeeping behind a gantry's fillable tanks, independent of the kind of content:
 * which tank takes a delivery, and which one holds something other than its lock.
 */
public final class GantryTanks {

    /** One tank, described by what it is allowed to hold and what it holds. */
    public record Tank<K>(K lock, K content, int amount, int capacity) {

        public boolean isEmpty() {
            // A tank with content but amount zero or less still counts as empty.
            return content == null || amount <= 0;
        }

        public int room() {
            // Clamped so an overfull tank reports 0 room, never a negative.
            return Math.max(0, capacity - amount);
        }

        /**
         * Whether a delivery of {@code key} may land in this tank at all. A lock must match the
         * key; a filled tank only takes more of its own content, and only if that agrees with
         * its lock.
         */
        public boolean accepts(K key) {
            if (lock != null && !lock.equals(key)) {
                return false;
            }
            // && binds tighter than ||: an empty tank passes here, and a filled tank needs
            // matching content and a lock that agrees. So a tank already holding something other
            // than its lock accepts nothing.
            return isEmpty() || content.equals(key) && (lock == null || lock.equals(content));
        }

        /** The tank is locked to one content and holds another. */
        public boolean warning() {
            return lock != null && !isEmpty() && !lock.equals(content);
        }
    }

    private GantryTanks() {
    }

    /**
     * Where a delivery of {@code key} should go, most-intended tank first.
     *
     * Locked tanks precede the filled but unlocked ones, which precede the empty ones. Only
     * tanks with room that accept the key are listed.
     */
    public static <K> List<Integer> fillOrder(List<Tank<K>> tanks, K key) {
        List<Integer> order = new ArrayList<>();

        // One pass per rank keeps index order within each rank. With tanks [empty, locked to key,
        // filled with key], the order is [1, 2, 0].
        for (int rank = 0; rank < 3; rank++) {
            for (int index = 0; index < tanks.size(); index++) {
                Tank<K> tank = tanks.get(index);

                if (tank.room() > 0 && tank.accepts(key) && rank(tank) == rank) {
                    order.add(index);
                }
            }
        }
        return order;
    }

    /**
     * 0 is locked whatever it holds, 1 is filled but unlocked, 2 is empty and unlocked.
     */
    private static int rank(Tank<?> tank) {
        if (tank.lock() != null) {
            return 0;
        }
        return tank.isEmpty() ? 2 : 1;
    }

    /** The first tank contradicting its own lock, or {@code -1}. */
    public static int firstWarning(List<? extends Tank<?>> tanks) {
        // Returns the lowest such index, so later contradicting tanks stay unreported until it is
        // resolved.
        for (int index = 0; index < tanks.size(); index++) {
            if (tanks.get(index).warning()) {
                return index;
            }
        }
        return -1;
    }
}

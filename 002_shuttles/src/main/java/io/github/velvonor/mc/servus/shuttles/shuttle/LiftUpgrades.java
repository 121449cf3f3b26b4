package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.OptionalInt;
import java.util.function.IntPredicate;

/** The pure rules of a shaft: nothing here touches the world but the {@code IntPredicate}s handed in. */
public final class LiftUpgrades {
    private LiftUpgrades() {
    }

    /** The speed with {@code upgrades} applied, each adding {@code perUpgrade}. */
    public static double speed(double base, double perUpgrade, int upgrades) {
        // Negative upgrade counts act as zero. For example, base 0.1, per 0.05 and 2 upgrades give
        // 0.2.
        return base + perUpgrade * Math.max(0, upgrades);
    }

    /** The acceleration with {@code upgrades} applied, each adding {@code perUpgrade}. */
    public static double accel(double base, double perUpgrade, int upgrades) {
        return base + perUpgrade * Math.max(0, upgrades);
    }

    /** Walk the shaft downward while {@code owned} says the column continues; the bottom, inclusive. */
    public static int bottom(int y, IntPredicate owned) {
        // The start y itself is not tested. The loop runs until owned turns false, so the
        // predicate must turn false somewhere below.
        while (owned.test(y - 1)) {
            y--;
        }
        return y;
    }

    /** When {@code removedY} goes, the part of the column above it, if any, gets its bottom one above the hole. */
    public static OptionalInt heirOnRemove(int removedY, IntPredicate owned) {
        // Only the node directly above the hole is checked; anything further up follows from it.
        return owned.test(removedY + 1) ? OptionalInt.of(removedY + 1) : OptionalInt.empty();
    }
}

package io.github.velvonor.mc.servus.shuttles.rail;

import java.util.OptionalInt;
import java.util.function.IntPredicate;

/**
 * Where a shaft's column of segments stops.
 */
public final class ShaftTop {
    private ShaftTop() {
    }

    /**
     * The first height above {@code start} without a segment. Empty when {@code start} has no
     * segment or the column reaches {@code maxHeight}.
     */
    public static OptionalInt firstFree(int start, int maxHeight, IntPredicate segment) {
        if (!segment.test(start)) {
            return OptionalInt.empty();
        }

        // start is already known to hold a segment.
        int top = start + 1;
        while (top < maxHeight && segment.test(top)) {
            top++;
        }

        // With start 10, segments 10..12 and maxHeight 20 the result is 13. maxHeight itself is
        // never tested, and reaching it gives empty.
        return top < maxHeight ? OptionalInt.of(top) : OptionalInt.empty();
    }
}

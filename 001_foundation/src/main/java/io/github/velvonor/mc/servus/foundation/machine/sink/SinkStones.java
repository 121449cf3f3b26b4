package io.github.velvonor.mc.servus.foundation.machine.sink;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Helpers for lists of stone ids.
 */
public final class SinkStones {

    private SinkStones() {
    }

    /**
     * The distinct stones of a list, in first-seen order.
     */
    public static List<String> distinct(List<String> stones) {
        // LinkedHashSet keeps the first occurrence, so [a, b, a] becomes [a, b]. The result is
        // unmodifiable.
        return List.copyOf(new LinkedHashSet<>(stones));
    }
}

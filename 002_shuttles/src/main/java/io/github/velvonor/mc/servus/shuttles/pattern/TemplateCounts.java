package io.github.velvonor.mc.servus.shuttles.pattern;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multiset counting for pattern template cells.
 */
public final class TemplateCounts {
    private TemplateCounts() {
    }

    /** Non-null cells by key equality, counted as a multiset; null cells are skipped. */
    public static <K> Map<K, Integer> counts(List<K> cells) {
        // Keeps first-seen order. Map equality ignores order.
        Map<K, Integer> counts = new LinkedHashMap<>();
        for (K cell : cells) {
            if (cell != null) {
                counts.merge(cell, 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * True when both hold the same non-null cells with the same multiplicities. For example, [a,
     * null, b] equals [b, a].
     */
    public static <K> boolean same(List<K> a, List<K> b) {
        return counts(a).equals(counts(b));
    }
}

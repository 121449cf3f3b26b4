package io.github.velvonor.mc.servus.foundation.machine.anchor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A team's force-load count: the union over its entries' chunks, so a chunk
 * held by several entries counts once.
 */
public final class TeamLoad {
    private TeamLoad() {
    }

    /** The union over every entry's chunks, counted whole. */
    public static <C> int load(Map<String, ? extends Collection<C>> entries) {
        return union(entries, null).size();
    }

    /** Whether {@code entry} carrying these chunks stays within the cap. */
    public static <C> boolean fits(
            Map<String, ? extends Collection<C>> entries, String entry, Collection<C> chunks, int cap) {
        // Reaching the cap exactly still fits.
        return loadWith(entries, entry, chunks) <= cap;
    }

    /** The load if {@code entry} carried exactly these chunks. */
    public static <C> int loadWith(
            Map<String, ? extends Collection<C>> entries, String entry, Collection<C> chunks) {
        // The entry's current chunks are left out before its new set is added, so re-sizing
        // doesn't count it twice. For example, with A={c1,c2} and B={c2}, loadWith(A, {c3}) is 2.
        Set<C> union = union(entries, entry);
        union.addAll(chunks);
        return union.size();
    }

    private static <C> Set<C> union(Map<String, ? extends Collection<C>> entries, String skip) {
        Set<C> union = new HashSet<>();

        for (Map.Entry<String, ? extends Collection<C>> entry : entries.entrySet()) {
            // A null skip leaves no entry out.
            if (!entry.getKey().equals(skip)) {
                union.addAll(entry.getValue());
            }
        }

        return union;
    }
}

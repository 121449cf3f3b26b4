/*
 * Tracks how much of each key every source has reserved, and keeps a running sum per key across
 * all sources so that reserved(key) is a single lookup. Both set and remove go through drop, which
 * takes a source's old amounts out of the totals before any new ones are added. The version
 * counter rises only on a real change, so callers can cheaply tell whether their data is stale.
 * The static requestable helper subtracts those totals from a stock list.
 */
package io.github.velvonor.mc.servus.shuttles.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReservationTally<S, K> {

    /**
     * Holds each source's positive amounts; an empty map is never stored, because set only puts
     * non-empty results.
     */
    private final Map<S, Map<K, Integer>> bySource = new HashMap<>();
    /**
     * Per-key sum of bySource over all sources; a key is removed once its sum reaches zero or
     * less, so an absent key means nothing is reserved.
     */
    private final Map<K, Long> totals = new HashMap<>();

    /** Bumped on every change. */
    private long version;

    public void set(S source, Map<K, Integer> amounts) {
        var next = new HashMap<K, Integer>();
        amounts.forEach((key, amount) -> {
            // Null and non-positive amounts are dropped, so {a=3, b=0} is stored as {a=3}.
            if (amount != null && amount > 0) {
                next.merge(key, amount, Integer::sum);
            }
        });

        // Comparing with the stored map, or an empty map, makes resending the same reservation a
        // no-op that leaves version unchanged.
        if (next.equals(bySource.getOrDefault(source, Map.of()))) {
            return;
        }

        // The old amounts must leave totals before the new ones are merged in; otherwise a source
        // going from 5 to 3 would count as 8.
        drop(source);
        if (!next.isEmpty()) {
            next.forEach((key, amount) -> totals.merge(key, (long) amount, Long::sum));
            bySource.put(source, next);
        }
        version++;
    }

    public void remove(S source) {
        if (drop(source)) {
            version++;
        }
    }

    /**
     * Returns whether the source had entries; with totals a=5 and this source holding a=5, the
     * merge gives 0 and the key is removed.
     */
    private boolean drop(S source) {
        var previous = bySource.remove(source);
        if (previous == null) {
            return false;
        }
        previous.forEach((key, amount) -> {
            long left = totals.merge(key, (long) -amount, Long::sum);
            if (left <= 0) {
                totals.remove(key);
            }
        });
        return true;
    }

    /** Copies another tally's entries in, replacing this one's entries per source. */
    public void absorb(ReservationTally<S, K> other) {
        // Each of other's sources goes through set, so its amounts replace this tally's for that
        // source, while sources found only here stay.
        other.bySource.forEach(this::set);
    }

    public void clear() {
        // The emptiness guard keeps version unchanged when there is nothing to clear.
        if (!bySource.isEmpty()) {
            bySource.clear();
            totals.clear();
            version++;
        }
    }

    public Map<K, Integer> of(S source) {
        var entries = bySource.get(source);
        // This is a view of the stored map; a later set stores a new map, so a view taken earlier
        // keeps showing the old amounts.
        return entries == null ? Map.of() : Collections.unmodifiableMap(entries);
    }

    public long reserved(K key) {
        return totals.getOrDefault(key, 0L);
    }

    public Map<K, Long> totals() {
        return Collections.unmodifiableMap(totals);
    }

    public long version() {
        return version;
    }

    /**
     * The stock a consumer can actually claim: {@code stock} counts with the reserved slices cut
     * off, entries fully reserved gone. With nothing reserved, {@code stock} is returned as is;
     * otherwise the result is ordered biggest remainder first.
     */
    public static <K> List<Map.Entry<K, Long>> requestable(List<Map.Entry<K, Long>> stock, Map<K, Long> reserved) {
        if (reserved.isEmpty()) {
            return stock;
        }
        var free = new ArrayList<Map.Entry<K, Long>>(stock.size());
        for (var entry : stock) {
            // For stock A=10, B=4 with A=7 reserved, this gives A=3 and B=4, which the sort orders
            // B=4, A=3; a key with 10 or more reserved is left out.
            long left = entry.getValue() - reserved.getOrDefault(entry.getKey(), 0L);
            if (left > 0) {
                // Entries with nothing reserved are reused instead of rebuilt.
                free.add(left == entry.getValue() ? entry : Map.entry(entry.getKey(), left));
            }
        }
        free.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return Collections.unmodifiableList(free);
    }
}

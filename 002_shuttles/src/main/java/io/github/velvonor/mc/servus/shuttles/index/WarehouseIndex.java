/*
 * Keeps the latest stock snapshot of each source and adds them up into per-key totals, plus, for
 * each key, the set of sources holding it. update replaces a source wholesale: it removes the
 * previous snapshot and then adds the new one, so totals and holders stay equal to the sum of the
 * stored snapshots. A version counter rises on each real change and lets entries() rebuild its
 * sorted list only when something changed.
 */
package io.github.velvonor.mc.servus.shuttles.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WarehouseIndex<S, K> {

    private final Map<S, Map<K, Integer>> snapshots = new HashMap<>();
    private final Map<K, Long> totals = new HashMap<>();
    /**
     * Sources per key, in the order they began holding it since the key was last emptied;
     * sourcesHolding returns them in that order.
     */
    private final Map<K, LinkedHashSet<S>> holders = new HashMap<>();

    private long version;
    /**
     * -1 never equals version, which starts at 0, so the first entries() call always builds the
     * list.
     */
    private long sortedVersion = -1;
    private List<Map.Entry<K, Long>> sorted = List.of();

    /** Replaces the given source's stock; identical snapshots are a no-op. */
    public void update(S source, Map<K, Integer> snapshot) {
        var normalized = new HashMap<K, Integer>();
        snapshot.forEach((key, count) -> {
            if (count != null && count > 0) {
                // Null and non-positive counts are dropped, so an all-empty snapshot normalizes to
                // an empty map.
                normalized.put(key, count);
            }
        });

        if (normalized.equals(snapshots.getOrDefault(source, Map.of()))) {
            return;
        }

        // Removing first subtracts the old counts and bumps version; an empty new snapshot then
        // leaves the source absent, just as if it had been removed.
        remove(source);

        if (normalized.isEmpty()) {
            return;
        }

        normalized.forEach((key, count) -> {
            totals.merge(key, (long) count, Long::sum);
            holders.computeIfAbsent(key, unused -> new LinkedHashSet<>()).add(source);
        });
        snapshots.put(source, normalized);
        version++;
    }

    public long version() {
        return version;
    }

    public void remove(S source) {
        var previous = snapshots.remove(source);
        if (previous == null) {
            return;
        }
        version++;
        previous.forEach((key, count) -> {
            long remaining = totals.merge(key, (long) -count, Long::sum);
            Set<S> sources = holders.get(key);
            if (sources != null) {
                sources.remove(source);
            }
            // A key leaves both maps once its total falls to zero or no source holds it, which
            // keeps totals and holders in step.
            if (remaining <= 0 || sources == null || sources.isEmpty()) {
                totals.remove(key);
                holders.remove(key);
            }
        });
    }

    public long count(K key) {
        return totals.getOrDefault(key, 0L);
    }

    public List<Map.Entry<K, Long>> entries() {
        // The list is rebuilt only when version has changed and is sorted by descending total, so
        // calls between updates return the same cached list.
        if (sortedVersion != version) {
            var list = new ArrayList<Map.Entry<K, Long>>(totals.size());
            totals.forEach((key, total) -> list.add(Map.entry(key, total)));
            list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            this.sorted = Collections.unmodifiableList(list);
            this.sortedVersion = version;
        }
        return sorted;
    }

    public List<S> sourcesHolding(K key) {
        var sources = holders.get(key);
        if (sources == null) {
            return Collections.emptyList();
        }
        // Returns a copy, so callers can change it without touching the index.
        return new ArrayList<>(sources);
    }

    public Map<K, Integer> snapshot(S source) {
        var snapshot = snapshots.get(source);
        return snapshot == null ? Collections.emptyMap() : Collections.unmodifiableMap(snapshot);
    }

    public boolean isEmptySource(S source) {
        // Also true for sources whose last update was empty, since those are never stored.
        return !snapshots.containsKey(source);
    }

    public int typeCount() {
        return totals.size();
    }

    public long totalItems() {
        // The sum is recomputed over all keys on every call.
        long sum = 0;
        for (long value : totals.values()) {
            sum += value;
        }
        return sum;
    }
}

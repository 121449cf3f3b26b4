package io.github.velvonor.mc.servus.shuttles.zone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Where a demand routes, as data-in data-out: filters match a demand against
 * shelf filters, and the eligible targets are handed to a probe in order,
 * first accept wins. A demand cascades from targets whose shelves filter its
 * item EXACTLY, to targets whose shelves filter it by a matching item TAG, and
 * finally to general storage; inside each tier, shelves that already hold the
 * item come first. Knows nothing about the registry, shuttles or trips.
 */
public final class PutAwayPlan {

    private PutAwayPlan() {}

    /** How strongly a filter claims an item. */
    public enum Match {
        /** an exact filter entry */
        EXACT,
        /** a shared tag entry */
        TAG,
        /** no claim */
        NONE
    }

    /** Why a put-away could not be placed. */
    public enum Reason {
        NO_ROOM,
        NO_STORAGE,
        NO_SHUTTLE
    }

    /**
     * One shelf's slice of a zone filter: the exact item entries {@code items}
     * and the tag entries {@code tags} as tag id strings.
     */
    public record Filter<K>(Set<K> items, Set<String> tags) {

        public boolean isEmpty() {
            return items.isEmpty() && tags.isEmpty();
        }

        /** How strongly this filter claims {@code key} ({@code itemTags} its item's tag keys). */
        public Match match(K key, Set<String> itemTags) {
            if (items.contains(key)) return Match.EXACT;
            if (!tags.isEmpty() && !Collections.disjoint(tags, itemTags)) return Match.TAG;
            return Match.NONE;
        }
    }

    /**
     * The cascade's first two tiers for one item over the zoned shelves:
     * {@code exact} the EXACT matches, {@code byTag} the TAG-only matches,
     * from one pass over the zone.
     */
    public record Tiers<S>(Set<S> exact, Set<S> byTag) {
        public boolean matched() { return !exact.isEmpty() || !byTag.isEmpty(); }
    }

    /** Tag entries are keyed lazily - an exact-only zone never resolves the item's tags. */
    public static <S, K> Tiers<S> tiers(K key, Map<S, Filter<K>> filtered, Function<K, Set<String>> tagsOf) {
        // Each tier keeps the iteration order of `filtered`. That order decides which non-holders
        // come first.
        var exact = new LinkedHashSet<S>();
        var tag = new LinkedHashSet<S>();
        // Tags are resolved at most once per call, and only when some non-empty filter has tag
        // entries.
        Set<String> itemTags = null;
        for (var f : filtered.entrySet()) {
            var filter = f.getValue();
            // An empty filter claims nothing, so it never joins a tier.
            if (filter.isEmpty()) continue;
            if (itemTags == null && !filter.tags().isEmpty()) itemTags = tagsOf.apply(key);
            // An unresolved `Set.of()` is harmless: it only reaches filters without tags, and
            // those never test tags.
            switch (filter.match(key, itemTags == null ? Set.of() : itemTags)) {
                case EXACT -> exact.add(f.getKey());
                case TAG -> tag.add(f.getKey());
                default -> {}
            }
        }
        return new Tiers<>(Collections.unmodifiableSet(exact), Collections.unmodifiableSet(tag));
    }

    /**
     * The full cascade the dispatcher routes by: the two {@link #tiers tiers}
     * first, then the general storage, each {@link #order ordered}.
     */
    public static <S> List<List<S>> targets(Tiers<S> tiers, Collection<S> general, List<S> holders) {
        // Tiers are not deduplicated against `general`. A shelf present in both is offered in
        // each.
        return List.of(order(tiers.exact(), holders), order(tiers.byTag(), holders), order(general, holders));
    }

    /**
     * Candidates that already hold the item first, in {@code holders} order,
     * then the remaining candidates in their own order.
     */
    public static <S> List<S> order(Collection<S> candidates, List<S> holders) {
        var ordered = new ArrayList<S>();
        // Repeated holders and holders outside `candidates` are skipped. Candidates [A,B,C] with
        // holders [C,X,C] order as [C,A,B].
        var holding = new HashSet<S>();
        for (var holder : holders) {
            if (candidates.contains(holder) && holding.add(holder)) ordered.add(holder);
        }
        for (var candidate : candidates) {
            if (!holding.contains(candidate)) ordered.add(candidate);
        }
        return ordered;
    }

    /**
     * The first target, in cascade order, that {@code fits} accepts; an
     * alternate later in a tier survives a rejection of an earlier one.
     */
    public static <S> Optional<S> first(List<List<S>> targets, Predicate<S> fits) {
        // Empty tiers are skipped. If every target is rejected, or there are none, the result is
        // empty.
        for (var tier : targets) {
            for (var target : tier) {
                if (fits.test(target)) return Optional.of(target);
            }
        }
        return Optional.empty();
    }
}

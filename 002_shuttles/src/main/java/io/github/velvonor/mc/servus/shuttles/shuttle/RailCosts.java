package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Dijkstra over the rail, deterministic: among equal costs the path discovered first wins,
 * and discovery order is neighbour order. Generic over the node type; costs are charged per
 * step with the node arrived from, so turns can be priced.
 */
public final class RailCosts {
    private RailCosts() {
    }

    /** Cost of leaving {@code node} for {@code next}; {@code previous} is null at the start. */
    @FunctionalInterface
    public interface StepCost<N> {
        double step(N previous, N node, N next);
    }

    /**
     * Search results: every reached node carries the cheapest cost to it together with
     * the path of that cheapest route.
     */
    public static final class Search<N> {
        private final Map<N, Double> best = new HashMap<>();
        private final Map<N, State<N>> bestState = new HashMap<>();
        /**
         * Keyed by state, not node, because one node can be entered from several sides at
         * different costs and each path needs its own predecessor.
         */
        private final Map<State<N>, State<N>> cameFrom = new HashMap<>();
        /**
         * The entry order that first labelled the node; later relabels keep it.
         */
        private final Map<N, Long> reachedOrder = new HashMap<>();

        public double costTo(N node) {
            return best.getOrDefault(node, Double.POSITIVE_INFINITY);
        }

        public double costToAny(Collection<N> nodes) {
            double cost = Double.POSITIVE_INFINITY;
            for (N node : nodes) {
                cost = Math.min(cost, costTo(node));
            }
            return cost;
        }

        /**
         * The cheapest reached node accepted by {@code goal}; among equal costs the one
         * reached first wins. Ties compare exact values.
         */
        public Optional<N> cheapest(Predicate<N> goal) {
            N found = null;
            // HashMap order is arbitrary, so ties are settled by reachedOrder rather than by
            // iteration order.
            for (Map.Entry<N, Double> e : best.entrySet()) {
                N node = e.getKey();
                if (!goal.test(node)) {
                    continue;
                }
                if (found == null
                        || e.getValue() < best.get(found)
                        || (e.getValue().equals(best.get(found)) && reachedOrder.get(node) < reachedOrder.get(found))) {
                    found = node;
                }
            }
            return Optional.ofNullable(found);
        }

        /** The cheapest path to {@code node}, start first; empty if it was never reached. */
        public List<N> pathTo(N node) {
            State<N> state = bestState.get(node);
            if (state == null) {
                return List.of();
            }
            List<N> path = new ArrayList<>();
            // The walk ends at a start state, which has no cameFrom entry.
            while (state != null) {
                path.add(state.node());
                state = cameFrom.get(state);
            }
            Collections.reverse(path);
            return path;
        }

        public List<N> pathToCheapest(Predicate<N> goal) {
            return cheapest(goal).map(this::pathTo).orElse(List.of());
        }
    }

    /** A search state: the node together with the node it was entered from. */
    private record State<N>(N previous, N node) {
    }

    private record Entry<N>(State<N> state, double cost, long order) {
    }

    public static <N> Search<N> search(
            N start,
            Function<N, ? extends Collection<N>> ways,
            StepCost<N> cost) {
        return search(List.of(start), ways, cost);
    }

    public static <N> Search<N> search(
            Collection<N> starts,
            Function<N, ? extends Collection<N>> ways,
            StepCost<N> cost) {
        return search(starts, ways, cost, node -> false);
    }

    /**
     * Stops once {@code blocked} is true for the node just settled; that node is
     * recorded but not expanded.
     */
    public static <N> Search<N> search(
            Collection<N> starts,
            Function<N, ? extends Collection<N>> ways,
            StepCost<N> cost,
            Predicate<N> blocked) {
        Search<N> search = new Search<>();
        Map<State<N>, Double> settled = new HashMap<>();
        PriorityQueue<Entry<N>> open = new PriorityQueue<>(
                Comparator.<Entry<N>>comparingDouble(Entry::cost).thenComparingLong(Entry::order));
        long[] order = new long[] {0};
        for (N start : starts) {
            // Every start costs zero and has no previous node, queued in collection order.
            open.add(new Entry<>(new State<>(null, start), 0.0, order[0]++));
        }
        Map<State<N>, Double> opened = new HashMap<>();
        while (!open.isEmpty()) {
            Entry<N> current = open.poll();
            // Older, dearer entries for a state stay in the queue and are skipped here once the
            // state has settled.
            if (settled.containsKey(current.state())) {
                continue;
            }
            settled.put(current.state(), current.cost());
            N node = current.state().node();
            // Only a strictly cheaper state relabels a node, keeping its cost and path together.
            if (current.cost() < search.costTo(node)) {
                search.best.put(node, current.cost());
                search.bestState.put(node, current.state());
                search.reachedOrder.putIfAbsent(node, current.order());
            }
            if (blocked.test(node)) {
                // This ends the whole search. Nodes not yet settled stay unreached, and costTo
                // reports infinity for them.
                break;
            }
            for (N next : ways.apply(node)) {
                // Never turn straight back onto the node just left.
                if (next.equals(current.state().previous())) {
                    continue;
                }
                State<N> state = new State<>(node, next);
                if (settled.containsKey(state)) {
                    continue;
                }
                // The previous node is passed along so a turn can cost more than going straight.
                double nextCost = current.cost() + cost.step(current.state().previous(), node, next);
                Double before = opened.get(state);
                // Only a strictly cheaper cost replaces a queued state; an equal cost keeps the
                // route found first.
                if (before != null && !(nextCost < before)) {
                    continue;
                }
                opened.put(state, nextCost);
                search.cameFrom.put(state, current.state());
                open.add(new Entry<>(state, nextCost, order[0]++));
            }
        }
        return search;
    }
}

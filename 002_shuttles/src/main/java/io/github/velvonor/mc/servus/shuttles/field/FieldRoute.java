package io.github.velvonor.mc.servus.shuttles.field;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pure routing across a field's rails.
 */
public final class FieldRoute {
    private FieldRoute() {
    }

    /**
     * The nearest rail with work, found by breadth-first search over the neighbours, starting with
     * {@code from} itself.
     */
    public static <T> Optional<T> next(T from, Function<T, Collection<T>> neighbours, Predicate<T> hasWork) {
        ArrayDeque<T> queue = new ArrayDeque<>();
        Set<T> seen = new HashSet<>();
        queue.add(from);
        // Rails are marked on enqueue, so each one is queued at most once.
        seen.add(from);
        while (!queue.isEmpty()) {
            T rail = queue.poll();
            // Work is tested on dequeue, so from itself wins when it has work. Nearest means
            // fewest hops.
            if (hasWork.test(rail)) {
                return Optional.of(rail);
            }
            for (T neighbour : neighbours.apply(rail)) {
                if (seen.add(neighbour)) {
                    queue.add(neighbour);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A greedy nearest-first visiting order over every reachable rail with work.
     */
    public static <T> List<T> order(T from, Function<T, Collection<T>> neighbours, Predicate<T> hasWork) {
        List<T> stops = new ArrayList<>();
        Set<T> done = new HashSet<>();
        T at = from;
        while (true) {
            // Each search restarts from the last stop and skips the stops already taken. The order
            // is greedy and may not be the shortest total tour.
            Optional<T> next = next(at, neighbours, rail -> !done.contains(rail) && hasWork.test(rail));
            if (next.isEmpty()) {
                return stops;
            }
            at = next.get();
            done.add(at);
            stops.add(at);
        }
    }
}

package io.github.velvonor.mc.servus.shuttles.rail;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Support check for a rail graph: a free span holds when it touches at least two supporting
 * nodes, standing or hung. Generic over the node type.
 */
public final class RailSpan {
    /** How a node is supported. */
    public enum Kind { STANDING, HUNG, FREE }

    /** Whether the span holds, and the nodes to drop when it does not. */
    public record Verdict<N>(boolean holds, Set<N> drop) {
    }

    private RailSpan() {
    }

    /**
     * Walks the free nodes reachable from {@code start}, collecting the standing and hung nodes
     * they touch. Fails as soon as free plus hung nodes exceed {@code maxSpan}; otherwise holds
     * when at least two hung or standing nodes were found. A start that is not free always holds.
     */
    public static <N> Verdict<N> check(N start, Function<N, Kind> kind, Function<N, ? extends Iterable<N>> links, int maxSpan) {
        // Standing or hung starts are never walked.
        if (kind.apply(start) != Kind.FREE) {
            return new Verdict<>(true, Set.of());
        }

        var free = new LinkedHashSet<N>();
        var hung = new LinkedHashSet<N>();
        var standing = new LinkedHashSet<N>();
        var queue = new ArrayDeque<N>();
        free.add(start);
        queue.add(start);

        while (!queue.isEmpty()) {
            // Only free nodes are queued, and each one once, so the walk stops at supports and
            // terminates on cycles.
            for (N neighbor : links.apply(queue.poll())) {
                switch (kind.apply(neighbor)) {
                    case STANDING -> standing.add(neighbor);
                    case HUNG -> hung.add(neighbor);
                    case FREE -> {
                        if (free.add(neighbor)) {
                            queue.add(neighbor);
                        }
                    }
                }

                // Stop early once the span is too long.
                if (free.size() + hung.size() > maxSpan) {
                    return new Verdict<>(false, drop(free, hung));
                }
            }
        }

        // Supports are sets, so one support reached twice counts once and fails. The drop set
        // never holds standing nodes.
        return hung.size() + standing.size() >= 2 ? new Verdict<>(true, Set.of()) : new Verdict<>(false, drop(free, hung));
    }

    private static <N> Set<N> drop(Set<N> free, Set<N> hung) {
        // Insertion order lists free nodes in discovery order, then hung ones.
        var drop = new LinkedHashSet<>(free);
        drop.addAll(hung);
        return drop;
    }
}

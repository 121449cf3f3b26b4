package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Breadth-first over the rail: hops are all that costs. The turn rules come in with
 * the neighbour sets handed in.
 */
public final class RailPaths {
    private RailPaths() {
    }

    /**
     * The path from {@code start} to the nearest node accepted by {@code goal}, inclusive.
     * A start that already satisfies the goal yields {@code [start]}; no path yields an
     * empty list.
     */
    public static List<NodePos> find(
            NodePos start,
            Predicate<NodePos> goal,
            Function<NodePos, Set<NodePos>> neighbours) {
        if (goal.test(start)) {
            return List.of(start);
        }

        Map<NodePos, NodePos> cameFrom = new HashMap<>();
        ArrayDeque<NodePos> queue = new ArrayDeque<>();
        // The start maps to itself so it counts as visited and is never queued twice.
        cameFrom.put(start, start);
        queue.add(start);

        while (!queue.isEmpty()) {
            NodePos current = queue.poll();
            for (NodePos next : neighbours.apply(current)) {
                // The first discovery wins, giving the fewest hops; among equal hop counts,
                // neighbour order decides.
                if (cameFrom.containsKey(next)) {
                    continue;
                }
                cameFrom.put(next, current);
                // The goal is tested on discovery, which is safe in breadth-first order because
                // the hop count is already minimal.
                if (goal.test(next)) {
                    return unwind(cameFrom, start, next);
                }
                queue.add(next);
            }
        }
        return List.of();
    }

    private static List<NodePos> unwind(Map<NodePos, NodePos> cameFrom, NodePos start, NodePos end) {
        List<NodePos> path = new ArrayList<>();
        NodePos cursor = end;
        // unwind stops at the start before reading its self-mapping.
        while (!cursor.equals(start)) {
            path.add(cursor);
            cursor = cameFrom.get(cursor);
        }
        path.add(start);
        Collections.reverse(path);
        return path;
    }
}

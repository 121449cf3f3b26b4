package io.github.velvonor.mc.servus.shuttles.field;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Collects the component containing a start node in an undirected graph, given as a neighbour
 * function. Pure and Minecraft‑free, so it is unit‑testable without a world — feed it the farm‑rail
 * lattice and it returns the contiguous field block.
 */
public final class FieldGraph {
    private FieldGraph() {
    }

    /**
     * The result of collecting a component.
     *
     * @param members once {@code tooLarge} is true this holds only the prefix collected before the
     *                cap.
     */
    public record Result<T>(Set<T> members, boolean tooLarge) {
    }

    /**
     * Breadth‑first collection of the component reachable from {@code start} through {@code
     * neighbours}, aborting as soon as more than {@code max} distinct nodes have been found, so the
     * walk stays bounded by {@code max} rather than by field size.
     */
    public static <T> Result<T> collect(T start, Function<T, Collection<T>> neighbours, int max) {
        Set<T> members = new LinkedHashSet<>();
        ArrayDeque<T> queue = new ArrayDeque<>();
        // The member set also serves as the visited set, and it keeps discovery order.
        members.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            T current = queue.poll();
            for (T next : neighbours.apply(current)) {
                if (members.add(next)) {
                    // The start node is never measured against max, so an isolated start is never
                    // too large, even when max is 0.
                    if (members.size() > max) {
                        // The capped result holds max + 1 members: the one that broke the cap is
                        // included.
                        return new Result<>(members, true);
                    }
                    queue.add(next);
                }
            }
        }
        return new Result<>(members, false);
    }
}

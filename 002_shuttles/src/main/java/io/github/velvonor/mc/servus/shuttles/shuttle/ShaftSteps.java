package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.List;
import java.util.function.Function;

/**
 * Classifies a path step by how it relates to elevator shafts: entering one to ride
 * it, entering one only to cross it, riding within it, or leaving it.
 */
public final class ShaftSteps {
    public enum Kind {
        PLAIN,
        /** Entering a shaft to ride it up or down. */
        ENTER_RIDE,
        /** Entering a shaft only to cross it on the same floor. */
        ENTER_CROSS,
        /** Moving within the same shaft. */
        RIDE,
        EXIT
    }

    private ShaftSteps() {
    }

    /**
     * i + 1 must be a valid index, so i runs from 0 to size - 2.
     */
    public static Kind classify(List<NodePos> path, int i, Function<NodePos, Shafts.Shaft> shaftAt) {
        Shafts.Shaft from = shaftAt.apply(path.get(i));
        Shafts.Shaft to = shaftAt.apply(path.get(i + 1));
        if (to != null && !to.equals(from)) {
            // Looks one step further: leaving the shaft on the same floor is a crossing. When
            // there is no further step, the step counts as a ride.
            if (i + 2 < path.size() && !vertical(path.get(i + 1), path.get(i + 2))) {
                return Kind.ENTER_CROSS;
            }
            return Kind.ENTER_RIDE;
        }
        if (to != null) {
            return Kind.RIDE;
        }
        // EXIT means stepping out of a shaft onto a node that has none.
        return from != null ? Kind.EXIT : Kind.PLAIN;
    }

    /** The last index of the path still in the column of {@code path[i]}. */
    public static int rideEnd(List<NodePos> path, int i) {
        NodePos at = path.get(i);
        int end = i;
        // Only x and z are compared, so the y values may go up and down along the run. It returns
        // i when the very next node leaves the column.
        while (end + 1 < path.size()
                && path.get(end + 1).x() == at.x()
                && path.get(end + 1).z() == at.z()) {
            end++;
        }
        return end;
    }

    private static boolean vertical(NodePos a, NodePos b) {
        return a.x() == b.x() && a.z() == b.z() && a.y() != b.y();
    }
}

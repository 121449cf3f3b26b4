package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The map of a liftless mule: stepping straight up or down a column is a move it
 * never makes, so those edges are dropped from its neighbours.
 */
public final class LiftlessSteps {
    private LiftlessSteps() {
    }

    public static Set<NodePos> filter(NodePos node, Set<NodePos> neighbours) {
        Set<NodePos> kept = new LinkedHashSet<>();
        for (NodePos n : neighbours) {
            // Any neighbour in the same column is dropped, whatever its height.
            if (n.x() == node.x() && n.z() == node.z()) {
                continue;
            }
            kept.add(n);
        }
        return kept;
    }
}

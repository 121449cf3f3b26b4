/*
 * Groups a set of elevator nodes into shafts. A shaft is a run of nodes that share x and z and
 * have consecutive y. group sorts the nodes by column and then by height, so each run lies in one
 * stretch, and starts a new shaft at each break. floorsOf expands the shafts back into a lookup
 * from each node to its shaft.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Elevator shafts: unbroken vertical runs of elevator nodes. */
public final class Shafts {
    private Shafts() {
    }

    /** One shaft: its bottom node and the top of its column (bottom and top inclusive). */
    public record Shaft(NodePos bottom, int topY) {
        public int bottomY() {
            return bottom.y();
        }

        public boolean contains(NodePos node) {
            return node.x() == bottom.x()
                    && node.z() == bottom.z()
                    && node.y() >= bottom.y()
                    && node.y() <= topY;
        }

        public int height() {
            return topY - bottom.y() + 1;
        }
    }

    /**
     * Example: nodes (0,1,0), (0,2,0) and (0,4,0) sort in that order. The jump from 2 to 4 closes
     * a shaft with bottom (0,1,0) and top 2, and the end of the loop closes one with bottom
     * (0,4,0) and top 4. An empty set yields no shafts.
     */
    public static List<Shaft> group(Set<NodePos> controllers) {
        List<NodePos> sorted = new ArrayList<>(controllers);
        sorted.sort(Comparator.comparingInt(NodePos::x)
                .thenComparingInt(NodePos::z)
                .thenComparingInt(NodePos::y));
        List<Shaft> shafts = new ArrayList<>();
        NodePos bottom = null;
        NodePos last = null;
        for (NodePos node : sorted) {
            boolean continuation = last != null
                    && last.x() == node.x() && last.z() == node.z()
                    && last.y() + 1 == node.y();
            if (!continuation) {
                if (bottom != null) {
                    // Here last is still the previous node, the top of the run being closed.
                    shafts.add(new Shaft(bottom, last.y()));
                }
                bottom = node;
            }
            last = node;
        }
        if (bottom != null) {
            shafts.add(new Shaft(bottom, last.y()));
        }
        return shafts;
    }

    /** Every floor node of the shafts, mapped to its shaft. */
    public static Map<NodePos, Shaft> floorsOf(Collection<Shaft> shafts) {
        Map<NodePos, Shaft> floors = new HashMap<>();
        for (Shaft shaft : shafts) {
            for (int y = shaft.bottomY(); y <= shaft.topY(); y++) {
                floors.put(new NodePos(shaft.bottom().x(), y, shaft.bottom().z()), shaft);
            }
        }
        return floors;
    }

}

/*
 * Answers, for a node of one kind, which neighbour kinds it links to on a given side; UP and DOWN
 * count as vertical, the other sides as horizontal. The answer depends on which kind is asked
 * first, so callers ask from each end.
 */
package io.github.velvonor.mc.servus.shuttles.network;

import io.github.velvonor.mc.servus.foundation.graph.Side;

/** Decides which node kinds may connect to each other across a given side. */
public final class WarehouseConnectionRule {

    public enum NodeKind {
        STOCK,
        RAIL,
        ELEVATOR,
        STATION,
        GARAGE,
        RACK,
        GANTRY
    }

    private WarehouseConnectionRule() {
    }

    /** Whether the kind is one of rack, station, garage or gantry. */
    public static boolean railOnly(NodeKind kind) {
        // These are the kinds that accept only rails in accepts, racks also accepting other racks.
        return kind == NodeKind.RACK || kind == NodeKind.STATION
                || kind == NodeKind.GARAGE || kind == NodeKind.GANTRY;
    }

    public static boolean accepts(NodeKind from, Side side, NodeKind to) {
        boolean vertical = side == Side.UP || side == Side.DOWN;
        return switch (from) {
            case STOCK -> to == NodeKind.STOCK
                    || to == NodeKind.RAIL
                    || to == NodeKind.ELEVATOR && !vertical;
            // Rails reach stock, station, garage, rack and gantry nodes on any side, but reach
            // other rails and elevators only horizontally.
            case RAIL -> to == NodeKind.STOCK
                    || to == NodeKind.STATION
                    || to == NodeKind.GARAGE
                    || to == NodeKind.RACK
                    || to == NodeKind.GANTRY
                    || !vertical;
            case ELEVATOR -> switch (to) {
                // Elevators stack with each other only vertically.
                case ELEVATOR -> vertical;
                case STOCK, RAIL -> !vertical;
                case STATION, GARAGE, RACK, GANTRY -> false;
            };
            case STATION, GARAGE, GANTRY -> to == NodeKind.RAIL;
            case RACK -> to == NodeKind.RAIL || to == NodeKind.RACK;
        };
    }
}

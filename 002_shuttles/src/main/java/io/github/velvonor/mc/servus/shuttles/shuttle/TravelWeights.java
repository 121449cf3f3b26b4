package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

/**
 * The shared shuttle cost model: the cost of a rail block, a corner, a lift block,
 * boarding a lift, a stop, and each job queued ahead at a lift.
 *
 * <p>Pure numbers, no Minecraft; the lift state enters only through {@link Lifts}.
 */
public record TravelWeights(double railBlock, double corner,
                            double liftBlock, double handover, double stop,
                            double liftWaitPerJob) {

    public static final TravelWeights DEFAULT =
        new TravelWeights(7.0, 5.0, 10.0, 20.0, 14.0, 50.0);

    /** The wait for a lift: the vertical distance in lift blocks plus the wait per job ahead. */
    public double liftWait(double carY, int floorY, int jobsAhead) {
        // Negative jobsAhead counts as none. With DEFAULT, carY 64.5, floor 60 and two jobs ahead
        // cost 4.5*10 + 2*50 = 145.
        return Math.abs(carY - floorY) * liftBlock + Math.max(0, jobsAhead) * liftWaitPerJob;
    }

    /** Where the lifts and their queues stand. */
    public interface Lifts {
        /** The shaft at the node, or null if there is none. */
        Shafts.Shaft shaftOf(NodePos node);

        /** The wait at that shaft for the given floor. */
        double waitAt(Shafts.Shaft shaft, int floorY);
    }

    /** Lifts that never make anything wait. */
    public static final Lifts NO_WAIT = new Lifts() {
        @Override public Shafts.Shaft shaftOf(NodePos node) { return null; }
        @Override public double waitAt(Shafts.Shaft shaft, int floorY) { return 0; }
    };

    /**
     * The cost of stepping {@code from} → {@code to} arriving by {@code previous}
     * (null at the beginning). Entering a vertical run adds the handover and the
     * shaft's wait.
     */
    public double step(NodePos previous, NodePos from, NodePos to, Lifts lifts) {
        if (vertical(from, to)) {
            double cost = liftBlock;
            // Boarding and the shaft wait are paid only on the first vertical step of a run: three
            // steps up from rail cost 30 plus wait, then 10, then 10.
            if (previous == null || !vertical(previous, from)) {
                cost += handover;
                Shafts.Shaft shaft = lifts.shaftOf(from);
                if (shaft != null) cost += lifts.waitAt(shaft, from.y());
            }
            return cost;
        }
        double cost = railBlock;
        // No corner is charged on the first step or on leaving a lift; turns compares only the x
        // and z deltas.
        if (previous != null && !vertical(previous, from) && turns(previous, from, to)) {
            cost += corner;
        }
        return cost;
    }

    /** Whether a step between two nodes is vertical. */
    private static boolean vertical(NodePos a, NodePos b) {
        // A step that changes y together with x or z counts as rail.
        return a.x() == b.x() && a.z() == b.z() && a.y() != b.y();
    }

    private static boolean turns(NodePos a, NodePos b, NodePos c) {
        return b.x() - a.x() != c.x() - b.x() || b.z() - a.z() != c.z() - b.z();
    }
}

package io.github.velvonor.mc.servus.foundation.placement;

/**
 * Picks the edge of a face that a face-local hit sits nearest.
 */
public final class QuadrantDirection {

    /** The face's edges: north, east, south, west. */
    public enum Edge { NORTH, EAST, SOUTH, WEST }

    private QuadrantDirection() {}

    /** The face edge a face-local hit sits nearest; ties go to the earlier edge in {@link Edge} order. */
    public static Edge nearestEdge(double x, double z) {
        // Distances in Edge order: north at z=0, east at x=1, south at z=1, west at x=0.
        double[] distance = {z, 1.0 - x, 1.0 - z, x};
        int best = 0;
        for (int i = 1; i < distance.length; i++) {
            // Strict less-than keeps the earlier edge on ties, so the centre (0.5, 0.5) gives
            // NORTH.
            if (distance[i] < distance[best]) best = i;
        }
        return Edge.values()[best];
    }
}

package io.github.velvonor.mc.servus.foundation.logistics.duct;

/**
 * Resolves a point against the duct's boxes: the central body as {@link #CENTER}, an arm as its
 * side index (0 down … 5 east), or {@link #NONE} when no box contains it.
 */
public final class ArmHit {
    /** The central body. */
    public static final int CENTER = -1;
    /** Missed every box. */
    public static final int NONE = -2;

    private static final double EPSILON = 0.01;

    private ArmHit() {}

    public static int hit(
            double x, double y, double z,
            int centerRadius, int[] armRadius, int pose, int faces
    ) {
        DuctShapes.Box centre = DuctShapes.center(centerRadius, pose, faces, armRadius);
        // Arms are tested before the centre, so a point inside both resolves to the arm. Only
        // sides 0..5 with a positive radius count, and a shorter array simply has fewer arms.
        for (int side = 0; side < armRadius.length && side < 6; side++) {
            if (armRadius[side] > 0
                    && DuctShapes.arm(side, armRadius[side], centre, faces).contains(x, y, z, EPSILON)) {
                return side;
            }
        }
        // A point outside every arm is either in the centre body or a miss.
        return centre.contains(x, y, z, EPSILON) ? CENTER : NONE;
    }
}

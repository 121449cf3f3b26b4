package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * Part boxes and joint points (east-facing, Minecraft pixels, {@code [x1, y1, z1, x2, y2, z2]}) for the
 * beam-pump model.
 */
public final class BeamPumpParts {

    /** The base slab. */
    public static final float[] BASE = {1, 0, 1, 15, 2, 15};

    /** The socket box. */
    public static final float[] SOCKET = {0.5f, 2, 2.5f, 3.5f, 4, 5.5f};

    /** The post the beam pivots on. */
    public static final float[] POST = {7, 3, 3, 9, 12, 5};

    /** The beam at rest. */
    public static final float[] BEAM = {0.5f, 12, 3, 15.5f, 13.5f, 5};

    // -- beam pivot joint ------
    public static final float PIVOT_X = 8;
    /**
     * The pivot is the centre of the beam box: x (0.5+15.5)/2 = 8, y (12+13.5)/2 = 12.75, z
     * (3+5)/2 = 4.
     */
    public static final float PIVOT_Y = 12.75f;
    public static final float PIVOT_Z = 4;

    /** The x at which the rod hangs from the beam. */
    public static final float ROD_X = 2;
    /** The x at which the piston hangs from the beam. */
    public static final float PISTON_X = 12;

    /** The rod at rest (beam level). */
    public static final float[] ROD = {1.5f, 2.5f, 3.5f, 2.5f, 28.75f, 4.5f};

    /** Where the pumped fluid splashes out. */
    public static final float SPLASH_X = 2;
    /**
     * Under the rod: SPLASH_X equals ROD_X, and z 4 is the rod's centre (3.5 to 4.5).
     */
    public static final float SPLASH_Y = 4;
    public static final float SPLASH_Z = 4;

    /**
     * A holder of constants only, never instantiated.
     */
    private BeamPumpParts() {}
}

package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * The burner pump's own parts, as {@code [x1, y1, z1, x2, y2, z2]} boxes in pixels (east-facing).
 * Parts shared with the other beam pumps live in {@link BeamPumpParts}.
 */
public final class BurnerPumpParts {

    /** The firebox. */
    public static final float[] FIREBOX = {3, 2, 3, 13, 14, 13};

    /** The drum, split between the lower and the upper block. */
    public static final float[] DRUM_LOWER = {4, 14, 4, 12, 16, 12};
    /**
     * Both halves span 4 to 12 on x and z and meet at the block seam (top 16 below, bottom 0
     * above), so the drum reads as one piece 5 px tall.
     */
    public static final float[] DRUM_UPPER = {4, 0, 4, 12, 3, 12};

    /** The steam cylinder. */
    public static final float[] CYLINDER = {10, 3, 2.5f, 14, 9, 6.5f};

    /** The chimney. */
    public static final float[] CHIMNEY = {3, 3, 9, 6, 15, 12};

    /** The piston rod. */
    public static final float[] PISTON = {11.5f, 9, 3.5f, 12.5f, 12.75f, 4.5f};

    /** Where the smoke comes out, at the chimney mouth. */
    public static final float SMOKE_X = 4.5f;
    /**
     * These values place the smoke at the top centre of the chimney: x (3+6)/2 = 4.5, y 15, z
     * (9+12)/2 = 10.5, in upper-block pixels.
     */
    public static final float SMOKE_Y = 15;
    public static final float SMOKE_Z = 10.5f;

    /**
     * A holder of constants only, never instantiated.
     */
    private BurnerPumpParts() {}
}

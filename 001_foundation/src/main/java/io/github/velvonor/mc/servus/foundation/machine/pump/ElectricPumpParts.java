/*
 * Holds static geometry for the electric pump model in pixel units of a 16-unit block. It defines
 * boxes for the housing, motor, crank wheel, belt drive and fan grille, plus centre points and
 * radii for the turning parts. lowerParts and upperParts collect the fixed boxes of the two body
 * halves, borrowing the base and post from BeamPumpParts. The remaining constants are left for
 * callers to place one by one.
 */
package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * Model parts of the electric pump in pixel coordinates; boxes are
 * {@code {x0, y0, z0, x1, y1, z1}}.
 */
public final class ElectricPumpParts {

    public static final float[] HOUSING       = {   3,   2,  3,  13,  13, 13 };
    /**
     * Three bands, each 1.2 tall, at y 4, 7 and 10. They reach 0.4 beyond the housing on each side
     * (2.6 against 3, 13.4 against 13), so they stand out from it.
     */
    public static final float[][] WINDINGS    = {
            { 2.6f, 4.0f,  2.6f, 13.4f,  5.2f, 13.4f },
            { 2.6f, 7.0f,  2.6f, 13.4f,  8.2f, 13.4f },
            { 2.6f, 10.0f, 2.6f, 13.4f, 11.2f, 13.4f },
    };
    /**
     * Lies in front of the housing, from z 1.5 up to the housing face at z 3.
     */
    public static final float[] TERMINAL      = {   6,   8, 1.5f, 10, 11.5f,  3 };
    /**
     * Starts at y 13, where the housing ends, and reaches the top of the block.
     */
    public static final float[] MOTOR_CAP     = {   4,  13,  4,  12, 16,   12 };
    public static final float SPARK_X = 13.6f, SPARK_Y = 10.6f, SPARK_Z = 8;
    public static final float MOTOR_X = 13, MOTOR_Y = 3.2f;
    public static final float MOTOR_PULLEY_R = 0.9f;
    /**
     * Centred on the motor point: x 12.6 to 13.4 is 13 plus or minus 0.4, and y 2.8 to 3.6 is 3.2
     * plus or minus 0.4.
     */
    public static final float[] MOTOR_SHAFT   = { 12.6f, 2.8f, 12.6f, 13.4f, 3.6000001f, 13.5f };
    public static final float[] CAP           = {   4,   0,  4,  14,  2,    12 };
    public static final float[] POST_FOOT     = {   7,   2,  3,   9,  3,     5 };

    /**
     * The crank wheel turns about (12, 5), and the pin circles at PIN_R from that centre.
     */
    public static final float CRANK_X = 12, CRANK_Y = 5, CRANK_R = 3, PIN_R = 2;

    /**
     * Equals the crank centre plus or minus CRANK_R: x 12 ± 3 gives 9 to 15, and y 5 ± 3 gives 2
     * to 8.
     */
    public static final float[] WHEEL         = {   9,   2,  6,  15,  8,    8 };
    public static final float[] HUB           = { 11.1f, 4.1f, 5.8f, 12.9f, 5.9f, 8.2f };
    /** The hub, pulled in by 0.05 at both ends along z. */
    public static final float[] HUB_TURNED = { HUB[0], HUB[1], HUB[2] + 0.05f, HUB[3], HUB[4], HUB[5] - 0.05f };
    public static final float DEPTH_STEP = 0.005f;
    public static final int   SPOKES  = 6;
    /**
     * A single spoke from x 12.6 to 14.4, on one side of the crank centre, with its y centred on
     * CRANK_Y.
     */
    public static final float[] SPOKE         = { 12.6f, 4.7f, 6, 14.4f, 5.3f,   7.4f };
    public static final int RIM_SEGMENTS = 12;
    /**
     * Ends at x 15, the wheel's outer edge. Its z range is read from WHEEL, so it stays as deep as
     * the wheel.
     */
    public static final float[] RIM_SEGMENT   = { 14.4f, 4.2f, WHEEL[2], 15,  5.8f, WHEEL[5] };
    /**
     * Runs from the wheel's back face at z 8 to z 14.8 and is centred on (12, 5).
     */
    public static final float[] AXLE          = { 11.5f, 4.5f, WHEEL[5], 12.5f, 5.5f, 14.8f };
    /**
     * Centred on the crank point: (10.5 + 13.5) / 2 = 12 and (3.5 + 6.5) / 2 = 5.
     */
    public static final float[] BEARING        = { 10.5f, 3.5f, 10, 13.5f, 6.5f, 11.5f };
    public static final float[] BEARING_COLUMN = { 11, 2, 10.25f, 13, 3.5f, 11.25f };
    public static final float BELT_Z1 = 13.5f, BELT_Z2 = 14.5f, BELT_T = 0.4f;
    public static final float AXLE_PULLEY_R = 1.2f;
    /**
     * The crank centre plus or minus AXLE_PULLEY_R, 1.2, in x and y. Its z range is BELT_Z1 to
     * BELT_Z2.
     */
    public static final float[] AXLE_PULLEY   = { 10.8f, 3.8f, 13.5f, 13.2f, 6.2f, 14.5f };
    /**
     * The motor point (13, 3.2) plus or minus MOTOR_PULLEY_R, 0.9, in x and y. It shares the
     * belt's z range.
     */
    public static final float[] MOTOR_PULLEY  = { 12.1f, 2.3000002f, 13.5f, 13.9f, 4.1f, 14.5f };
    public static final float[] BELT          = {  7.8f,  0,   13.5f,  8.2f, 16,  14.5f };
    public static final float[] BELT_MARK         = {  7.75f, -.4f, 13.45f,  8.25f, .4f,   14.55f };
    public static final int BELT_ARC_SEGMENTS = 8;
    /**
     * The first two arguments repeat MOTOR_X and MOTOR_Y.
     */
    public static final BeltDrive DRIVE = new BeltDrive(13, 3.2f, 1.1f, 12, 21, 1.4000001f);

    /**
     * Its centre (14, 5) is the crank centre shifted by PIN_R along x.
     */
    public static final float[] PIN           = { 13.5f, 4.5f, 5,  14.5f, 5.5f, 6   };
    public static final float[] CON_ROD       = { 11.5f, 7,   5.1f, 12.5f, 12.75f, 5.9f };

    public static final float[] GRILLE_FRAME  = {  3,   2,   9,  4.5f,  8,   13   };
    public static final float[] GRILLE_BOX    = {  4.5f, 2,   9,  7,    8,   13   };
    public static final float FAN_X = 3.6f, FAN_Y = 5, FAN_Z = 11;
    /**
     * A plate 0.1 thick around FAN_X, centred on FAN_Y (3.2 to 6.8) and on FAN_Z (9.2 to 12.8).
     */
    public static final float[] FAN           = { 3.55f, 3.2f, 9.2f,  3.6499999f, 6.8f, 12.8f };

    private ElectricPumpParts() {}

    /** Boxes of the lower body. */
    public static float[][] lowerParts() {
        // A new outer array is built on each call, but the boxes inside it are the shared static
        // arrays, so writing into one changes that constant for every user.
        return new float[][] { BeamPumpParts.BASE, HOUSING, WINDINGS[0], WINDINGS[1], WINDINGS[2], TERMINAL, MOTOR_CAP, MOTOR_SHAFT };
    }

    /** Boxes of the upper body. */
    public static float[][] upperParts() {
        return new float[][] { CAP, POST_FOOT, BeamPumpParts.POST, GRILLE_FRAME, GRILLE_BOX, WHEEL, BEARING_COLUMN, BEARING };
    }
}

package io.github.velvonor.mc.servus.foundation.drive;

/**
 * The hand crank model, in sixteenths of a block, as plain {@code {x0,y0,z0,x1,y1,z1}} boxes.
 *
 * <ul>
 *   <li>{@link #FLANGE} - the mounting plate.</li>
 *   <li>{@link #BEARING} - the hub where the shaft meets the plate.</li>
 *   <li>{@link #SHAFT} - the axle passing through the bearing.</li>
 *   <li>{@link #ARM} - the crank arm rising off the shaft.</li>
 *   <li>{@link #HANDLE} - the grip at the end of the arm.</li>
 *   <li>{@link #MOUNT_SPACE} - the space taken by the mount.</li>
 *   <li>{@link #SWEEP_SPACE} - the volume the turning arm and grip swing through.</li>
 * </ul>
 */
public final class HandCrankParts {

    /**
     * Holds constants only.
     */
    private HandCrankParts() {
    }

    /** Rotation origin, fixed to the shaft centre. */
    public static final float AXIS_X = 8;
    /**
     * The shaft spans 7.25 to 8.75, centred on 8.
     */
    public static final float AXIS_Y = 8;

    /** Mounting plate {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] FLANGE = { 5, 5, 15, 11, 11, 16 };

    /** Bearing hub {@code {x0,y0,z0,x1,y1,z1}} where the shaft meets the plate. */
    public static final float[] BEARING = { 6.5f, 6.5f, 13, 9.5f, 9.5f, 15 };

    /** Shaft {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] SHAFT = { 7.25f, 7.25f, 11, 8.75f, 8.75f, 13 };

    /** Crank arm {@code {x0,y0,z0,x1,y1,z1}} rising off the shaft. */
    public static final float[] ARM = { 7, 7, 10, 9, 14, 11 };

    /** Turning grip {@code {x0,y0,z0,x1,y1,z1}} at the end of the arm. */
    public static final float[] HANDLE = { 7.5f, 12.5f, 6, 8.5f, 13.5f, 10 };

    /** The mount's footprint {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] MOUNT_SPACE = { 5, 5, 13, 11, 11, 16 };

    /** The turning footprint, swept round the shaft {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] SWEEP_SPACE = { 2, 2, 6, 14, 14, 13 };

    /** Every stationary part. */
    public static float[][] staticParts() {
        // Each call returns a new outer array over the shared boxes, so the boxes must not be
        // modified.
        return new float[][] { FLANGE, BEARING };
    }

    /** Every turning part. */
    public static float[][] turningParts() {
        return new float[][] { SHAFT, ARM, HANDLE };
    }

    /**
     * Hitbox for the collision and outline shapes: the mount plus the whole volume the turning parts sweep.
     */
    public static float[][] shapeParts() {
        return new float[][] { MOUNT_SPACE, SWEEP_SPACE };
    }
}

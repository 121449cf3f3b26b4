package io.github.velvonor.mc.servus.foundation.drive;

/**
 * The electric motor model, in sixteenths of a block, as plain {@code {x0,y0,z0,x1,y1,z1}} boxes.
 *
 * <ul>
 *   <li>{@link #FEET} - the base mounting feet.</li>
 *   <li>{@link #BODY} - the motor body.</li>
 *   <li>{@link #WINDINGS} - the coil bands on the body.</li>
 *   <li>{@link #TERMINAL} - the wiring terminal box on top.</li>
 *   <li>{@link #FRONT_PLATE} - the front mounting plate.</li>
 *   <li>{@link #GRILLE} - the ventilation grille at the back.</li>
 *   <li>{@link #SHAFT} - the output shaft.</li>
 *   <li>{@link #COUPLING} - the collar around the shaft, just outside the block.</li>
 *   <li>{@link #FAN} - the fan behind the grille.</li>
 * </ul>
 */
public final class ElectricMotorParts {

    /**
     * Holds constants only.
     */
    private ElectricMotorParts() {
    }

    /** Rotation origin, fixed to the shaft centre. */
    public static final float AXIS_X = 8;
    /**
     * The block centre. The shaft spans 7.25 to 8.75, centred on 8.
     */
    public static final float AXIS_Y = 8;

    /** Base {@code {x0,y0,z0,x1,y1,z1}} feet. */
    public static final float[] FEET = { 4, 0, 3, 12, 3, 13 };

    /** Body {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] BODY = { 3, 3, 2, 13, 13, 14.5f };

    /** Winding bands {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[][] WINDINGS = {
            { 2.6f, 2.6f, 4, 13.4f, 13.4f, 5.2f },
            { 2.6f, 2.6f, 7.4f, 13.4f, 13.4f, 8.6f },
            { 2.6f, 2.6f, 10.8f, 13.4f, 13.4f, 12 },
    };

    /** Wiring terminal box {@code {x0,y0,z0,x1,y1,z1}} on top of the body. */
    public static final float[] TERMINAL = { 6, 13, 8.8f, 10, 14.5f, 10.6f };

    /** Front mounting plate {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] FRONT_PLATE = { 5, 5, 1.5f, 11, 11, 2 };

    /** Ventilation grille {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] GRILLE = { 4, 4, 14.5f, 12, 12, 16 };

    /** Collar around the shaft {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] COUPLING = { 6, 6, -1, 10, 10, 0 };

    /** Output shaft between the block face and the plate {@code {x0,y0,z0,x1,y1,z1}}. */
    public static final float[] SHAFT = { 7.25f, 7.25f, 0.0f, 8.75f, 8.75f, 1.5f };

    /** Fan {@code {x0,y0,z0,x1,y1,z1}} behind the grille. */
    public static final float[] FAN = { 5.2f, 5.2f, 15.2f, 10.8f, 10.8f, 15.3f };

    /** Front-face spark anchor, off the shaft. */
    public static final float SPARK_X = 9.5f;
    /**
     * Spark point at 9.5, off the shaft (7.25 to 8.75) but still over the front plate (5 to 11).
     */
    public static final float SPARK_Y = 9.5f;
    /**
     * In front of the front plate, which starts at z 1.5.
     */
    public static final float SPARK_Z = 1.0f;

    /** Every stationary part. */
    public static float[][] staticParts() {
        // SHAFT, COUPLING and FAN are not in this list. Each call returns a new outer array over
        // the shared boxes, so the boxes must not be modified.
        return new float[][] { FEET, BODY, WINDINGS[0], WINDINGS[1], WINDINGS[2], TERMINAL, FRONT_PLATE, GRILLE };
    }

    /** Hitbox for the collision and outline shapes. */
    public static float[][] shapeParts() {
        // COUPLING lies at z -1 to 0, outside the block, so it stays out of the shape. FAN sits
        // inside GRILLE and adds nothing.
        return new float[][] { FEET, BODY, WINDINGS[0], WINDINGS[1], WINDINGS[2], TERMINAL, FRONT_PLATE, GRILLE, SHAFT };
    }
}

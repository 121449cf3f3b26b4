package io.github.velvonor.mc.servus.foundation.machine.mill;

/**
 * The Mill's model part boxes, in block pixels: a fixed base and housing, a wheel turning
 * about Y on top of the housing, and the hopper above it.
 */
public final class MillParts {

    /** The plinth, full block footprint. */
    public static final float[] BASE = {0F, 0F, 0F, 16F, 5F, 16F};

    /** The fixed housing on the base, under the wheel. */
    public static final float[] HOUSING = {1F, 5F, 1F, 15F, 10F, 15F};

    /** Both coordinates of the driveshaft axis. */
    public static final float AXIS_X = 8F;
    /**
     * Boxes here are {minX, minY, minZ, maxX, maxY, maxZ}. The axis is the block's centre, so
     * parts laid east of it can turn about Y.
     */
    public static final float AXIS_Z = 8F;

    /** Height the wheel sits at, on top of the housing. */
    public static final float WHEEL_Y = HOUSING[4];

    /** Depth step between stacked wheel parts, so no two faces lie in one plane. */
    public static final float DEPTH_STEP = 0.005F;

    /** Number of rim segments around the axis. */
    public static final int RIM_SEGMENTS = 12;

    /** One rim segment, laid east of the axis. */
    public static final float[] RIM_SEGMENT =
            {AXIS_X + 5.2F, WHEEL_Y, AXIS_Z - 1.8F, AXIS_X + 6.6F, WHEEL_Y + 1.5F, AXIS_Z + 1.8F};

    /** Number of spokes around the axis. */
    public static final int SPOKES = 6;

    /** One spoke, laid east of the axis. */
    public static final float[] SPOKE =
            {AXIS_X + 1.5F, WHEEL_Y, AXIS_Z - 0.4F, AXIS_X + 5.4F, WHEEL_Y + 1F, AXIS_Z + 0.4F};

    /** The hub on the axis. */
    public static final float[] HUB =
            {AXIS_X - 1.8F, WHEEL_Y, AXIS_Z - 1.8F, AXIS_X + 1.8F, WHEEL_Y + 2F, AXIS_Z + 1.8F};

    /** The hub with its top lowered slightly. */
    public static final float[] HUB_TURNED = {HUB[0], HUB[1], HUB[2], HUB[3], HUB[4] - 0.05F, HUB[5]};

    /** The hopper body over the hub. */
    public static final float[] HOPPER = {AXIS_X - 3.5F, HUB[4], AXIS_Z - 3.5F, AXIS_X + 3.5F, 15F, AXIS_Z + 3.5F};

    /** The hopper's rim at the top of the block. */
    public static final float[] HOPPER_RIM =
            {AXIS_X - 4F, 15F, AXIS_Z - 4F, AXIS_X + 4F, 16F, AXIS_Z + 4F};

    /** The out chute, sticking out of the north face. */
    public static final float[] CHUTE = {AXIS_X - 2F, 1.5F, -2F, AXIS_X + 2F, 4.5F, 0F};

    /** The space the wheel turns in, reaching out to the rim. */
    public static final float[] WHEEL_SPACE =
            {AXIS_X - 6.6F, WHEEL_Y, AXIS_Z - 6.6F, AXIS_X + 6.6F, RIM_SEGMENT[4],
                    AXIS_Z + 6.6F};

    private MillParts() {
    }

    /** The boxes that make up the block's shape. */
    public static float[][] shapeParts() {
        // The wheel parts are covered only by WHEEL_SPACE: x and z 1.4 to 14.6, y 10 to 11.5. The
        // chute is not listed; it lies at z -2 to 0, outside the block.
        return new float[][] {BASE, HOUSING, WHEEL_SPACE, HOPPER, HOPPER_RIM};
    }

    /**
     * One rim segment with its top lowered by {@code index} times {@link #DEPTH_STEP}.
     *
     * @param index number of depth steps to lower the top by
     */
    public static float[] rimSegment(final int index) {
        // Cloned, so lowering the top leaves the shared RIM_SEGMENT unchanged.
        final float[] part = RIM_SEGMENT.clone();
        // The top at 11.5 drops by one step per index: index 3 gives 11.5 - 0.015 = 11.485.
        part[4] -= index * DEPTH_STEP;
        return part;
    }
}

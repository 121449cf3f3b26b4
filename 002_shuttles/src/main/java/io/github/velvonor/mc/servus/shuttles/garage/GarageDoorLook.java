package io.github.velvonor.mc.servus.shuttles.garage;

/**
 * The slats of a rolling garage door, as pure maths.
 */
public final class GarageDoorLook {

    /** The doorway's frame, in model pixels. */
    public static final int DOOR_X0 = 2;
    public static final int DOOR_X1 = 14;
    public static final int DOOR_TOP = 12;
    /**
     * 8 slats of 1.5 pixels add up to DOOR_TOP, 12, so the lowered slats span the doorway height.
     */
    public static final int SLATS = 8;
    public static final float SLAT_HEIGHT = 1.5f;
    /** A sliver of daylight between slats, so closed reads like a shutter, not a wall. */
    public static final float SLAT_GAP = 0.1f;
    /** The slats' front and back planes, in model units. */
    public static final float SLAT_Z0 = 15.3f;
    public static final float SLAT_Z1 = 15.7f;
    public static final float SLAT_INSET = 0.05f;

    private GarageDoorLook() {
    }

    /**
     * The bottom of every slat for a door {@code openness} of the way up, as the model's
     * pixels (0 at the floor, 12 fully raised). A {@code NaN} bottom means that slat has
     * passed out of the doorway and is not drawn.
     */
    public static float[] slatBottoms(double openness) {
        double open = Math.clamp(openness, 0d, 1d);
        var bottoms = new float[SLATS];
        // The whole stack rises with openness. At 0.5, lowest is 0.05 + 6 = 6.05, giving bottoms
        // 6.05, 7.55, 9.05 and 10.55. Slat 4 at 12.05 and the slats above it are NaN.
        float lowest = SLAT_INSET + (float) (DOOR_TOP * open);

        for (int i = 0; i < SLATS; i++) {
            // Slat spacing is exactly SLAT_HEIGHT, so slats touch and no gap is left between them
            // here.
            float bottom = lowest + SLAT_HEIGHT * i;
            // Just under the top, so float error never leaves a slat sitting on the lintel.
            bottoms[i] = bottom < DOOR_TOP - 0.01f ? bottom : Float.NaN;
        }
        return bottoms;
    }
}

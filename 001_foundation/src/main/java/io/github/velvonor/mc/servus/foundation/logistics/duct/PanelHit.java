package io.github.velvonor.mc.servus.foundation.logistics.duct;

/** Which panel of a duct tile a hit point lies on. */
public final class PanelHit {

    public static final int NONE = -1;

    // tolerance for a hit point lying on a panel's surface.
    private static final double EPSILON = 0.01;

    private PanelHit() {
    }

    /**
     * Which face the point selects: the {@code clickedFace} if the point is on its panel, else the
     * first panel the point is on, else {@link #NONE}. A face with no panel is never selected.
     */
    public static int face(double x, double y, double z, int clickedFace, int solidMask, int hollowMask) {
        // The clicked face wins first, so a point on an edge shared by two panels picks the face
        // the player clicked. Indices outside 0..5 are ignored.
        if (clickedFace >= 0 && clickedFace < 6 && contains(clickedFace, x, y, z, solidMask, hollowMask)) {
            return clickedFace;
        }
        // Otherwise the lowest side index containing the point wins.
        for (int side = 0; side < 6; side++) {
            if (contains(side, x, y, z, solidMask, hollowMask)) {
                return side;
            }
        }
        return NONE;
    }

    private static boolean contains(int side, double x, double y, double z, int solidMask, int hollowMask) {
        boolean solid = (solidMask & (1 << side)) != 0;
        boolean hollow = (hollowMask & (1 << side)) != 0;
        if (!solid && !hollow) return false;
        // When a side is in both masks, the solid slab is tested, not the frame.
        for (DuctShapes.Box b : DuctShapes.panel(side, !solid)) {
            if (b.contains(x, y, z, EPSILON)) return true;
        }
        return false;
    }
}

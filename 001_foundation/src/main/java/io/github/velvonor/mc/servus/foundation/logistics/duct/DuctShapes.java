package io.github.velvonor.mc.servus.foundation.logistics.duct;

import java.util.List;

/** Pure geometry for the utility duct, in pixel units (0..16 per block). */
public final class DuctShapes {

    public static final int THIN_RADIUS = 2;
    public static final int THICK_RADIUS = 3;
    public static final int THICKEST_RADIUS = 4;

    /**
     * Side indices run 0..5; opposite sides differ only in the low bit, even being the
     * low-coordinate face. Bit 1 << side marks a side in an arm or panel mask.
     */
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int NORTH = 2;
    public static final int SOUTH = 3;
    public static final int WEST = 4;
    public static final int EAST = 5;

    // how much wider in radius a bundle's junction box is than its arms.
    public static final int JUNCTION_EXTRA = 1;

    // a LOW tube sits this far above the block floor.
    public static final float LIFT = 0.05f;

    public static final float RING_DEPTH = 1f;

    // a panel (solid or hollow) is this thick, flush with the block's face.
    public static final int PANEL_THICKNESS = 1;

    // the width of a hollow panel's frame; only the centre inside it is open.
    public static final int HOLE_EDGE = 4;

    /** An axis-aligned box in pixel units. */
    public record Box(float x0, float y0, float z0, float x1, float y1, float z1) {

        public boolean contains(double x, double y, double z) {
            return contains(x, y, z, 0.0);
        }

        /** Whether the point lies in this box grown by {@code tolerance} on every side. */
        public boolean contains(double x, double y, double z, double tolerance) {
            return x >= x0 - tolerance && x <= x1 + tolerance
                    && y >= y0 - tolerance && y <= y1 + tolerance
                    && z >= z0 - tolerance && z <= z1 + tolerance;
        }
    }

    private DuctShapes() {
    }

    // ---- the shape of one line ----

    /** Half-width of a line given how many lines share the cable. More lines, bigger cable. */
    public static int radius(int lineCount) {
        // Zero or negative counts fall through to the thin radius. For example, 1 gives 2, 2 gives
        // 3, and 4 or more gives 4.
        if (lineCount >= 3) return THICKEST_RADIUS;
        if (lineCount == 2) return THICK_RADIUS;
        return THIN_RADIUS;
    }

    /** True when arms run along more than one axis. */
    public static boolean isJunction(int armsMask) {
        int axes = 0;
        // Each two-bit mask is one axis pair: DOWN/UP, NORTH/SOUTH, WEST/EAST. A straight run or a
        // lone arm uses one axis, so it is not a junction.
        if ((armsMask & 0b000011) != 0) axes++;
        if ((armsMask & 0b001100) != 0) axes++;
        if ((armsMask & 0b110000) != 0) axes++;
        return axes > 1;
    }

    /** Radius of the junction box. Swells by {@link #JUNCTION_EXTRA} when a bundle of two or more
        lines meets at a junction; otherwise it keeps {@link #radius}. */
    public static int centerRadius(int lineCount, int armsMask) {
        int r = radius(lineCount);
        // For example, two lines at a junction give 3 + 1 = 4, and three give 5. A straight bundle
        // keeps 3 or 4.
        return lineCount >= 2 && isJunction(armsMask) ? r + JUNCTION_EXTRA : r;
    }

    /** Radius of a line's tube on a fitting. One line keeps the duct radius; a bundle steps up by one. */
    public static int fittingRadius(int lineCount) {
        // For example, one line stays 2, two lines give 4, and three give 5.
        return lineCount >= 2 ? radius(lineCount) + 1 : radius(lineCount);
    }

    /** The junction box at the default pose. */
    public static Box center(int radius) {
        return center(radius, 0);
    }

    /** One arm's own tube, pulled out of the default junction box. */
    public static Box arm(int side, int radius) {
        return arm(side, radius, center(radius), 0);
    }

    /** Per side, the radius for the number of lines whose arm mask includes that side.
        {@code 0} means no arm on that side. */
    public static int[] armRadii(int[] armMasks) {
        int[] radii = new int[6];
        for (int side = 0; side < 6; side++) {
            int lines = 0;
            // A null mask array counts as empty, so every side gets radius 0.
            for (int mask : armMasks == null ? new int[0] : armMasks) if ((mask & (1 << side)) != 0) lines++;
            radii[side] = lines == 0 ? 0 : radius(lines);
        }
        return radii;
    }

    /** The y a tube of this radius and height starts at: just above the floor when LOW,
        otherwise centred in the block. */
    public static float low(int radius, DuctPose.Height height) {
        // Centred means the tube spans 8 ± radius. Radius 3 gives y 5..11, or 0.05..6.05 when LOW.
        return height == DuctPose.Height.LOW ? LIFT : 8 - radius;
    }

    public static Box center(int radius, int pose) {
        float y = low(radius, DuctPose.height(pose));
        return new Box(8 - radius, y, 8 - radius, 8 + radius, y + 2 * radius, 8 + radius);
    }

    /** The junction box for a pose, widened vertically to cover every horizontal arm at the height
        its own face puts it. */
    public static Box center(int radius, int pose, int armMask, int[] armRadius) {
        Box own = center(radius, pose);
        float y0 = own.y0(), y1 = own.y1();
        // Only the horizontal sides NORTH..EAST can widen the box, and only those the array has. A
        // side with radius 0 or less has no arm.
        for (int s = NORTH; s <= EAST && s < armRadius.length; s++) {
            if (armRadius[s] <= 0) continue;
            float face = low(armRadius[s], DuctPose.faceHeight(armMask, s));
            y0 = Math.min(y0, face);
            y1 = Math.max(y1, face + 2 * armRadius[s]);
        }
        return new Box(own.x0(), y0, own.z0(), own.x1(), y1, own.z1());
    }

    /** One arm from the junction box to the block face, at the height its face asks for
        ({@code armMask}). */
    public static Box arm(int side, int armRadius, Box centre, int armMask) {
        int a = DuctPose.axisOf(side);
        boolean positive = DuctPose.isPositive(side);
        // The arm starts at the junction box's edge on its own side and ends at the block face, 0
        // or 16.
        float from = positive ? max(centre, a) : min(centre, a);
        float to = positive ? 16f : 0f;
        float face = low(armRadius, DuctPose.faceHeight(armMask, side));
        return armBox(a, from, to, armRadius, face, face + 2 * armRadius);
    }

    public static float min(Box b, int axis) {
        return switch (axis) {
            case 0 -> b.x0();
            case 1 -> b.y0();
            default -> b.z0();
        };
    }

    public static float max(Box b, int axis) {
        return switch (axis) {
            case 0 -> b.x1();
            case 1 -> b.y1();
            default -> b.z1();
        };
    }

    // the reach along the arm's axis is ordered with min/max, so an arm running either way
    // still yields a valid box.
    private static Box armBox(int a, float p0, float p1, int radius, float y0, float y1) {
        float[] min = {8 - radius, y0, 8 - radius};
        float[] max = {8 + radius, y1, 8 + radius};
        min[a] = Math.min(p0, p1);
        max[a] = Math.max(p0, p1);
        return new Box(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    // ---- the panes ----

    /** The boxes of a panel on the given face. A SOLID panel is one slab; a HOLLOW panel is a frame
        {@link #HOLE_EDGE} wide with the centre open. */
    public static List<Box> panel(int side, boolean hollow) {
        if (!hollow) return List.of(onSide(side, 0, 0, 16, 16));
        // With HOLE_EDGE 4 the frame is two full-width strips at 0..4 and 12..16, plus two side
        // pieces between them. That leaves 4..12 open on both axes.
        int lo = HOLE_EDGE, hi = 16 - HOLE_EDGE;
        return List.of(
                onSide(side, 0, 0, 16, lo),
                onSide(side, 0, hi, 16, 16),
                onSide(side, 0, lo, lo, hi),
                onSide(side, hi, lo, 16, hi));
    }

    /** A {@code PANEL_THICKNESS}-thick slab in the rectangle [a0,a1]×[b0,b1], flush with the
        block's face on the given side. */
    private static Box onSide(int side, float a0, float b0, float a1, float b1) {
        // Even sides lie at 0..1 and odd sides at 15..16.
        float far = (side & 1) == 0 ? 0f : 15f;
        float lo = far, hi = far + PANEL_THICKNESS;
        return switch (side) {
            // The rectangle maps to x/z for DOWN/UP, x/y for NORTH/SOUTH and y/z for WEST/EAST.
            case DOWN, UP -> new Box(a0, lo, b0, a1, hi, b1);
            case NORTH, SOUTH -> new Box(a0, b0, lo, a1, b1, hi);
            case WEST, EAST -> new Box(lo, a0, b0, hi, a1, b1);
            default -> throw new IllegalArgumentException("side " + side);
        };
    }
}

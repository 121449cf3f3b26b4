package io.github.velvonor.mc.servus.shuttles.rack;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure geometry and physics for climbing a heavy rack, free of any Minecraft-runtime type.
 * {@link RackClimbing} supplies the block grid and entity state.
 */
public final class RackClimb {
    /** Upward speed while holding against the rack. */
    public static final double CLIMB_SPEED = 0.2;
    /** Terminal downward slide speed while held against the rack. */
    public static final double SLIDE_SPEED = 0.15;
    /** Per-tick drag applied to vertical motion. */
    public static final double DRAG = 0.98;

    private RackClimb() {
    }

    /** An entity bounding box as plain edges. */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }

    /** One grid cell touched by the box, plus the horizontal direction it presses in. */
    public record Contact(int cellX, int cellY, int cellZ, int dx, int dz) {
    }

    /**
     * The cells a box touches on its four horizontal faces, within a collision tolerance, each with the direction
     * it presses in. Vertical contact does not count.
     */
    public static List<Contact> contacts(Box box, double tolerance) {
        var out = new ArrayList<Contact>();
        // integer cells spanned along an axis within the collision tolerance
        var rowMin = (int) Math.floor(box.minY() + tolerance);
        var rowMax = (int) Math.floor(box.maxY() - tolerance);
        // West presses against the cell's east face (+x); east against the cell's west face (-x).
        var colZMin = (int) Math.floor(box.minZ() + tolerance);
        var colZMax = (int) Math.floor(box.maxZ() - tolerance);
        var colXMin = (int) Math.floor(box.minX() + tolerance);
        var colXMax = (int) Math.floor(box.maxX() - tolerance);
        // Only faces lying on an integer plane can touch. For minX = 10.0005 the face is 10, and
        // the touched cell is x = 9.
        var west = boundary(box.minX(), tolerance);
        if (west != null) addColumn(out, west - 1, null, -1, 0, colZMin, colZMax, rowMin, rowMax);
        var east = boundary(box.maxX(), tolerance);
        if (east != null) addColumn(out, east, null, 1, 0, colZMin, colZMax, rowMin, rowMax);
        // geometric north is -z
        var north = boundary(box.minZ(), tolerance);
        if (north != null) addColumn(out, null, north - 1, 0, -1, colXMin, colXMax, rowMin, rowMax);
        // geometric south is +z
        var south = boundary(box.maxZ(), tolerance);
        if (south != null) addColumn(out, null, south, 0, 1, colXMin, colXMax, rowMin, rowMax);
        return out;
    }

    /** The integer face a coordinate lies on within tolerance, or {@code null} if it is off every face. */
    private static Integer boundary(double coordinate, double tolerance) {
        // Rounds to the nearest plane. 4.9995 maps to 5 at tolerance 0.001, while 4.5 is off every
        // face.
        var nearest = Math.round(coordinate);
        return Math.abs(coordinate - nearest) <= tolerance ? (int) nearest : null;
    }

    /**
     * Exactly one of fixedX and fixedZ is set, and the other axis runs over col. An inverted range
     * adds nothing.
     */
    private static void addColumn(List<Contact> out, Integer fixedX, Integer fixedZ, int dx, int dz,
                                  int colMin, int colMax, int rowMin, int rowMax) {
        for (var col = colMin; col <= colMax; col++) {
            for (var row = rowMin; row <= rowMax; row++) {
                var x = fixedX != null ? fixedX : col;
                var z = fixedZ != null ? fixedZ : col;
                out.add(new Contact(x, row, z, dx, dz));
            }
        }
    }

    /**
     * Whether a contact direction ({@code dx}, {@code dz}) is perpendicular to a rack's facing step, i.e. against
     * its left or right side rather than its front or back.
     */
    public static boolean isSide(int facingDx, int facingDz, int dx, int dz) {
        // A zero dot product means perpendicular. Facing north (0, -1) against a contact of (1, 0)
        // gives 0, so it is a side.
        return facingDx * dx + facingDz * dz == 0;
    }

    /**
     * The vertical motion while climbing: pushing against the rack rises at {@link #CLIMB_SPEED}, less gravity and
     * with {@link #DRAG}; otherwise a fall is capped at {@link #SLIDE_SPEED}, and held still while sneaking.
     */
    public static double verticalMotion(double vertical, boolean pushingAgainst, boolean sneaking, double gravity) {
        // Ignores the incoming vertical speed. With gravity 0.08, the result is (0.2 - 0.08) *
        // 0.98 = 0.1176 per tick.
        if (pushingAgainst) return (CLIMB_SPEED - gravity) * DRAG;
        // Only downward speed is capped, so upward motion passes through unchanged. Sneaking holds
        // position only while falling.
        var next = Math.max(vertical, -SLIDE_SPEED);
        if (next < 0.0 && sneaking) return 0.0;
        return next;
    }
}

package io.github.velvonor.mc.servus.foundation.machine.anchor;

import java.util.ArrayList;
import java.util.List;

/**
 * An anchor's loaded square: a radius and an offset from the own chunk. Radius 0
 * is the own chunk alone, 1 is 3x3, 2 is 5x5. The offset is clamped to the
 * radius, so the shifted square always keeps the own chunk.
 *
 * The class knows nothing of the block, the level or the ticket machinery: it is
 * the square, and everything that puts tickets on chunks and takes them back is
 * built against it.
 */
public record AnchorArea(int radius, int offsetX, int offsetZ) {

    /**
     * One of the four arrow buttons of the GUI. The ordinal travels as the button
     * id, so this order is part of the menu's wire contract.
     */
    public enum Shift {
        NORTH(0, -1), SOUTH(0, 1), EAST(1, 0), WEST(-1, 0);

        private final int dx;
        private final int dz;

        Shift(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        public int dx() {
            return dx;
        }

        public int dz() {
            return dz;
        }

        /**
         * The shift of a button id sent by the GUI, {@code null} for anything that
         * is not an arrow: a forged button id must fall through, not throw.
         */
        public static Shift byId(int id) {
            var values = values();
            // A negative id fails the range check too, so every out-of-range id gives null.
            return id >= 0 && id < values.length ? values[id] : null;
        }
    }

    public AnchorArea {
        // The radius is floored before the offsets are clamped, so a negative radius comes out as
        // 0 with both offsets forced to 0.
        radius = Math.max(0, radius);
        offsetX = clamp(offsetX, radius);
        offsetZ = clamp(offsetZ, radius);
    }

    /**
     * The upgrade count is used directly as the radius: 0, 1 and 2 upgrades give 1, 9 and 25
     * chunks.
     */
    public static AnchorArea of(int upgrades, int offsetX, int offsetZ) {
        return new AnchorArea(upgrades, offsetX, offsetZ);
    }

    private static int clamp(int offset, int radius) {
        return Math.max(-radius, Math.min(radius, offset));
    }

    /** Whether one chunk of the shift fits on the offset limit. */
    public boolean canShift(Shift shift) {
        // The check covers the resulting offset on both axes, so it stays within the same limit
        // the constructor clamps to.
        return Math.abs(offsetX + shift.dx()) <= radius
                && Math.abs(offsetZ + shift.dz()) <= radius;
    }

    /** The area one chunk over, or {@code this} when the limit stops the shift. */
    public AnchorArea shift(Shift shift) {
        if (!canShift(shift)) {
            return this;
        }
        return new AnchorArea(radius, offsetX + shift.dx(), offsetZ + shift.dz());
    }

    /** The chunks of the square on a side, the own chunk included. */
    public int side() {
        return 2 * radius + 1;
    }

    public int size() {
        return side() * side();
    }

    public int minX(int centreX) {
        return centreX + offsetX - radius;
    }

    public int maxX(int centreX) {
        return centreX + offsetX + radius;
    }

    public int minZ(int centreZ) {
        return centreZ + offsetZ - radius;
    }

    public int maxZ(int centreZ) {
        return centreZ + offsetZ + radius;
    }

    public boolean contains(int centreX, int centreZ, int x, int z) {
        return x >= minX(centreX) && x <= maxX(centreX)
                && z >= minZ(centreZ) && z <= maxZ(centreZ);
    }

    /**
     * Every chunk of the square as packed chunk longs, the own chunk included. It
     * never asks the config about the cap; clipping the square to what a team may
     * hold is the caller's decision.
     */
    public List<Long> chunks(int centreX, int centreZ) {
        var result = new ArrayList<Long>(size());
        // The list runs z by z, with x inner; it holds side() squared entries. For example, radius
        // 1 at centre (10, 5) with offsetX -1 gives x 8..10 and z 4..6.
        for (var z = minZ(centreZ); z <= maxZ(centreZ); z++) {
            for (var x = minX(centreX); x <= maxX(centreX); x++) {
                result.add(pack(x, z));
            }
        }
        return result;
    }

    /** Packs a chunk position into one long: x in the low, z in the high 32 bits. */
    public static long pack(int x, int z) {
        // The masks stop a negative x from sign-extending into the z half. For example, pack(-1,
        // 0) is 0x00000000FFFFFFFF, not -1.
        return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
    }

    public static int unpackX(long packed) {
        // The narrowing cast keeps the low 32 bits, so a negative x comes back with its sign.
        return (int) packed;
    }

    public static int unpackZ(long packed) {
        // After the shift the cast restores z's sign, so >>> and >> give the same result here.
        return (int) (packed >>> 32);
    }
}

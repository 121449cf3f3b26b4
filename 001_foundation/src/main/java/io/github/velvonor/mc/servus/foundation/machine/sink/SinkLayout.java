package io.github.velvonor.mc.servus.foundation.machine.sink;

import java.util.ArrayList;
import java.util.List;

/**
 * The Sink's eight parts as a 2x2x2 block, in pure bit math: the RIGHT bit shifts a part one block
 * sideways, the UP bit one block up and the BACK bit one block away from the front, all relative to
 * the controller and the block's facing.
 */
public final class SinkLayout {
    public static final int PARTS = 8;

    // Bit masks for each offset.
    public static final int RIGHT = 1;
    public static final int UP = 2;
    public static final int BACK = 4;

    public static final int CONTROLLER = 0;

    /** Parts of the top layer; Chimney columns are searched above these. */
    private static final List<Integer> TOP_PARTS = List.of(2, 3, 6, 7);

    /** Parts of the front layer: every part with the BACK bit clear. */
    private static final List<Integer> FRONT_PARTS = List.of(0, 1, 2, 3);

    private SinkLayout() {}

    /** A block offset. */
    public record Vec(int x, int y, int z) {
        public Vec plus(Vec other) {
            return new Vec(x + other.x, y + other.y, z + other.z);
        }

        public Vec minus(Vec other) {
            return new Vec(x - other.x, y - other.y, z - other.z);
        }
    }

    /**
     * Where a part sits relative to the controller; {@code (fx, fz)} is the horizontal facing unit.
     */
    public static Vec offset(int part, int fx, int fz) {
        // Both checks run first, so bad input throws instead of yielding a wrong offset.
        checkPart(part);
        checkFacing(fx, fz);
        int x = 0;
        int y = 0;
        int z = 0;
        // RIGHT turns the facing a quarter: facing (1, 0) gives an x, z offset of (0, -1), and
        // facing (0, 1) gives (1, 0).
        if ((part & RIGHT) != 0) {
            x += fz;
            z -= fx;
        }
        if ((part & UP) != 0) {
            y += 1;
        }
        // BACK steps against the facing. Example: part 7 with facing (1, 0) sits at (-1, 1, -1).
        if ((part & BACK) != 0) {
            x -= fx;
            z -= fz;
        }
        return new Vec(x, y, z);
    }

    /** The controller position implied by seeing part {@code part} at the given position. */
    public static Vec controllerOf(int x, int y, int z, int fx, int fz, int part) {
        // The inverse of offset: the part's offset is subtracted from where the part was seen.
        return new Vec(x, y, z).minus(offset(part, fx, fz));
    }

    /** The controller positions implied by a part seen at the given position, one per front part. */
    public static List<Vec> candidates(int x, int y, int z, int fx, int fz) {
        List<Vec> result = new ArrayList<>(FRONT_PARTS.size());
        // Only front parts are tried, so exactly four candidates come back.
        for (int part : FRONT_PARTS) {
            result.add(controllerOf(x, y, z, fx, fz, part));
        }
        return result;
    }

    public static List<Integer> topParts() {
        return TOP_PARTS;
    }

    public static List<Integer> frontParts() {
        return FRONT_PARTS;
    }

    /** Whether a part is in the top layer. */
    public static boolean isTop(int part) {
        checkPart(part);
        return (part & UP) != 0;
    }

    /** Whether a part is in the front layer. */
    public static boolean isFront(int part) {
        checkPart(part);
        return (part & BACK) == 0;
    }

    private static void checkPart(int part) {
        if (part < 0 || part >= PARTS) {
            throw new IllegalArgumentException("No Sink part " + part);
        }
    }

    /** Accepts only the four horizontal unit facings: exactly one nonzero component. */
    private static void checkFacing(int fx, int fz) {
        // Rejects diagonals and zero: both (1, 1) and (0, 0) throw.
        if (Math.abs(fx) + Math.abs(fz) != 1) {
            throw new IllegalArgumentException("Not a horizontal facing: " + fx + ", " + fz);
        }
    }
}

package io.github.velvonor.mc.servus.foundation.side;

import java.util.Arrays;

/**
 * The fluid rule of each {@link RelativeSide}: 0 off, 1 every tank, n ≥ 2 only tank n − 2.
 * Sides start on every tank; a locked side stays off.
 */
public final class FluidSides {
    private static final int SIDES = RelativeSide.values().length;
    private static final int ALL = 1;

    private final int tanks;
    private final int[] values = new int[SIDES];
    private final boolean[] locked = new boolean[SIDES];

    public FluidSides(int tanks) {
        this.tanks = tanks;
        Arrays.fill(values, ALL);
    }

    /** Closes a side for fluids for good. */
    public void lock(RelativeSide side) {
        values[side.ordinal()] = 0;
        locked[side.ordinal()] = true;
    }

    public boolean isLocked(RelativeSide side) {
        return locked[side.ordinal()];
    }

    public int value(RelativeSide side) {
        return values[side.ordinal()];
    }

    /** Ignored for a locked side or a value outside 0 .. tanks + 1. */
    public void set(RelativeSide side, int value) {
        if (!locked[side.ordinal()] && value >= 0 && value < tanks + 2) {
            values[side.ordinal()] = value;
        }
    }

    /** Off → every tank → each tank in turn → off; returns the new value. */
    public int cycle(RelativeSide side) {
        if (!locked[side.ordinal()]) {
            values[side.ordinal()] = (values[side.ordinal()] + 1) % (tanks + 2);
        }
        return values[side.ordinal()];
    }

    /** Whether {@code side} lets tank {@code tank} through. */
    public boolean exposes(RelativeSide side, int tank) {
        int value = values[side.ordinal()];
        return value == ALL || value == tank + 2;
    }

    public boolean isDefault() {
        for (int i = 0; i < SIDES; i++) {
            if (values[i] != (locked[i] ? 0 : ALL)) {
                return false;
            }
        }
        return true;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[SIDES];
        for (int i = 0; i < SIDES; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Restores the values written by {@link #toBytes}; null keeps the current ones. */
    public void fromBytes(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        for (int i = 0; i < Math.min(bytes.length, SIDES); i++) {
            set(RelativeSide.byOrdinal(i), bytes[i]);
        }
    }
}

package io.github.velvonor.mc.servus.foundation.placement;

import java.util.OptionalInt;

/**
 * The axis bookkeeping of the straight-run assist. Faces and sides are the vanilla 0..5 direction ordinals; the
 * axis index is ordinal / 2: y=0, z=1, x=2.
 */
public final class StraightAxis {

    private StraightAxis() {}

    /**
     * The side a hit extends a part's run toward, or empty when no connected side is set, the connected sides do
     * not lie on one axis, or the clicked face lies on that axis. The hit offset along the run's axis picks the
     * negative (below 0.5) or positive side.
     */
    public static OptionalInt along(int connections, int face, double hitX, double hitY, double hitZ) {
        int axis = -1;
        for (int side = 0; side < 6; side++) {
            // Bit n of connections stands for side ordinal n.
            if ((connections & (1 << side)) == 0) continue;
            // Connected sides on two axes mean no single straight run, so the result is empty.
            if (axis >= 0 && axis != axis(side)) return OptionalInt.empty();
            axis = axis(side);
        }
        // A face on the run's own axis gives empty. Only faces across the axis choose an end by
        // offset.
        if (axis < 0 || axis == axis(face)) return OptionalInt.empty();
        double along = switch (axis) {
            case 0 -> hitY;
            case 1 -> hitZ;
            default -> hitX;
        };
        int negative = axis * 2;
        // For example, on axis 2 a hitX of 0.7 gives 5 (east) and a hitX of 0.2 gives 4 (west).
        return OptionalInt.of(along >= 0.5 ? negative + 1 : negative);
    }

    /** The axis a face or side ordinal (0..5) runs along: down/up 0, north/south 1, west/east 2. */
    private static int axis(int side) {
        return side / 2;
    }
}

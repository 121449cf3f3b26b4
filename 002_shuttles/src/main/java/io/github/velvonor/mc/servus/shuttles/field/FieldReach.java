package io.github.velvonor.mc.servus.shuttles.field;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * From the rails out to the plots they can reach.
 */
public final class FieldReach {
    /**
     * Clockwise order, so (d + 1) % 4 and (d + 3) % 4 are always the two perpendiculars of d.
     */
    private static final int[][] STEPS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    private FieldReach() {
    }

    /**
     * The open candidate plots reached from the rails: from each rail, along every direction not
     * blocked by another rail, up to {@code radius} plots out until the first closed plot, and from
     * each of those sideways the same way in the rail's free perpendicular directions.
     */
    public static Set<FieldPos> connected(Collection<FieldPos> rails, Set<FieldPos> candidates,
                                          Predicate<FieldPos> open, int radius) {
        Set<FieldPos> railSet = new HashSet<>(rails);
        Set<FieldPos> reached = new LinkedHashSet<>();
        // A plot counts only if it is a candidate and also open.
        Predicate<FieldPos> openCandidate = plot -> candidates.contains(plot) && open.test(plot);
        for (FieldPos rail : rails) {
            boolean[] free = new boolean[STEPS.length];
            for (int d = 0; d < STEPS.length; d++) {
                // A direction is blocked when the very next position is another rail, so rails in
                // a line never reach along each other.
                free[d] = !railSet.contains(step(rail, d, 1));
            }
            for (int d = 0; d < STEPS.length; d++) {
                if (!free[d]) {
                    continue;
                }
                // A radius of 0 or less reaches nothing. All lanes stay on the rail's y.
                for (int i = 1; i <= radius; i++) {
                    FieldPos out = step(rail, d, i);
                    if (!openCandidate.test(out)) {
                        break; // The lane ends at the first plot that is not open.
                    }
                    reached.add(out);
                    for (int turn : new int[]{(d + 1) % 4, (d + 3) % 4}) {
                        // Side lanes use the rail's free flags, not the flags of the out plot.
                        if (free[turn]) {
                            for (int j = 1; j <= radius; j++) {
                                FieldPos corner = step(out, turn, j);
                                // A side lane also ends at its first plot that is not open.
                                if (!openCandidate.test(corner)) {
                                    break;
                                }
                                reached.add(corner);
                            }
                        }
                    }
                }
            }
        }
        return reached;
    }

    private static FieldPos step(FieldPos from, int direction, int distance) {
        return new FieldPos(from.x() + STEPS[direction][0] * distance, from.y(),
            from.z() + STEPS[direction][1] * distance);
    }
}

package io.github.velvonor.mc.servus.foundation.placement;

import java.util.Optional;
import java.util.function.Predicate;

/**
 * The reach walk of the sneak-placement assists: hop cell by cell along the placing direction until the first cell
 * that is not a run, then test that cell for placement. Pure so the walk is testable without a world — cells are
 * integer triples, the predicates decide run membership and placeability.
 */
public final class RunWalk {

    /** One block position of the level's grid. */
    public record Cell(int x, int y, int z) {

        /** The cell {@code steps} hops along {@code dir}. */
        public Cell plus(Cell dir, int steps) {
            return new Cell(x + dir.x * steps, y + dir.y * steps, z + dir.z * steps);
        }
    }

    private RunWalk() {}

    /**
     * Every step {@code 1..maxReach} along {@code dir} from {@code start} checks {@code isRun}; the first non-run
     * cell is returned if {@code mayPlace} accepts it. Empty when that cell is rejected or the reach runs out first.
     */
    public static Optional<Cell> walk(Cell start, Cell dir, Predicate<Cell> isRun, Predicate<Cell> mayPlace,
            int maxReach) {
        // Step 0, the start itself, is never tested. A maxReach of 0 or less always gives empty.
        for (int step = 1; step <= maxReach; step++) {
            Cell cell = start.plus(dir, step);
            if (!isRun.test(cell)) {
                // Only the first non-run cell counts, and a rejected cell ends the walk. For
                // example, runs at x=1,2 from x=0 along +x test x=3.
                return mayPlace.test(cell) ? Optional.of(cell) : Optional.empty();
            }
        }
        return Optional.empty();
    }
}

package io.github.velvonor.mc.servus.shuttles.shuttle.module.build;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The BOLTS step: bolts are tightened one at a time in order; a click near the pending
 *  one tightens it, and all of them down is the step done. A click far from the pending
 *  bolt is refused. */
public final class BoltBoard {
    /** A click within this many cells tightens the pending bolt. */
    public static final int RADIUS = 5;
    /**
     * Bolts keep this many cells from each board edge; on a 100-wide board x falls in 8..91.
     */
    private static final int MARGIN = 8;
    private static final int MIN_DISTANCE = 14;
    private static final int TRIES = 60;

    private final List<Spot> spots;
    private int tightened;

    public BoltBoard(long seed, int count, int width, int height) {
        Random random = new Random(seed);
        List<Spot> placed = new ArrayList<>();
        // Never below 1, so nextInt always gets a valid bound; a board narrower than two margins
        // puts every bolt at x = MARGIN.
        int spanX = Math.max(1, width - 2 * MARGIN);
        int spanY = Math.max(1, height - 2 * MARGIN);
        // A count below 1 still places one bolt.
        for (int i = 0; i < Math.max(1, count); i++) {
            Spot best = null;
            for (int attempt = 0; attempt < TRIES; attempt++) {
                Spot candidate = new Spot(MARGIN + random.nextInt(spanX), MARGIN + random.nextInt(spanY));
                // Kept even when it fails the spacing test, so after TRIES misses a bolt may sit
                // closer than MIN_DISTANCE.
                best = candidate;
                if (clear(placed, candidate)) break;
            }
            placed.add(best);
        }
        this.spots = List.copyOf(placed);
    }

    private static boolean clear(List<Spot> placed, Spot candidate) {
        for (Spot spot : placed) {
            if (spot.near(candidate.x(), candidate.y(), MIN_DISTANCE)) return false;
        }
        return true;
    }

    public List<Spot> spots() { return spots; }

    public int tightened() { return tightened; }

    /** The click: accepted near the pending bolt, refused everywhere else. */
    public boolean click(int x, int y) {
        // done() is checked first so the pending index never runs past the last spot.
        if (done() || !spots.get(tightened).near(x, y, RADIUS)) return false;
        tightened++;
        return true;
    }

    public boolean done() { return tightened >= spots.size(); }
}

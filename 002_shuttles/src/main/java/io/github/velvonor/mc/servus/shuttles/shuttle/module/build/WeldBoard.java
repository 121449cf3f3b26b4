package io.github.velvonor.mc.servus.shuttles.shuttle.module.build;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The WELD step: sine-wave seams, each covered by dragging along it, one after the
 *  other. A seam counts as done once most of its points are covered, not all of them.
 *  Covered points are set by this board alone. */
public final class WeldBoard {
    /** A drag within this many cells of a seam point covers it. */
    public static final int RADIUS = 6;
    /** Fraction of a seam that must be covered before the next one appears. */
    public static final double DONE_SHARE = 0.9;

    private static final int POINTS = 24;
    private static final int MARGIN = 10;

    private final List<List<Spot>> seams;
    private final List<boolean[]> welded;
    private int current;

    public WeldBoard(long seed, int count, int width, int height) {
        Random random = new Random(seed);
        int n = Math.max(1, count);
        List<List<Spot>> lines = new ArrayList<>();
        for (int s = 0; s < n; s++) {
            // Seams spread evenly down the plate; height 100 with three seams gives base lines 25,
            // 50 and 75.
            int baseY = height * (s + 1) / (n + 1);
            // The swing is capped at half the gap between base lines, so neighbouring seams cannot
            // cross; height 100, three seams caps it at 12.5, under the random 6..11.
            double amplitude = Math.min(height / (2.0 * (n + 1)), 6 + random.nextInt(6));
            double phase = random.nextDouble() * Math.PI * 2;
            double waves = 1 + random.nextDouble(); // 1..2 full swings across the plate
            List<Spot> points = new ArrayList<>();
            for (int i = 0; i < POINTS; i++) {
                double t = i / (double) (POINTS - 1);
                // Points run evenly from MARGIN to width - MARGIN; width 100 gives x from 10 to
                // 90.
                int x = MARGIN + (int) Math.round(t * Math.max(1, width - 2 * MARGIN));
                int y = baseY + (int) Math.round(amplitude * Math.sin(phase + t * waves * Math.PI * 2));
                points.add(new Spot(x, y));
            }
            lines.add(List.copyOf(points));
        }
        this.seams = List.copyOf(lines);
        this.welded = new ArrayList<>();
        // One mark array per seam, all points starting uncovered.
        for (int s = 0; s < n; s++) welded.add(new boolean[POINTS]);
    }

    public List<List<Spot>> seams() { return seams; }

    public int current() { return current; }

    public boolean welded(int seam, int point) {
        // Seams before the current one read as fully welded whatever their marks say.
        return seam < current || welded.get(seam)[point];
    }

    /** The drag: accepted only where the weld runs along the current seam. */
    public boolean cover(int x, int y) {
        if (done()) return false;
        List<Spot> points = seams.get(current);
        boolean[] marks = welded.get(current);
        boolean any = false;
        for (int i = 0; i < points.size(); i++) {
            // Points already covered are skipped, so the return reports new coverage only.
            if (!marks[i] && points.get(i).near(x, y, RADIUS)) {
                marks[i] = true;
                any = true;
            }
        }
        // 0.9 of 24 points is 21.6, so the 22nd covered point moves on to the next seam in the
        // same drag.
        if (share(marks) >= DONE_SHARE) current++;
        return any;
    }

    private static double share(boolean[] marks) {
        int count = 0;
        for (boolean mark : marks) if (mark) count++;
        return count / (double) marks.length;
    }

    public boolean done() { return current >= seams.size(); }
}

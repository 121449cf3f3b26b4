package io.github.velvonor.mc.servus.shuttles.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The plots and boxes around a field's rails.
 */
public final class FieldStrip {
    private FieldStrip() {
    }

    /**
     * A box, min inclusive and max exclusive on every axis.
     */
    public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public boolean contains(int x, int y, int z) {
            return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
        }
    }

    /**
     * Every non-rail position within {@code radius} of a rail, on that rail's level.
     */
    public static Set<FieldPos> plots(Collection<FieldPos> rails, int radius) {
        // Each rail covers a square, so a lone rail with radius 1 yields 8 plots. Overlapping
        // squares collapse in the set.
        Set<FieldPos> railSet = new HashSet<>(rails);
        Set<FieldPos> plots = new LinkedHashSet<>();
        for (FieldPos rail : rails) {
            // A negative radius yields no plots.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    FieldPos plot = new FieldPos(rail.x() + dx, rail.y(), rail.z() + dz);
                    if (railSet.contains(plot)) {
                        continue;
                    }
                    plots.add(plot);
                }
            }
        }
        return plots;
    }

    /**
     * One box per contiguous x-run of rails in each row (same y and z), widened by {@code radius}
     * on x and z and covering the level just below the rails.
     */
    public static List<Box> boxes(Collection<FieldPos> rails, int radius) {
        // Rows keyed by y in the high 32 bits and z in the low 32 bits.
        Map<Long, List<Integer>> rows = new TreeMap<>();
        for (FieldPos rail : rails) {
            // z is masked to 32 bits so a negative z does not sign-extend over the y bits.
            long row = ((long) rail.y() << 32) | (rail.z() & 0xFFFFFFFFL);
            rows.computeIfAbsent(row, key -> new ArrayList<>()).add(rail.x());
        }
        List<Box> boxes = new ArrayList<>();
        for (Map.Entry<Long, List<Integer>> entry : rows.entrySet()) {
            int y = (int) (entry.getKey() >> 32);
            // Narrowing back to int restores a negative z from its low 32 bits.
            int z = (int) (long) entry.getKey();
            List<Integer> xs = entry.getValue();
            xs.sort(Integer::compare);
            // One box per CONTIGUOUS x-run of the row, so gaps in a row are not covered.
            int start = xs.get(0);
            int previous = start;
            // Runs one past the end so the last run is always flushed as a box.
            for (int i = 1; i <= xs.size(); i++) {
                // A repeated x also ends the run, so duplicates produce overlapping boxes.
                if (i < xs.size() && xs.get(i) == previous + 1) {
                    previous = xs.get(i);
                } else {
                    // Example: rails at x 3–5, y 64, z 10, radius 2 give x 1–8, y 63–64, z 8–13.
                    // Only y 63 lies inside the box.
                    boxes.add(new Box(start - radius, y - 1, z - radius,
                        previous + radius + 1, y, z + radius + 1));
                    if (i < xs.size()) {
                        start = xs.get(i);
                        previous = start;
                    }
                }
            }
        }
        return boxes;
    }
}

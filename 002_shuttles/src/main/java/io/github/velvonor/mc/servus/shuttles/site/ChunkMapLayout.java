package io.github.velvonor.mc.servus.shuttles.site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The map's cell arrangement, pure for tests: the chunks scaled to fill the canvas,
 *  cell = box / bounding box, clamped to MIN_CELL..MAX_CELL. A set spanning more chunks
 *  than the box fits is cropped around its home instead of leaving the canvas. */
public final class ChunkMapLayout {
    public static final int MIN_CELL = 2;
    public static final int MAX_CELL = 10;

    /** One drawn chunk, canvas pixels plus whether it is the home chunk. */
    public record Cell(int x, int y, boolean home) {}

    /** A laid-out board: chunk size and cell origins, canvas-centred. */
    public record Layout(int cell, List<Cell> cells) {}

    private ChunkMapLayout() {}

    /**
     * @param chunks the chunks to draw
     * @param home always part of the board
     * @param box the canvas side length
     */
    public static Layout layout(Collection<Long> chunks, long home, int box) {
        int homeX = SiteChunks.x(home), homeZ = SiteChunks.z(home);
        // Bounds start at home, so home always lies inside the box even when chunks is empty.
        int minX = homeX, maxX = homeX, minZ = homeZ, maxZ = homeZ;
        for (long key : chunks) {
            minX = Math.min(minX, SiteChunks.x(key));
            maxX = Math.max(maxX, SiteChunks.x(key));
            minZ = Math.min(minZ, SiteChunks.z(key));
            maxZ = Math.max(maxZ, SiteChunks.z(key));
        }
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        // Box 100 over 30 chunks gives 3 pixels; over 5 chunks gives 20, clamped to 10.
        int cell = Math.max(MIN_CELL, Math.min(MAX_CELL, box / Math.max(width, depth)));
        // Smaller than the span only when the cell hit MIN_CELL: box 100 over 80 chunks gives cell
        // 2 and fit 50.
        int fit = Math.max(1, box / cell);
        // The crop keeps fit columns with home in the middle, 25 columns in from the left when fit
        // is 50.
        if (width > fit) { minX = homeX - fit / 2; width = fit; }
        if (depth > fit) { minZ = homeZ - fit / 2; depth = fit; }
        // Centres the board; box 100, seven columns of 10 gives offset 15.
        int offsetX = (box - width * cell) / 2;
        int offsetY = (box - depth * cell) / 2;
        List<Cell> cells = new ArrayList<>();
        boolean homeDrawn = false;
        for (long key : chunks) {
            int column = SiteChunks.x(key) - minX;
            int row = SiteChunks.z(key) - minZ;
            // Chunks outside the crop are not drawn.
            if (column < 0 || column >= width || row < 0 || row >= depth) continue;
            boolean isHome = key == home;
            homeDrawn |= isHome;
            cells.add(new Cell(offsetX + column * cell, offsetY + row * cell, isHome));
        }
        // Home is drawn even when chunks does not contain it.
        if (!homeDrawn) {
            cells.add(new Cell(offsetX + (homeX - minX) * cell, offsetY + (homeZ - minZ) * cell, true));
        }
        return new Layout(cell, cells);
    }
}

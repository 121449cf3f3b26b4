package io.github.velvonor.mc.servus.shuttles.shuttle.module.build;

/** A point on a hand-build board, in board cells. */
public record Spot(int x, int y) {
    /** Whether the given point lies within {@code radius} cells of this one. */
    public boolean near(int x, int y, int radius) {
        int dx = x - this.x;
        int dy = y - this.y;
        return dx * dx + dy * dy <= radius * radius;
    }
}

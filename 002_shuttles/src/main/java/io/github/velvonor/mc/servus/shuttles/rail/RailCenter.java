package io.github.velvonor.mc.servus.shuttles.rail;

/**
 * The shape a rail joint takes from its present neighbours: three or more is a cross, two
 * adjacent is a curve, anything else is straight.
 *
 * <p>{@code rotation} is a clockwise quarter-turn (0/90/180/270): a curve at 0 joins north and
 * east, a straight at 0 runs north-south and at 90 east-west. The cross always has rotation 0.
 */
public record RailCenter(RailCenter.Shape shape, int rotation) {
    public enum Shape { STRAIGHT, CURVE, CROSS }

    public static RailCenter of(boolean north, boolean east, boolean south, boolean west) {
        int sides = (north ? 1 : 0) + (east ? 1 : 0) + (south ? 1 : 0) + (west ? 1 : 0);
        if (sides >= 3) {
            return new RailCenter(Shape.CROSS, 0);
        }
        // With two arms, north != south means one north-south arm and one east-west arm. Opposite
        // pairs fall through to straight.
        if (sides == 2 && north != south) {
            // North and west gives 270, south and west gives 180.
            return new RailCenter(Shape.CURVE, north ? (east ? 0 : 270) : (east ? 90 : 180));
        }
        // This also covers zero or one arm. A single east or west arm gives 90.
        return new RailCenter(Shape.STRAIGHT, east || west ? 90 : 0);
    }
}

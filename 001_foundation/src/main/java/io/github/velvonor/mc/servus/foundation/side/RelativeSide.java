package io.github.velvonor.mc.servus.foundation.side;

import io.github.velvonor.mc.servus.foundation.graph.Side;

/**
 * A face named relative to a block's facing, as a player standing in front of the block sees it:
 * for a block facing north, west is its right.
 */
public enum RelativeSide {
    FRONT,
    BACK,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    private static final RelativeSide[] VALUES = values();

    public static RelativeSide byOrdinal(int ordinal) {
        return VALUES[ordinal];
    }

    /** The relative name of the absolute face {@code side} on a block facing {@code facing}. */
    public static RelativeSide fromSide(Side facing, Side side) {
        if (side == Side.UP) {
            return facing == Side.UP ? FRONT : facing == Side.DOWN ? BACK : TOP;
        }
        if (side == Side.DOWN) {
            return facing == Side.DOWN ? FRONT : facing == Side.UP ? BACK : BOTTOM;
        }
        // A block facing up or down turns its horizontal faces as if it faced north.
        Side front = facing == Side.UP || facing == Side.DOWN ? Side.NORTH : facing;
        if (side == front) {
            return FRONT;
        }
        if (side == front.opposite()) {
            return BACK;
        }
        // The viewer looks at the front, so the block's right is the viewer's right.
        return side == clockwise(front) ? LEFT : RIGHT;
    }

    /** The absolute face this relative side names on a block facing {@code facing}. */
    public Side toSide(Side facing) {
        for (Side side : Side.ALL) {
            if (fromSide(facing, side) == this) {
                return side;
            }
        }
        return facing;
    }

    private static Side clockwise(Side side) {
        return switch (side) {
            case NORTH -> Side.EAST;
            case EAST -> Side.SOUTH;
            case SOUTH -> Side.WEST;
            default -> Side.NORTH;
        };
    }
}

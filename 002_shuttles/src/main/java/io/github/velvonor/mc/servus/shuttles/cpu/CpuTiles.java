package io.github.velvonor.mc.servus.shuttles.cpu;

import io.github.velvonor.mc.servus.foundation.graph.Side;

/**
 * The tile a CPU face shows at a given part.
 */
public final class CpuTiles {

    private CpuTiles() {}

    /**
     * The tile name at part seen from face: "tile_c" when the part is not on that face or touches none of its
     * edges, otherwise "tile_" with t or b for the top or bottom edge and l or r for the left or right edge.
     */
    public static String tile(int part, Side face) {
        CpuShape.Vec at = CpuShape.offset(part);
        // A part not on the viewed face shows the plain centre tile.
        if (!onBoundary(at, face)) return "tile_c";

        // The array order is left, right, top, bottom, so the indices below must follow it.
        Side[] texture = textureSides(face);
        boolean top = onBoundary(at, texture[2]);
        boolean bottom = onBoundary(at, texture[3]);
        boolean left = onBoundary(at, texture[0]);
        boolean right = onBoundary(at, texture[1]);
        StringBuilder name = new StringBuilder("tile_");
        // On a 3-wide cube a part cannot touch both opposite edges. The else chains just keep one
        // letter per axis.
        if (top) name.append('t');
        else if (bottom) name.append('b');
        if (left) name.append('l');
        else if (right) name.append('r');
        // A part in the middle of the face gets no letter. Part 4 (1, 0, 1) seen from DOWN gives
        // "tile_c". Part 0 (0, 0, 0) seen from NORTH touches DOWN and WEST, giving "tile_br".
        return name.length() == "tile_".length() ? "tile_c" : name.toString();
    }

    /** The sides of the cube as the texture reads them from face: left, right, top, bottom. */
    static Side[] textureSides(Side face) {
        return switch (face) {
            // Left and right swap between opposite faces, so each face reads its edges in its own
            // orientation.
            case NORTH -> new Side[] { Side.EAST, Side.WEST, Side.UP, Side.DOWN };
            case SOUTH -> new Side[] { Side.WEST, Side.EAST, Side.UP, Side.DOWN };
            case WEST -> new Side[] { Side.NORTH, Side.SOUTH, Side.UP, Side.DOWN };
            case EAST -> new Side[] { Side.SOUTH, Side.NORTH, Side.UP, Side.DOWN };
            case UP -> new Side[] { Side.WEST, Side.EAST, Side.NORTH, Side.SOUTH };
            // DOWN reads top and bottom as SOUTH and NORTH, the reverse of UP.
            case DOWN -> new Side[] { Side.WEST, Side.EAST, Side.SOUTH, Side.NORTH };
        };
    }

    /** Whether the part lies on the outer boundary of the cube toward the given side. */
    static boolean onBoundary(CpuShape.Vec at, Side side) {
        // The axis is whichever component of the side is non-zero. This assumes sides are unit
        // directions.
        int coordinate = side.dx() != 0 ? at.x() : side.dy() != 0 ? at.y() : at.z();
        int step = side.dx() + side.dy() + side.dz();
        // A positive direction means the far layer (index 2), and a negative one means layer 0.
        return step > 0 ? coordinate == CpuShape.SIZE - 1 : coordinate == 0;
    }
}

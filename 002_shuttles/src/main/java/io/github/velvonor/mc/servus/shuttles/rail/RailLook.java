package io.github.velvonor.mc.servus.shuttles.rail;

import java.util.ArrayList;
import java.util.List;

/**
 * The rail's geometry: the pieces single/end/straight/curve/cross, each built from sleeper,
 * head and dock boxes. Every coordinate is a sixteenth of a block.
 *
 * <p>Axes: {@code x} grows east, {@code z} grows south, {@code y} grows up. Pieces are defined
 * running along z and turned by the same clockwise quarter-turn {@link RailCenter} uses.
 */
public final class RailLook {
    /** The two head rails, as x bands. */
    public static final int[][] HEADS = {{3, 5}, {11, 13}};
    /** The x extent of a sleeper. */
    public static final int SLEEPER_FROM = 1;
    public static final int SLEEPER_TO = 15;
    /** Where each sleeper starts along the run. */
    public static final int[] SLEEPERS = {1, 5, 9, 13};
    /** Sleeper depth along the run. */
    public static final int SLEEPER_LENGTH = 2;

    /** Top heights of the sleeper, head and dock layers. */
    public static final int SLEEPER_TOP = 1;
    public static final int HEAD_TOP = 2;
    public static final int DOCK_TOP = 3;

    /** A piece shape. */
    public enum Piece { SINGLE, END, STRAIGHT, CURVE, CROSS }

    /** Which part of the rail a box belongs to. */
    public enum Part { SLEEPER, HEAD, DOCK }

    /** The piece that meets a set of arms, and the clockwise quarter-turn it sits in. */
    public record Placed(Piece piece, int rotation) {
    }

    /**
     * One axis-aligned box in sixteenths, tagged with its part. Rotation turns it clockwise by
     * whole quarter-turns about the block centre, so it stays axis-aligned.
     */
    public record Box(Part part, double x0, double y0, double z0, double x1, double y1, double z1) {
        public Box rotated(int rotation) {
            Box box = this;
            // floorMod lets a negative rotation work: -90 becomes 270, three quarter-turns. A
            // rotation that is not a whole quarter rounds down, so 135 makes one turn.
            for (int quarter = 0; quarter < Math.floorMod(rotation, 360) / 90; quarter++) {
                // Clockwise from above maps (x, z) to (16 - z, x), and corners are swapped so x0 <
                // x1 holds. The north slab x 1..15, z 0..1 becomes x 15..16, z 1..15, on the east
                // edge.
                box = new Box(box.part, 16 - box.z1, box.y0, box.x0, 16 - box.z0, box.y1, box.x1);
            }
            return box;
        }
    }

    private RailLook() {
    }

    /** The piece and rotation for a set of present arms. */
    public static Placed of(boolean north, boolean east, boolean south, boolean west) {
        int sides = (north ? 1 : 0) + (east ? 1 : 0) + (south ? 1 : 0) + (west ? 1 : 0);
        if (sides == 0) {
            return new Placed(Piece.SINGLE, 0);
        }

        if (sides == 1) {
            // A lone arm is an end piece turned toward that arm.
            return new Placed(Piece.END, north ? 0 : east ? 90 : south ? 180 : 270);
        }

        RailCenter center = RailCenter.of(north, east, south, west);
        Piece piece = switch (center.shape()) {
            case STRAIGHT -> Piece.STRAIGHT;
            case CURVE -> Piece.CURVE;
            case CROSS -> Piece.CROSS;
        };
        return new Placed(piece, center.rotation());
    }

    /** The boxes of a piece, at rotation 0. */
    public static List<Box> boxes(Piece piece) {
        return switch (piece) {
            // Range 4..12 keeps only the sleepers at 5 and 9. End 0..12 keeps 1, 5 and 9, and
            // straight keeps all four.
            case SINGLE -> track(4, 12);
            case END -> track(0, 12);
            case STRAIGHT -> track(0, 16);
            case CURVE -> curve();
            case CROSS -> cross();
        };
    }

    /** The boxes of a placed piece, at its rotation. */
    public static List<Box> boxes(Placed placed) {
        return rotated(boxes(placed.piece()), placed.rotation());
    }

    /** Every box turned by the given rotation. */
    public static List<Box> rotated(List<Box> boxes, int rotation) {
        var result = new ArrayList<Box>(boxes.size());
        for (Box box : boxes) {
            result.add(box.rotated(rotation));
        }
        return result;
    }

    private static List<Box> track(int from, int to) {
        var boxes = new ArrayList<Box>();
        for (int z : SLEEPERS) {
            // A sleeper is kept only when its whole depth lies inside from..to.
            if (z >= from && z + SLEEPER_LENGTH <= to) {
                boxes.add(sleeper(z));
            }
        }

        for (int[] head : HEADS) {
            boxes.add(new Box(Part.HEAD, head[0], SLEEPER_TOP, from, head[1], HEAD_TOP, to));
        }

        return boxes;
    }

    private static Box sleeper(int z) {
        return new Box(Part.SLEEPER, SLEEPER_FROM, 0, z, SLEEPER_TO, SLEEPER_TOP, z + SLEEPER_LENGTH);
    }

    /**
     * The crossing: one sleeper slab under the whole bed, the north-south heads full length, and
     * east-west head pieces filling the gaps between and beside them.
     */
    private static List<Box> cross() {
        var boxes = new ArrayList<Box>();
        // One slab spans 1..15 on both axes instead of sleepers crossing each other.
        boxes.add(new Box(Part.SLEEPER, SLEEPER_FROM, 0, SLEEPER_FROM, SLEEPER_TO, SLEEPER_TOP, SLEEPER_TO));

        for (int[] head : HEADS) {
            boxes.add(new Box(Part.HEAD, head[0], SLEEPER_TOP, 0, head[1], HEAD_TOP, 16));
        }

        // The pairs (0,3), (5,11) and (13,16) are the x ranges outside the north-south heads, so
        // east-west pieces never overlap them.
        var gaps = new int[]{0, HEADS[0][0], HEADS[0][1], HEADS[1][0], HEADS[1][1], 16};
        for (int[] head : HEADS) {
            for (int g = 0; g < gaps.length; g += 2) {
                boxes.add(new Box(Part.HEAD, gaps[g], SLEEPER_TOP, head[0], gaps[g + 1], HEAD_TOP, head[1]));
            }
        }

        return boxes;
    }

    /**
     * Whether the curve's head rails cover this cell: its distance from the north-east corner
     * falls within one of the head bands mirrored from that corner.
     */
    public static boolean curveHead(int x, int z) {
        double distance = cornerDistance(x, z);
        for (int[] head : HEADS) {
            // The bands become radii 3..5 and 11..13. At the north edge the distance equals 16 -
            // x, so the arcs meet the straight heads' x bands.
            if (distance >= 16 - head[1] && distance < 16 - head[0]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether the curve has a sleeper on this cell: within the sleeper's radial extent, at a
     * sleeper station measured along the quarter arc.
     */
    public static boolean curveSleeper(int x, int z) {
        double distance = cornerDistance(x, z);
        if (distance < SLEEPER_FROM || distance >= SLEEPER_TO) {
            return false;
        }

        // The angle is 0 at the north edge and 90 at the east edge, scaled to 0..16 so spacing
        // matches a straight run.
        double arc = Math.toDegrees(Math.atan2(z + 0.5, 16 - (x + 0.5))) / 90 * 16;
        // The arc is wrapped into 0..4 to follow the 4-sixteenth sleeper spacing. An arc of 6.2
        // gives station 2.2, which lies in 1..3 and so is a sleeper.
        double station = arc - 4 * Math.floor(arc / 4);
        return station >= SLEEPERS[0] && station < SLEEPERS[0] + SLEEPER_LENGTH;
    }

    private static double cornerDistance(int x, int z) {
        // The distance is taken from the cell centre to the north-east corner (16, 0).
        return Math.hypot(16 - (x + 0.5), z + 0.5);
    }

    /** The curve, as one box per contiguous run of covered cells in each row. */
    private static List<Box> curve() {
        var boxes = new ArrayList<Box>();
        for (int z = 0; z < 16; z++) {
            row(boxes, z, Part.SLEEPER, 0, SLEEPER_TOP);
            row(boxes, z, Part.HEAD, SLEEPER_TOP, HEAD_TOP);
        }

        return boxes;
    }

    private static void row(List<Box> boxes, int z, Part part, int from, int to) {
        int run = -1;
        // x reaches 16 as a sentinel so a run touching the east edge still closes.
        for (int x = 0; x <= 16; x++) {
            boolean occupied = x < 16 && (part == Part.HEAD ? curveHead(x, z) : curveSleeper(x, z));
            if (occupied && run < 0) {
                run = x;
            } else if (!occupied && run >= 0) {
                // The box covers cells run..x-1 and is one sixteenth deep.
                boxes.add(new Box(part, run, from, z, x, to, z + 1));
                run = -1;
            }
        }
    }

    /** The dock body: one slab along the north edge. */
    public static List<Box> dock() {
        return List.of(new Box(Part.DOCK, SLEEPER_FROM, 0, 0, SLEEPER_TO, DOCK_TOP, 1));
    }

    /** A short track stub for a dock in line with the rail: the first sleeper and short heads. */
    public static List<Box> dockInline() {
        var boxes = new ArrayList<Box>();
        boxes.add(sleeper(SLEEPERS[0]));
        for (int[] head : HEADS) {
            // The heads stop at 4, just past the sleeper at 1..3.
            boxes.add(new Box(Part.HEAD, head[0], SLEEPER_TOP, 1, head[1], HEAD_TOP, 4));
        }

        return boxes;
    }
}

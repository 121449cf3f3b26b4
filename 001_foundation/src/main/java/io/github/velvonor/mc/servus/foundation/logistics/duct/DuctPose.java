package io.github.velvonor.mc.servus.foundation.logistics.duct;

/**
 * A duct's pose packed in an int: the height in bit 0 and the rank from bit 2. A higher rank
 * decides the height where two ducts meet.
 */
public final class DuctPose {
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;

    public static final int CENTRED = 0;

    public enum Height {
        MID,
        LOW
    }

    /** How firmly a pose is fixed, weakest first. */
    public enum Rank {
        FREE,
        FOLLOWED,
        DRAPED,
        ANCHORED,
        HELD
    }

    private static final Height[] HEIGHTS = Height.values();
    private static final Rank[] RANKS = Rank.values();
    /** The four horizontal sides as a mask. */
    private static final int HORIZONTAL = 60;
    /** The two vertical sides as a mask. */
    private static final int VERTICAL = 3;
    /** No side requesting the wanted rank. */
    private static final int NO_REQUEST = -1;
    /** Several sides requesting different heights. */
    private static final int DISAGREE = -2;
    /** Rank occupies the bits above the height's. */
    private static final int RANK_SHIFT = 2;

    private DuctPose() {}

    public static Height height(int pose) {
        // The height uses bit 0 alone; bit 1 is never set by of.
        return HEIGHTS[pose & 1];
    }

    public static Rank rank(int pose) {
        // Three bits hold ranks 0..4. For example, of(LOW, ANCHORED) = 1 | 3 << 2 = 13.
        return RANKS[(pose >> RANK_SHIFT) & 7];
    }

    public static int of(Height height, Rank rank) {
        return height.ordinal() | (rank.ordinal() << RANK_SHIFT);
    }

    /** The axis a side runs along. */
    public static int axisOf(int side) {
        return switch (side) {
            case 0, 1 -> Y;
            case 2, 3 -> Z;
            case 4, 5 -> X;
            default -> throw new IllegalArgumentException("side " + side);
        };
    }

    public static boolean isPositive(int side) {
        return (side & 1) == 1;
    }

    public static boolean isVertical(int side) {
        return side == 0 || side == 1;
    }

    private static boolean has(int arms, int side) {
        return (arms & 1 << side) != 0;
    }

    /** Whether there is an upward arm and any horizontal endpoint. */
    public static boolean risesFromEndpoint(int arms, int endpoints) {
        return has(arms, 1) && (endpoints & HORIZONTAL) != 0;
    }

    /** The pose a duct takes from itself alone, before its neighbours weigh in. */
    public static int base(int arms, int endpoints, boolean sturdyBelow, boolean panels) {
        if (risesFromEndpoint(arms, endpoints)) {
            return of(Height.MID, Rank.HELD);
        }
        if (panels) {
            return of(Height.MID, Rank.ANCHORED);
        }
        if (sturdyBelow && !has(arms, 0)) {
            return of(Height.LOW, Rank.ANCHORED);
        }
        // 0 is of(MID, FREE).
        return 0;
    }

    /**
     * A free duct drapes to the height its anchored horizontal neighbours agree on; with none and a
     * vertical duct arm, it follows the height of draped neighbours.
     */
    public static int resting(
            int base,
            int arms,
            int ductArms,
            int[] neighbourBase,
            int[] neighbourResting
    ) {
        // Endpoints here are the arms that are not duct arms. Any pose above FREE is kept as it
        // is.
        if (rank(base) != Rank.FREE || risesFromEndpoint(arms, arms & ~ductArms)) {
            return base;
        }
        int anchored = request(ductArms, neighbourBase, Rank.ANCHORED);
        if (anchored != NO_REQUEST) {
            // When anchored neighbours disagree, the duct stays at its base and is not draped.
            return anchored == DISAGREE ? base : of(HEIGHTS[anchored], Rank.DRAPED);
        }
        // Following draped neighbours happens only with a vertical duct arm.
        if ((ductArms & VERTICAL) == 0) {
            return base;
        }
        int draped = request(ductArms, neighbourResting, Rank.DRAPED);
        // Checking >= 0 rules out both sentinels.
        return draped >= 0 ? of(HEIGHTS[draped], Rank.FOLLOWED) : base;
    }

    /** The height the horizontal duct neighbours of the given rank share, or one of the sentinels. */
    private static int request(int ductArms, int[] neighbourPoses, Rank rank) {
        int request = NO_REQUEST;
        for (int side = 0; side < 6; side++) {
            // Vertical neighbours never vote, and only neighbours of exactly the given rank count,
            // not higher ones.
            if (!has(ductArms, side) || isVertical(side) || rank(neighbourPoses[side]) != rank) {
                continue;
            }
            int asked = height(neighbourPoses[side]).ordinal();
            if (request == NO_REQUEST) {
                request = asked;
            } else if (request != asked) {
                return DISAGREE;
            }
        }
        return request;
    }

    /** The horizontal non-endpoint arms whose meeting with the neighbour is low. */
    public static int faces(
            int resting,
            int arms,
            int endpoints,
            int[] neighbourResting
    ) {
        int faces = 0;
        for (int side = 0; side < 6; side++) {
            // Endpoints and vertical arms are never marked low.
            if (!has(arms, side) || has(endpoints, side) || isVertical(side)) {
                continue;
            }
            if (meet(resting, neighbourResting[side], side) == Height.LOW) {
                faces |= 1 << side;
            }
        }
        return faces;
    }

    public static Height faceHeight(int faces, int side) {
        return has(faces, side) ? Height.LOW : Height.MID;
    }

    private static Height meet(int own, int other, int side) {
        Rank ownRank = rank(own);
        Rank otherRank = rank(other);
        if (ownRank != otherRank) {
            // The higher rank decides. At equal rank the duct on the negative side decides. Each
            // duct sees the other across the opposite side, so both reach the same height for
            // their shared meeting.
            return height(ownRank.compareTo(otherRank) > 0 ? own : other);
        }
        return height(isPositive(side) ? own : other);
    }
}

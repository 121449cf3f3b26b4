package io.github.velvonor.mc.servus.foundation.logistics.duct;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * The naming of a duct's model parts: a centre body and an arm per side, each for a set of lines
 * given as a bit mask.
 */
public final class DuctParts {
    /** Tint {@code 100 + line * 6 + side} paints one line's channel ring on that arm. */
    public static final int RING_TINT_BASE = 100;

    /** Every line claims one bit of a line set, in {@link Line} order. */
    public static final int ITEM = 1 << Line.ITEM.ordinal();
    public static final int ENERGY = 1 << Line.ENERGY.ordinal();
    public static final int FLUID = 1 << Line.FLUID.ordinal();
    public static final int DATA = 1 << Line.DATA.ordinal();
    public static final int ALL = (1 << Line.VALUES.length) - 1;

    private DuctParts() {}

    /** Every non-empty line set, ascending by mask. */
    public static List<Integer> lineSets() {
        // Masks run 1..ALL, so there are exactly ALL sets; four lines give ALL = 15 and fifteen
        // sets.
        List<Integer> sets = new ArrayList<>(ALL);
        for (int mask = 1; mask <= ALL; mask++) {
            sets.add(mask);
        }
        return sets;
    }

    /** The lines of a set, in {@link Line} order. */
    public static List<Line> lines(int linesMask) {
        List<Line> lines = new ArrayList<>(Line.VALUES.length);
        for (Line line : Line.VALUES) {
            if ((linesMask & (1 << line.ordinal())) != 0) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Masks off unknown bits; an empty mask falls back to items. */
    public static int normalize(int linesMask) {
        int mask = linesMask & ALL;
        // An empty mask becomes ITEM, so every name gets a non-empty suffix.
        return mask == 0 ? ITEM : mask;
    }

    /**
     * Line ids joined by '_' in Line order, so a set always yields the same name. Bits outside ALL
     * are ignored.
     */
    public static String suffix(int linesMask) {
        StringBuilder suffix = new StringBuilder();
        for (Line line : lines(normalize(linesMask))) {
            if (!suffix.isEmpty()) {
                suffix.append('_');
            }
            suffix.append(line.id());
        }
        return suffix.toString();
    }

    /** The centre body's plain name, also used for the Z axis. */
    public static String centerName(int linesMask) {
        return "center_" + suffix(linesMask);
    }

    /**
     * The centre body along an axis: {@code null} names the junction, a single line has one body for
     * every axis, and two or more lines get a part per axis, Z being the plain name.
     */
    public static String centerName(int linesMask, Direction.Axis along) {
        if (along == null) {
            return centerName(linesMask) + "_junction";
        }
        // Counted on the normalized mask, so 0 counts as the single item line and gets the plain
        // name.
        if (Integer.bitCount(normalize(linesMask)) < 2) {
            return centerName(linesMask);
        }
        return switch (along) {
            case X -> centerName(linesMask) + "_x";
            case Y -> centerName(linesMask) + "_y";
            // Z shares the plain name, which is why allNames adds only the X and Y variants.
            case Z -> centerName(linesMask);
        };
    }

    /** The arm part for a side and line set. */
    public static String armName(Direction direction, int linesMask) {
        return "arm_" + direction.getSerializedName() + "_" + suffix(linesMask);
    }

    /** Every part name. */
    public static List<String> allNames() {
        List<String> names = new ArrayList<>();
        for (int lines : lineSets()) {
            names.add(centerName(lines));
            names.add(centerName(lines, null));
            // Must stay in step with the fewer-than-two-lines rule in centerName. A single-line
            // set has no separate axis parts.
            if (Integer.bitCount(lines) >= 2) {
                names.add(centerName(lines, Direction.Axis.X));
                names.add(centerName(lines, Direction.Axis.Y));
            }
            for (Direction direction : Direction.values()) {
                names.add(armName(direction, lines));
            }
        }
        return names;
    }

    /** A part's model id. */
    public static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("servus_foundation", "block/duct/" + name);
    }

    /** The channel-ring tint index for one line's arm on one side — see {@link #RING_TINT_BASE}. */
    public static int ringTint(Line line, Direction side) {
        // Must agree with ringLine and ringSide, e.g. line 1 on side 4 gives 110. The offset of 10
        // maps back to line 10 / 6 = 1 and side 10 mod 6 = 4.
        return RING_TINT_BASE + line.ordinal() * 6 + side.ordinal();
    }

    /** The line behind a channel-ring tint index, or {@code null} outside the ring range. */
    public static Line ringLine(int tintIndex) {
        int offset = tintIndex - RING_TINT_BASE;
        return offset < 0 || offset >= Line.VALUES.length * 6
                ? null
                : Line.VALUES[offset / 6];
    }

    /** The side whose arm a channel-ring tint index paints. */
    public static Direction ringSide(int tintIndex) {
        // Unlike ringLine this has no range check; floorMod maps any index to some side. Test
        // ringLine for null first to know the index is a ring.
        return Direction.values()[Math.floorMod(tintIndex - RING_TINT_BASE, 6)];
    }
}

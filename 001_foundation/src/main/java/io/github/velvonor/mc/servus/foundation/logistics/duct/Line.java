package io.github.velvonor.mc.servus.foundation.logistics.duct;

/**
 * A utility line inside a duct.
 */
public enum Line {

    ITEM("item"),
    ENERGY("energy"),
    FLUID("fluid"),
    DATA("data");

    /** All lines in declaration order. */
    public static final Line[] VALUES = values();

    private final String id;

    Line(String id) {
        this.id = id;
    }

    /** The lowercase name of this line. */
    public String id() {
        return id;
    }

    /** The line with this {@link #id}, or {@code null} for an unknown name. */
    public static Line byId(String id) {
        for (Line line : VALUES) {
            if (line.id.equals(id)) {
                return line;
            }
        }
        return null;
    }

    /** The line with this ordinal, wrapped. */
    public static Line byOrdinal(int ordinal) {
        // floorMod wraps negatives too: -1 gives DATA and 4 gives ITEM.
        return VALUES[Math.floorMod(ordinal, VALUES.length)];
    }
}
